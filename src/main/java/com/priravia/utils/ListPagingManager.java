/*
 * Keeps an offset and a page size for one list, identified by parentId, and stores them in the
 * default shared preferences as text such as "0-50" under the key "listPos" followed by the id.
 * getInstance builds a fresh manager each time, and its constructor loads the stored pair.
 * setPaging updates the fields and writes the pair back, so the next manager for the same id
 * starts where this one left off.
 */
package com.priravia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

public class ListPagingManager {
	private static final int DEF_OFFSET = 0;
	private static final int DEF_PAGESIZE = 50;
	private static final String SEPERATOR = "-";

	private Context context;
	private int parentId;
	private int offset;
	private int pageSize;
	
	public int getOffset() {
		return offset;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPaging(int offset, int pageSize) {
		this.offset = offset;
		this.pageSize = pageSize;
		
		String key = getKeyName(parentId);
		String pagingString = getPagingString(offset, pageSize);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, pagingString);
		editor.apply();
	}

	/**
	 * When nothing is stored for this id, the default string "0-50" is parsed instead, so a new
	 * list starts at offset 0 with a page size of 50.
	 */
	private ListPagingManager(Context context, int parentId) {
		this.context = context;
		this.parentId = parentId;
		offset = DEF_OFFSET;
		pageSize = DEF_PAGESIZE;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String pagingString = sp.getString(getKeyName(parentId), getPagingString(offset, pageSize));
		Pair<Integer, Integer> offsetAndPageSize = getPagingStatusFromString(pagingString);
		offset = offsetAndPageSize.first;
		pageSize = offsetAndPageSize.second;
	}
	
	private String getPagingString(int offset, int pageSize) {
		return offset + SEPERATOR + pageSize;
	}
	/**
	 * Splits on "-" and parses both parts: for example, "100-50" yields offset 100 and page size
	 * 50.
	 */
	private Pair<Integer, Integer> getPagingStatusFromString(String pagingString) {
        String [] offsetAndPageSize = TextUtils.split(pagingString, SEPERATOR);
        int offset = Integer.parseInt(offsetAndPageSize[0]);
        int pagingSize = Integer.parseInt(offsetAndPageSize[1]);
        
        return new Pair<Integer, Integer>(offset, pagingSize);
	}

	public static ListPagingManager getInstance(Context context, int parentId) {
		return new ListPagingManager(context, parentId);
	}
	
	private String getKeyName(int parentId) {
		return "listPos" + parentId;	
	}
}
