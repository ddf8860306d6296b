/*
 * Covers work that starts without the user: an alarm on a cold start, the auto-off timer, opened
 * push notifications, headset-button presses and phone calls, and sharing to WeChat. Each test
 * drives the app through AppHost and reads the player's state by asking the real PlayerService
 * over a Messenger. Settings rows are found by their title text and clicked through their
 * clickable ancestor. The setup clears the static play list and the new-start states so that every
 * test begins from the same app state.
 */
package com.priravia;

import static com.priravia.AppHost.find;
import static com.priravia.AppHost.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.priravia.object.Audio;
import com.priravia.object.StartStates;
import com.priravia.object.StreamingAudio;
import com.priravia.player.PlayerService;
import com.priravia.widget.MassiveWheelWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs that start without the user at the wheel: alarm, auto-off, push, media button, WeChat. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		// Static state outlives a test, so the play list left by an earlier test is cleared first.
		PlayerService.readOnlyPlayList = null;
		host = new AppHost();
		StartStates.offNewsSubNewStart(host.app);
		StartStates.offEntertainmentSubNewStart(host.app);
		StartStates.offNovelSubNewStart(host.app);
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void alarmStartsPlaybackOnAColdStartAndTheWheelFollows() throws Exception {
		StartActivity activity = host.launch();
		host.advance(1000);
		openSettings();
		click(R.string.alarm_title);
		((AlarmPref.TimePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("timePicker"))
				.onTimeSet(null, 7, 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The activity is destroyed before the alarm fires, so the alarm meets a cold start.
		host.controller.pause().stop().destroy();
		host.settle();

		// Fires the PendingIntent that the scheduled alarm holds.
		alarm.operation.send();
		host.settle();
		// The alarm's first visible effect is a start of StartActivity, which launch then builds.
		Intent started = host.shadowApp.getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
		activity = host.launch();
		host.advance(1000);

		MassiveWheelWidget wheel = (MassiveWheelWidget) activity.findViewById(R.id.wheel);
		assertTrue(playing());
		assertEquals("要闻", wheel.getInPlayingMainTitle());
		assertEquals(1, wheel.getInPlayingSuperCatId());
		// The alarm flag has been read and cleared once playback began.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("playTriggeredByAlarm", true));
	}

	@Test
	public void autoOffClosesTheAppUnlessSwitchedOffBeforeTheTime() {
		StartActivity activity = host.launch();
		host.advance(1000);
		openSettings();
		setAutoOff("1");
		// A second click on the auto-off row switches the timer off, so two minutes later the app
		// is still running.
		click(R.string.auto_off_title);
		host.advance(2 * 60 * 1000);
		assertFalse(activity.isFinishing());

		setAutoOff("1");
		// With a one-minute timer, 59 s is not yet enough; 2 s more passes the minute and the app
		// finishes.
		host.advance(59 * 1000);
		assertFalse(activity.isFinishing());
		host.advance(2 * 1000);
		assertTrue(activity.isFinishing());
		// Auto-off also stops the player service from inside.
		assertTrue(shadowOf(host.service(PlayerService.class)).isStoppedBySelf());
	}

	@Test
	public void pushedAudioPlaysAndPushedChannelOpensItsCustomization() {
		// Sent before launch: each push starts StartActivity, and the later one decides what
		// plays.
		push(null); // a notification without a payload only opens the app
		push("{\"type\":1,\"superCatId\":1,\"parentTitle\":\"财经\",\"audioId\":10011}");
		StartActivity activity = host.launch();
		assertEquals(10011, PlayerService.readOnlyPlayList.getCurrentAudio().getId());
		assertEquals("财经", ((MassiveWheelWidget) activity.findViewById(R.id.wheel)).getSelectedPetal());

		// The push arrives while the activity is paused and takes effect on resume.
		host.controller.pause();
		push("{\"type\":2,\"superCatId\":4,\"channelId\":4201}");
		host.controller.resume();
		host.settle();
		Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		assertTrue(page instanceof NovelCustomizationFragment);
		assertEquals("科幻小说", ((TextView) page.getView().findViewById(R.id.spinnerText)).getText().toString());
	}

	@Test
	public void mediaButtonPausesDoublePressPlaysNextAndACallPausesUntilIdle() {
		StartActivity activity = host.launch();
		host.advance(1000);
		((MassiveWheelWidget) activity.findViewById(R.id.wheel)).tapOnPetal(null);
		host.settle();
		Audio first = PlayerService.readOnlyPlayList.getCurrentAudio();
		assertTrue(playing());

		pressMediaButton();
		// A single press acts only after the double-press window; 400 ms is enough for it to
		// pause.
		host.advance(400);
		assertFalse(playing());
		pressMediaButton();
		// Two presses in a row, with no time between them, count as a double press and move to
		// another audio.
		pressMediaButton();
		host.settle();
		assertTrue(playing());
		assertFalse(first.getId() == PlayerService.readOnlyPlayList.getCurrentAudio().getId());

		ShadowTelephonyManager phone = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
		// Ringing pauses playback, and going back to idle resumes it without any user action.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		host.settle();
		assertFalse(playing());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		host.settle();
		assertTrue(playing());
	}

	@Test
	public void sharingToWeChatSendsTheAudiosTextAndLink() {
		StartActivity activity = host.launch();
		host.advance(1000);
		((MassiveWheelWidget) activity.findViewById(R.id.wheel)).tapOnPetal(null);
		host.settle();
		StreamingAudio audio = (StreamingAudio) PlayerService.readOnlyPlayList.getCurrentAudio();
		activity.findViewById(R.id.bottom_ctl_share).performClick();
		host.settle();
		// Starting an activity that no installed app resolves now fails, which produces the
		// not-installed toast.
		host.shadowApp.checkActivities(true);

		shareHistoryTopToWeChat();
		assertEquals(activity.getString(R.string.wechat_not_installed),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

		ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		// Registers a WeChat share activity that accepts ACTION_SEND of text/plain, so the second
		// attempt resolves.
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(weChat);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(weChat, IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
		shareHistoryTopToWeChat();
		Intent sent = host.shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The assertion message is the text itself, so a failure shows what was sent.
		assertTrue(text, text.contains(audio.title) && text.contains(audio.getSourceUri()));
	}

	/** Share button of the history list's top row, then the chooser's WeChat entry. */
	private void shareHistoryTopToWeChat() {
		ExpandableListView list = ((AudioListFragment) host.activity().getSupportFragmentManager()
				.findFragmentById(R.id.menu_frame)).list;
		list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.audio_list_share).performClick();
		ListView choosers = (ListView) host.shadowApp.getLatestPopupWindow().getContentView();
		// Position 2 of the chooser list is its WeChat entry.
		choosers.performItemClick(null, 2, 2);
		host.settle();
	}

	private boolean playing() {
		// A one-slot array, because the anonymous Handler can only write to an effectively final
		// reference; -1 remains if no reply came.
		final int[] state = {-1};
		Message ask = Message.obtain(null, PlayerService.PlayerMessages.GET_PLAYING_STATE.ordinal());
		ask.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message reply) {
				state[0] = reply.arg1;
			}
		});
		try {
			// The reply is posted to the main looper and is read during the settle below.
			new Messenger(host.service(PlayerService.class).onBind(null)).send(ask);
		} catch (RemoteException e) {
			throw new AssertionError(e);
		}
		host.settle();
		return state[0] == PlayerService.PlayerMessages.PLAYING_STATE_PLAY.ordinal();
	}

	private void pressMediaButton() {
		Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON);
		// A headset-hook key-up, the event the media-button receiver reacts to.
		press.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		host.app.sendOrderedBroadcast(press, null);
		// Only the looper is idled, not a full settle, so presses can follow one another within
		// the double-press window.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A notification opened: JPush hands its extras to the app's receiver. */
	private void push(String extras) {
		Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
		opened.putExtra(JPushInterface.EXTRA_EXTRA, extras);
		host.app.sendBroadcast(opened);
		host.settle();
		// Every opened notification starts StartActivity, with or without extras.
		assertEquals(StartActivity.class.getName(), host.shadowApp.getNextStartedActivity().getComponent().getClassName());
	}

	private void setAutoOff(String minutes) {
		click(R.string.auto_off_title);
		View editor = host.shadowApp.getLatestPopupWindow().getContentView();
		((EditText) editor.findViewById(R.id.editor)).setText(minutes);
		editor.findViewById(R.id.dialogButtonOK).performClick();
		host.settle();
	}

	private void openSettings() {
		host.activity().handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.SHOW_SETTINGS, null);
		host.settle();
	}

	/** Clicks the settings row titled by the string. */
	private void click(int title) {
		View v = find(host.activity().findViewById(R.id.menu_frame), showing(host.activity().getString(title)));
		// The title text itself has no listener, so the search climbs to the row that handles the
		// click.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		host.settle();
	}
}
