/*
 * Robolectric tests of offline news: the wheel's new-audio badges counted from cached rows, and
 * download batches chosen on the cached-audio page. The first test writes AudioCached rows
 * straight into the database before launch. The second holds and releases DownloadService so it
 * can read the page while a batch waits and after it ends. It then reads the ids the batch saved
 * in shared preferences.
 */
package com.priravia;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.priravia.downloader.DownloadManager.CacheStatus;
import com.priravia.downloader.DownloadService;
import com.priravia.object.AudioCached;
import com.priravia.object.AudioSkipList;
import com.priravia.object.DatabaseHelper;
import com.priravia.object.NotificationManager;
import com.priravia.object.SubscriptionManager;
import com.priravia.widget.MassiveWheelWidget;
import com.priravia.widget.StartMenuView.SubMenuCodes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;

/** Offline news: the wheel's new-audio badges from the cache, and the news download batches. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBadgeDownloadTest {
	private AppHost host;

	@After
	public void close() {
		host.close();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void offlineWheelBadgesCountCachedAudiosOfTheLastTwoDays() throws Exception {
		host = new AppHost();
		SubscriptionManager.saveListForNews(host.app, new Integer[] { 1091 });
		// Offline mode and the subscription are set before launch, so the wheel's badges are built
		// from the cache.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("offlineMode", true).commit();
		Dao<AudioCached, Integer> dao = OpenHelperManager.getHelper(host.app, DatabaseHelper.class).getAudioCachedDao();
		long now = System.currentTimeMillis();
		for (int id : new int[] { 10016, 10017 }) {
			AudioCached audio = new AudioCached();
			audio.setIdAndSourceUrl(host.app, id);
			audio.setSuperCategoryId(1);
			audio.setParentId(109);
			audio.setChannelIdsStr("1091");
			audio.setCacheStatus(CacheStatus.DOWNLOADED);
			// 10016 is 30 minutes old and 10017 is 3,000 minutes (50 hours) old, so only one of
			// them falls in the last two days and the 体育 badge counts 1.
			audio.setUpdatedAt(now - (id == 10016 ? 30 : 3000) * 60 * 1000L);
			dao.create(audio);
		}
		// Releases the helper taken above, which balances OpenHelperManager's usage count before
		// the activity gets its own.
		OpenHelperManager.releaseHelper();
		NotificationManager.clear();
		StartActivity activity = host.launch();

		// The badges are read from the widget's private map by reflection.
		Field field = MassiveWheelWidget.class.getDeclaredField("notificationsMap");
		field.setAccessible(true);
		Map<String, Integer> badges = (Map<String, Integer>) field.get(activity.findViewById(R.id.wheel));
		assertEquals(Integer.valueOf(1), badges.get("体育"));
	}

	@Test
	public void downloadBatchesReportTheirOwnProgress() throws Exception {
		host = new AppHost();
		SubscriptionManager.saveListForNews(host.app, new Integer[] { 1091, 1092, 1101 });
		StartActivity activity = host.launch();
		// 新一代通信标准发布 was heard already, so 科技 leaves one audio to download
		AudioSkipList heardAudios = new AudioSkipList(AudioSkipList.ListTypes.CHANNEL_CATEGORY, 110);
		heardAudios.add(10022);
		activity.getHelper().getAudioSkipListDao().create(heardAudios);
		host.menu(v -> SubMenuCodes.CACHED_AUDIO.equals(v.getTag(R.id.menu_code_key)), 0);
		View page = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
		TextView label = (TextView) page.findViewById(R.id.offline_download_text);
		TextView indicator = (TextView) page.findViewById(R.id.downloadIndicator);

		host.hold(DownloadService.class); // the downloader has not got to it yet
		download(page, "科技");
		// While the service is held, the label shows the download prefix with 0%.
		assertEquals(activity.getString(R.string.download_text_prefix) + "0%", label.getText().toString());
		// Once the service is released the batch runs; the label is idle again and 10021, the one
		// 科技 audio left, is downloaded.
		host.release(DownloadService.class);
		assertEquals(activity.getString(R.string.offline_mode_btn_text), label.getText().toString());
		assertEquals(CacheStatus.DOWNLOADED, activity.getHelper().getAudioCachedDao().queryForId(10021).getCacheStatus());

		host.hold(DownloadService.class);
		download(page, "体育");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// the ids saved for this batch are its own: as many as the total it shows
		String[] batch = TextUtils.split(prefs.getString("downloadingIds", ""), ",");
		// The indicator must read 0 of this batch's own id count.
		assertEquals(activity.getString(R.string.download_indicator_text_format, 0, batch.length),
				indicator.getText().toString());
	}

	/** Taps the download button, ticks only the category given and confirms. */
	private void download(View page, String category) {
		page.findViewById(R.id.contentButtonContainer).performClick();
		host.settle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = dialog.getListView();
		for (int i = 0; i < choices.getCount(); i++) {
			// Each row is set rather than toggled, so earlier ticks are cleared and only the
			// matching category stays checked.
			choices.setItemChecked(i, category.equals(choices.getItemAtPosition(i)));
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}
}
