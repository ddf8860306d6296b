package com.priravia.object;

import com.priravia.utils.Lists;

import java.util.List;

/**
 * Titled group of prefs in insertion order. toString gives the title.
 */
public class PrefCategory {
	private String title;
	private List<Pref> prefList = Lists.newMutableEmptyList();
	public PrefCategory(String title) {
		this.title = title;
	}
	
	public void addPref(Pref preference) {
		prefList.add(preference);
	}
	
	@Override
	public String toString() {
		return title;
	}
	
	/**
	 * Returns the internal list, so changes by the caller change this category.
	 */
	public List<Pref> getPrefs() {
		return prefList;
	}
}
