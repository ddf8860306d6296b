/*
 * Drives StartActivity through AppHost as a user would, mostly over the side pages shown in
 * menu_frame, and checks the outcome on the wheel's petals, the player's play list, the stored
 * preferences or the page left open. Every test starts with start(), which launches the app and
 * closes the server's notice popup. A first start still opens the news subscription page, so most
 * tests pass through skipNewsSubscription() before anything else. The helpers share host and
 * activity. click() and tap() settle the host after each action, so the next read of page(),
 * latestPopup() or playing() sees the fragments and popups that action produced.
 */
package com.priravia;

import static com.priravia.AppHost.showing;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priravia.downloader.DownloadManager;
import com.priravia.object.AudioCached;
import com.priravia.object.AudioListened;
import com.priravia.object.DatetimeComparator;
import com.priravia.object.FragmentPref;
import com.priravia.player.PlayerService;
import com.priravia.utils.StorageUtils;
import com.priravia.widget.MassiveWheelWidget;
import com.priravia.widget.StartMenuView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.Server;

/**
 * The side pages as a user reaches them from the wheel: opened from the start
 * menu, a petal or the wheel's buttons, worked through their own views, closed with their header
 * button, and read back from what the wheel, the player or the page then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SidePagesTest {
	/**
	 * Created new before each test and closed after it; every click, tap and scroll settles
	 * through it.
	 */
	private AppHost host;
	private StartActivity activity;

	/**
	 * Leaves the first-start subscription page open, because only the notice popup is closed here.
	 */
	@Before
	public void start() throws Exception {
		host = new AppHost();
		activity = host.launch();
		// The server's notice shows half a second after the start: read, then closed.
		host.advance(600);
		popupClick(R.id.dialogButtonDismiss);
	}

	@After
	public void stop() {
		host.close();
	}

	// The first start opens the news subscription page: confirmed as it comes.
	private void skipNewsSubscription() {
		assertTrue(page() instanceof NewsSubscriptionFragment);
		confirm();
	}

	@Test
	public void newsSubscriptionDecidesWhatANewsPetalPlays() {
		// The channel toggles start ticked, and a click leaves a channel out. After confirming,
		// the 财经 petal plays only the category's other channel, giving the three titles asserted
		// below.
		click(find(page().getView(), "财经早报"));
		confirm();
		assertNull(page());
		assertTrue(petals().contains("财经"));
		tap("财经");
		assertEquals(Arrays.asList("沪指震荡收涨", "创业板指数领涨两市", "上周两市成交额回顾"), playing());

		// Reopened through the SUBSCRIBE sub menu code, the page shows the saved choice, so the
		// channel left out earlier reads unchecked.
		menu(StartMenuView.SubMenuCodes.SUBSCRIBE);
		assertFalse(((ToggleButton) find(page().getView(), "财经早报")).isChecked());
		// Both of a category's channels left out: the petal falls back to all of them.
		click(find(page().getView(), "股市播报"));
		confirm();
		tap("财经");
		// Only membership is checked, because the fallback list is longer than one channel's three
		// items.
		assertTrue(playing().contains("央行开展逆回购操作"));
	}

	@Test
	public void offlinePetalOffersToLeaveOfflineMode() {
		skipNewsSubscription();
		menu(StartMenuView.MenuTypes.SETTING);
		// The offline row asks first: OK on its popup switches the mode, and confirm() then closes
		// the settings page.
		click(row(activity.getString(R.string.offline_mode_title)));
		popupClick(R.id.dialogButtonOK);
		confirm();
		assertTrue(offline());

		// Nothing is cached, so every petal is online-only: cancelling the offer keeps offline mode.
		tap("体育");
		TextView text = (TextView) latestPopup().getContentView().findViewById(R.id.text);
		assertEquals(activity.getString(R.string.offline_mode_text), text.getText().toString());
		popupClick(R.id.dialogButtonCancel);
		assertNull(page());
		assertTrue(offline());

		// The same petal asked again; accepting the offer this time both leaves offline mode and
		// opens the petal's list.
		tap("体育");
		popupClick(R.id.dialogButtonOK);
		assertFalse(offline());
		assertTrue(page() instanceof NewsAudioListFragment);
		assertNotNull(find(page().getView(), "欧冠八强抽签揭晓"));
	}

	@Test
	public void novelCustomizationPutsChosenBooksOnTheWheel() {
		skipNewsSubscription();
		// 4 matches the novel category's id tag, as the page type asserted next shows.
		menu(4);
		assertTrue(page() instanceof NovelCustomizationFragment);
		// Confirmed with nothing chosen: an empty novel wheel.
		confirm();
		assertNull(page());
		assertEquals(new ArrayList<String>(), petals());

		menu(StartMenuView.SubMenuCodes.CUSTOMIZE);
		// The header title opens a popup whose content view is a ListView of book categories.
		// performItemClick with the row's own position picks 科幻小说 as a finger would, and settle()
		// lets the page reload for that category.
		click(page().getView().findViewById(R.id.headerSpinnerTitle));
		ListView books = (ListView) latestPopup().getContentView();
		View book = find(books, "科幻小说");
		books.performItemClick(book, books.getPositionForView(book), 0);
		host.settle();
		// find() skips hidden views, so this holds whether the other category's book is removed or
		// only hidden.
		assertNull(find(page().getView(), "水浒传"));
		click(find(page().getView(), "海底两万里"));
		// Clicking a book opens a subscription popup titled with that book; its subscription_btn
		// ticks it.
		assertEquals("海底两万里", ((TextView) latestPopup().getContentView().findViewById(R.id.subscriptionTitle)).getText().toString());
		popupClick(R.id.subscription_btn);
		confirm();
		assertEquals(Arrays.asList("海底两万里"), petals());
	}

	@Test
	public void entertainmentCustomizationPutsChosenChannelsOnTheWheel() {
		skipNewsSubscription();
		// 3 matches the entertainment category's id tag.
		menu(3);
		assertTrue(page() instanceof EntertainmentCustomizationFragment);
		ToggleButton channel = (ToggleButton) find(page().getView(), "相声专场");
		// The channel's popup closed without subscribing leaves the channel out.
		click(channel);
		popupClick(R.id.closeButton);
		assertFalse(channel.isChecked());
		click(channel);
		popupClick(R.id.subscription_btn);
		assertTrue(channel.isChecked());
		// One confirm is one subscription event.
		assertEquals(1, ShadowLog.getLogsForTag("MobclickAgent").stream().filter(l -> l.msg.startsWith("SubscribeByChannel")).count());
		// A channel ticked and unticked on the same visit stays off the wheel.
		ToggleButton other = (ToggleButton) find(page().getView(), "小品精选");
		click(other);
		popupClick(R.id.subscription_btn);
		click(other);
		assertFalse(other.isChecked());
		confirm();
		// The top channel is always there.
		assertEquals(Arrays.asList("娱乐头条", "相声专场"), petals());
	}

	@Test
	public void listsOpenFromPetalsAndPlayFromARow() {
		skipNewsSubscription();
		tap("体育");
		assertTrue(page() instanceof NewsAudioListFragment);
		// Playing from a row fills the play list from that row onward. Here it is the first row,
		// so the whole list; the novel case below starts at 第2回, followed by 第3回.
		click(controls("欧冠八强抽签揭晓").findViewById(R.id.audio_list_play));
		assertEquals(Arrays.asList("欧冠八强抽签揭晓", "全明星投票结果出炉", "国足集训名单公布"), playing());
		confirm();
		assertNull(page());

		menu(4);
		// The novel page's default category already shows 水浒传, so no spinner choice is needed
		// before subscribing.
		click(find(page().getView(), "水浒传"));
		popupClick(R.id.subscription_btn);
		confirm();
		tap("水浒传");
		assertTrue(page() instanceof NovelAudioListFragment);
		click(controls("水浒传 第2回").findViewById(R.id.audio_list_play));
		assertEquals("水浒传 第2回", playing().get(0));
		assertEquals("水浒传 第3回", playing().get(1));
		confirm();
		assertNull(page());
	}

	@Test
	public void favouritesAndHistoryShowWhatWasPlayed() {
		skipNewsSubscription();
		tap("财经");
		// The first title the petal queued is the one the history tab is expected to list.
		String title = playing().get(0);
		// The bottom share button opens ExtFragment, whose fav_btn and history_btn switch between
		// the two lists.
		click(activity.findViewById(R.id.bottom_ctl_share));
		assertTrue(page() instanceof ExtFragment);
		click(page().getView().findViewById(R.id.fav_btn));
		assertNotNull(find(page().getView(), activity.getString(R.string.empty_fav_list_textview_text)));
		click(page().getView().findViewById(R.id.history_btn));

		// From the history tab the row's fav control asks through a popup; OK adds the title to
		// the fav tab.
		click(controls(title).findViewById(R.id.audio_list_fav));
		click(latestPopup().getContentView().findViewById(R.id.chkIos));
		popupClick(R.id.dialogButtonOK);
		click(page().getView().findViewById(R.id.fav_btn));
		assertNotNull(find(page().getView(), title));
		// From the fav tab the same control removes the title after OK. The history tab still
		// lists it, and switching back to fav shows it gone.
		click(controls(title).findViewById(R.id.audio_list_fav));
		popupClick(R.id.dialogButtonOK);
		assertNull(find(page().getView(), title));
		click(page().getView().findViewById(R.id.history_btn));
		assertNotNull(find(page().getView(), title));
		click(page().getView().findViewById(R.id.fav_btn));
		assertNull(find(page().getView(), title));
		confirm();
		assertNull(page());
	}

	@Test
	public void keyedRowHandsItsKeyAndValueToTheMenu() {
		// The stored "xiaoyu" differs from the constructor's "xiaoyan" argument, so the assertion
		// shows which of the two the row hands on in its Intent's prefValue.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("voice", "xiaoyu").commit();
		// A one-element array, because the lambda can only write through an effectively final
		// reference.
		Object[] sent = new Object[1];
		new FragmentPref(activity, "voice", "voice", "xiaoyan", (message, data) -> sent[0] = data,
				StartActivity.SlidingMenuMessages.SHOW_HELP_PAGE, null).getView().performClick();
		assertEquals("xiaoyu", ((Intent) sent[0]).getStringExtra("prefValue"));
	}

	@Test
	public void newestSortPutsTheLatestListenFirst() {
		AudioListened older = new AudioListened();
		older.setListenedAt(1000);
		AudioListened newer = new AudioListened();
		newer.setListenedAt(2000);
		List<AudioListened> listened = new ArrayList<AudioListened>(Arrays.asList(older, newer));
		// NEWEST orders 2000 before 1000. Reading getTimestamp after setListenedAt also ties the
		// two accessors together.
		Collections.sort(listened, new DatetimeComparator(DatetimeComparator.DateSortType.NEWEST));
		assertEquals(2000, listened.get(0).getTimestamp());
	}

	@Test
	public void cachedEntertainmentListOpensFromTheCacheMenu() {
		skipNewsSubscription();
		menu(3);
		click(find(page().getView(), "相声专场"));
		popupClick(R.id.subscription_btn);
		confirm();
		// Nothing downloaded yet: the cache list opens empty.
		menu(StartMenuView.SubMenuCodes.CACHED_AUDIO);
		assertNotNull(find(page().getView(), activity.getString(R.string.empty_audio_listview_text)));
		confirm();

		tap("相声专场");
		// Tapping the download control while the row is expanded is all it takes for the item to
		// show in the cache list after confirm.
		click(controls("相声专场：报菜名").findViewById(R.id.audio_list_download));
		confirm();
		menu(StartMenuView.SubMenuCodes.CACHED_AUDIO);
		assertNotNull(find(page().getView(), activity.getString(R.string.cache_list_title)));
		// A cache row's title carries its channel in 【】 before the item's own title. Playing from
		// it queues only that one cached item.
		click(controls("【相声专场】相声专场：报菜名").findViewById(R.id.audio_list_play));
		assertEquals(Arrays.asList("相声专场：报菜名"), playing());
	}

	@Test
	@Config(qualifiers = "land")
	public void settingsRowScrolledIntoViewHoldsOnlyItsOwnPrefs() {
		skipNewsSubscription();
		menu(StartMenuView.MenuTypes.SETTING);
		ListView prefs = AppHost.find(page().getView(), ListView.class);
		prefs.scrollListBy(150);
		prefs.scrollListBy(150);
		ViewGroup last = (ViewGroup) prefs.getChildAt(prefs.getChildCount() - 1);
		assertNotNull(find(last, activity.getString(R.string.about_us)));
		assertNull(find(last, activity.getString(R.string.offline_mode_title)));
	}

	@Test
	public void settingsCleanCacheSwitchesHelpAndAbout() throws Exception {
		skipNewsSubscription();
		File root = new File(StorageUtils.FILE_ROOT);
		root.mkdirs();
		// Emptied first, so the size shown and the listing after cleaning count only the files
		// made here.
		for (File f : root.listFiles()) f.delete();
		File cached = new File(root, "10001--1.mp3");
		FileOutputStream out = new FileOutputStream(cached);
		// 2048 bytes are what the row shows as "2KB".
		out.write(new byte[2048]);
		out.close();
		// A favourite still downloading keeps its row and its file.
		AudioListened fav = new AudioListened();
		fav.setIdAndSourceUrl(activity, 10002);
		fav.setIsFavorate(true);
		activity.getHelper().getAudioListenedDao().create(fav);
		AudioCached favCached = new AudioCached();
		favCached.setIdAndSourceUrl(activity, 10002);
		favCached.setCacheStatus(DownloadManager.CacheStatus.DOWNLOADING);
		activity.getHelper().getAudioCachedDao().create(favCached);
		new File(root, "10002--1.mp3").createNewFile();
		menu(StartMenuView.MenuTypes.SETTING);
		View cache = row(activity.getString(R.string.cache_setting_title));
		assertNotNull(find(cache, "2KB"));
		click(cache);
		popupClick(R.id.dialogButtonOK);
		// After cleaning, only the downloading favourite's file is left; the 10001 file is gone,
		// and the favourite's cache row is checked next.
		assertEquals(Arrays.asList("10002--1.mp3"), Arrays.asList(root.list()));
		assertNotNull(activity.getHelper().getAudioCachedDao().queryForId(10002));
		assertNotNull(find(cache, activity.getString(R.string.cache_reset_text)));
		// Cleaning an empty cache asks nothing.
		PopupWindow asked = latestPopup();
		click(cache);
		// Same instance means the second click opened no new popup.
		assertSame(asked, latestPopup());

		View original = row(activity.getString(R.string.weibo_ori_only));
		click(original);
		// The shadow reports the resource id the drawable was built from, so the icon is compared
		// by id.
		assertEquals(R.drawable.ic_switch_on, icon(original));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("weibo_ori_only", false));
		View voice = row(activity.getString(R.string.tts_gender));
		click(voice);
		assertEquals(R.drawable.ic_switch_male, icon(voice));
		// One click stores false, read here with true as the default, so the value must have been
		// written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tts_gender", true));

		click(row(activity.getString(R.string.help)));
		assertTrue(page() instanceof HelpFragment);
		confirm();
		assertTrue(page() instanceof SettingsFragment);
		click(row(activity.getString(R.string.feedback)));
		// Feedback is a platform AlertDialog, not a PopupWindow. Its EditText is filled and the
		// positive button sends the text, which Server.getFeedback() then returns.
		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		AppHost.find(feedback.getWindow().getDecorView(), EditText.class).setText("希望多些评书");
		click(feedback.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Arrays.asList("希望多些评书"), Server.getFeedback());
		View about = row(activity.getString(R.string.about_us));
		click(about);
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.menu_frame);
		// About is added as the last child view of menu_frame, not as a fragment. A click on it
		// detaches it, which the null parent shows.
		View aboutPage = frame.getChildAt(frame.getChildCount() - 1);
		assertNotNull(find(aboutPage, activity.getString(R.string.about_text)));
		click(aboutPage);
		assertNull(aboutPage.getParent());
		confirm();
		assertNull(page());

		// Shown without a menu handler of its own, the page takes its activity's.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SettingsFragment()).commit();
		// settle() runs the commit so page() returns the new SettingsFragment before its row is
		// clicked.
		host.settle();
		click(row(activity.getString(R.string.help)));
		assertTrue(page() instanceof HelpFragment);
	}

	private static int icon(View switchRow) {
		// Reads the resource id behind the row's checkedIcon drawable, so switch states compare as
		// R.drawable ids.
		return shadowOf(((ImageView) switchRow.findViewById(R.id.checkedIcon)).getDrawable()).getCreatedFromResId();
	}

	private Fragment page() {
		// Null when no side page is open; the tests assert this after the last confirm.
		return activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
	}

	private void confirm() {
		// Presses the open page's back_btn. A page must be open, or page() is null here.
		click(page().getView().findViewById(R.id.back_btn));
	}

	private boolean offline() {
		// Reads the same key the offline row writes, with offline meaning true.
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("offlineMode", false);
	}

	private List<String> petals() {
		List<String> petals = new ArrayList<String>();
		for (String petal : ((MassiveWheelWidget) activity.findViewById(R.id.wheel)).getDataList()) {
			// getDataList pads unused slots with empty strings; these are dropped, so an empty
			// wheel gives an empty list.
			if (!petal.isEmpty()) petals.add(petal);
		}
		return petals;
	}

	private void tap(String petal) {
		((MassiveWheelWidget) activity.findViewById(R.id.wheel)).tapOnPetal(petal);
		host.settle();
	}

	private List<String> playing() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < PlayerService.readOnlyPlayList.size(); i++) {
			// String.valueOf gives each audio's string form, which the tests compare with titles.
			titles.add(String.valueOf(PlayerService.readOnlyPlayList.getAudioAt(i)));
		}
		return titles;
	}

	private void click(View v) {
		// Fails with an assertion rather than a NullPointerException when find() or row() found
		// nothing.
		assertNotNull(v);
		v.performClick();
		host.settle();
	}

	private PopupWindow latestPopup() {
		// The latest popup stays latest after it is dismissed, which is why popupClick checks
		// isShowing first.
		return host.shadowApp.getLatestPopupWindow();
	}

	private void popupClick(int id) {
		assertTrue(latestPopup().isShowing());
		click(latestPopup().getContentView().findViewById(id));
	}

	/** The start menu's button for a category id, a sub menu code or a menu type, opened first if need be. */
	private void menu(Object code) {
		// The code is compared with both tags, so an Integer category id, a SubMenuCodes value or
		// a MenuTypes value each select their button.
		host.menu(v -> code.equals(v.getTag(R.id.menu_code_key)) || code.equals(v.getTag(R.id.menu_type_key)), 0);
	}

	/** The first TextView showing this text, hidden parts of the tree left out. */
	private static View find(View root, String text) {
		// showing() matches the text, and visible() drops matches under a hidden parent.
		return AppHost.find(root, showing(text).and(v -> visible(root, v)));
	}

	/** v and its parents up to root are visible. */
	private static boolean visible(View root, View v) {
		while (v.getVisibility() == View.VISIBLE && v != root) v = (View) v.getParent();
		// The loop stops at root or at the first hidden view. The final check is true only when it
		// stopped at a visible root; a hidden v itself gives false at once.
		return v.getVisibility() == View.VISIBLE;
	}

	/** A settings row by its title, the list scrolled to it as a finger would. */
	private View row(String title) {
		ListView prefs = AppHost.find(page().getView(), ListView.class);
		for (int position = 0; position < prefs.getCount(); position++) {
			// setSelection makes the list lay out children around each position in turn, so rows
			// far down the list exist by the time they are searched.
			prefs.setSelection(position);
			host.settle();
			for (int i = 0; i < prefs.getChildCount(); i++) {
				ViewGroup category = (ViewGroup) prefs.getChildAt(i);
				// Each child is a category group whose child 0 is not a pref row, so the search
				// starts at 1. A title never found gives null, which click() then rejects.
				for (int j = 1; j < category.getChildCount(); j++) {
					TextView name = (TextView) category.getChildAt(j).findViewById(R.id.title);
					if (name != null && title.contentEquals(name.getText())) return category.getChildAt(j);
				}
			}
		}
		return null;
	}

	/** The control row under the list row showing this title, opened with a tap on the row if closed. */
	private View controls(String title) {
		View v = find(page().getView(), title);
		while (!(v.getParent() instanceof ExpandableListView)) v = (View) v.getParent();
		ExpandableListView list = (ExpandableListView) v.getParent();
		int position = list.getPositionForView(v);
		// Expands the group only when it is collapsed, since a click on an expanded group would
		// collapse it again.
		if (!list.isGroupExpanded(ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(position)))) {
			list.performItemClick(v, position, 0);
			host.settle();
		}
		// The control row is laid out right after its group row, so it sits at the next child
		// index.
		return list.getChildAt(list.indexOfChild(v) + 1);
	}
}
