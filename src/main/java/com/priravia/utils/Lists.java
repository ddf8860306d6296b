/*
 * Static factories for lists: new mutable ArrayLists, either empty or filled from varargs, and the
 * shared immutable empty list.
 */
package com.priravia.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Lists {
	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}

	public static <E> ArrayList<E> newArrayList(E... elements) {
		ArrayList<E> list = new ArrayList<E>(elements.length);
		Collections.addAll(list, elements);
		return list;
	}

	public static <E> ArrayList<E> newMutableEmptyList() {
		return new ArrayList<E>();
	}

	/**
	 * The returned list throws on add; use newMutableEmptyList for a list to fill.
	 */
	public static <E> List<E> newImmutableEmptyList() {
		return Collections.emptyList();
	}
}
