/*
 * Tests the start sync of category and channel tables against the Server, a second sync with
 * nothing changed, the RemoteExecutorService worker thread after destroy, and a first run without
 * a server. Each test makes its own AppHost, and the shared tearDown closes it.
 */
package com.priravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.priravia.io.RemoteExecutor;
import com.priravia.io.RemoteExecutor.RemoteCallbackEvent;
import com.priravia.io.RemoteExecutorService;
import com.priravia.object.ChannelCategory;
import com.priravia.object.SuperCategory;
import com.priravia.widget.MassiveWheelWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** The start syncs against the replacement server, and the first run without it. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private AppHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void launchFillsTablesAndAnUnchangedServerIsUpToDate() throws Exception {
		host = new AppHost();
		StartActivity activity = host.launch();
		// 16 categories and 23 channels are the counts the server's data yields.
		assertEquals(16, activity.getHelper().getChannelCategoryDao().countOf());
		assertEquals(23, activity.getHelper().getChannelDao().countOf());
		// An id with no row is looked up as null.
		assertNull(ChannelCategory.getChannelCategoryById(999, activity.getHelper()));
		assertNull(SuperCategory.getSuperCategoryById(999, activity.getHelper()));
		assertEquals("http://media.audio-app.example",
				PreferenceManager.getDefaultSharedPreferences(activity).getString("audioDomain", null));

		// Both callbacks append the message code, so the list keeps the order of the answers,
		// whether success or failure.
		final List<Integer> answers = new ArrayList<Integer>();
		RemoteExecutor remote = new RemoteExecutor(activity, new RemoteExecutor.RemoteExecutorListener() {
			public void onRemoteRequestStart(RemoteCallbackEvent event) {
			}

			public void onRemoteResultSuccess(RemoteCallbackEvent event) {
				answers.add(event.getMessageCode());
			}

			public void onRemoteResultFailure(RemoteCallbackEvent event) {
				answers.add(event.getMessageCode());
			}

			public void onRemoteRequestCancel(RemoteCallbackEvent event) {
			}
		});
		// A second sync against the same server; the two up-to-date codes are expected in request
		// order.
		remote.syncChannelCategories();
		remote.syncChannels();
		host.settle();
		assertEquals(Arrays.asList(R.id.channel_category_up_to_date, R.id.channel_up_to_date), answers);
	}

	@Test
	public void destroyedServiceEndsItsWorkerThread() throws Exception {
		host = new AppHost();
		// Threads are listed before the service is created, so the worker is the new thread whose
		// name starts with IntentService[.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<RemoteExecutorService> service = Robolectric.buildService(RemoteExecutorService.class).create();
		Thread worker = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("IntentService[")).findFirst().get();
		service.destroy();
		// Waits at most 5 seconds, so a worker that keeps running fails the test instead of
		// hanging it.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void firstRunWithoutServerUsesTheAssets() throws Exception {
		// With false, AppHost starts without the server; the tables are filled from the assets and
		// still hold 23 channels.
		host = new AppHost(false);
		StartActivity activity = host.launch();
		MassiveWheelWidget wheel = (MassiveWheelWidget) activity.findViewById(R.id.wheel);
		assertTrue(Arrays.asList(wheel.getDataList()).containsAll(Arrays.asList("要闻", "全部新闻", "财经", "微博朗读")));
		assertEquals(23, activity.getHelper().getChannelDao().countOf());
	}
}
