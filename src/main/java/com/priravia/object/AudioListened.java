/*
 * Records a streaming audio item in the listening history. It adds parent and super category ids,
 * the time the item was last listened to and a favourite flag, all stored by ORMLite and carried
 * in parcels. copyFromStreamingAudio fills the object from a StreamingAudio and stamps the current
 * time, and getTimestamp returns that time for DatetimeComparator ordering.
 */
package com.priravia.object;

import android.content.Context;
import android.os.Parcel;

import com.j256.ormlite.field.DatabaseField;

public class AudioListened extends StreamingAudio implements DatetimeComparable, IsolatedAudio {

    @DatabaseField
    private int parentId;

    @DatabaseField
    private int superCategoryId;

    @DatabaseField
    private long listenedAt;

    /**
     * AudioListenedHistory queries this column by name: only rows where it is false count toward
     * the history limit.
     */
    @DatabaseField
    private boolean isFavorated = false;

    public static Creator<AudioListened> CREATOR = new Creator<AudioListened>() {

        @Override
        public AudioListened createFromParcel(Parcel source) {
            return new AudioListened(source);
        }

        @Override
        public AudioListened[] newArray(int size) {
            return new AudioListened[size];
        }

        public AudioListened[] AudioListened(int size) {
            return new AudioListened[size];
        }

    };

    public AudioListened() {
        super();
    }

    public AudioListened(Parcel parcel) {
        super(parcel);
        // read the values in the same order as they were written into the
        // parcel
        this.listenedAt = parcel.readLong();
        // The flag travels as the string "true" or "false"; parseBoolean turns anything else,
        // including null, into false.
        this.isFavorated = Boolean.parseBoolean(parcel.readString());
        this.parentId = parcel.readInt();
        this.superCategoryId = parcel.readInt();
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getParentId() {
        return this.parentId;
    }

    public int getSuperCategoryId() {
        return superCategoryId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // remember the order write into the parcel
        dest.writeLong(listenedAt);
        dest.writeString(Boolean.valueOf(isFavorated).toString());
        dest.writeInt(parentId);
        dest.writeInt(superCategoryId);
    }

    public void setSuperCategoryId(int superCategoryId) {
        this.superCategoryId = superCategoryId;
    }

    public void copyFromStreamingAudio(Context context, StreamingAudio streamingAudio) {
        this.setIdAndSourceUrl(context, streamingAudio.getId());
        this.title = streamingAudio.title;
        this.description = streamingAudio.description;
        this.order = streamingAudio.order;
        this.setChannelIdsStr(streamingAudio.getChannelIdsStr());
        this.setUpdatedAt(streamingAudio.getUpdatedAt());
        // Unlike setListenedAt, this always uses the current time, so a fresh copy sorts as the
        // newest entry.
        this.listenedAt = System.currentTimeMillis();
    }

    @Override
    public long getTimestamp() {
        return listenedAt;
    }

    public void setListenedAt(long timestamp) {
        this.listenedAt = timestamp;
    }

    public void setIsFavorate(boolean favorate) {
        this.isFavorated = favorate;
    }

    public boolean isFavorate() {
        return isFavorated;
    }

}
