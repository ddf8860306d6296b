/*
 * Represents a channel category row that jsonIn fills from a JSON array and getChannelCategoryById
 * loads by id. Every instance shares one static DatabaseHelper, installed by setDbHelper.
 * getChannels uses that helper to query the channels whose categoryId equals this category's id,
 * then keeps the result on the instance.
 */
package com.priravia.object;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.priravia.utils.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ChannelCategory implements OrderComparable{

	public interface CategoryTypes {
		int MOST_IMPORTANT = 1;
	}

	/**
	 * Shared by all instances; it must be set before any getChannels call runs its query.
	 */
	private static DatabaseHelper dbHelper;
	private static final String TAG = ChannelCategory.class.getName();
	/**
	 * Filled on the first getChannels call and reused afterwards, so later database changes are
	 * not seen by this instance.
	 */
	private List<Channel> channels;

	@DatabaseField(id = true, index = true)
	public int id;

	@DatabaseField
	public int channelCategoryType;

	@DatabaseField
	public int playType;

	@DatabaseField
	public int superCategoryId;

	@DatabaseField
	public String name;

	@DatabaseField
	public String description;

	@DatabaseField
	public int order;

	/**
	 * Returns the locally stored channels for this category
	 */
	public List<Channel> getChannels() {
		
		if (this.channels == null) {	
			try {
				// Assigned before the query, so a SQLException leaves the empty list from Lists
				// instead of null; because that list is non-null, later calls do not retry the
				// query.
				this.channels = Lists.newImmutableEmptyList();
				Dao<Channel, Integer> channelDao = dbHelper.getChannelDao();
				this.channels =  channelDao.queryBuilder().where().eq("categoryId", this.id).query();
			} catch (SQLException e) {
				Log.w(TAG, "error on query for channels");
				e.printStackTrace();
			}
		}
	
		return this.channels;
	}

	/**
	 * Also installs db as the shared helper for every category when the row is found. Returns null
	 * when no row has the id or the query throws a SQLException.
	 */
	public static ChannelCategory getChannelCategoryById(int id, DatabaseHelper db) {
		ChannelCategory channelCategory = null;
		try {
			channelCategory = db.getChannelCategoryDao().queryForId(id);
			if (channelCategory != null) {
				channelCategory.setDbHelper(db);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return channelCategory;
	}

	public static List<ChannelCategory> jsonIn(JsonParser jp)
			throws JSONException, JsonParseException, IOException {
		ChannelCategory channelCategory;
		if (jp.nextToken() != JsonToken.START_ARRAY) {
			throw new JSONException("Expected data to start with an Array");
		}

		ArrayList<ChannelCategory> resultList = Lists.newArrayList();

		// Iterate over tokens until the end of the array
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			// Read in a channel category
			channelCategory = new ChannelCategory();
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
				// Field names differ from Channel's, such as categoryName and categoryOrder;
				// values under other names are not stored, and numeric fields fall back to 0 when
				// they cannot be converted.
				if (fieldName.equals("objectid")) {
					channelCategory.id = jp.getValueAsInt(0);
				} else if (fieldName.equals("categoryDescription")) {
					channelCategory.description = jp.getValueAsString("");
				} else if (fieldName.equals("categoryName")) {
					channelCategory.name = jp.getValueAsString("");
				} else if (fieldName.equals("clickActionType")) {
					channelCategory.playType = jp.getValueAsInt(0);
				} else if (fieldName.equals("categoryOrder")) {
					channelCategory.order = jp.getValueAsInt(0);
				} else if (fieldName.equals("modelType")) {
					// The modelType field is stored as superCategoryId.
					channelCategory.superCategoryId = jp.getValueAsInt(0);
				}  else if (fieldName.equals("categoryType")) {
					channelCategory.channelCategoryType = jp.getValueAsInt(0);
				}
			}
			resultList.add(channelCategory);
		}
		// Closes the parser once the array ends, so the caller cannot reuse it.
		jp.close();
		return resultList;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * This instance method writes a static field, so calling it on one category changes the helper
	 * that every category's getChannels uses.
	 */
	public void setDbHelper(DatabaseHelper dbHelper){
		ChannelCategory.dbHelper = dbHelper;
	}

	@Override
	public int getOrder() {
		return this.order;
	}

}
