/*
 * Runs the download queue as a started service whose state lives in the AudioCached table.
 * onStartCommand changes flags or rows under the service lock. One worker thread claims rows by a
 * conditional status update, runs each DownloadTask outside the lock and learns the outcome
 * through the listener callbacks. Every status change is guarded by its expected old status, so a
 * row dropped or stopped during its download is not overwritten by the worker's later update. The
 * service stops itself once the worker finds nothing to claim.
 */
package com.priravia.downloader;

import java.sql.SQLException;

import android.content.Intent;
import android.os.IBinder;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.priravia.R;
import com.priravia.downloader.DownloadManager.CacheStatus;
import com.priravia.object.AudioCached;
import com.priravia.object.DatabaseHelper;
import com.priravia.utils.StorageUtils;

/**
 * Downloads the AudioCached rows that are IN_QUEUE, oldest cachedAt first, one at a time on a
 * worker thread. Commands come as int extra "type": 2 start/continue the queue, 4 drop the task
 * of String extra "url", 7 stop all (the running row goes back to IN_QUEUE). Broadcasts go out
 * with action ACTION and int extra "type": 0 progress, 1 one done, 2 started, 4 deleted,
 * 9 error, 10 add failed, 11 queue empty.
 */
public class DownloadService extends OrmLiteBaseService<DatabaseHelper> implements DownloadTaskListener, Runnable {
	public static final String ACTION = "com.yyxu.download.activities.DownloadListActivity";

	// All below are guarded by this.
	private Thread worker;
	/**
	 * Set by stop-all and onDestroy, cleared by start. The worker checks it before each claim, so
	 * the running task ends and the worker then quits without the queue-empty broadcast.
	 */
	private boolean stopped;
	/**
	 * The most recent start id, kept so the worker, which has no start id of its own, can pass it
	 * to stopSelf.
	 */
	private int lastStartId;
	/**
	 * The task under way, null between tasks; commands on the main thread cancel it through this
	 * field.
	 */
	private DownloadTask current;
	private AudioCached currentAudio;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		// A null intent gives -1, which matches no command and only leads to the stop check below.
		int type = intent == null ? -1 : intent.getIntExtra("type", -1);
		try {
			if (type == 2) {
				stopped = false;
				// At most one worker runs. A second start while it runs only clears stopped, and
				// the worker finds newly queued rows on its next claim.
				if (worker == null) {
					worker = new Thread(this, "DownloadService");
					worker.start();
				}
			} else if (type == 4) {
				String url = intent.getStringExtra("url");
				// Only the running task is broken off. Its row is reset below like a queued one,
				// and the worker moves on to the next row because a cancelled task reports
				// nothing.
				if (current != null && current.getUrl().equals(url)) {
					current.cancel();
				}
				UpdateBuilder<AudioCached, Integer> ub = getHelper().getAudioCachedDao().updateBuilder();
				// Only rows still IN_QUEUE or DOWNLOADING go to NONE; a DOWNLOADED row with the
				// same url keeps its status.
				ub.updateColumnValue("cacheStatus", CacheStatus.NONE.ordinal()).where()
						.eq("sourceUri", new SelectArg(url)).and()
						.in("cacheStatus", CacheStatus.IN_QUEUE.ordinal(), CacheStatus.DOWNLOADING.ordinal());
				ub.update();
				sendBroadcast(new Intent(ACTION).putExtra("type", 4));
			} else if (type == 7) {
				stopped = true;
				// The stopped row goes back to IN_QUEUE with its cachedAt unchanged, so a later
				// start claims it again in its old place.
				if (current != null) {
					current.cancel();
					setStatus(currentAudio, CacheStatus.DOWNLOADING, CacheStatus.IN_QUEUE);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// With no worker running, this command was the last work and the service stops now; a
		// running worker stops the service itself when it ends.
		if (worker == null) {
			stopSelf(startId);
		}
		// The queue lives in the table, so the system does not restart a killed service; the next
		// start command picks the queue up.
		return START_NOT_STICKY;
	}

	@Override
	public synchronized void onDestroy() {
		stopped = true;
		if (current != null) {
			current.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The worker: claims the next IN_QUEUE row, downloads it, and ends when none is left.
	 */
	@Override
	public void run() {
		// The lock is held only while choosing the row and building the task, so commands are not
		// blocked during the download.
		while (true) {
			DownloadTask task;
			synchronized (this) {
				current = null;
				currentAudio = null;
				try {
					if (!stopped) {
						currentAudio = claimNext();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// worker is cleared under the same lock that onStartCommand checks, so a start
				// that arrives after this spawns a new worker.
				if (currentAudio == null) {
					if (!stopped) {
						sendBroadcast(new Intent(ACTION).putExtra("type", 11));
					}
					worker = null;
					stopSelf(lastStartId);
					return;
				}
				String uri = currentAudio.getSourceUri();
				task = current = new DownloadTask(uri, StorageUtils.FILE_ROOT + StorageUtils.getFileNameFromUrl(uri), this);
			}
			task.run();
		}
	}

	/**
	 * Queries again whenever another update changed the row between the query and the claim. It
	 * returns null only when no IN_QUEUE row is left.
	 */
	private AudioCached claimNext() throws SQLException {
		AudioCached audio;
		do {
			audio = getHelper().getAudioCachedDao().queryBuilder().orderBy("cachedAt", true).where()
					.eq("cacheStatus", CacheStatus.IN_QUEUE.ordinal()).queryForFirst();
		} while (audio != null && !setStatus(audio, CacheStatus.IN_QUEUE, CacheStatus.DOWNLOADING));
		return audio;
	}

	/**
	 * Moves the row from one status to another; false when the row is gone or no longer in from.
	 */
	private boolean setStatus(AudioCached audio, CacheStatus from, CacheStatus to) throws SQLException {
		UpdateBuilder<AudioCached, Integer> ub = getHelper().getAudioCachedDao().updateBuilder();
		ub.updateColumnValue("cacheStatus", to.ordinal()).where()
				.idEq(audio.getId()).and().eq("cacheStatus", from.ordinal());
		// Exactly one changed row means the row existed and was still in the from status.
		return ub.update() == 1;
	}

	@Override
	public void preDownload(DownloadTask task) throws SQLException {
		sendBroadcast(new Intent(ACTION).putExtra("type", 2).putExtra("url", task.getUrl()));
	}

	@Override
	public void updateProcess(DownloadTask task) {
		sendBroadcast(new Intent(ACTION).putExtra("type", 0)
				.putExtra("process_progress", String.valueOf(task.getDownloadPercent())));
	}

	@Override
	public void finishDownload(DownloadTask task) throws SQLException {
		// Moves to DOWNLOADED only if the row is still DOWNLOADING; a row dropped to NONE
		// meanwhile loses its file instead.
		if (setStatus(currentAudio, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED)) {
			sendBroadcast(new Intent(ACTION).putExtra("type", 1));
		} else {
			// dropped while it finished
			task.getFile().delete();
		}
	}

	/**
	 * A file already there is taken as the download: the task is done (1), as the lists count it.
	 * Any other failure puts the row back to NONE; no room is "add failed" (10), the rest errors (9).
	 */
	@Override
	public void errorDownload(DownloadTask task, Exception e) throws SQLException {
		if (e instanceof FileAlreadyExistException) {
			finishDownload(task);
			return;
		}
		e.printStackTrace();
		setStatus(currentAudio, CacheStatus.DOWNLOADING, CacheStatus.NONE);
		// error_code is a string resource: storage_full for NoMemoryException and io_error for
		// anything else.
		sendBroadcast(new Intent(ACTION).putExtra("type", e instanceof DownloadException ? 10 : 9)
				.putExtra("error_code", e instanceof NoMemoryException ? R.string.storage_full : R.string.io_error));
	}
}
