/*
 * Checks that the novel list opened from a wheel petal loads its first 50 chapters, can be pulled
 * to refresh without gaining rows, and adds the rest of the book when scrolled to the bottom. The
 * pull and scroll are fed straight into the list's onTouchEvent and scroll callbacks, since
 * Robolectric does no real dragging. A second test reads an offline page straight from stored
 * chapters through RemoteExecutor and checks where the page begins.
 */
package com.priravia;

import static com.priravia.AppHost.find;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.priravia.downloader.DownloadManager.CacheStatus;
import com.priravia.io.RemoteExecutor;
import com.priravia.io.RemoteExecutor.RemoteCallbackEvent;
import com.priravia.io.StreamingAudioRequestParams;
import com.priravia.object.Audio;
import com.priravia.object.AudioCached;
import com.priravia.object.StartStates;
import com.priravia.object.SubscriptionManager;
import com.priravia.utils.pullToRefreshAndLoadMore.PullAndLoadListView;
import com.priravia.widget.MassiveWheelWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The novel list opened from a petal refreshes and pages through the book. */
@RunWith(RobolectricTestRunner.class)
public class AudioListPagingTest {
	/**
	 * Created in each test and closed after it, so no server, services or database carry over.
	 */
	private AppHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void novelListRefreshesAndLoadsTheNextPage() throws Exception {
		host = new AppHost();
		StartActivity activity = host.launch();
		// A returning listener who has 水浒传 (channel 4101, 55 chapters) among the novels.
		StartStates.offNovelSubNewStart(activity);
		SubscriptionManager.saveListForNovel(activity, new Integer[] { 4101 });
		((ContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onPrimaryMenuClicked(4);
		host.settle();
		((MassiveWheelWidget) activity.findViewById(R.id.wheel)).tapOnPetal("水浒传");
		host.settle();

		PullAndLoadListView list = find(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView(), PullAndLoadListView.class);
		// The first page holds 50 groups although the channel has 55 chapters.
		assertEquals(50, list.getExpandableListAdapter().getGroupCount());
		assertEquals("水浒传 第1回", title(list, 0));

		// The user pulls the list down from its top: nothing comes before chapter 1.
		long t = SystemClock.uptimeMillis();
		// A move from y 10 to y 1000 gives (1000 - 10) / 2 = 495 px of pull, well past the
		// header's height, so the lift triggers onRefresh.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 1000, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 1000, 0));
		host.settle();
		// updatedAt is made visible only by onRefreshComplete(CharSequence), so this shows the
		// refresh finished.
		assertEquals(View.VISIBLE, list.findViewById(R.id.pull_to_refresh_updated_at).getVisibility());
		assertEquals(50, list.getExpandableListAdapter().getGroupCount());

		// The user scrolls to the bottom: chapters 51-55 follow.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// firstVisibleItem 0 with visible and total both equal to getCount meets the last-row
		// condition at once.
		list.onScroll(list, 0, list.getCount(), list.getCount());
		host.settle();
		assertEquals(55, list.getExpandableListAdapter().getGroupCount());
		assertEquals("水浒传 第51回", title(list, 50));
		assertEquals("水浒传 第55回", title(list, 54));

		// One row opened, then the next: its control row comes back with its one spacer.
		list.expandGroup(0);
		host.advance(100);
		list.expandGroup(1);
		host.advance(100);
		View controls = (View) find(list, v -> v.getId() == R.id.btnsContainer).getParent();
		// The control row's parent holds the buttons and one spacer; two children means opening
		// the second row added no extra spacer.
		assertEquals(2, ((ViewGroup) controls).getChildCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void offlinePageStartsAtItsOffset() throws Exception {
		host = new AppHost();
		StartActivity activity = host.launch();
		// Three downloaded chapters of channel 4101 with ids 90001 to 90003 and orders 1 to 3.
		for (int i = 1; i <= 3; i++) {
			AudioCached chapter = new AudioCached();
			chapter.setIdAndSourceUrl(activity, 90000 + i);
			chapter.order = i;
			chapter.setSuperCategoryId(4);
			chapter.setParentId(4101);
			chapter.setCacheStatus(CacheStatus.DOWNLOADED);
			activity.getHelper().getAudioCachedDao().create(chapter);
		}
		// commit writes synchronously, so the request below already sees offline mode.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("offlineMode", true).commit();
		final List<Integer> page = new ArrayList<Integer>();
		new RemoteExecutor(activity, new RemoteExecutor.RemoteExecutorListener() {
			public void onRemoteResultSuccess(RemoteCallbackEvent event) {
				// Collects the ids in the order the page delivers them.
				for (Audio audio : (List<Audio>) event.getData()) page.add(audio.getId());
			}

			public void onRemoteResultFailure(RemoteCallbackEvent event) {
			}

			public void onRemoteRequestStart(RemoteCallbackEvent event) {
			}

			public void onRemoteRequestCancel(RemoteCallbackEvent event) {
			}
		}).requestStreamingAudios(new StreamingAudioRequestParams(4101, 4, "4101", "order", false, 1, 50));
		host.settle();
		// The page leaves out the chapter with order 1, so it begins one item into the stored
		// chapters.
		assertEquals(Arrays.asList(90002, 90003), page);
	}

	/** The row text the user reads. */
	private static String title(PullAndLoadListView list, int row) {
		// A null convertView makes the adapter build a fresh row view for the position.
		View view = list.getExpandableListAdapter().getGroupView(row, false, null, list);
		return ((TextView) view.findViewById(R.id.audioTitle)).getText().toString();
	}
}
