/*
 * Robolectric tests of the wheel's petals and the player against the stub server. They cover what
 * a petal queues and plays; pausing, resuming and skipping; and moving from a streamed audio to a
 * spoken one. They also cover the Playlist's end and rewind, the new-audio badges, and the notices
 * for a stopped server and an empty channel. setUp records every data source the media player is
 * given, launches the app and confirms the subscription page that a first start opens. It then
 * keeps the wheel for the tests.
 */
package com.priravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.os.Messenger;
import android.util.Pair;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priravia.object.Audio;
import com.priravia.object.StreamingAudio;
import com.priravia.object.TTSAudio;
import com.priravia.player.PlayerService;
import com.priravia.player.Playlist;
import com.priravia.widget.MassiveWheelWidget;
import com.priravia.widget.StartMenuView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.server.Server;

/** A petal plays what the server holds for it, an empty channel, new-audio badges, and a refused request. */
@RunWith(RobolectricTestRunner.class)
public class PetalTest {
	private AppHost host;
	private MassiveWheelWidget wheel;
	/**
	 * Every data source handed to the shadow media player, in order; the last entry is the one
	 * that played most recently.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// Each source is recorded and reported as one minute long.
			return new ShadowMediaPlayer.MediaInfo(60 * 1000, 0);
		});
		StartActivity activity = host.launch();
		// The first start opens the news subscription with every channel checked: confirm it.
		((NewsSubscriptionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).onConfirmClicked();
		host.settle();
		wheel = (MassiveWheelWidget) activity.findViewById(R.id.wheel);
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void orderedNewsPetalPlaysItsChannelsNewestFirst() {
		// 要闻 (category 10, ORDERED_IN_HIDE): channels 1001 and 1002, by updatedAt DESC.
		wheel.tapOnPetal("要闻");
		host.settle();
		// Ten audios are queued, 10001 first and 10006 second, and the player is given 10001's
		// stream URL.
		assertEquals(10, PlayerService.readOnlyPlayList.size());
		assertEquals(10001, PlayerService.readOnlyPlayList.getAudioAt(0).getId());
		assertEquals(10006, PlayerService.readOnlyPlayList.getAudioAt(1).getId());
		assertEquals(DataSource.toDataSource("http://media.audio-app.example/attchment/refer/10001--1.mp3"), played.get(played.size() - 1));
	}

	@Test
	public void playerPausesResumesAndSkips() {
		wheel.tapOnPetal("要闻");
		host.settle();
		ContentFragment content = (ContentFragment) host.activity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The content fragment's state follows the controller: PLAYING, then PAUSED after one tap,
		// then PLAYING again after another.
		assertEquals(StartActivity.AppStates.PLAYING, content.getAppState());
		View toggle = host.activity().findViewById(R.id.controllerBg);
		toggle.performClick();
		host.settle();
		assertEquals(StartActivity.AppStates.PAUSED, content.getAppState());
		toggle.performClick();
		host.settle();
		assertEquals(StartActivity.AppStates.PLAYING, content.getAppState());
		// Next moves to the second queued audio, 10006.
		host.activity().findViewById(R.id.bottom_ctl_next).performClick();
		host.settle();
		assertEquals(DataSource.toDataSource("http://media.audio-app.example/attchment/refer/10006--1.mp3"), played.get(played.size() - 1));
	}

	@Test
	public void nextAudioOfTheOtherKindPlaysOnItsOwnPlayer() throws Exception {
		StreamingAudio first = new StreamingAudio();
		first.setIdAndSourceUrl(host.app, 10001);
		TTSAudio second = new TTSAudio();
		second.setSource("下一条");
		// Binds PlayerService directly and talks to it through a Messenger, as a client of the
		// service would.
		Messenger player = new Messenger(host.service(PlayerService.class).onBind(null));
		ArrayList<Audio> audios = new ArrayList<Audio>(Arrays.asList(first, second));
		// PLAY_FILE takes the audio list paired with null; the streamed audio 10001 plays first.
		player.send(Message.obtain(null, PlayerService.PlayerMessages.PLAY_FILE.ordinal(), Pair.create(audios, null)));
		host.settle();
		// PLAY_NEXT moves to the TTSAudio, which must be spoken through TextToSpeech with its
		// source text.
		player.send(Message.obtain(null, PlayerService.PlayerMessages.PLAY_NEXT.ordinal()));
		host.settle();
		assertEquals(Arrays.asList("下一条"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}

	@Test
	public void playlistEndsWithItsAudiosAndRewindsToTheFirst() {
		// An empty playlist has no next; a one-audio playlist yields that audio once, and rewind
		// makes it available again.
		assertFalse(new Playlist(host.app).hasNext());
		Audio audio = new TTSAudio();
		Playlist playlist = new Playlist(host.app, audio);
		assertSame(audio, playlist.next());
		assertFalse(playlist.hasNext());
		playlist.rewind();
		assertTrue(playlist.hasNext());
		assertSame(audio, playlist.next());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void petalsCountTheAudiosOfTheLastTwoDays() throws Exception {
		// Reads the wheel's private badge map by reflection; the counts come from the stub
		// server's audios.
		Field field = MassiveWheelWidget.class.getDeclaredField("notificationsMap");
		field.setAccessible(true);
		Map<String, Integer> badges = (Map<String, Integer>) field.get(wheel);
		assertEquals(Integer.valueOf(8), badges.get("要闻"));
		assertEquals(Integer.valueOf(21), badges.get("全部新闻"));
		assertEquals(Integer.valueOf(2), badges.get("科技"));
		assertEquals(Integer.valueOf(0), badges.get("微博朗读"));
	}

	@Test
	public void refusedRequestShowsTheIoErrorNotice() {
		// With the stub server stopped, the request for 财经 fails and a popup must show io_error.
		Server.stop();
		wheel.tapOnPetal("财经");
		host.settle();
		assertNoticeShows(R.string.io_error);
	}

	@Test
	public void petalWithoutAudiosSaysThereIsNothingToPlay() throws Exception {
		// 轻音乐's only channel, 钢琴曲 (5301), holds no audio on this server.
		host.serveDataWith("\"channelIds\": \"5301\"", "\"channelIds\": \"\"");
		// Opens the primary start-menu button tagged 5 before tapping the petal.
		host.menu(v -> StartMenuView.MenuTypes.PRIMARY.equals(v.getTag(R.id.menu_type_key)) && Integer.valueOf(5).equals(v.getTag(R.id.menu_code_key)), 0);
		wheel.tapOnPetal("轻音乐");
		host.settle();
		assertNoticeShows(R.string.empty_list_text);
	}

	private void assertNoticeShows(int text) {
		// The latest popup must exist, be showing and carry the given string in its text view.
		PopupWindow alert = host.shadowApp.getLatestPopupWindow();
		assertTrue(alert != null && alert.isShowing());
		assertEquals(host.app.getString(text), ((TextView) alert.getContentView().findViewById(R.id.text)).getText().toString());
	}
}
