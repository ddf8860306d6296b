/*
 * Lays out the app's folders on external storage and provides file helpers. They make directories,
 * name files from urls, sum and delete directory trees, and format byte counts. The paths are
 * fixed when the class loads, from the external storage directory at that moment.
 */
package com.priravia.utils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import android.os.Environment;

public class StorageUtils {
	private static final String APP_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "priravia" + File.separator;
	/** Downloaded audios. */
	public static final String FILE_ROOT = APP_ROOT + "cache" + File.separator;
	/** The splash image, kept apart so that cleaning the cache leaves it. */
	public static final String SPLASH_FILE_ROOT = APP_ROOT + "splash" + File.separator;

	private static final long KB = 1024;
	private static final long MB = KB * 1024;
	private static final long GB = MB * 1024;

	public static void mkdir(String path) throws IOException {
		File dir = new File(path);
		// An existing directory passes. Otherwise mkdirs must succeed, so a plain file at the path
		// also throws.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create directory " + path);
		}
	}

	/**
	 * The last path segment of the url, without its query.
	 */
	public static String getFileNameFromUrl(String url) {
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static long dirSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		// listFiles gives null for a missing path or a plain file; both count as 0 bytes.
		if (files == null) {
			return 0;
		}
		for (File f : files) {
			size += f.isDirectory() ? dirSize(f) : f.length();
		}
		return size;
	}

	/**
	 * A byte count for people, e.g. "512B", "1.5KB", "20.25MB".
	 */
	public static String size(long size) {
		// #.## drops trailing zeros, so 1536 gives 1.5KB and 2048 gives 2KB; anything below 1024,
		// including negatives, stays in bytes.
		DecimalFormat format = new DecimalFormat("#.##");
		if (size >= GB) {
			return format.format((double) size / GB) + "GB";
		} else if (size >= MB) {
			return format.format((double) size / MB) + "MB";
		} else if (size >= KB) {
			return format.format((double) size / KB) + "KB";
		}
		return size + "B";
	}

	/**
	 * Deletes what the directory holds and keeps the directory itself.
	 */
	public static void deleteDirContent(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			delete(f);
		}
	}

	public static boolean delete(File file) {
		// Contents go first, because File.delete fails on a directory that is not empty.
		if (file.isDirectory()) {
			deleteDirContent(file);
		}
		return file.delete();
	}
}
