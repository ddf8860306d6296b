/*
 * A static factory that returns a new, empty, mutable HashMap.
 */
package com.priravia.utils;

import java.util.HashMap;

public class Maps {
	public static <K, V> HashMap<K, V> newHashMap() {
		return new HashMap<K, V>();
	}
}
