/*
 * Drives the offline news screen: the user picks news channel categories, the fragment asks
 * RemoteExecutor for download URLs, marks the resulting cached-audio rows as queued and starts the
 * download service, then follows progress through the service's broadcasts. Progress is
 * progressTotal minus the news rows still IN_QUEUE. It is shown as a percent on the button and as
 * a count in the indicator, and persisted in shared preferences so a recreated view can restore
 * it. The flags downloadingInProgress and stopped are shared by the button handler, the remote
 * callbacks and the receiver. The header button deletes cached news that are not favourites, both
 * files and rows.
 */
package com.priravia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.priravia.downloader.DownloadManager;
import com.priravia.downloader.DownloadService;
import com.priravia.io.RemoteExecutor;
import com.priravia.object.AudioCached;
import com.priravia.object.AudioListened;
import com.priravia.object.Channel;
import com.priravia.object.ChannelCategory;
import com.priravia.object.DatabaseHelper;
import com.priravia.object.DatetimeComparator;
import com.priravia.object.SubscriptionManager;
import com.priravia.object.SuperCategory;
import com.priravia.utils.DialogUtils;
import com.priravia.utils.Lists;
import com.priravia.utils.StorageUtils;
import com.priravia.widget.AudioListHeaderWidget;
import com.priravia.widget.OfflineModeHeader;
import com.priravia.widget.SlidingMenu;
import com.priravia.widget.SubscriptionHeaderWidget;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Serves as its own header listener, header click listener and callback target for the URL request
 * it sends through RemoteExecutor.
 */
public class OfflineModeFragment extends Fragment implements
		SubscriptionHeaderWidget.SubscriptionHeaderListener, AudioListHeaderWidget.HeaderBackBtnListener, View.OnClickListener, RemoteExecutor.RemoteExecutorListener {

	private LinearLayout contentContainer;
	private OfflineModeHeader header;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives as long as the fragment
	 * instance.
	 */
	private DownloaderReceiver mReceiver;
	/**
	 * Count of news rows queued by the last successful request, restored from
	 * "downloadingProgressTotal" in initHeader; while it is zero no percent is computed.
	 */
	private int progressTotal = 0;

	private TextView progressText;
	private ImageView downloadImg;
	private TextView downloadIndicator;

	private LinearLayout downloadButton;
	private AlertDialog listDialog;
	private Context context;
	private DatabaseHelper db;
	private SlidingMenu.SlidingMenuHandler slidingMenuHandler;

	/**
	 * Holds the url extra of the latest broadcast with type 2.
	 */
	public String currentDownloadingUrl = "";
	
	/**
	 * Chooses what the download button does: false opens the category picker, true offers to stop.
	 */
	public boolean downloadingInProgress = false;
	/**
	 * While true, setProgress returns at once, so broadcasts arriving after a stop or a failed
	 * request cannot redraw the button.
	 */
	private boolean stopped = false;

	/**
	 * Optional override; setProgress and the remote callbacks fall back to the activity when it is
	 * null, but getDownloadingIndicatorString and emptyDownloadStatus read it directly.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public void setDbHelper(DatabaseHelper db) {
		this.db = db;
	}

	public void setSlidingMenuHandler(SlidingMenu.SlidingMenuHandler handler) {
		slidingMenuHandler = handler;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host is told the menu is ready on every resume, not just the first.
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_READY, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here rather than in onCreateView gives one registration per instance,
		// matched by the single unregister in onDestroy.
		initDownloader();
	}
	
	private void initDownloader() {
		try {
			// A failure is only logged; the receiver is still registered below.
			StorageUtils.mkdir(StorageUtils.FILE_ROOT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mReceiver = new DownloaderReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.ACTION);
		getActivity().registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_REMOVED, null);
	}

	/**
	 * Example: progress 3 of total 4 gives 75, so the button reads the prefix plus "75%" and the
	 * download counts as running; progress 4 gives 100, which restores the idle text and icon and
	 * clears downloadingInProgress. A total of 0 leaves the percent at 0, so the button shows 0%
	 * and stays marked as running.
	 */
	public void setProgress(int progress, int progressTotal) {
		if (stopped) return;
		Context ctx = context == null ? getActivity() : context;
		int progressPercent = 0;
		if (progressTotal != 0) {
			float progressF = progress / (float) progressTotal * 100;
			progressPercent = (int) progressF;
			// Clamps runs where more tasks finished than were counted, e.g. 5 of 4 gives 125,
			// shown as 100.
			if (progressPercent > 100) {
				progressPercent = 100;
			}
		}
		if (progressPercent == 100) {
			progressText.setText(ctx.getString(R.string.offline_mode_btn_text));
			downloadImg.setImageResource(R.drawable.ic_download);
			downloadingInProgress = false;
		} else {
			String progressString = ctx.getString(R.string.download_text_prefix)
					+ progressPercent + "%";
			progressText.setText(progressString);
			downloadingInProgress = true;
		}
		String indicatorString = getDownloadingIndicatorString(progress, progressTotal);
		downloadIndicator.setText(indicatorString);
		// Saved on every call, including at 100%, so initContent can show the last count later.
		saveDownloadStatus(progress, progressTotal);
	}
	
	/**
	 * An empty value makes getDownloadStatus return an empty array, so the indicator is not
	 * restored.
	 */
	private void emptyDownloadStatus() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("downloadStatus", "");
		editor.apply();
	}
	
	private void saveDownloadStatus(int progress, int progressTotal) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity() == null ? context : getActivity());
		SharedPreferences.Editor editor = sp.edit();
		// Stored as "progress-total", e.g. "3-4", and parsed back by getDownloadStatus.
		editor.putString("downloadStatus", progress + "-" + progressTotal);
		editor.apply();
	}
	
	private String[] getDownloadStatus() {
		String downloadStatusString = PreferenceManager
				.getDefaultSharedPreferences(getActivity())
				.getString("downloadStatus", "");
		// An empty value yields an empty array; "3-4" splits into {"3", "4"}.
		return !downloadStatusString.isEmpty() ? 
				TextUtils.split(downloadStatusString, "-") : 
				new String[]{};
	}
	
	private String getDownloadingIndicatorString(int progress, int progressTotal) {
		return String.format(context.getString(R.string.download_indicator_text_format),
				progress, progressTotal);
	}

	private void initHeader() {
		header = new OfflineModeHeader(getActivity());
		header.setOnClickListener(this);
		header.setBackBtnListener(this);
		header.setTitle(getString(R.string.ext_mode_title));
		header.build();
		// Restores the total saved by onRemoteResultSuccess, so broadcasts received after the view
		// is rebuilt still compute progress against it.
		progressTotal = PreferenceManager
				.getDefaultSharedPreferences(getActivity())
				.getInt("downloadingProgressTotal", 0);
		header.setDownloadingProgressTotal(progressTotal);
		contentContainer.addView(header);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The retained instance keeps the flags and progressTotal across configuration changes;
		// onCreate and onDestroy are not rerun then.
		setRetainInstance(true);
		contentContainer = new LinearLayout(getActivity());
		contentContainer.setBackgroundResource(R.drawable.background1);
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentContainer.setLayoutParams(lp);
		// The header is added first so it sits above the content.
		initHeader();
		initContent();
		return contentContainer;
	}

	private void initContent() {
		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.offline_mode_content, null);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		downloadButton = (LinearLayout) contentView.findViewById(R.id.contentButtonContainer);
		downloadImg = (ImageView) contentView.findViewById(R.id.offline_download_icon);
		progressText = (TextView) contentView.findViewById(R.id.offline_download_text);
		downloadIndicator = (TextView) contentView.findViewById(R.id.downloadIndicator);

		String[] downloadingStatus = getDownloadStatus();
		// Only a two-part status restores the indicator, and a total of 0 leaves it blank;
		// Integer.valueOf throws NumberFormatException on a non-numeric part.
		if (downloadingStatus.length == 2) {
			int progress = Integer.valueOf(downloadingStatus[0]),
					progressTotal = Integer.valueOf(downloadingStatus[1]);
			if (progressTotal != 0) {
				downloadIndicator.setText(
						getDownloadingIndicatorString(progress, progressTotal));
			}
		}
		
		downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!downloadingInProgress) {
					SuperCategory news = SuperCategory.getSuperCategoryById(SuperCategory.Types.NEWS, getDb());
					List<ChannelCategory> listData = Lists.newMutableEmptyList();
					List<ChannelCategory> channelCategories = news.getChannelCategories();
					List<Integer> subscribedChannelsForNews = SubscriptionManager.getListForNews(getActivity());
					// Keeps only categories holding at least one subscribed news channel; the
					// contains check stops a category holding several subscribed channels from
					// being added more than once.
					for (ChannelCategory channelCategory : channelCategories) {
						channelCategory.setDbHelper(getDb()); // this need to be set manually
						List<Channel> channelList = channelCategory.getChannels();
						List<Integer> channelIds = Lists.newMutableEmptyList(); 
						for (Channel channel : channelList) {
							channelIds.add(channel.id);
						}
						for (Integer subscribedChannelId : subscribedChannelsForNews) {
							if (channelIds.contains(subscribedChannelId) 
									&& !listData.contains(channelCategory)) {
								listData.add(channelCategory);
							}
						}
					}
					ArrayList<String> arr = new ArrayList<>();
					for (ChannelCategory obj : listData) {
						arr.add(obj.name);
					}
					// The order of items follows news.getChannelCategories() and is the index used
					// by both checked-item lookups below.
					final String[] items = arr.toArray(new String[arr.size()]);
					DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								List<String> chosenChannelCats = Lists.newMutableEmptyList();
								// Checks are read from the dialog's list view, not from the local
								// boolean array.
								SparseBooleanArray checkedItems = listDialog.getListView().getCheckedItemPositions();
								for (int i = 0; i < items.length; i++) {
									if (checkedItems.get(i)) {
										chosenChannelCats.add(items[i]);
									}
								}
								// With nothing checked the request is skipped and the fragment is
								// marked stopped.
								if (chosenChannelCats.isEmpty()) {
									DialogUtils.showCustomToast(getActivity(), 
											getActivity().getResources()
											.getString(R.string.no_channel_category_chosen), Toast.LENGTH_LONG);
									stopped = true;
									downloadingInProgress = false;
									return;
								}
								try {
									List<String> channelList = Lists.newMutableEmptyList();
									for (String channelCategoryString : chosenChannelCats) {
										// Categories are looked up again by name; the first match
										// is used and unmatched names are skipped.
										List<ChannelCategory> channelCatsList = getDb().getChannelCategoryDao()
												.queryBuilder().where().eq("name", channelCategoryString).query();
										if (channelCatsList.isEmpty()) {
											continue;
										}
										ChannelCategory channelCategory = channelCatsList.get(0);
										int channelCategoryId = channelCategory.id;
										
										for (Channel channel : channelCategory.getChannels()) {
											// Each id is "categoryId-channelId", e.g. category 3
											// with channel 17 gives "3-17"; duplicates are dropped
											// and the list is joined as "3-17,3-18".
											String idstr = String.valueOf(channelCategoryId)
														.concat("-")
														.concat(String.valueOf(channel.id));
											if (!channelList.contains(idstr)) 
												channelList.add(idstr);
										}
									}
									String idsParam = TextUtils.join(",", channelList);
									RemoteExecutor remote = new RemoteExecutor(getActivity(), OfflineModeFragment.this);
									// The result comes back through onRemoteResultSuccess or
									// onRemoteResultFailure; the flags set right after make the
									// next button click open the stop dialog.
									remote.requestDownloadingUrls(idsParam);
									OfflineModeFragment.this.downloadingInProgress = true;
									OfflineModeFragment.this.stopped = false;
									
									// Sends the service the same intent with type 2 that
									// onRemoteResultSuccess sends once the rows are queued.
									Intent i = new Intent("com.yyxu.download.services.IDownloadService");
									i.setPackage(getActivity().getPackageName());
									i.putExtra("type", 2);
									getActivity().startService(i);
									
									SharedPreferences.Editor editor = PreferenceManager
											.getDefaultSharedPreferences(getActivity()).edit();
									// Names are joined with commas here and split on commas when
									// the dialog is next built, to pre-check them.
									String serializedChosenItems = TextUtils.join(",", chosenChannelCats);
									editor.putString("offlineLastChosen", serializedChosenItems);
									editor.apply();
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
					};
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					String itemsStr = sp.getString("offlineLastChosen", "");
					ArrayList<String> checkedItemStrs = Lists.newArrayList(TextUtils.split(itemsStr, ","));
					// Pre-checks the categories chosen last time, matched by name; saved names no
					// longer offered are ignored.
					final boolean[] checkedItems = new boolean[items.length];
					for (int i = 0; i < items.length; i++) {
						checkedItems[i] = checkedItemStrs.contains(items[i]);
					}
					listDialog = new AlertDialog.Builder(getActivity())
							.setTitle(getActivity().getString(R.string.offline_download_channnels_text))
							.setPositiveButton(R.string.confirm, positiveHandler)
							.setNegativeButton(R.string.cancel, null)
							.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int position, boolean checked) {
									// Keeps the array in step with the user's toggles; the
									// positive handler reads the list view instead.
									checkedItems[position] = checked;
								}
							}).create();
					listDialog.show();
				} else {
					DialogUtils.showOkayCancelAlert(getActivity(), 
							getActivity().getString(R.string.confirm), 
							getActivity().getString(R.string.cancel), 
							getActivity().getString(R.string.stop_download_task_text), 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// DialogUtils reports the OK button by its view id rather than
									// by BUTTON_POSITIVE.
									if (which == R.id.dialogButtonOK) {
										downloadImg.setImageResource(R.drawable.ic_download);
										progressText.setText(getActivity().getString(R.string.offline_mode_btn_text));
										// Set before the cleanup, so broadcasts arriving while
										// tasks are removed leave the button alone.
										OfflineModeFragment.this.stopped = true;
										OfflineModeFragment.this.downloadingInProgress = false;
										try {
											QueryBuilder<AudioCached, Integer> qb = getDb().getAudioCachedDao().queryBuilder();
											// Every news row not yet DOWNLOADED gets a service
											// intent with type 4 and its source URL, then those
											// rows are deleted; downloaded rows and their files
											// stay.
											List<AudioCached> tasksInDownloadingQueue = qb.where().eq("superCategoryId", SuperCategory.Types.NEWS).and()
													.ne("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal())
													.query();
											for (AudioCached audioCached : tasksInDownloadingQueue) {
												Intent delIntent = new Intent("com.yyxu.download.services.IDownloadService");
												delIntent.setPackage(getActivity().getPackageName());
												delIntent.putExtra("type", 4);
												delIntent.putExtra("url", audioCached.getSourceUri());
												getActivity().startService(delIntent);
											}
											DeleteBuilder<AudioCached, Integer> deleteBuilder = getDb()
													.getAudioCachedDao()
													.deleteBuilder();
											deleteBuilder.where().eq("superCategoryId", SuperCategory.Types.NEWS).and()
												.ne("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal());
											int downloadingCount = deleteBuilder.delete();
											Log.d("delete", "deteld:" + downloadingCount);
										} catch (SQLException e) {
											e.printStackTrace();
										}
										// After the per-task intents, one more intent with type 7
										// is sent to the service.
										Intent cancelIntent = new Intent("com.yyxu.download.services.IDownloadService");
										cancelIntent.setPackage(getActivity().getPackageName());
										cancelIntent.putExtra("type", 7);
										getActivity().startService(cancelIntent);
									}
								}
							}, 
							null, getView());
				}
			}
		});
		contentContainer.addView(contentView, lp);
	}

	@Override
	public void onConfirmClicked() {
		// Forwards the header's confirm as OFFLINE_MODE_RESULT to the host.
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.OFFLINE_MODE_RESULT, null);
	}

	/**
	 * Falls back to the host's helper when none was injected; the host must be a StartActivity or
	 * the cast throws ClassCastException.
	 */
	private DatabaseHelper getDb() {
		if (db == null) {
			db = ((StartActivity) getActivity()).getHelper();
		}
		return db;
	}

	@Override
	public void onItemSelected() {
		return;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		try {
			// Only the header button is handled; clicks from other ids do nothing.
			if (id == R.id.header_button) {
				// Favourites are spared: AudioListened ids of favourite news are excluded by
				// matching them against AudioCached ids.
				List<AudioListened> favCachedNews = getDb().getAudioListenedDao()
						.queryBuilder().where()
						.eq("superCategoryId", SuperCategory.Types.NEWS).and().eq("isFavorated", true)
						.query();
				List<Integer> favCachedNewsIds = Lists.newMutableEmptyList();
				for (AudioListened audioListened : favCachedNews) {
					favCachedNewsIds.add(audioListened.getId());
				}
				Dao<AudioCached, Integer> dao = getDb().getAudioCachedDao();
				List<AudioCached> outdatedNews = dao
						.queryBuilder().where()
						.eq("superCategoryId", SuperCategory.Types.NEWS).and()
						.notIn("id", favCachedNewsIds)
						.query();
				// Files go first because the source URIs that name them are lost once the rows are
				// deleted; each path is FILE_ROOT plus the file name taken from the URL.
				for (AudioCached outdated : outdatedNews) {
					File file = new File(StorageUtils.FILE_ROOT + StorageUtils.getFileNameFromUrl(outdated.getSourceUri()));
					if (file.exists()) {
						file.delete();
					}
				}
				DeleteBuilder<AudioCached, Integer> deleteBuilder = dao.deleteBuilder();
				deleteBuilder.where()
						.eq("superCategoryId", SuperCategory.Types.NEWS).and()
						.notIn("id", favCachedNewsIds);
				deleteBuilder.delete();
				// Clears the saved status and the indicator; the saved "downloadingProgressTotal"
				// is left as it is.
				emptyDownloadStatus();
				downloadIndicator.setText("");

				DialogUtils.showCustomToast(v.getContext(), 
						v.getContext().getResources().getString(R.string.cached_news_removed), Toast.LENGTH_SHORT);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread and updates this fragment's views through setProgress.
	 */
	private class DownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(context, intent);
		}

		private void handleIntent(Context context, Intent intent) {
			if (intent == null)
				return;
			if (!intent.getAction().equals(DownloadService.ACTION))
				return;
			
			// Type 2 records the URL, type 1 recomputes progress, type 10 reports an error; a
			// missing type reads as -1 and, like any other value, is ignored.
			switch (intent.getIntExtra("type", -1)) {
			case 2:
				currentDownloadingUrl = intent.getStringExtra("url");
				break;
			case 1:
				try {
					QueryBuilder<AudioCached, Integer> qb = getDb().getAudioCachedDao().queryBuilder();
					List<AudioCached> inQueueTasks = qb.where().eq("superCategoryId", SuperCategory.Types.NEWS).and()
							.eq("cacheStatus", DownloadManager.CacheStatus.IN_QUEUE.ordinal())
							.query();
					// Example: with a total of 10 and 4 rows still IN_QUEUE, progress is 6, shown
					// as 60% and "6" of "10" in the indicator.
					int progress = progressTotal - inQueueTasks.size();
					setProgress(progress, progressTotal);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				break;
			case 10:
				int errorCode = intent.getIntExtra("error_code", R.string.unknown_error);
				// The error code is a string resource id, defaulting to unknown_error; the
				// task-full error is not shown.
				if (errorCode != R.string.downloader_task_full) {
					Toast.makeText(context, context.getText(errorCode), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onRemoteResultSuccess(RemoteExecutor.RemoteCallbackEvent event) {
		// The request's loading box goes whatever the result holds.
		DialogUtils.hideLoadingBox();
		try {
			Context ctx = context == null ? getActivity() : context;
			QueryBuilder<AudioCached, Integer> qb = getDb().getAudioCachedDao().queryBuilder();
			// Every news row not yet DOWNLOADED is taken as the work to queue.
			final List<AudioCached> cachedAudioForNews = qb.where().eq("superCategoryId", SuperCategory.Types.NEWS).and()
					.ne("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal())
					.query();
			if (cachedAudioForNews.isEmpty()) {
				DialogUtils.showCustomToast(ctx, 
						ctx.getString(R.string.offline_news_empty), Toast.LENGTH_LONG);
				stopped = true;
				downloadingInProgress = false;
			} else {
				// The total is saved to preferences and to the header so a rebuilt view can
				// restore it.
				progressTotal = cachedAudioForNews.size();
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(ctx).edit();
				editor.putInt("downloadingProgressTotal", progressTotal);
				editor.apply();
				header.setDownloadingProgressTotal(progressTotal);
				// Sorted oldest first, so the rows are marked IN_QUEUE in that order.
				Collections.sort(cachedAudioForNews, new DatetimeComparator(DatetimeComparator.DateSortType.OLDEST));

				try {
					final Dao<AudioCached, Integer> dao = getDb().getAudioCachedDao();
					// All status updates run as one batch; a failure is only logged and the
					// service is still started.
					dao.callBatchTasks(new Callable<Void>() {
						public Void call() throws Exception {
							for (AudioCached audioToDownload : cachedAudioForNews) {
								audioToDownload.setCacheStatus(DownloadManager.CacheStatus.IN_QUEUE);
								dao.update(audioToDownload);
							}
							return null;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}						
				Intent i = new Intent("com.yyxu.download.services.IDownloadService");
				i.setPackage(ctx.getPackageName());
				i.putExtra("type", 2);
				ctx.startService(i);
				downloadImg.setImageResource(R.drawable.ic_delete);
				// Starts the display at 0 of the total, which shows 0% and marks the download as
				// running.
				setProgress(0, progressTotal);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null) {
			try {
				// A host that is not a SlidingMenuHandler is ignored, leaving whatever
				// setSlidingMenuHandler stored.
				slidingMenuHandler = (SlidingMenu.SlidingMenuHandler) activity;
			} catch (ClassCastException e) {

			}
		}
	}

	@Override
	public void onRemoteResultFailure(RemoteExecutor.RemoteCallbackEvent event) {
		DialogUtils.hideLoadingBox();
		Context ctx = context == null ? getActivity() : context;
		DialogUtils.showCustomToast(ctx, 
				ctx.getResources().getString(R.string.offline_news_empty), Toast.LENGTH_LONG);
		// Same outcome as an empty result in onRemoteResultSuccess: toast, stopped, not running.
		stopped = true;
		downloadingInProgress = false;
	}

	@Override
	public void onRemoteRequestStart(RemoteExecutor.RemoteCallbackEvent event) {
		// The loading box shown here is hidden by each of the other three callbacks.
		DialogUtils.showLoadingBox(getActivity(), event.getMessage());
	}

	@Override
	public void onRemoteRequestCancel(RemoteExecutor.RemoteCallbackEvent event) {
		DialogUtils.hideLoadingBox();
	}
}
