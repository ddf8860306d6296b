/*
 * Orders DatetimeComparable objects by timestamp, with sortType scaling the result: for timestamps
 * 100 and 200, OLDEST puts 100 first and NEWEST puts 200 first.
 */
package com.priravia.object;

import java.util.Comparator;

public class DatetimeComparator implements Comparator<DatetimeComparable> {
	
	public interface DateSortType{
		int NEWEST = -1;
		int OLDEST= 1;
	}
	
	private int sortType;
	
	public DatetimeComparator(int sortType){
		this.sortType = sortType;
	}

	@Override
	public int compare(DatetimeComparable ori1, DatetimeComparable ori2) {
		Long date1 = ori1.getTimestamp();
		Long date2 = ori2.getTimestamp();
		return date1.compareTo(date2) * this.sortType;
	}
}
