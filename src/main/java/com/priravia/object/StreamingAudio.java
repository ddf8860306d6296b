package com.priravia.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.priravia.utils.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class StreamingAudio extends Audio implements Audio.Streamable, OrderComparable {
	@DatabaseField
	public String description;
	@DatabaseField
	public int order;
	@DatabaseField
	private long updatedAt;
	@DatabaseField
	private String sourceUri;
	@DatabaseField
	private String channelIdsStr;
	/**
	 * Static list shared by all instances and handed out directly by getDownloadingUrl().
	 */
	private static ArrayList<String> downloadingUrls = Lists.newArrayList();
	
	/**
	 * The URL prefix comes from the "audioDomain" preference, with a built-in host as fallback.
	 * E.g. prefix D and id 42 give D/attchment/refer/42--1.mp3.
	 */
	public void setIdAndSourceUrl(Context context, int id) {
		super.setId(id);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String path = sharedPref.getString("audioDomain", "http://www.audio-host.example");
		sourceUri = String.format("%s/attchment/refer/%d--1.mp3", path, id);
	}
	
	public void setSourceUrl(String url) {
		sourceUri = url; 
	}
	
	public void setChannelIdsStr(String idsStr) {
		this.channelIdsStr = idsStr;
	}
	
	public String getChannelIdsStr() {
		return this.channelIdsStr;
	}
	/**
	 * channelIdsStr holds comma-separated channel ids, e.g. "3,8". Returns the distinct category
	 * ids of those channels in first-seen order, skipping ids with no channel or category. A
	 * SQLException ends the loop and returns what was collected so far. A non-numeric entry throws
	 * NumberFormatException.
	 */
	public List<Integer> getChannelCategories(DatabaseHelper db) {
		List<Integer> retList = Lists.newMutableEmptyList();
		if (channelIdsStr==null || channelIdsStr.isEmpty()) return retList;
		
		String[] channeList = channelIdsStr.split(",");
		try {
			Dao<Channel, Integer> channelDao = db.getChannelDao();
			Dao<ChannelCategory, Integer> channelCategoryDao = db.getChannelCategoryDao();
			for (int i = 0; i < channeList.length; i++) {
				Channel channel = channelDao.queryForId(Integer.parseInt(channeList[i]));
				if (channel != null) {

					ChannelCategory channelCategory = channelCategoryDao.queryForId(channel.categoryId);
					if (channelCategory != null) {
						if (!retList.contains(channelCategory.id)) {
							retList.add(channelCategory.id);
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return retList;
	}
    
	@Override
	public String getSourceUri() {
		return sourceUri;
	}
	
	@Override
	public int getOrder() {
		return order;
	}
	
	/**
	 * Parses with the device's default time zone. An empty or unparseable string leaves updatedAt
	 * unchanged.
	 */
	public void setUpdatedAt(String dateString) {
        if(!dateString.isEmpty()) {
	        try{
	            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            Date date = formatter.parse(dateString);
	            
	            updatedAt = date.getTime();
	        }catch(ParseException e){
	            e.printStackTrace();
	        }
        }
	}
	
	/*
	 * Reads a JSON array of audio objects: [{StreamingAudioEntity}, ...]
	 */
	public static ArrayList<StreamingAudio> jsonIn(Context context, JsonParser jp) throws JsonParseException, IOException, JSONException {
		// Reads from the parser's current position and closes it at the end. Fields other than the
		// six named below are ignored, and missing ones keep their defaults.
		if (jp.nextToken() != JsonToken.START_ARRAY) 
			throw new JSONException("Expected data to start with an Array");
		
		ArrayList<StreamingAudio> resultList = Lists.newArrayList();		
		while (jp.nextToken() != JsonToken.END_ARRAY) { //single object
			StreamingAudio result = new StreamingAudio();
			while(jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				// Moves from the field name to its value before reading it.
				jp.nextToken();
				if (fieldName.equals("objectid")) {
					// The context is needed because the source URL is built from preferences.
					result.setIdAndSourceUrl(context, jp.getValueAsInt(0));										
				} else if (fieldName.equals("audioDescription")) {					
					result.description = jp.getValueAsString("");
					
				} else if (fieldName.equals("audioOrder")) {
					result.order = jp.getValueAsInt(0);
					
				} else if (fieldName.equals("updatedAt")) {
					result.setUpdatedAt(jp.getValueAsString(""));
					
				} else if (fieldName.equals("audioTitle")) {
					result.title = jp.getValueAsString("");
				} else if (fieldName.equals("channelIds")) {
					result.setChannelIdsStr(jp.getValueAsString(""));
				}
			}
			resultList.add(result);
		}
		jp.close();
		
		return resultList;
	}

	public void setUpdatedAt(long timestamp) {
		this.updatedAt = timestamp;
	}
	
	public long getUpdatedAt() {
		return this.updatedAt;
	}
	
	@Override
	public String toString() {
		return title;
	}
	
	public static ArrayList<String> getDownloadingUrl() {
		return downloadingUrls;
	}
	
	public static Parcelable.Creator<StreamingAudio> CREATOR = new Parcelable.Creator<StreamingAudio>() {
		@Override
		public StreamingAudio createFromParcel(Parcel parcel) {
			return new StreamingAudio(parcel);
		}

		@Override
		public StreamingAudio[] newArray(int size) {
			return new StreamingAudio[size];
		}

		public StreamingAudio[] StreamingAudio(int size) {
			return new StreamingAudio[size];
		}
	};
	
	public StreamingAudio() {
		super();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Changing one side requires
	 * changing the other.
	 */
	public StreamingAudio(Parcel parcel) {
		setId(parcel.readInt());
		title = parcel.readString();
		order = parcel.readInt();
		description = parcel.readString();
		updatedAt = parcel.readLong();
		sourceUri = parcel.readString();
		channelIdsStr = parcel.readString();
    }
    
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeInt(getId());
		dest.writeString(title);
		dest.writeInt(order);
		dest.writeString(description);
		dest.writeLong(updatedAt);
		dest.writeString(sourceUri);
		dest.writeString(channelIdsStr);
	}
}
