package com.priravia.object;

import android.content.Context;
import android.util.SparseArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.priravia.utils.Lists;
import com.priravia.widget.MassiveWheelWidget;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide static map from channel id to the ids of audios recorded as new for that channel.
 * Only clear() empties it.
 */
public class NotificationManager {
	private static SparseArray<ArrayList<Integer>> idsList = new SparseArray<ArrayList<Integer>>();

	public static void clear() {
		idsList.clear();
	}

	
	/**
	 * Returns the stored list itself when the channel is known, so a caller that changes it
	 * changes the stored state. An unknown channel gets a fresh list.
	 */
	public static ArrayList<Integer> getNewAudioIdsByChannelId(int channelId) {		
		if (idsList.indexOfKey(channelId) >= 0) {
			return idsList.get(channelId);
		}
		return Lists.newArrayList();
	}
	
	/**
	 * Creates the channel's list on first use. A repeated id is ignored, so each list holds
	 * distinct ids in insertion order.
	 */
	public static void appendLatestAudioIdsByChannel(int channelId, int audioId) {
		if (idsList.indexOfKey(channelId) < 0) {
			ArrayList<Integer> ids = Lists.newMutableEmptyList();
			ids.add(audioId);
			idsList.append(channelId, ids);
		} else {
			ArrayList<Integer> ids = idsList.get(channelId);
			if (!ids.contains(audioId)) {
				ids.add(audioId);
			}
		}
	}
	
	
	/**
	 * Returns the channel's new ids minus those in idsListened and leaves the stored list
	 * untouched. A null idsListened filters nothing. E.g. stored [5, 7, 9] and listened [7] give
	 * [5, 9].
	 */
	public static List<Integer> getNewAudiosListForChannel(Channel channel, List<Integer> idsListened) {
		ArrayList<Integer> retList = Lists.newArrayList();
		ArrayList<Integer> idsLists = NotificationManager.idsList.get(channel.id);
		if (idsLists != null) {
			ArrayList<Integer> newIds = new ArrayList<Integer>(idsLists);
			Iterator<Integer> ints = newIds.iterator();
			retList = new ArrayList<Integer>(newIds);
			while (ints.hasNext()) {
				Integer id = ints.next();							
				if (idsListened != null && idsListened.contains(id)) {
					// id is an Integer, so this removes by value, not by index.
					retList.remove(id);
				}												
			}
		}
		return retList;
	}
	
	/**
	 * Keeps first-seen order and drops ids shared by several channels, so the size counts distinct
	 * audios.
	 */
	public static List<Integer> getNewAudiosListForChannels(List<Channel> channels, List<Integer> idsListened) {
		List<Integer> retList = Lists.newArrayList();
		for (Channel channel : channels) {
			List<Integer> idsListForChannel = getNewAudiosListForChannel(channel, idsListened);
			for (Integer id : idsListForChannel) {
				if (!retList.contains(id)) {
					retList.add(id);
				}
			}
		}
		return retList;
	}
	/**
	 * Adds one count per entry of dataList in the same order, so the result at i belongs to
	 * dataList[i]. superCat 3 or 4 looks names up as channels and 1 as categories. Any other value
	 * returns an empty list.
	 */
	public static List<Integer> buildNotificationList(Context context, String[] dataList, final int superCat, DatabaseHelper db) throws SQLException {					
		final ArrayList<Integer> notifications = Lists.newMutableEmptyList();

		Dao<AudioSkipList, String> skipDao = db.getAudioSkipListDao();

		if (superCat == SuperCategory.Types.ENTERTAINMENT || superCat == SuperCategory.Types.NOVEL) {
			QueryBuilder<Channel, Integer> channelQb = db.getChannelDao().queryBuilder();
			for (int i = 0; i < dataList.length; i++) {
				// Resets the reused builder so each name gets its own where clause.
				channelQb.clear();
				Channel channel = channelQb.where().eq("name", dataList[i]).queryForFirst();
				int channelNotificationCount = 0;
				if (channel != null) {
					AudioSkipList skipList = AudioSkipList.load(AudioSkipList.ListTypes.CHANNEL, channel.id, skipDao);
					List<Integer> listened = skipList == null? null : skipList.getSkipIds();
					channelNotificationCount = NotificationManager.getNewAudiosListForChannel(channel, listened).size();
				}

				// A name with no channel still adds 0, which keeps positions aligned.
				notifications.add(channelNotificationCount);
			}

			return notifications;
		} else if (superCat == SuperCategory.Types.NEWS) {
			QueryBuilder<ChannelCategory, Integer> channelCatQb = db.getChannelCategoryDao().queryBuilder();
			for (int i = 0; i < dataList.length; i++) {
				channelCatQb.clear();
				ChannelCategory channelCategory = channelCatQb.where().eq("name", dataList[i]).queryForFirst();

				int channelCatNotificationCount = 0;
				if (channelCategory != null) {
					channelCategory.setDbHelper(db);

					// Listened ids are kept per category here and applied to every channel in it.
					AudioSkipList skipList = AudioSkipList.load(AudioSkipList.ListTypes.CHANNEL_CATEGORY, channelCategory.id, skipDao);
					List<Integer> listened = skipList == null? null : skipList.getSkipIds();
					List<Channel> channelList = Lists.newMutableEmptyList();
					// ALL_IN_HIDE categories count the news subscriptions instead of their own
					// channels. Subscribed ids with no channel row are skipped.
					if (channelCategory.playType == MassiveWheelWidget.PlayTypes.ALL_IN_HIDE) {
						List<Integer> subscribedIds = SubscriptionManager.getListForNews(context);
						for (Integer id : subscribedIds) {
							Channel channel = db.getChannelDao().queryForId(id);
							if (channel != null) {
								channelList.add(channel);
							}
						}
					} else {
						for (Channel channel : channelCategory.getChannels()) {
							channelList.add(channel);
						}
					}
					channelCatNotificationCount = NotificationManager.getNewAudiosListForChannels(channelList, listened).size();
				}
				notifications.add(channelCatNotificationCount);
			}
		}

		return notifications;
	}
}
