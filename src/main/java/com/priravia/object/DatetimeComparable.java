/*
 * Supplies a long timestamp that DatetimeComparator uses to order objects.
 */
package com.priravia.object;

public interface DatetimeComparable {
	public long getTimestamp();
}
