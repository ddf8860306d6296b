package com.priravia;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.priravia.object.DatabaseHelper;
import com.priravia.widget.SlidingMenu;

public class StartActivity extends FragmentActivity implements SlidingMenu.SlidingMenuHandler {

	public enum SlidingMenuMessages {
		CONTENT_READY, EMPTY, SET_PAGE, SHUT_DOWN, MENU_READY, MENU_REMOVED,
		SHOW_NEWS_SUBSCRIPTION, SHOW_NOVEL_CUSTOMIZATION, SHOW_ENTERTAINMENT_CUSTOMIZATION,
		SHOW_NEWS_LIST, SHOW_NOVEL_AUDIO_LIST, SHOW_ENTERTAINMENT_AUDIO_LIST, SHOW_EXT,
		SHOW_OFFLINE_MODE_LIST, SHOW_NOVEL_CAT_LIST, SHOW_NOVEL_CACHE_LIST, SHOW_ENTERTAINMENT_CACHE_LIST,
		SHOW_SETTINGS, SHOW_HELP_PAGE, SHOW_FEEDBACK_PAGE, SHOW_ABOUT_PAGE,
		IN_LIST_RESULT, NOVEL_IN_LIST_RESULT, ENTERTAINMENT_IN_LIST_RESULT, EXT_MODE_RESULT,
		OFFLINE_MODE_RESULT, NEWS_SUBSCRIPTION_RESULT, ENTERTAINMENT_CUSTOMIZATION_RESUSLT,
		NOVEL_CUSTOMIZATION_RESULT, SETTINGS_RESULT, HELP_PAGE_RESULT
	}

	public enum AppStates {
		PLAYING, PAUSED
	}

	/** Umeng event ids: the names are sent as they are. */
	public enum PriraviaAnalysis {
		PlayAudioByCategory, PlayAudioByChannel, ShareByCategory, ShareByChannel,
		DownloadByCategory, DownloadByChannel, SubscribeByChannel, SumPlayDuration2, hours
	}

	private DatabaseHelper databaseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	@Override
	public void handleSlidingMenuMessages(SlidingMenuMessages message, Object data) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
}
