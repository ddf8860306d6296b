package com.priravia.object;

/**
 * Implemented by items that OrderComparator sorts by getOrder().
 */
public interface OrderComparable {
	public int getOrder();
}
