/*
 * Keeps four one-time flags in the private start_states preferences. A key never written reads as
 * true, so every flag is true on a fresh install. Each off method writes false, and nothing here
 * sets a flag back. StartActivity clears the app flag after its first syncs; the news,
 * entertainment and novel flags each have their own key.
 */
package com.priravia.object;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * First-start flags, kept across runs: each is true until it is switched off.
 */
public class StartStates {
	private static final String PREFS_NAME = "start_states";
	private static final String APP_NEW_START = "isAppNewStart";
	private static final String NEWS_SUB_NEW_START = "isNewsSubNewStart";
	private static final String ENTERTAINMENT_SUB_NEW_START = "isEntertainmentSubNewStart";
	private static final String NOVEL_SUB_NEW_START = "isNovelSubNewStart";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static boolean is(Context context, String key) {
		// Default true: a missing key means the matching first start has not yet been finished.
		return prefs(context).getBoolean(key, true);
	}

	private static void off(Context context, String key) {
		// commit writes synchronously, so the cleared flag is on disk before the caller goes on.
		prefs(context).edit().putBoolean(key, false).commit();
	}

	public static boolean isAppNewStart(Context context) {
		return is(context, APP_NEW_START);
	}

	public static void offAppNewStart(Context context) {
		off(context, APP_NEW_START);
	}

	public static boolean isNewsSubNewStart(Context context) {
		return is(context, NEWS_SUB_NEW_START);
	}

	public static void offNewsSubNewStart(Context context) {
		off(context, NEWS_SUB_NEW_START);
	}

	public static boolean isEntertainmentSubNewStart(Context context) {
		return is(context, ENTERTAINMENT_SUB_NEW_START);
	}

	public static void offEntertainmentSubNewStart(Context context) {
		off(context, ENTERTAINMENT_SUB_NEW_START);
	}

	public static boolean isNovelSubNewStart(Context context) {
		return is(context, NOVEL_SUB_NEW_START);
	}

	public static void offNovelSubNewStart(Context context) {
		off(context, NOVEL_SUB_NEW_START);
	}
}
