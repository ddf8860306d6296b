package com.priravia.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.j256.ormlite.stmt.QueryBuilder;
import com.priravia.utils.Lists;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each SubscriptionTypes list is kept in default SharedPreferences as comma-joined ids under the
 * constant's name. The recent queues live only in memory.
 */
public class SubscriptionManager {
	public enum SubscriptionTypes {
		newsSubscription,
		entertainmentCustomizedItems,
		novelCustomizedItems
	}
	/**
	 * Insertion-ordered map capped at 6 entries. Adding a seventh evicts the oldest.
	 */
	private static LinkedHashMap<Integer, String> mostRecentSubscriptionForEntertainment = new LinkedHashMap<Integer, String> ()
	{
		@Override
        protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest) {
            return size() > 6;
        }

	};
	private static LinkedHashMap<Integer, String> mostRecentSubscriptionForNovel = new LinkedHashMap<Integer, String> ()
	{
		@Override
        protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest) {
            return size() > 6;
        }
	};
	
	
	/**
	 * Matches channels by the names of the super category's categories with channelCategoryType 1.
	 * The first channel with a name wins, and names with no channel are skipped.
	 */
	private static List<Integer> findTopPriorityChannels(DatabaseHelper db, int superCatId) throws SQLException {
		List<Integer> retList = Lists.newMutableEmptyList();
		QueryBuilder<ChannelCategory, Integer> qb = db.getChannelCategoryDao().queryBuilder();
		List<ChannelCategory> channelCats = qb.where()
				.eq("channelCategoryType", ChannelCategory.CategoryTypes.MOST_IMPORTANT).and().eq("superCategoryId", superCatId)
				.query();
		for (ChannelCategory channelCat : channelCats) {						 
			String channelName = channelCat.name;
			List<Channel> channelList = db.getChannelDao().queryBuilder().
					where().
					eq("name", channelName).
					query();
			if (!channelList.isEmpty()) {
				retList.add(channelList.get(0).id);
			}
		}
		return retList;
	}
	
	public static List<Integer> findTopPriorityChannelsForEntertainment(DatabaseHelper db) throws SQLException {		
		return findTopPriorityChannels(db, SuperCategory.Types.ENTERTAINMENT);
	}

	public static void saveListForNews(Context context, Integer[] ids) {
		saveList(context, SubscriptionTypes.newsSubscription.name(), ids);
	}	
	
	/**
	 * Top-priority channels come first, then the given ids, with duplicates dropped. E.g. top [2,
	 * 5] and ids [5, 9] save "2,5,9". If the top query fails, only the given ids are saved.
	 */
	public static void saveListForEntertainment(Context context, Integer[] ids, DatabaseHelper db) {
		List<Integer> idsToSave = Lists.newMutableEmptyList();
		List<Integer> topList = Lists.newMutableEmptyList();
		try {
			topList = findTopPriorityChannelsForEntertainment(db);
		}catch (SQLException e) {
			e.printStackTrace();
		}
		for (Integer channelId : topList) {
			if (!idsToSave.contains(channelId)) {
				idsToSave.add(channelId);
			}
		}
		for (int i = 0; i < ids.length; i++) {
			if (!idsToSave.contains(ids[i])) {
				idsToSave.add(ids[i]);
			}
		}
		
		Integer[] disToSaveArray = idsToSave.toArray(new Integer[idsToSave.size()]);
		saveList(context, SubscriptionTypes.entertainmentCustomizedItems.name(), disToSaveArray);
	}
	
	public static void saveListForNovel(Context context, Integer[] ids) {
		saveList(context, SubscriptionTypes.novelCustomizedItems.name(), ids);
	}

	public static List<Integer> getListForNews(Context context) {		
		return getList(context, SubscriptionTypes.newsSubscription);
	}

	public static List<Integer> getListForEntertainment(Context context) {		
		return getList(context, SubscriptionTypes.entertainmentCustomizedItems);
	}

	public static List<Integer> getListForNovel(Context context) {		
		return getList(context, SubscriptionTypes.novelCustomizedItems);
	}
	
	
	/**
	 * The key is the enum name, so renaming a constant orphans its saved list. E.g. [3, 8] is
	 * stored as "3,8".
	 */
	private static void saveList(Context context, String key, Integer[] ids) {
		String serializedString = TextUtils.join(",", ids);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, serializedString);
        editor.apply();
	}
	
	
	private static List<Integer> getList(Context context, SubscriptionManager.SubscriptionTypes type) {
		String key = type.name();
		List<Integer> ids = Lists.newMutableEmptyList();
		String serializedString = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
		// An unset key gives "", which splits to no parts, so the list is empty. A non-numeric
		// part throws NumberFormatException.
		String[] idStrs =  TextUtils.split(serializedString, ",");
		for (int i =0 ; i < idStrs.length; i++) {
			ids.add(Integer.parseInt(idStrs[i]));
		}
		
		return ids;
	}
	
	public static boolean subscriptionContains(Context context, SubscriptionTypes type, int checkId) {
		List<Integer> list = getList(context, type);
		return list.contains(checkId);
	}
	
	/**
	 * Only super categories 3 and 4 have queues, and others are ignored. An id already present
	 * keeps its original position.
	 */
	public static void addToMostRecentSuscriedQueue(int superCat, Integer channelId, String title) {
		LinkedHashMap<Integer, String> queue = getQueue(superCat);
		if (queue != null && !queue.containsKey(channelId)) {
			queue.put(channelId, title);
		}
	}
	
	public static void clearMostRecentSubscriedQueue(int superCat) {
		if (superCat == SuperCategory.Types.ENTERTAINMENT) {
			mostRecentSubscriptionForEntertainment.clear();
		} else if (superCat == SuperCategory.Types.NOVEL) {
			mostRecentSubscriptionForNovel.clear();
		} 
	}
	
	private static LinkedHashMap<Integer, String> getQueue(int superCat) {
		LinkedHashMap<Integer, String> queue = null;
		if (superCat == SuperCategory.Types.ENTERTAINMENT) {
			queue = mostRecentSubscriptionForEntertainment;
		} else if (superCat == SuperCategory.Types.NOVEL) {
			queue = mostRecentSubscriptionForNovel;
		} 
		return queue;
	}
	
	/**
	 * The SparseArray orders entries by key, so queue order is not kept. An unknown superCat gives
	 * an empty result.
	 */
	public static SparseArray<String> getMostRecentSubscriedList(int superCat) {
		SparseArray<String> retList = new SparseArray<String>();
		LinkedHashMap<Integer, String> queue = getQueue(superCat);
		if (queue != null) {
			for (Map.Entry<Integer, String> entry : queue.entrySet()) {
				retList.put(entry.getKey(), entry.getValue());
			}
			return retList;
		}
		
		
		return retList;
	}
	
	public static void removeFromSubscription(Context context, SubscriptionManager.SubscriptionTypes type, int idToBeRemoved) {
		List<Integer> list = getList(context, type);
		// The cast makes this remove by value, not by index.
		list.remove((Integer)idToBeRemoved);
		saveList(context, type.name(), list.toArray(new Integer[list.size()]));		
	}

	
	/**
	 * Each removal reloads and rewrites the stored list. The local list being iterated is not
	 * modified.
	 */
	private static void clean(Context context, SubscriptionTypes type, List<Integer> validList) {
		List<Integer> list = SubscriptionManager.getList(context, type);
		for (Integer id : list) {												
			if (!validList.contains(id)) {
				SubscriptionManager.removeFromSubscription(context, type, id);
			}
		}		
	}
	
	public static void cleanNewsSubscription(Context context, List<Integer> validList) {
		clean(context, SubscriptionTypes.newsSubscription, validList);		
	}
	
	public static void cleanEntertainmentSubscription(Context context, List<Integer> validList) {
		clean(context, SubscriptionTypes.entertainmentCustomizedItems, validList);
	}
	
	public static void cleanNovelSubscription(Context context, List<Integer> validList) {
		clean(context, SubscriptionTypes.novelCustomizedItems, validList);
	}
}
