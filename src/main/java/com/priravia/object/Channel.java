/*
 * Represents a channel row stored through ORMLite and read from a JSON array by jsonIn, which maps
 * each object's fields onto a new Channel. The updatedAt text is turned into epoch milliseconds by
 * setUpdatedAt. getOrder and getTimestamp expose order and updatedAt so channels can be sorted by
 * position or by update time.
 */
package com.priravia.object;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.j256.ormlite.field.DatabaseField;
import com.priravia.utils.Lists;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class Channel implements OrderComparable, DatetimeComparable {
	
	@DatabaseField(id = true, index = true)
	public int id;
	
	@DatabaseField
	public int categoryId;
	
	@DatabaseField
	public long updatedAt;
	
	@DatabaseField
	public int playType;

	@DatabaseField
	public String name;
	
	@DatabaseField
	public int subscriptionCount;
	
	@DatabaseField
	public String description;
	
	@DatabaseField
	public boolean subscribed;
	
	@DatabaseField
	public int order;
	
	@DatabaseField
	public String imgUrl;
	
	/**
	 * Changes only the in-memory flag; the stored row keeps its old value until a caller writes it
	 * through a DAO.
	 */
	public void subscribe(){
		this.subscribed = true;
	}
	
	public void unsubscribe(){
		this.subscribed = false;
	}
	
	@Override
	public String toString(){
		return name;
	}

	@Override
	public int getOrder() {
		return order;
	}
	
	public void setUpdatedAt(String dateString){
		// An empty string, which jsonIn passes for a null value, leaves updatedAt unchanged; text
		// not matching the pattern is printed and also leaves it unchanged.
		if(!dateString.isEmpty()){
			try{
				// The pattern is parsed in the device's default time zone, so the same text yields
				// different milliseconds in different zones.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = formatter.parse(dateString);
				this.updatedAt = date.getTime();
			} catch (ParseException e) {
			      e.printStackTrace();
			}

		}
	}

	public static ArrayList<Channel> jsonIn(JsonParser jp) throws JSONException,
			JsonParseException, IOException {
		Channel channel;
		if (jp.nextToken() != JsonToken.START_ARRAY) {
			throw new JSONException("Expected data to start with an Array");
		}

		ArrayList<Channel> resultList = Lists.newArrayList();

		// Iterate over tokens until the end of the array
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			// Read in a channel
			channel = new Channel();
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				// Moves from the field name to its value; getValueAsInt and getValueAsString
				// return 0 or an empty string when the value cannot be converted.
				jp.nextToken();
				if (fieldName.equals("objectid")) {
					channel.id = jp.getValueAsInt(0);
				} else if (fieldName.equals("channelDescription")) {
					channel.description = jp.getValueAsString("");
				} else if (fieldName.equals("channelName")) {
					channel.name = jp.getValueAsString("");
				} else if (fieldName.equals("subCount")) {
					channel.subscriptionCount = jp.getValueAsInt(0);
				} else if (fieldName.equals("clickActionType")) {
					channel.playType = jp.getValueAsInt(0);
				} else if (fieldName.equals("channelOrder")) {
					channel.order = jp.getValueAsInt(0);
				} else if (fieldName.equals("channelCategory_id")) {
					channel.categoryId = jp.getValueAsInt(0);
				} else if (fieldName.equals("imageUrl")) {
					channel.imgUrl = jp.getValueAsString("");
				} else if (fieldName.equals("updatedAt")) {
					channel.setUpdatedAt(jp.getValueAsString(""));
				}
			}
			resultList.add(channel);
		}
		// Closes the parser, so the caller cannot read further from it after this call.
		jp.close();
		return resultList;
	}

	@Override
	public long getTimestamp() {
		return this.updatedAt;
	}

}
