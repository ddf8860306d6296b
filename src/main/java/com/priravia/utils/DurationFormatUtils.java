/*
 * Formats a millisecond duration as zero-padded total minutes and seconds: for example, 125000
 * becomes "02:05".
 */
package com.priravia.utils;

public class DurationFormatUtils {
	private static final long MILLIS_IN_SECOND = 1 * 1000;
	private static final long MILLIS_IN_MINUTE = MILLIS_IN_SECOND * 60;
	public static String formatISO(long millis) {
		int m = (int)(millis / MILLIS_IN_MINUTE);
		int s = (int)((millis - m * MILLIS_IN_MINUTE) / MILLIS_IN_SECOND);
		return String.format("%1$02d:%2$02d", m, s);
	}
}
