/*
 * Tests the start and StartActivity's routing with a fresh AppHost per test; each test decides
 * when to launch. That order lets a test first set start flags or saved subscriptions on host.app.
 * petals(), startMenu() and page() read the live activity each time, so they stay valid after a
 * relaunch. The menu() helper opens the start menu as needed and clicks the button whose type tag,
 * and code tag when given, match.
 */
package com.priravia;

import static com.priravia.AppHost.find;
import static com.priravia.AppHost.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravia.downloader.DownloadManager;
import com.priravia.object.AudioCached;
import com.priravia.object.StartStates;
import com.priravia.object.SubscriptionManager;
import com.priravia.utils.DialogUtils;
import com.priravia.widget.MassiveWheelWidget;
import com.priravia.widget.StartMenuView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start, the first visits, the start menu and StartActivity's routing of the side pages, as a user goes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	private List<String> petals() {
		List<String> petals = new ArrayList<String>();
		for (String petal : ((MassiveWheelWidget) host.activity().findViewById(R.id.wheel)).getDataList()) {
			if (!petal.isEmpty()) {
				petals.add(petal);
			}
		}
		return petals;
	}

	private StartMenuView startMenu() {
		return (StartMenuView) ((ViewGroup) host.activity().findViewById(R.id.startMenuContainer)).getChildAt(0);
	}

	private Fragment page() {
		return host.activity().getSupportFragmentManager().findFragmentById(R.id.menu_frame);
	}

	private void click(View view) {
		// Also fails if the view had no click listener, since performClick returns false then.
		assertTrue(view.performClick());
		host.settle();
	}

	/** Clicks the start menu's button of that type (and code), opening the menu first if it is closed. */
	private void menu(StartMenuView.MenuTypes type, Object code) {
		// A null code matches any button of the type, as for the lone SETTING button.
		host.menu(v -> type.equals(v.getTag(R.id.menu_type_key)) && (code == null || code.equals(v.getTag(R.id.menu_code_key))), 0);
	}

	@Test
	public void launchShowsTheServersNewsCategoriesOnTheWheel() {
		host.launch();
		assertEquals(Arrays.asList("要闻", "全部新闻", "财经", "体育", "科技", "国际", "微博朗读"), petals());
		assertEquals("新闻", startMenu().getCurSuperCategory().getTitle());
		// the system config came from the server too
		assertEquals("http://www.audio-app.example/images/splash.png",
				PreferenceManager.getDefaultSharedPreferences(host.app).getString("splashImageUrl", ""));
		// the newest of the server's notifications shows half a second later
		host.advance(600);
		assertEquals("欢迎收听，路上有我陪伴", ((TextView) host.shadowApp.getLatestPopupWindow().getContentView().findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void firstNewsVisitOpensSubscriptionOnceAndItsConfirmReturnsToTheWheel() {
		host.launch();
		assertTrue(page() instanceof NewsSubscriptionFragment);
		click(page().getView().findViewById(R.id.back_btn));
		assertNull(page());
		assertTrue(petals().contains("要闻"));
		// Confirming clears the first-visit flag, so the relaunch below opens no page.
		assertFalse(StartStates.isNewsSubNewStart(host.app));

		// The old activity is taken down before the new launch.
		host.controller.pause().stop().destroy();
		host.launch();
		assertNull(page());
		assertEquals(Arrays.asList("要闻", "全部新闻", "财经", "体育", "科技", "国际", "微博朗读"), petals());
	}

	@Test
	public void loadingBoxShownTwiceThenHiddenBeforeItsShowRanGoes() {
		host.launch();
		DialogUtils.showLoadingBox(host.activity(), "x");
		DialogUtils.showLoadingBox(host.activity(), "y");
		// Both shows and the hide come before any settle, so the hide must also cover a show that
		// has not run yet; no fragment tagged loadingBox may remain.
		DialogUtils.hideLoadingBox();
		host.settle();
		assertNull(host.activity().getSupportFragmentManager().findFragmentByTag("loadingBox"));
	}

	@Test
	public void startMenuSwitchesToNovelsAndOpensSettings() {
		// Clearing the flag skips the first-visit subscription page, and the saved novel ids 4101
		// and 4201 become the petals 水浒传 and 海底两万里, in that order.
		StartStates.offNewsSubNewStart(host.app);
		SubscriptionManager.saveListForNovel(host.app, new Integer[] {4101, 4201});
		host.launch();
		menu(StartMenuView.MenuTypes.PRIMARY, 4);
		assertEquals("小说", startMenu().getCurSuperCategory().getTitle());
		assertEquals(Arrays.asList("水浒传", "海底两万里"), petals());
		// Choosing the novel category also opens its customization page.
		assertTrue(page() instanceof NovelCustomizationFragment);

		menu(StartMenuView.MenuTypes.SETTING, null);
		assertTrue(page() instanceof SettingsFragment);
	}

	@Test
	public void cachedEntertainmentListWithoutTitleIsTheCacheList() throws Exception {
		StartStates.offNewsSubNewStart(host.app);
		StartStates.offEntertainmentSubNewStart(host.app);
		host.launch();
		// Built by hand with parent channel 3101 and super category 3, marked as downloaded, so
		// the entertainment cache list has one row to show.
		AudioCached audio = new AudioCached();
		audio.setId(90001);
		audio.title = "相声一段";
		audio.setParentId(3101);
		audio.setSuperCategoryId(3);
		audio.setCacheStatus(DownloadManager.CacheStatus.DOWNLOADED);
		host.activity().getHelper().getAudioCachedDao().create(audio);

		menu(StartMenuView.MenuTypes.PRIMARY, 3);
		menu(StartMenuView.MenuTypes.SUB, StartMenuView.SubMenuCodes.CACHED_AUDIO);
		View list = page().getView();
		assertNotNull(find(list, showing("本地缓存")));
		// a cache list names each row's channel
		assertNotNull(find(list, showing("【相声专场】相声一段")));
	}
}
