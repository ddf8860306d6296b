/*
 * Robolectric tests that drive the app through its views to download audio files. Each test checks
 * what lands on disk under StorageUtils.FILE_ROOT and in the AudioCached table, and some cancel or
 * break a download midway. Every test starts from an empty file root and fixed subscriptions. The
 * downloader works on its own thread, so the tests wait with until(), which keeps settling the
 * host until a condition holds or ten seconds pass. Stall swaps the default ProxySelector so
 * chosen audio requests reach a local socket that answers slowly and never finishes, which gives
 * time to stop a download or break it off; tearDown closes it and restores the selector.
 */
package com.priravia;

import static com.priravia.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priravia.downloader.DownloadManager.CacheStatus;
import com.priravia.downloader.DownloadService;
import com.priravia.object.AudioCached;
import com.priravia.object.StartStates;
import com.priravia.object.StreamingAudio;
import com.priravia.object.SubscriptionManager;
import com.priravia.player.PlayingStatus;
import com.priravia.utils.StorageUtils;
import com.priravia.widget.MassiveWheelWidget;
import com.priravia.widget.StartMenuView.SubMenuCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.server.Server;

/** Downloads from the lists, the offline news page, the downloaded books. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Saved before any test replaces it in stall(), so tearDown can put it back for the next test.
	 */
	private final ProxySelector proxies = ProxySelector.getDefault();
	private final File root = new File(StorageUtils.FILE_ROOT);
	private AppHost host;
	/**
	 * Null unless a test called stall(); tearDown closes it only then.
	 */
	private Stall stall;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// Empties the file root so that files from an earlier test cannot satisfy the exists()
		// checks or the empty-directory checks.
		StorageUtils.deleteDirContent(root);
		StartStates.offNewsSubNewStart(host.app);
		StartStates.offNovelSubNewStart(host.app);
		// Start states and subscriptions are written before launch() so they are in place when the
		// app starts.
		SubscriptionManager.saveListForNews(host.app, new Integer[] { 1101 });
		SubscriptionManager.saveListForNovel(host.app, new Integer[] { 4201 });
		host.launch();
	}

	@After
	public void tearDown() throws Exception {
		// Breaks off any connections still trickling before the host is closed.
		if (stall != null) {
			stall.close();
		}
		ProxySelector.setDefault(proxies);
		host.close();
	}

	@Test
	public void novelListDownloadsOneRemovesItAndDownloadsAll() throws Exception {
		AudioListFragment list = openNovelList();
		StreamingAudio audio = list.audios[0];
		// The control comes from the adapter's first child row. The wait covers both the file and
		// the row's DOWNLOADED status, so neither is checked early.
		click(control(list, 0, R.id.audio_list_download));
		until(() -> file(audio).exists() && row(audio).getCacheStatus() == CacheStatus.DOWNLOADED);
		ExpandableListView view = find(list.getView(), ExpandableListView.class);
		// A group view built fresh by the adapter reflects the current status, so its icon shows
		// whether the list picked up the finished download.
		ImageView icon = (ImageView) view.getExpandableListAdapter().getGroupView(0, false, null, view)
				.findViewById(R.id.statusIcon);
		assertEquals(R.drawable.ic_downloaded, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Tapping download on a finished row asks for confirmation in a popup, and OK must delete
		// both the file and the database row.
		click(control(list, 0, R.id.audio_list_download));
		click(host.shadowApp.getLatestPopupWindow().getContentView().findViewById(R.id.dialogButtonOK));
		assertFalse(file(audio).exists());
		assertNull(row(audio));

		TextView all = (TextView) list.getView().findViewById(R.id.header_button);
		click(all);
		int n = list.audios.length;
		// The header label reads n of n once every chapter is done, for example 3 of 3 for a
		// three-chapter list; the loop then checks each chapter on its own.
		String done = host.app.getString(R.string.novel_download_progress_text, n, n);
		until(() -> done.equals(all.getText().toString()));
		for (StreamingAudio each : list.audios) {
			assertEquals(CacheStatus.DOWNLOADED, row(each).getCacheStatus());
			assertTrue(file(each).exists());
		}
	}

	@Test
	public void offlineNewsReachesAllTwiceAndStopCancelsTheRest() throws Exception {
		menu(SubMenuCodes.CACHED_AUDIO);
		View button = page().getView().findViewById(R.id.contentButtonContainer);
		TextView text = (TextView) page().getView().findViewById(R.id.offline_download_text);
		String idle = host.app.getString(R.string.offline_mode_btn_text);
		// The button opens a dialog listing categories; the test clicks its first item and then
		// confirms.
		click(button);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice.getListView()).performItemClick(0);
		click(choice.getButton(DialogInterface.BUTTON_POSITIVE));
		// The label returning to the idle text marks the end of the batch.
		until(() -> idle.equals(text.getText().toString()));
		List<AudioCached> news = newsRows();
		assertTrue(news.size() > 1);
		for (AudioCached each : news) {
			assertEquals(CacheStatus.DOWNLOADED, each.getCacheStatus());
			assertTrue(file(each).exists());
		}

		// the same categories again: the audios already there count as done
		click(button);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		until(() -> idle.equals(text.getText().toString()));
		for (AudioCached each : newsRows()) {
			assertEquals(CacheStatus.DOWNLOADED, each.getCacheStatus());
		}

		// clear the cached news, download again and stop while the first file is coming
		click(page().getView().findViewById(R.id.header_button));
		assertEquals(0, newsRows().size());
		assertEquals(0, root.list().length);
		// From here every audio request goes to the stall, so the first file never completes.
		// await(1) returns once that file's first part has been sent and the app has settled.
		stall();
		click(button);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		stall.await(1);
		// Pressing the button during a download offers to stop it. Confirming must delete the
		// partial file and every row the batch created, and leave the label idle.
		click(button);
		click(host.shadowApp.getLatestPopupWindow().getContentView().findViewById(R.id.dialogButtonOK));
		until(() -> root.list().length == 0);
		assertEquals(0, newsRows().size());
		assertEquals(idle, text.getText().toString());
	}

	@Test
	public void offlineNewsCountsAFileDoneOnceItIsIn() throws Exception {
		menu(SubMenuCodes.CACHED_AUDIO);
		View page = page().getView();
		// Only the first audio file comes from the stub server and the second goes to the stall,
		// so the batch holds exactly one complete file.
		stall(1);
		// The service is held here and started by hand below, so the test decides when the
		// downloader begins.
		host.hold(DownloadService.class);
		click(page.findViewById(R.id.contentButtonContainer));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice.getListView()).performItemClick(0);
		click(choice.getButton(DialogInterface.BUTTON_POSITIVE));
		// Taken after confirming, when the batch's rows exist; it is the total the indicator
		// should show.
		int n = newsRows().size();
		// The downloader starts; the page hears of the first file only once the second is coming.
		host.service(DownloadService.class).onStartCommand(new Intent().putExtra("type", 2), 0, 1);
		// Polls the stall's list on the test thread without settling, so the page gets no updates
		// until the second connection has its first bytes. The limit is ten seconds of wall time.
		for (long end = System.currentTimeMillis() + 10000; stall.open.isEmpty(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		// One settle then delivers what the downloader reported, and the indicator must read 1 of
		// n, not 0.
		host.settle();
		assertEquals(host.app.getString(R.string.download_indicator_text_format, 1, n),
				((TextView) page.findViewById(R.id.downloadIndicator)).getText().toString());
	}

	@Test
	public void downloadedBookListsItsAudioAndPlaysTheFile() throws Exception {
		AudioListFragment list = openNovelList();
		StreamingAudio audio = list.audios[1];
		// Downloads only the second chapter, so the downloaded book holds one audio.
		click(control(list, 1, R.id.audio_list_download));
		until(() -> file(audio).exists());
		click(list.getView().findViewById(R.id.back_btn));
		menu(SubMenuCodes.CACHED_AUDIO);
		GridView grid = find(page().getView(), GridView.class);
		// The first grid cell is the downloaded book, built fresh by the adapter; its toggle
		// carries the book's title.
		ToggleButton book = find(grid.getAdapter().getView(0, null, grid), ToggleButton.class);
		assertEquals("海底两万里", book.getText().toString());
		click(book);

		AudioListFragment cached = (AudioListFragment) page();
		assertEquals(1, find(cached.getView(), ExpandableListView.class).getExpandableListAdapter().getGroupCount());
		List<DataSource> played = new ArrayList<DataSource>();
		// Records every data source the media player is given and answers with a one-minute
		// duration, so the test can see which source played last.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60 * 1000, 0);
		});
		click(control(cached, 0, R.id.audio_list_play));
		// The last source must be the local file's path, not the audio's stream URI.
		assertEquals(DataSource.toDataSource(file(audio).getPath()), played.get(played.size() - 1));
	}

	@Test
	public void aChapterRemovedFromTheDownloadedBookStaysOut() throws Exception {
		AudioListFragment list = openNovelList();
		// Downloads the first two chapters one after another, waiting on each until both its file
		// and its row are done.
		for (int i = 0; i < 2; i++) {
			StreamingAudio audio = list.audios[i];
			click(control(list, i, R.id.audio_list_download));
			until(() -> file(audio).exists() && row(audio).getCacheStatus() == CacheStatus.DOWNLOADED);
		}
		click(list.getView().findViewById(R.id.back_btn));
		menu(SubMenuCodes.CACHED_AUDIO);
		GridView grid = find(page().getView(), GridView.class);
		click(find(grid.getAdapter().getView(0, null, grid), ToggleButton.class));
		AudioListFragment cached = (AudioListFragment) page();
		// Marks the second cached chapter as last played for 4201 before the first chapter is
		// removed.
		PlayingStatus.saveLastPlayed(host.app, 4201, cached.audios[1].getId());

		// The other chapter removed: back in the app, the book opens at the chapter last played.
		click(control(cached, 0, R.id.audio_list_download));
		click(host.shadowApp.getLatestPopupWindow().getContentView().findViewById(R.id.dialogButtonOK));
		host.controller.pause().resume();
		host.settle();
		ExpandableListView rows = find(cached.getView(), ExpandableListView.class);
		// After the pause and resume, only one chapter is left, and its group, the chapter last
		// played, must be open.
		assertEquals(1, rows.getExpandableListAdapter().getGroupCount());
		assertTrue(rows.isGroupExpanded(0));
	}

	@Test
	public void stoppedOrBrokenOffDownloadLeavesNoFile() throws Exception {
		// Every audio request goes to the stall, so no download in this test can finish.
		stall();
		AudioListFragment list = openNovelList();
		TextView all = (TextView) list.getView().findViewById(R.id.header_button);
		click(all);
		// Waits for the first connection to receive its first part. The second click on the header
		// button then offers to stop, and OK confirms.
		stall.await(1);
		click(all);
		click(host.shadowApp.getLatestPopupWindow().getContentView().findViewById(R.id.dialogButtonOK));
		until(() -> root.list().length == 0);
		for (StreamingAudio each : list.audios) {
			// A stopped download may leave either no row or a row reset to NONE; both count as
			// nothing cached.
			assertTrue(row(each) == null || row(each).getCacheStatus() == CacheStatus.NONE);
		}
		assertEquals(host.app.getString(R.string.novel_download_all), all.getText().toString());

		StreamingAudio audio = list.audios[0];
		click(control(list, 0, R.id.audio_list_download));
		// open never drops sockets, so the cancelled connection still counts; await(2) therefore
		// waits for this new download's own connection.
		stall.await(2);
		assertEquals(CacheStatus.DOWNLOADING, row(audio).getCacheStatus());
		// Closing breaks the connection off mid-body. The app must then delete the partial file,
		// reset the row to NONE and show the io_error toast.
		stall.close();
		until(() -> root.list().length == 0);
		until(() -> row(audio).getCacheStatus() == CacheStatus.NONE);
		assertEquals(host.app.getString(R.string.io_error), ShadowToast.getTextOfLatestToast());
	}

	private AudioListFragment openNovelList() {
		// Opens the start-menu button tagged 4, taps the book's petal by its title, and settles
		// before reading the fragment in the menu frame.
		menu(4);
		((MassiveWheelWidget) host.activity().findViewById(R.id.wheel)).tapOnPetal("海底两万里");
		host.settle();
		return (AudioListFragment) page();
	}

	/** Clicks the start menu's button for a category id or a sub menu code, opening the menu first. */
	private void menu(Object code) {
		// The start button is excluded even when its tag matches.
		host.menu(v -> code.equals(v.getTag(R.id.menu_code_key)) && v.getId() != R.id.start_button, 500);
	}

	private void click(View v) {
		v.performClick();
		host.settle();
	}

	private Fragment page() {
		return host.activity().getSupportFragmentManager().findFragmentById(R.id.menu_frame);
	}

	private static View control(AudioListFragment list, int row, int id) {
		ExpandableListView view = find(list.getView(), ExpandableListView.class);
		// Asks the adapter for child 0 of the given group with no view to reuse; the returned
		// control's listeners act on that row's audio.
		return view.getExpandableListAdapter().getChildView(row, 0, true, null, view).findViewById(id);
	}

	private AudioCached row(StreamingAudio audio) {
		try {
			// The checked DAO exception is rethrown as an AssertionError so row() can be used
			// inside BooleanSupplier lambdas; a missing row gives null.
			return host.activity().getHelper().getAudioCachedDao().queryForId(audio.getId());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private List<AudioCached> newsRows() throws Exception {
		// Returns every AudioCached row whose superCategoryId is 1.
		return host.activity().getHelper().getAudioCachedDao().queryForEq("superCategoryId", 1);
	}

	private static File file(StreamingAudio audio) {
		// The path is FILE_ROOT followed directly by the name StorageUtils derives from the source
		// URI.
		return new File(StorageUtils.FILE_ROOT + StorageUtils.getFileNameFromUrl(audio.getSourceUri()));
	}

	/** The download service works on its own thread: settle until it has done what is awaited. */
	private void until(BooleanSupplier done) {
		// Allows ten seconds of wall time. The timeout is checked before each settle, so the
		// condition is always tested after at least one settle.
		long end = System.currentTimeMillis() + 10000;
		do {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.settle();
		} while (!done.getAsBoolean());
	}

	/**
	 * Audio files come from a server that sends the headers, a first part and then a trickle (so
	 * a cancelled read ends soon; the length is past what the JDK drains on close, so closing does
	 * not wait); close() breaks its connections off. The rest, and the first `through` audio files,
	 * go to the replacement server.
	 */
	private void stall() throws IOException {
		stall(0);
	}

	private void stall(int through) throws IOException {
		stall = new Stall();
		final int audioPort = stall.socket.getLocalPort();
		final AtomicInteger audios = new AtomicInteger();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only paths starting with /attchment/ advance the counter, because &&
				// short-circuits. With through set to 1, the first audio request (count 0) goes to
				// Server and every later one (count 1 and up) goes to the stall; all other
				// requests go to Server.
				int port = uri.getPath().startsWith("/attchment/") && audios.getAndIncrement() >= through ? audioPort : Server.getPort();
				// Returned as an HTTP proxy, so a client that consults the default selector sends
				// the whole request to that local port.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
	}

	/**
	 * Runs an accept loop on its own daemon thread and starts one daemon feed thread per
	 * connection; closing the server socket ends the loop.
	 */
	private class Stall extends Thread {
		/**
		 * Port 0 lets the system pick a free port. The field initializer runs before the
		 * constructor body, so the socket is bound before start() and stall() can read its port.
		 */
		final ServerSocket socket = new ServerSocket(0);
		/**
		 * Feed threads write this list while the test thread reads it, hence a copy-on-write list;
		 * sockets are added but never removed.
		 */
		final List<Socket> open = new CopyOnWriteArrayList<Socket>();

		Stall() throws IOException {
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					final Socket s = socket.accept();
					Thread feed = new Thread(() -> feed(s));
					feed.setDaemon(true);
					feed.start();
				}
			} catch (IOException e) {
				// closed
			}
		}

		private void feed(Socket s) {
			try {
				InputStream in = s.getInputStream();
				// Reads the request up to the '\r' that follows a '\n', which is the start of the
				// blank line ending the headers; any body is left unread.
				for (int last = 0, c; (c = in.read()) != -1 && !(last == '\n' && c == '\r');) {
					last = c;
				}
				OutputStream out = s.getOutputStream();
				// Declares 10,000,000 bytes, but 1,000 plus 900 × 100 sends only 91,000 bytes over
				// about 18 seconds, so the body never completes.
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 10000000\r\n\r\n".getBytes("US-ASCII"));
				out.write(new byte[1000]);
				out.flush();
				// Added only after the first 1,000 bytes are flushed, so await(n) means n
				// connections have data for the app to read.
				open.add(s);
				for (int i = 0; i < 900; i++) {
					Thread.sleep(20);
					out.write(new byte[100]);
					out.flush();
				}
			} catch (Exception e) {
				// broken off
			}
		}

		/** Waits until n connections have had their first bytes, then lets the app take them in. */
		void await(int n) {
			until(() -> open.size() >= n);
			// One more settle lets the app take in what has arrived before the test acts.
			host.settle();
		}

		void close() throws IOException {
			// Closing the server socket first ends the accept loop. Each fed connection is then
			// broken off, which makes the app's read on it fail.
			socket.close();
			for (Socket s : open) {
				s.close();
			}
		}
	}
}
