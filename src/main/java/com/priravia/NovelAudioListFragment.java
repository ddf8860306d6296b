/*
 * A novel channel's audio list whose header button queues every episode not yet downloaded and
 * then shows downloaded-of-total progress. A click while idle writes IN_QUEUE AudioCached rows in
 * one batch and starts the download service by intent. A click while downloading asks for
 * confirmation, then cancels the running item and resets queued rows to NONE. The downloading flag
 * and the ids of the started tasks are stored in default SharedPreferences under a key built from
 * the channel id. They are saved in onPause and read back in onResume, so the progress text
 * survives leaving the screen.
 */
package com.priravia;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.priravia.downloader.DownloadManager;
import com.priravia.object.AudioCached;
import com.priravia.object.Channel;
import com.priravia.object.StreamingAudio;
import com.priravia.object.SuperCategory;
import com.priravia.utils.DialogUtils;
import com.priravia.utils.Lists;
import com.priravia.widget.AudioListHeaderWidget;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class NovelAudioListFragment extends AudioListFragment implements
		AudioListHeaderWidget.HeaderFnBtnListener {
	/**
	 * Selects the mode of the header button: onFnBtnClicked queues when false and offers
	 * cancelling when true, and setProgress only rewrites the button text while it is true.
	 */
	private boolean downloading = false;
	/**
	 * Source URL from the "url" extra of the latest start callback; cancelAllTasks uses it to find
	 * the in-flight row by sourceUri, and it is null when the intent lacks that extra.
	 */
	private String currentDownloadingUrl = "";

	@Override
	protected void initHeader() {
		// Must be the novel subclass, because later code casts header to it to change the button
		// text.
		header = new NovelAudioListHeaderWidget(getActivity());
		header.setBackBtnListener(this);
		header.setTitle(parentTitle);
		((NovelAudioListHeaderWidget) header).setFnBtnListener(this);
		header.build();
		contentContainer.addView(header);
	}

	@Override
	protected void onStart(Intent intent) {
		super.onStart(intent);
		currentDownloadingUrl = intent.getStringExtra("url");
	}

	@Override
	protected void onComplete(Intent intent) throws SQLException {
		// Progress is recounted from the database on every completion rather than incremented, so
		// a missed callback cannot skew it.
		setDownloadProgress();
	}

	/**
	 * Counts AudioCached rows that match the shown audios by id and have status DOWNLOADED, then
	 * shows that count against the number of shown audios; for example, 3 downloaded rows among 10
	 * audios gives 3 of 10.
	 */
	private void setDownloadProgress() throws SQLException {
		Dao<AudioCached, Integer> dao = getDb().getAudioCachedDao();
		List<StreamingAudio> audioList = Arrays.asList(audios);
		List<Integer> audioIds = getListAudioIds(dao, audioList);
		QueryBuilder<AudioCached, Integer> qb = dao.queryBuilder();
		// Status is stored as the enum ordinal, so the query compares against ordinal() rather
		// than the enum itself.
		List<AudioCached> finishedTasks = qb.where().in("id", audioIds).and()
				.eq("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal())
				.query();
		setProgress(finishedTasks.size(), audioList.size());
	}

	/**
	 * Returns the StreamingAudio ids in list order; the queries in this class match AudioCached
	 * rows by these same ids.
	 */
	private List<Integer> getListAudioIds(Dao<AudioCached, Integer> dao,
			List<StreamingAudio> audioList) {
		List<Integer> audioIds = Lists.newMutableEmptyList();
		for (StreamingAudio audio : audioList) {
			audioIds.add(audio.getId());
		}
		return audioIds;
	}

	@Override
	public void onFnBtnClicked(View v) {
		if (!downloading) {
			// Set first, so that setProgress below shows text and a second click takes the cancel
			// branch.
			downloading = true;
			try {
				setDownloadProgress();
			} catch (SQLException e1) {
				// A failed progress count is only logged, and queueing goes on.
				e1.printStackTrace();
			}
			try {
				// Copied into an ArrayList because the list from Arrays.asList has a fixed size,
				// and the removal loop below needs iterator.remove().
				final List<StreamingAudio> audioList = new ArrayList<StreamingAudio>(
						Arrays.asList(audios));
				final Dao<AudioCached, Integer> dao = getDb()
						.getAudioCachedDao();
				List<Integer> audioIds = getListAudioIds(dao, audioList);
				List<AudioCached> alreadyDownloadAudioList = dao
						.queryBuilder()
						.where()
						.in("id", audioIds)
						.and()
						.eq("cacheStatus",
								DownloadManager.CacheStatus.DOWNLOADED.ordinal())
						.query();
				List<Integer> alreadyDownloadeAudioIds = Lists
						.newMutableEmptyList();
				// find out what has been downloaded
				for (AudioCached cachedAudio : alreadyDownloadAudioList) {
					alreadyDownloadeAudioIds.add(cachedAudio.getId());
				}
				// remove what has been downloaded
				for (Iterator<StreamingAudio> iterator = audioList.iterator(); iterator
						.hasNext();) {
					StreamingAudio currentAudio = iterator.next();
					if (alreadyDownloadeAudioIds.contains(currentAudio.getId())) {
						iterator.remove();
					}
				}
				/*
				 * In queue
				 */
				final int parentId = getDb().getChannelDao().queryBuilder().where()
						.eq("name", parentTitle).queryForFirst().id;
				// All createOrUpdate calls run as one batch. If no channel is named parentTitle,
				// queryForFirst above returns null, and reading its id throws, which the generic
				// catch handles by resetting the button.
				dao.callBatchTasks(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						for (StreamingAudio audioToDownload : audioList) {
							// Each remaining audio becomes an IN_QUEUE row tagged with the channel
							// id and the NOVEL super category; createOrUpdate overwrites a row
							// that already has that id, for example one reset to NONE by an
							// earlier cancel.
							AudioCached task = new AudioCached();
							task.copyFromStreamingAudio(getActivity(),
									audioToDownload);
							task.setCacheStatus(DownloadManager.CacheStatus.IN_QUEUE);
							task.setParentId(parentId);
							task.setSuperCategoryId(SuperCategory.Types.NOVEL);
							dao.createOrUpdate(task);
						}
						return null;
					}
				});
				DialogUtils.showToast(v.getContext(), v.getContext()
						.getText(R.string.download_task_added),
						Toast.LENGTH_SHORT);
				updateUI();
				/*
				 * schedule download
				 */
				Intent startIntent = new Intent("com.yyxu.download.services.IDownloadService");
				// Restricting the action intent to this app's package makes it explicit, which
				// Android requires for startService since version 5.0.
				startIntent.setPackage(getActivity().getPackageName());
				startIntent.putExtra("type", 2);
				// The service is started only after the batch has written the queued rows.
				getActivity().startService(startIntent);
			} catch (SQLException e1) {
				e1.printStackTrace();
				// Queueing failed: the button offers the download again.
				downloading = false;
				((NovelAudioListHeaderWidget) header).resetFnBtnText();
				DialogUtils.showToast(v.getContext(), v.getContext().getText(R.string.unknown_error), Toast.LENGTH_SHORT);
			} catch (Exception e1) {
				e1.printStackTrace();
				// Any other failure, such as the missing channel, is rolled back the same way as a
				// database error.
				downloading = false;
				((NovelAudioListHeaderWidget) header).resetFnBtnText();
				DialogUtils.showToast(v.getContext(), v.getContext().getText(R.string.unknown_error), Toast.LENGTH_SHORT);
			}
		} else {
			// Only the button whose id is dialogButtonOK cancels; any other choice leaves the
			// download running.
			DialogUtils.showOkayCancelAlert(getActivity(), getActivity()
					.getString(R.string.confirm), getActivity().getString(
					R.string.cancel), getActivity().getString(
					R.string.stop_download_task_text),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == R.id.dialogButtonOK) {
								try {
									cancelAllTasks();
									// Cleared only after cancelAllTasks returns, so a failed
									// cancel leaves the button in progress mode.
									downloading = false;
									((NovelAudioListHeaderWidget) header)
											.resetFnBtnText();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}, null, getView());

		}
	}

	/*
	 * Save and recover download states
	 */
	@Override
	public void onResume() {
		super.onResume();
		restoreDownloadStates();
	}

	/**
	 * Parses the stored "flag-ids" value and restores downloading. When that flag is true, it
	 * counts DOWNLOADED rows among the saved ids; for example, "true-12,14" with only 12 done
	 * shows 1 of 2. A finished set (2 of 2) sets no text, and an unknown channel gives an empty
	 * key, so nothing is read.
	 */
	private void restoreDownloadStates() {
		try {
			String key = getStateReferenceKey();
			if (!key.isEmpty()) {
				String statesString = PreferenceManager
						.getDefaultSharedPreferences(getActivity()).getString(
								key, "");
				Pair<Boolean, List<Integer>> states = getStatesValueFromString(statesString);
				if (states != null) {
					downloading = states.first;
					List<Integer> ids = states.second;
					if (downloading) {
						List<AudioCached> cachedAudios = getDb()
								.getAudioCachedDao().queryBuilder().where()
								.in("id", ids).and()
								.eq("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal())
								.query();
						int progress = cachedAudios.size();
						int totalCount = ids.size();
						if (progress < totalCount) {
							setProgress(progress, totalCount);
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The key is "noveldownload" followed by the channel id, or empty when no channel is named
	 * parentTitle; both callers skip preferences on an empty key.
	 */
	private String getStateReferenceKey() throws SQLException {
		Channel channel = getDb().getChannelDao().queryBuilder().where()
				.eq("name", parentTitle).queryForFirst();
		return channel != null ? "noveldownload" + channel.id : "";
	}

	private String getStatesValueString(List<Integer> ids) {
		// For example, true with ids [12, 14] gives "true-12,14". An empty list gives "true-",
		// which splits into "true" and "", and the empty part yields no ids.
		return String.valueOf(downloading) + "-" + TextUtils.join(",", ids);
	}

	// "true-12,14" example
	private Pair<Boolean, List<Integer>> getStatesValueFromString(
			String valueString) {
		// Returns null for a missing value or one that does not split into exactly two parts on
		// "-"; Boolean.valueOf yields false for any text other than "true", ignoring case.
		if (valueString == null || valueString.isEmpty())
			return null;
		String[] values = TextUtils.split(valueString, "-");
		if (values.length != 2) {
			return null;
		} else {
			boolean isDownloading = Boolean.valueOf(values[0]);
			String[] idsString = TextUtils.split(values[1], ",");
			List<Integer> ids = Lists.newMutableEmptyList();
			for (int i = 0; i < idsString.length; i++) {
				ids.add(Integer.valueOf(idsString[i]));
			}
			return new Pair<Boolean, List<Integer>>(isDownloading, ids);
		}
	}

	/**
	 * Stores the ids of shown audios that are DOWNLOADED, DOWNLOADING or IN_QUEUE, which is every
	 * task of a started download, so restore can count done-of-total over the same set.
	 */
	private void saveDownloadStates() {
		try {
			final Dao<AudioCached, Integer> dao = getDb().getAudioCachedDao();
			final List<Integer> ids = getListAudioIds(dao,
					Arrays.asList(audios));
			List<AudioCached> allTaskList = dao
					.queryBuilder()
					.where()
					.in("id", ids)
					.and()
					.in("cacheStatus",
							DownloadManager.CacheStatus.DOWNLOADED.ordinal(),
							DownloadManager.CacheStatus.DOWNLOADING.ordinal(),
							DownloadManager.CacheStatus.IN_QUEUE.ordinal())
					.query();
			List<Integer> taskIds = Lists.newMutableEmptyList();
			for (AudioCached audio : allTaskList) {
				taskIds.add(audio.getId());
			}
			String referenceKey = getStateReferenceKey();
			if (!referenceKey.isEmpty()) {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = sp.edit();
				String value = getStatesValueString(taskIds);
				String key = getStateReferenceKey();
				editor.putString(key, value);
				editor.apply();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		// Saved before super.onPause, while the fragment is still attached to its activity.
		saveDownloadStates();
		super.onPause();
	}

	/**
	 * First hands the in-flight audio, found by its source URI, to cancelTask. Then it resets
	 * every IN_QUEUE row among the shown audios to NONE in one batch; DOWNLOADED rows keep their
	 * status.
	 */
	private void cancelAllTasks() throws Exception {
		final Dao<AudioCached, Integer> dao = getDb().getAudioCachedDao();
		final List<StreamingAudio> audioList = new ArrayList<StreamingAudio>(
				Arrays.asList(audios));
		if ((currentDownloadingUrl != null) && !currentDownloadingUrl.isEmpty()) {
			AudioCached downloadingAudio = dao.queryBuilder().where()
					.eq("sourceUri", currentDownloadingUrl).queryForFirst();
			cancelTask(getActivity(), downloadingAudio, dao);
		}
		List<Integer> ids = getListAudioIds(dao, audioList);
		final List<AudioCached> inQueueTasks = dao.queryBuilder().where()
				.in("id", ids).and()
				.eq("cacheStatus", DownloadManager.CacheStatus.IN_QUEUE.ordinal()).query();
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (AudioCached inqueueTask : inQueueTasks) {
					inqueueTask.setCacheStatus(DownloadManager.CacheStatus.NONE);
					dao.createOrUpdate(inqueueTask);
				}

				return null;
			}
		});
		updateUI();
	}

	/**
	 * Fills the novel_download_progress_text format with the downloaded and total counts; when not
	 * downloading, the idle label is left as it is.
	 */
	private void setProgress(int downloadedCount, int totalCount) {
		if (downloading) {
			String progressText = String.format(getActivity().getString(
					R.string.novel_download_progress_text), downloadedCount,
					totalCount);
			((NovelAudioListHeaderWidget) header).setFnBtnText(progressText);
		}
	}
}
