package com.priravia.downloader;

/**
 * Download states of a cached audio.
 */
public class DownloadManager {
	/** AudioCached stores the ordinal: keep this order. */
	public enum CacheStatus { NONE, IN_QUEUE, DOWNLOADING, DOWNLOADED }
}
