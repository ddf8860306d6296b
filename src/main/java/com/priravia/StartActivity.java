/*
 * Hosts the app in one activity. onCreate opens a loading box and starts three syncs through
 * RemoteExecutor. Each success or failure callback counts toward START_SYNCS, and the last one
 * builds the wheel with the shared DatabaseHelper. After that, every fragment reports through
 * handleSlidingMenuMessages. It either builds a side page and swaps it into menu_frame, or, for
 * most result messages, removes the side page and hands the message on to the wheel. The helper is
 * fetched lazily from OpenHelperManager and released in onDestroy.
 */
package com.priravia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.priravia.io.RemoteExecutor;
import com.priravia.object.DatabaseHelper;
import com.priravia.object.StartStates;
import com.priravia.object.StreamingAudio;
import com.priravia.object.SuperCategory;
import com.priravia.utils.DialogUtils;
import com.priravia.widget.SlidingMenu;
import com.umeng.fb.FeedbackAgent;

/**
 * The app's only activity: the wheel (ContentFragment) fills content_frame, and each side page
 * opens in menu_frame over it. The wheel is added once the start syncs have answered, so that it
 * first draws what the server holds.
 */
public class StartActivity extends FragmentActivity implements SlidingMenu.SlidingMenuHandler,
		RemoteExecutor.RemoteExecutorListener {

	/**
	 * Passed to handleSlidingMenuMessages with an optional data object. Most SHOW_ messages open a
	 * side page, and most results close it and go on to the wheel. Messages without a case below,
	 * such as EMPTY, SET_PAGE or MENU_READY, are ignored here.
	 */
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

	/** Channel categories, channels and the system config: one answer each. */
	private static final int START_SYNCS = 3;

	/**
	 * Null until getHelper first runs, and null again once onDestroy has released it.
	 */
	private DatabaseHelper databaseHelper;
	/**
	 * Null until the third sync answer; CONTENT_READY and the result cases dereference it, so they
	 * depend on the wheel having been added.
	 */
	private ContentFragment content;
	/**
	 * Inflated on the first SHOW_ABOUT_PAGE and reused after that; it is attached to menu_frame
	 * only while shown.
	 */
	private View aboutView;
	/**
	 * Counts both success and failure callbacks; cancel callbacks are not counted.
	 */
	private int syncAnswers;
	/**
	 * Makes sure SET_PAGE reaches the wheel only on the first CONTENT_READY, however often the
	 * wheel reports ready.
	 */
	private boolean pageSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built anew after the start syncs, not restored from a saved state.
		super.onCreate(null);
		setContentView(R.layout.main);
		// ImageLoader is a process-wide singleton, so init runs only the first time; a later
		// creation of the activity finds it already set up.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		// One loading box for the three syncs.
		DialogUtils.showLoadingBox(this, getString(R.string.start_syncing_channel_categories));
		// The activity is both the context and the listener, so all three answers come back to
		// onRemoteResultSuccess or onRemoteResultFailure below.
		RemoteExecutor remote = new RemoteExecutor(this, this);
		remote.syncChannelCategories();
		remote.syncChannels();
		remote.syncSysConfigs();
	}

	/**
	 * Every page built here shares this one helper. OpenHelperManager counts each getHelper, which
	 * is why onDestroy releases only when a helper was fetched, and then only once.
	 */
	public DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Failures count like successes, so the wheel appears even without a connection. Answers 1 and
	 * 2 return early; the third makes syncAnswers 3, no longer below START_SYNCS, and builds the
	 * wheel. Each sync must therefore answer exactly once.
	 */
	private void onStartSyncAnswered() {
		if (++syncAnswers < START_SYNCS) {
			return;
		}
		// The assets stand in for the server only until the first sync has run.
		StartStates.offAppNewStart(this);
		DialogUtils.hideLoadingBox();
		content = new ContentFragment();
		content.setDbHelper(getHelper());
		content.setSlidingMenuHandler(this);
		// The answer may come after the state was saved, where a plain commit would throw.
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, content).commitAllowingStateLoss();
	}

	/**
	 * replace keeps at most one side page in menu_frame: opening another drops the one shown. The
	 * transaction is not put on the back stack.
	 */
	private void showPage(Fragment page) {
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, page).commitAllowingStateLoss();
	}

	/**
	 * Does nothing when no side page is shown.
	 */
	private void closePage() {
		Fragment page = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		if (page != null) {
			getSupportFragmentManager().beginTransaction().remove(page).commitAllowingStateLoss();
		}
	}

	/**
	 * Gives a list of any subclass the shared helper, this handler and the caller's meta, and
	 * returns the same instance.
	 */
	private AudioListFragment newAudioList(AudioListFragment list, AudioListFragment.AudioListMeta meta) {
		list.setDbHelper(getHelper());
		list.setSlidingMenuHandler(this);
		list.setMeta(meta);
		return list;
	}

	/**
	 * data must be a Pair of the cached audios and an optional title; a null title falls back to
	 * cache_list_title. The page neither refreshes nor loads more, and it removes items as
	 * downloads.
	 */
	private AudioListFragment newCacheList(Object data, int superCategoryId) {
		@SuppressWarnings("unchecked")
		Pair<StreamingAudio[], String> pair = (Pair<StreamingAudio[], String>) data;
		AudioListFragment.AudioListMeta meta = new AudioListFragment.AudioListMeta();
		meta.audios = pair.first;
		meta.listDesc = pair.second != null ? pair.second : getString(R.string.cache_list_title);
		meta.superCategoryId = superCategoryId;
		AudioListFragment list = newAudioList(new AudioListFragment(), meta);
		list.setRefreshAndLoadMoreDisabled();
		list.setRemoveType(AudioListFragment.RemoveItemType.DOWNLOAD);
		return list;
	}

	private Fragment newNovelCategories() {
		DownloadedNovelCategroyFragment page = new DownloadedNovelCategroyFragment();
		page.setDb(getHelper());
		page.setSlidingMenuHandler(this);
		return page;
	}

	private Fragment newSettings() {
		SettingsFragment page = new SettingsFragment();
		page.setDb(getHelper());
		page.setSlidingMenuHandler(this);
		return page;
	}

	@Override
	public void handleSlidingMenuMessages(SlidingMenuMessages message, Object data) {
		switch (message) {
		case CONTENT_READY:
			// The wheel needs its page once, after its view exists and before it first draws.
			if (!pageSet) {
				pageSet = true;
				content.handleSlidingMenuMessages(SlidingMenuMessages.SET_PAGE, null);
			}
			break;
		// finish leads to onDestroy, which releases the helper.
		case SHUT_DOWN:
			finish();
			break;
		case SHOW_NEWS_SUBSCRIPTION:
			NewsSubscriptionFragment subscription = new NewsSubscriptionFragment();
			subscription.setDb(getHelper());
			subscription.setSlidingHandler(this);
			showPage(subscription);
			break;
		case SHOW_NOVEL_CUSTOMIZATION:
			NovelCustomizationFragment novels = new NovelCustomizationFragment();
			novels.setDb(getHelper());
			novels.setSlidingMenuHandler(this);
			showPage(novels);
			break;
		case SHOW_ENTERTAINMENT_CUSTOMIZATION:
			EntertainmentCustomizationFragment entertainment = new EntertainmentCustomizationFragment();
			entertainment.setDb(getHelper());
			entertainment.setSlidingMenuHandler(this);
			showPage(entertainment);
			break;
		case SHOW_NEWS_LIST:
			// data must be the AudioListMeta of the list to show; any other type fails this cast.
			showPage(newAudioList(new NewsAudioListFragment(), (AudioListFragment.AudioListMeta) data));
			break;
		case SHOW_NOVEL_AUDIO_LIST:
			showPage(newAudioList(new NovelAudioListFragment(), (AudioListFragment.AudioListMeta) data));
			break;
		case SHOW_ENTERTAINMENT_AUDIO_LIST:
			showPage(newAudioList(new AudioListFragment(), (AudioListFragment.AudioListMeta) data));
			break;
		case SHOW_EXT:
			ExtFragment ext = new ExtFragment();
			ext.setDbHelper(getHelper());
			ext.setSlidingMenuHandler(this);
			ext.setRefreshAndLoadMoreDisabled();
			showPage(ext);
			break;
		case SHOW_OFFLINE_MODE_LIST:
			NewsDownloadFragment download = new NewsDownloadFragment();
			download.setContext(this);
			download.setDbHelper(getHelper());
			download.setSlidingMenuHandler(this);
			showPage(download);
			break;
		// Opening the novel downloads and returning from a novel list both show a fresh category
		// page.
		case SHOW_NOVEL_CAT_LIST:
		case NOVEL_IN_LIST_RESULT:
			showPage(newNovelCategories());
			break;
		// Returning from an entertainment list shows a fresh page of downloaded entertainment
		// categories.
		case ENTERTAINMENT_IN_LIST_RESULT:
			DownloadedEntertainmentCategoryFragment channels = new DownloadedEntertainmentCategoryFragment();
			channels.setDb(getHelper());
			channels.setSlidingMenuHandler(this);
			showPage(channels);
			break;
		case SHOW_NOVEL_CACHE_LIST:
			showPage(newCacheList(data, SuperCategory.Types.NOVEL));
			break;
		case SHOW_ENTERTAINMENT_CACHE_LIST:
			showPage(newCacheList(data, SuperCategory.Types.ENTERTAINMENT));
			break;
		// Returning from help shows a fresh settings page.
		case SHOW_SETTINGS:
		case HELP_PAGE_RESULT:
			showPage(newSettings());
			break;
		case SHOW_HELP_PAGE:
			HelpFragment help = new HelpFragment();
			help.setSlidingHandler(this);
			showPage(help);
			break;
		case SHOW_ABOUT_PAGE:
			showAboutPage();
			break;
		// The feedback screen is Umeng's own activity, not a side page in menu_frame.
		case SHOW_FEEDBACK_PAGE:
			new FeedbackAgent(this).startFeedbackActivity();
			break;
		// These results close the side page first, then pass the same message and data unchanged
		// to the wheel.
		case IN_LIST_RESULT:
		case EXT_MODE_RESULT:
		case OFFLINE_MODE_RESULT:
		case NEWS_SUBSCRIPTION_RESULT:
		case ENTERTAINMENT_CUSTOMIZATION_RESUSLT:
		case NOVEL_CUSTOMIZATION_RESULT:
		case SETTINGS_RESULT:
			closePage();
			content.handleSlidingMenuMessages(message, data);
			break;
		default:
			break;
		}
	}

	/**
	 * The about page lies over the settings; a tap closes it.
	 */
	private void showAboutPage() {
		final ViewGroup menuFrame = (ViewGroup) findViewById(R.id.menu_frame);
		if (aboutView == null) {
			// Inflated with menuFrame for its layout params, but not attached yet.
			aboutView = getLayoutInflater().inflate(R.layout.about_view, menuFrame, false);
			aboutView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuFrame.removeView(aboutView);
				}
			});
		}
		// Added only while detached, so a second SHOW_ABOUT_PAGE while it shows does not add it
		// twice; addView throws for a view that already has a parent.
		if (aboutView.getParent() == null) {
			menuFrame.addView(aboutView);
		}
	}

	/**
	 * The loading box is already up when the syncs start, so nothing is done here.
	 */
	@Override
	public void onRemoteRequestStart(RemoteExecutor.RemoteCallbackEvent event) {
	}

	@Override
	public void onRemoteResultSuccess(RemoteExecutor.RemoteCallbackEvent event) {
		onStartSyncAnswered();
	}

	@Override
	public void onRemoteResultFailure(RemoteExecutor.RemoteCallbackEvent event) {
		onStartSyncAnswered();
	}

	@Override
	public void onRemoteRequestCancel(RemoteExecutor.RemoteCallbackEvent event) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases only a helper this activity fetched, and clears the field so a later getHelper
		// would fetch anew.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
}
