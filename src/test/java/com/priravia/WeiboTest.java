/*
 * Tests the Weibo side of the app: tapping the 微博朗读 petal signs in when needed and speaks the
 * timeline through TextToSpeech, a TTSAudio goes through a Parcel, and the settings rows bind,
 * unbind and recommend the app. The Server answers on its own thread, so waitFor() settles the
 * host repeatedly until the expected result shows. click() climbs to the nearest ancestor with a
 * click listener, because texts sit inside the rows that take the taps.
 */
package com.priravia;

import static com.priravia.AppHost.find;
import static com.priravia.AppHost.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priravia.object.TTSAudio;
import com.priravia.sns.SnsSinaService;
import com.priravia.widget.MassiveWheelWidget;
import com.priravia.widget.StartMenuView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.Server;

/** Weibo: the timeline read aloud, account binding and recommending the app in settings. */
@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
	/**
	 * The newest status as spoken, the first text the reading must give.
	 */
	private static final String NEWEST = "来自新闻早知道的微博,话题早间新闻 今天全国大部地区天气晴好，出行注意防晒 详情 ";
	private AppHost host;
	private StartActivity activity;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		activity = host.launch();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void ttsPetalSignsInAndReadsTheTimelineAloud() {
		assertFalse(SnsSinaService.isAuthorized(activity));
		List<String> spoken = tapWeiboPetal();
		assertTrue(SnsSinaService.isAuthorized(activity));
		assertEquals(NEWEST, spoken.get(0));
		// 转发说 appears only in a spoken retweet, so its presence shows retweets are read.
		assertTrue(String.valueOf(spoken), spoken.stream().anyMatch(s -> s.contains("转发说")));
	}

	@Test
	public void timelineAudiosReadBackFromAParcel() {
		TTSAudio audio = new TTSAudio();
		audio.setSource(NEWEST);
		Parcel parcel = Parcel.obtain();
		parcel.writeTypedArray(new TTSAudio[] { audio }, 0);
		// Rewound to the start before reading back, or createTypedArray would read past the
		// written data.
		parcel.setDataPosition(0);
		assertEquals(NEWEST, parcel.createTypedArray(TTSAudio.CREATOR)[0].getSource());
		parcel.recycle();
	}

	@Test
	public void originalOnlyLeavesRetweetsOut() {
		// signed in already: the stored token is used as it is
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("weiboToken", "token")
				.putBoolean("weibo_ori_only", true).commit();
		List<String> spoken = tapWeiboPetal();
		assertEquals(NEWEST, spoken.get(0));
		assertFalse(String.valueOf(spoken), spoken.stream().anyMatch(s -> s.contains("转发说")));
	}

	@Test
	public void bindingTheAccountShowsItsNameAndUnbindingClearsIt() {
		openSettings();
		click(text("新浪微博账号"));
		// The account row shows the bound name only after the asynchronous answer.
		waitFor(() -> find(page(), showing("路上听友")) != null);
		assertTrue(SnsSinaService.isAuthorized(activity));

		click(text("路上听友"));
		// Tapping the name asks before unbinding; the popup's OK unbinds it.
		host.shadowApp.getLatestPopupWindow().getContentView().findViewById(R.id.dialogButtonOK).performClick();
		host.settle();
		assertNotNull(find(page(), showing("新浪微博账号")));
		assertFalse(SnsSinaService.isAuthorized(activity));
	}

	@Test
	public void recommendingToWeiboPostsAndSaysSo() {
		openSettings();
		ListView prefs = (ListView) find(page(), v -> v.getClass() == ListView.class);
		// The recommend row is at the end of the list; selecting the last position lays it out
		// before it is searched.
		prefs.setSelection(prefs.getCount() - 1);
		host.advance(100);
		click(text("推荐到新浪微博"));
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(List.of(activity.getString(R.string.app_recommend_text)), Server.getPostedStatuses());
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals(activity.getString(R.string.share_success), toast.getText().toString());

		// Settings left before the answer comes: it is still told.
		ShadowToast.reset();
		// The row is tapped, and SETTINGS_RESULT then closes settings before the post answers; the
		// toast must still come.
		row(text("推荐到新浪微博")).performClick();
		activity.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.SETTINGS_RESULT, null);
		activity.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals(activity.getString(R.string.share_success), toast.getText().toString());
	}

	private List<String> tapWeiboPetal() {
		((MassiveWheelWidget) activity.findViewById(R.id.wheel)).tapOnPetal("微博朗读");
		// Waits for both a TextToSpeech instance and at least one spoken text, since the instance
		// may exist before it speaks.
		waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
				&& !shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().isEmpty());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return shadowOf(tts).getSpokenTextList();
	}

	/** The start button opens the menu column, which holds the settings button. */
	private void openSettings() {
		// The == test is enough, because enum constants are single instances.
		host.menu(v -> v.getTag(R.id.menu_type_key) == StartMenuView.MenuTypes.SETTING, 0);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof SettingsFragment);
	}

	private View page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
	}

	private View text(String text) {
		View v = find(page(), showing(text));
		assertNotNull(text, v);
		return v;
	}

	/** Taps the row that holds v. */
	private void click(View v) {
		row(v).performClick();
		host.settle();
	}

	private static View row(View v) {
		// Climbs until a view with a click listener is found, which is the row that takes the tap.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The Weibo stand-in answers on its own thread: settle until it has. */
	private void waitFor(BooleanSupplier done) {
		// At most 50 settle rounds, then the condition is asserted, so a missing answer fails
		// instead of looping forever.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			host.settle();
		}
		assertTrue(done.getAsBoolean());
	}
}
