/*
 * Robolectric tests that open the sports list from the wheel and act on its row buttons. They
 * check the paging size after playing a row, what sharing to Weibo posts or shows, and the voice
 * used to read the timeline aloud. Each test builds its own AppHost, so it can change the served
 * data before launch, and close() releases it afterwards.
 */
package com.priravia;

import static com.priravia.AppHost.find;
import static com.priravia.AppHost.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priravia.object.TTSAudio;
import com.priravia.player.PlayerService;
import com.priravia.utils.ListPagingManager;
import com.priravia.widget.MassiveWheelWidget;
import com.priravia.widget.StartMenuView.MenuTypes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Server;

/** A news list opened from the wheel (play, share) and the Weibo timeline read aloud. */
@RunWith(RobolectricTestRunner.class)
public class ListShareVoiceTest {
	private AppHost host;

	@After
	public void close() {
		host.close();
	}

	@Test
	public void playingARowKeepsThePageSize() throws Exception {
		host = new AppHost();
		openSportsList();
		// Playing row 2 must leave the page size for 109 at 50.
		row(2, R.id.audio_list_play).performClick();
		host.settle();

		assertEquals(50, ListPagingManager.getInstance(host.app, 109).getPageSize());
	}

	@Test
	public void audioWithoutTitleIsNotShared() throws Exception {
		host = new AppHost();
		// Empties that audio's title in the served data before the list loads, so the row has no
		// title to share.
		host.serveDataWith("\"audioTitle\": \"中超联赛第五轮综述\"", "\"audioTitle\": \"\"");
		openSportsList();
		row(0, R.id.audio_list_share).performClick();
		PopupWindow chooser = host.shadowApp.getLatestPopupWindow();
		ListView choices = (ListView) chooser.getContentView();
		// The view passed in is built fresh by the adapter; item 0 is the Weibo entry.
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0); // Weibo
		host.settle();

		// Nothing may reach the server, a toast must say there is nothing to share, and the
		// chooser must be closed.
		assertTrue(Server.getPostedStatuses().isEmpty());
		assertEquals(host.app.getString(R.string.no_shareable_audio),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		assertFalse(chooser.isShowing());
	}

	@Test
	public void weiboShareAnsweredAfterTheListIsLeftStillSaysSo() throws Exception {
		host = new AppHost();
		openSportsList();
		row(0, R.id.audio_list_share).performClick();
		ListView choices = (ListView) host.shadowApp.getLatestPopupWindow().getContentView();
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0); // Weibo
		// Leaves the list right after choosing Weibo and applies the fragment change at once, so
		// the reply arrives after the list is gone.
		host.activity().handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.IN_LIST_RESULT, null);
		host.activity().getSupportFragmentManager().executePendingTransactions();
		// Settles for up to 50 rounds until the stub server has a posted status, then once more so
		// the answer can be shown.
		for (int i = 0; i < 50 && Server.getPostedStatuses().isEmpty(); i++) {
			host.settle();
		}
		host.settle();
		assertEquals(host.app.getString(R.string.share_success),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void timelineIsReadInTheVoiceSettingsShow() throws Exception {
		host = new AppHost();
		StartActivity activity = host.launch();
		host.menu(v -> MenuTypes.SETTING.equals(v.getTag(R.id.menu_type_key)), 0);
		View settings = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
		String gender = activity.getString(R.string.tts_gender);
		// The gender row is the parent of the view showing the tts_gender label.
		View genderRow = (View) find(settings, showing(gender)).getParent();
		ImageView icon = (ImageView) genderRow.findViewById(R.id.checkedIcon);
		assertEquals(R.drawable.ic_switch_female, shadowOf(icon.getDrawable()).getCreatedFromResId());

		((MassiveWheelWidget) activity.findViewById(R.id.wheel)).tapOnPetal("微博朗读");
		activity.getSupportFragmentManager().executePendingTransactions();
		Fragment box = activity.getSupportFragmentManager().findFragmentByTag("loadingBox");
		// Checked before settling: the loading box is on screen while the timeline audios are
		// requested.
		assertEquals(activity.getString(R.string.start_requesting_tts_audios),
				((TextView) box.getView().findViewById(R.id.loading_box_text)).getText().toString());
		host.settle();
		// After settling, the current audio is a TTSAudio whose voice must match the setting the
		// icon showed.
		assertEquals("xiaoyan", ((TTSAudio) PlayerService.readOnlyPlayList.getCurrentAudio()).getVoice());
	}

	private void openSportsList() {
		StartActivity activity = host.launch();
		((MassiveWheelWidget) activity.findViewById(R.id.wheel)).tapOnPetal("体育");
		host.settle();
	}

	/** Opens a row of the list on screen and gives one of its buttons. */
	private View row(int group, int button) {
		Fragment list = host.activity().getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		ExpandableListView rows = find(list.getView(), ExpandableListView.class);
		rows.expandGroup(group);
		// Buttons are matched both by id and by a tag equal to the group index, so only the
		// expanded row's button matches.
		host.advance(100);
		return find(rows, v -> v.getId() == button && Integer.valueOf(group).equals(v.getTag()));
	}
}
