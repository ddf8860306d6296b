/*
 * Holds the filter and paging settings of a streaming-audio request and carries them between
 * components as a Parcelable. writeToParcel writes the fields in the same order that the Parcel
 * constructor reads them, and CREATOR uses that constructor to rebuild instances.
 */
package com.priravia.io;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamingAudioRequestParams extends RequestParams{
	
	private static final String TAG = StreamingAudioRequestParams.class
			.getName();
	
	/**
	 * Increment request type: REFRESH, LOAD_MORE, or NONE for a normal request.
	 */
	public enum IncrementalRequestType {
		/**
		 * Parcelled by its ordinal, so reordering the constants changes how stored values are read
		 * back.
		 */
		REFRESH, LOAD_MORE, NONE,
	}

	private int parentId;
	private int superCategoryId;
	private String channelIds;
	private String sortingField;
	private boolean isDESC;
	private int start;
	private int num;

	/**
	 * Starts as NONE; the seven-argument constructor leaves it unchanged, so setType is needed for
	 * a refresh or a load-more request.
	 */
	private IncrementalRequestType type = IncrementalRequestType.NONE;

	public static Parcelable.Creator<StreamingAudioRequestParams> CREATOR = new Parcelable.Creator<StreamingAudioRequestParams>() {

		public StreamingAudioRequestParams[] StreamingAudioRequestParams(int size) {
			return new StreamingAudioRequestParams[size];
		}

		@Override
		public StreamingAudioRequestParams[] newArray(int size) {
			return new StreamingAudioRequestParams[size];
		}

		@Override
		public StreamingAudioRequestParams createFromParcel(Parcel parcel) {
			return new StreamingAudioRequestParams(parcel);
		}
	};

	public StreamingAudioRequestParams(int parentId, int superCategoryId,
			String channelIds, String sortingField, boolean isDESC, int start,
			int num) {
		this.parentId = parentId;
		this.superCategoryId = superCategoryId;
		this.channelIds = channelIds;
		this.sortingField = sortingField;
		this.isDESC = isDESC;
		this.start = start;
		this.num = num;
		
	}

	public StreamingAudioRequestParams(Parcel parcel) {
		parentId = parcel.readInt();
		superCategoryId = parcel.readInt();
		channelIds = parcel.readString();
		sortingField = parcel.readString();
		// The boolean travels as the string "true" or "false"; parseBoolean turns any other text,
		// or null, into false.
		isDESC = Boolean.parseBoolean(parcel.readString());
		start = parcel.readInt();
		num = parcel.readInt();
		// An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
		type = IncrementalRequestType.values()[parcel.readInt()];
	}

	/**
	 * start and num are the page offset and page size, as toString labels them; these setters
	 * change them in place on this object.
	 */
	public void setOffset(int offset) {
		this.start = offset;
	}

	public void setPageSize(int pageSize) {
		this.num = pageSize;
	}
	
	@Override
	public String toString(){
		return String.format("class: %s, parent id:%d, supercategory id:%d, channenl ids:%s, sorting field:%s, isDesc: %s, page offset:%d, page size:%d" +
				"requsst type:%s",TAG,parentId,superCategoryId,channelIds,sortingField, Boolean.valueOf(isDESC).toString(),start,num,type.name());
	}

	public IncrementalRequestType getType() {
		return type;
	}

	public void setType(IncrementalRequestType type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getParentId() {
		return parentId;
	}

	public int getSuperCategoryId() {
		return superCategoryId;
	}

	public String getChannelIds() {
		return channelIds;
	}

	public String getSortingField() {
		return sortingField;
	}

	public boolean isDESC() {
		return isDESC;
	}

	public int getStart() {
		return start;
	}

	public int getNum() {
		return num;
	}

	/**
	 * Any change to this order must be mirrored in the Parcel constructor, or fields are read into
	 * the wrong slots.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(parentId);
		parcel.writeInt(superCategoryId);
		parcel.writeString(channelIds);
		parcel.writeString(sortingField);
		parcel.writeString(Boolean.valueOf(isDESC).toString());
		parcel.writeInt(start);
		parcel.writeInt(num);
		parcel.writeInt(type.ordinal());
	}
}
