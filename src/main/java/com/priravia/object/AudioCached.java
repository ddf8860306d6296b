/*
 * Records a streaming audio item that has been cached. It adds a parent id, a super category id, a
 * cache status, a caching time and a local file name, and these are stored by ORMLite and carried
 * in parcels. copyFromStreamingAudio fills the object from a StreamingAudio, derives the file name
 * from the source URI and stamps the current time, which getTimestamp returns for date sorting.
 */
package com.priravia.object;

import android.content.Context;
import android.os.Parcel;

import com.j256.ormlite.field.DatabaseField;
import com.priravia.downloader.DownloadManager.CacheStatus;
import com.priravia.utils.StorageUtils;

public class AudioCached extends StreamingAudio implements DatetimeComparable, IsolatedAudio {

    @DatabaseField
    private int parentId;

    @DatabaseField
    private int superCategoryId;

    /**
     * Stored as the enum ordinal so the column is an int, and getCacheStatus maps it back;
     * reordering the CacheStatus constants would change what stored rows mean.
     */
    @DatabaseField
    private int cacheStatus = CacheStatus.NONE.ordinal();

    @DatabaseField
    private long cachedAt;

    @DatabaseField
    private String cachedFileName;

    public String getCachedFileName() {
        return cachedFileName;
    }

    public static Creator<AudioCached> CREATOR = new Creator<AudioCached>() {

        @Override
        public AudioCached createFromParcel(Parcel source) {
            return new AudioCached(source);
        }

        @Override
        public AudioCached[] newArray(int size) {
            return new AudioCached[size];
        }

        public AudioCached[] AudioCached(int size) {
            return new AudioCached[size];
        }

    };

    public AudioCached() {
        super();
    }

    /**
     * Reads the subclass fields after the superclass ones, in exactly the order writeToParcel
     * writes them, so any change has to be made in both places.
     */
    public AudioCached(Parcel parcel) {
        super(parcel);
        this.parentId = parcel.readInt();
        this.superCategoryId = parcel.readInt();
        this.cacheStatus = parcel.readInt();
        this.cachedAt = parcel.readLong();
        this.cachedFileName = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(parentId);
        dest.writeInt(superCategoryId);
        dest.writeInt(cacheStatus);
        dest.writeLong(cachedAt);
        dest.writeString(cachedFileName);
    }

    public int getSuperCategoryId() {
        return superCategoryId;
    }

    public void setSuperCategoryId(int superCategoryId) {
        this.superCategoryId = superCategoryId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getParentId() {
        return this.parentId;
    }

    public void setCachedFileName(String cachedFileName) {
        this.cachedFileName = cachedFileName;
    }

    public long getCachedAt() {
        return cachedAt;
    }

    public void setCachedAt(long cachedAt) {
        this.cachedAt = cachedAt;
    }

    public void setCacheStatus(CacheStatus cacheStatus) {
        this.cacheStatus = cacheStatus.ordinal();
    }

    public CacheStatus getCacheStatus() {
        // A stored value outside the enum's ordinal range throws ArrayIndexOutOfBoundsException.
        return CacheStatus.values()[this.cacheStatus];
    }

    public void copyFromStreamingAudio(Context context, StreamingAudio streamingAudio) {
        // Runs before the cached file name is derived on the last lines, which read getSourceUri.
        this.setIdAndSourceUrl(context, streamingAudio.getId());
        this.title = streamingAudio.title;
        this.description = streamingAudio.description;
        this.order = streamingAudio.order;
        this.setUpdatedAt(streamingAudio.getUpdatedAt());
        this.setChannelIdsStr(streamingAudio.getChannelIdsStr());
        this.setCachedFileName(StorageUtils.getFileNameFromUrl(this.getSourceUri()));
        // cachedAt becomes the moment of copying, in epoch milliseconds, and getTimestamp returns
        // it.
        this.setCachedAt(System.currentTimeMillis());

    }

    @Override
    public long getTimestamp() {
        return this.cachedAt;
    }

}
