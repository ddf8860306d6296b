/*
 * Drives the offline download of news audio: the user picks news channel categories, a
 * RemoteExecutor fetches the matching audio rows, and the rows left to fetch are queued for a
 * download service started by intents. Progress comes back as DownloadService.ACTION broadcasts to
 * the inner receiver, which recounts the batch and redraws the button through setProgress. The
 * batch ids and a "progress-total" string are kept in default SharedPreferences, so a rebuilt view
 * can restore the downloading state. The flags downloadingInProgress and stopped, plus
 * progressTotal and audiosToDownloadIds, are shared by the click handlers, the remote callbacks
 * and the receiver. onCreate must run before onCreateView, because it creates the id list and
 * registers the receiver that onDestroy unregisters.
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
import com.priravia.object.AudioSkipList;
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

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fragment for the offline news screen; it listens to its own header's back and function buttons
 * and receives the results of the remote request for download urls.
 */
public class NewsDownloadFragment extends Fragment implements AudioListHeaderWidget.HeaderBackBtnListener,
														AudioListHeaderWidget.HeaderFnBtnListener,
														RemoteExecutor.RemoteExecutorListener{

	private LinearLayout contentContainer;
	private OfflineModeHeader header;
	private View mainContent;
	private SlidingMenu.SlidingMenuHandler slidingMenuHandler;
	private LinearLayout downloadButton;
	private TextView downloadBtnText;
	private TextView downloadProgressText;
	private TextView downloadedStatusText;
	/**
	 * Ids of the current batch in oldest-first order; they are restored from preferences in
	 * initContent, and the receiver counts progress only over these ids.
	 */
	private ArrayList<Integer> audiosToDownloadIds;
	
	/**
	 * Optional context from setContext; where it is null, most methods fall back to getActivity().
	 */
	private Context context;
	
	/**
	 * Size of the current batch; set in onRemoteResultSuccess or restored from preferences, and
	 * used by the stop path to push progress to 100%.
	 */
	private int progressTotal = 0;
	
	private DatabaseHelper db;
	
	private AlertDialog listDialog;
	
	private ImageView downloadImg;
	
    /**
     * Holds the url from the latest type 2 broadcast.
     */
    public String currentDownloadingUrl = ""; // expose current url
    
    /**
     * Chooses what a button click does (offer to stop, or start a new choice); the receiver
     * recounts progress only while it is true.
     */
    public boolean downloadingInProgress = false;
    
    /**
     * While true, setProgress returns at once without touching preferences or views; it is cleared
     * only when a new download request is sent.
     */
    private boolean stopped = false;
    
    private DownloaderReceiver mReceiver;
    
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setDbHelper(DatabaseHelper db) {
		this.db = db;
	}
	
	public void setSlidingMenuHandler(SlidingMenu.SlidingMenuHandler slidingMenuHandler) {
		this.slidingMenuHandler = slidingMenuHandler;
	}
	
	/**
	 * Tells the host that the menu is ready; the handler comes from setSlidingMenuHandler or from
	 * onAttach.
	 */
	public void onResume() {
		super.onResume();
		slidingMenuHandler.handleSlidingMenuMessages(
	              StartActivity.SlidingMenuMessages.MENU_READY, null);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created here rather than in the view setup, so the receiver and onRemoteResultSuccess
		// always find a list even before anything is restored.
		audiosToDownloadIds = Lists.newMutableEmptyList();

		initDownloader();
	}
	
	/**
	 * A failure to create the storage root is only logged; the receiver is registered either way,
	 * and onDestroy unregisters it.
	 */
	private void initDownloader() {
		try {
			StorageUtils.mkdir(StorageUtils.FILE_ROOT);
		} catch (IOException e) {
			e.printStackTrace();
		}
        mReceiver = new DownloaderReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.ACTION);
        getActivity().registerReceiver(mReceiver, filter);
	}
	
	private void setDownloadedStatus(Context context) {
		downloadedStatusText.setText(getDownloadedStatusString(context));
	}
	
	/**
	 * Unregisters the receiver from initDownloader, so broadcasts stop reaching a destroyed
	 * fragment.
	 */
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
		slidingMenuHandler.handleSlidingMenuMessages(
	              StartActivity.SlidingMenuMessages.MENU_REMOVED, null);
	}
	
	/**
	 * Puts the button back into its idle state and clears the persisted batch ids, so a later
	 * restore no longer counts over the finished batch.
	 */
	private void updateUIOnAllDownloaded(Context context) {
		downloadBtnText.setText(context.getString(R.string.offline_mode_btn_text));
		downloadImg.setImageResource(R.drawable.ic_download);
		downloadingInProgress = false;
		downloadProgressText.setVisibility(View.GONE);
		// reset
		persistDownloadingIds(null);
	}
	
	/**
	 * Shows a percent on the button and a "progress of total" line below it, and marks the
	 * download as running.
	 */
	private void updateUIWhileDownloading(Context context, int progress, int progressAll) {
		int progressPercent = getProgressPercent(progress, progressAll);
		String btnText = context.getString(R.string.download_text_prefix) + progressPercent + "%";
		downloadBtnText.setText(btnText);
		downloadingInProgress = true;
		String indicatorString = getDownloadingIndicatorString(progress, progressAll);
		downloadProgressText.setText(indicatorString);
		downloadProgressText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Divides as float and truncates; for example 1 of 3 gives 33.33, which becomes 33. Values
	 * over 100 are clamped, and a total of 0 gives 0, so an empty batch never counts as finished.
	 */
	private int getProgressPercent(int progress, int progressAll) {
		if (progressAll != 0) {
			int progressPercent = (int) (((float) progress / progressAll * 100));
			if (progressPercent > 100) return 100;
			else return progressPercent;
		}
		return 0;
	}
	
	/**
	 * Saves the status, then picks the finished or the running UI; only 100% (progress at least
	 * equal to total, with a total above 0) counts as finished. It ends by refreshing the
	 * downloaded-count line.
	 */
	public void setProgress(int progress, int progressAll) {
		if (stopped) return;
		Context curCtx;
		if (context == null)
			curCtx = getActivity();
		else 
			curCtx = context;
		int progressPercent = getProgressPercent(progress, progressAll);
		saveDownloadStatus(curCtx, progress, progressAll);
		if (progressPercent == 100) {
			updateUIOnAllDownloaded(curCtx);
		} else {
			updateUIWhileDownloading(curCtx, progress, progressAll);
		}
		setDownloadedStatus(curCtx);
	}
	
	/**
	 * An empty string makes getDownloadStatus return an empty array, so the next initContent
	 * restores nothing.
	 */
	private void emptyDownloadStatus() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("downloadStatus", "");
		editor.apply();
	}
	
	/**
	 * Stored as "progress-total"; for example 6 of 10 is saved as "6-10".
	 */
	private void saveDownloadStatus(Context context, int progress, int progressAll) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		String downloadStatus = progress + "-" + progressAll;
		editor.putString("downloadStatus", downloadStatus);
		editor.apply();
	}
	
	/**
	 * Gives the two parts of a saved status, or an empty array when none is saved.
	 */
	private String[] getDownloadStatus() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String downloadStatusString = sp.getString("downloadStatus", "");
		if (!downloadStatusString.isEmpty()) {
			return TextUtils.split(downloadStatusString, "-");
		} else {
			return new String[0];
		}
	}
	
	/**
	 * Counts every news row cached with DOWNLOADED status, not only the current batch; if the
	 * query fails, the count stays 0.
	 */
	private String getDownloadedStatusString(Context context) {
		long downloadedNewsCount = 0;
		try {
			downloadedNewsCount = getDb().getAudioCachedDao().queryBuilder().where()
					.eq("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal()).and()
					.eq("superCategoryId", SuperCategory.Types.NEWS).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return String.format( context.getString(R.string.downloaded_news_status_text), downloadedNewsCount );
	}
	
	private String getDownloadingIndicatorString(int progress, int progressTotal) {
		return String.format(context.getString(R.string.download_indicator_text_format), progress, progressTotal);
	}

	/**
	 * The header is added to the container first, so it sits above the content that initContent
	 * adds next.
	 */
	private void initHeader() {
		header = new OfflineModeHeader(getActivity());
		header.setFnBtnListener(this);
		header.setBackBtnListener(this);
		header.setTitle( getString(R.string.ext_mode_title) );
		header.build();

		this.contentContainer.addView( header );
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Retaining the instance keeps the fields and flags across configuration changes while the
		// views are rebuilt.
		setRetainInstance(true);
		contentContainer = new LinearLayout( getActivity() );
		contentContainer.setBackgroundResource(R.drawable.background1);
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentContainer.setLayoutParams(lp);

		initHeader();
		initContent();
		
		return contentContainer;
	}
	
	
	
	/**
	 * Parses the comma-joined ids, for example "5,9,12" into [5, 9, 12]; a token that is not a
	 * number makes Integer.parseInt throw.
	 */
	private ArrayList<Integer> getPersistedDownloadingIds() {
		ArrayList<Integer> retList = Lists.newMutableEmptyList();
		String downloadingString = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("downloadingIds", "");
		if (!downloadingString.isEmpty()) {
			String[] idsArray = TextUtils.split(downloadingString, ",");
			for (int i = 0; i < idsArray.length; i++) {
				retList.add(Integer.parseInt(idsArray[i]));
			}
		} else {
			return retList;
		}
		return retList;
	}
	
	/**
	 * Passing null clears the stored ids; otherwise they are joined with commas.
	 */
	private void persistDownloadingIds(ArrayList<Integer> audiosToDownloadIds) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		if (audiosToDownloadIds == null) {
			edit.putString("downloadingIds", "");
		} else {
			edit.putString("downloadingIds", TextUtils.join(",", audiosToDownloadIds));
		}
		edit.apply();
	}
	
	private void initContent() {
		Context curCtx;
		if (context == null) 
			curCtx = getActivity();
		else 
			curCtx = context;
		
		mainContent = LayoutInflater.from(curCtx).inflate(R.layout.offline_mode_content, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.MATCH_PARENT);
		downloadButton = (LinearLayout) mainContent.findViewById(R.id.contentButtonContainer);
		downloadImg = (ImageView) mainContent.findViewById(R.id.offline_download_icon);
		downloadBtnText = (TextView)mainContent.findViewById(R.id.offline_download_text);
		downloadProgressText = (TextView)mainContent.findViewById(R.id.downloadIndicator);
		downloadedStatusText = (TextView)mainContent.findViewById(R.id.downloadNewsStatusText);
		downloadedStatusText.getPaint().setFakeBoldText(true);	
		
		// A saved status has two parts only after a batch has been started; an empty status skips
		// the restore.
		String[] downloadingStatus = getDownloadStatus();
		if (downloadingStatus.length == 2) {
			int lastRememberedProgress = Integer.valueOf(downloadingStatus[0]);
			int alreadyDownloadedCount = 0;
			// The batch's ids are read back first, so the count below is over them.
			audiosToDownloadIds = getPersistedDownloadingIds();
			try {
				alreadyDownloadedCount = (int) getDb().getAudioCachedDao().queryBuilder().where().eq("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal()).and()
						.eq("superCategoryId", SuperCategory.Types.NEWS).and()
						.in("id", audiosToDownloadIds)
						.countOf();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Takes the larger of the saved progress and the database count. For example, a saved
			// "3-10" with 5 batch ids already downloaded gives setProgress(5, 10), which shows
			// 50%.
			int progress = alreadyDownloadedCount > lastRememberedProgress ? alreadyDownloadedCount : lastRememberedProgress;
			progressTotal = Integer.valueOf(downloadingStatus[1]);
			// Below 100% this sets downloadingInProgress, so the restored button offers to stop.
			setProgress(progress, progressTotal);
		}
		setDownloadedStatus(curCtx);
		downloadButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(final View view) {
				// During a download, a click asks for confirmation to stop instead of starting a
				// new choice.
				if (downloadingInProgress) {
					DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the OK id acts; any other button leaves the download running.
							if (which == R.id.dialogButtonOK) {
								downloadImg.setImageResource(R.drawable.ic_download);
								downloadBtnText.setText(getActivity().getString(R.string.offline_mode_btn_text));
								// stop all download tasks
								try {
									// Each news row not yet downloaded gets its own intent of type
									// 4 carrying its url.
									QueryBuilder<AudioCached, Integer> qb = getDb().getAudioCachedDao().queryBuilder();
									List<AudioCached> tasksInDownloadingQueue = qb.where().eq("superCategoryId", SuperCategory.Types.NEWS).and().ne("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal()).query();
									for (AudioCached audioCached : tasksInDownloadingQueue) {
										Intent i = new Intent("com.yyxu.download.services.IDownloadService");
										i.setPackage(getActivity().getPackageName());
										i.putExtra("type", 4);
										i.putExtra("url", audioCached.getSourceUri());
										getActivity().startService(i);
									}
									// Those same rows are then deleted, so later counts and
									// queries see only finished news.
									DeleteBuilder<AudioCached, Integer> deleteBuilder = getDb().getAudioCachedDao().deleteBuilder();
									deleteBuilder.where().eq("superCategoryId", SuperCategory.Types.NEWS).and().ne("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal());
									deleteBuilder.delete();
								} catch (SQLException e) {
									e.printStackTrace();
								}
								// One more intent of type 7, without a url, follows the per-url
								// intents.
								Intent i = new Intent("com.yyxu.download.services.IDownloadService");
								i.setPackage(getActivity().getPackageName());
								i.putExtra("type", 7);
								getActivity().startService(i);
								// Progress is pushed to the full total so the button returns to
								// idle and the batch ids are cleared; stopped is set only
								// afterwards, because setProgress does nothing once it is true.
								saveDownloadStatus(view.getContext(), progressTotal, progressTotal);
								setProgress(progressTotal, progressTotal);
								stopped = true;
								downloadingInProgress = false;
							}
							
						}
					};
					String dialogMsg = getActivity().getString(R.string.stop_download_task_text);
					DialogUtils.showOkayCancelAlert(getActivity(), 
							getActivity().getString(R.string.confirm), 
							getActivity().getString(R.string.cancel), 
							dialogMsg, 
							handler, 
							null,
							getView()
							);
					return;
				}
				// Collects the news categories that contain at least one subscribed channel; the
				// contains check keeps each category once, even when several of its channels are
				// subscribed.
				final SuperCategory news = SuperCategory.getSuperCategoryById(SuperCategory.Types.NEWS, getDb());
				List<ChannelCategory> listData = Lists.newMutableEmptyList();
				List<ChannelCategory> channelCategories = news.getChannelCategories();
				List<Integer> subscribedChannelsForNews = SubscriptionManager.getListForNews(getActivity());
				for (ChannelCategory channelCategory : channelCategories) {
				    channelCategory.setDbHelper(getDb());
					List<Channel> channelList = channelCategory.getChannels();
					List<Integer> channelIds = Lists.newMutableEmptyList();
					for (Channel channel : channelList) {
						channelIds.add(channel.id);
					}
					for (Integer subscribedChannelId : subscribedChannelsForNews) {
						if (channelIds.contains(subscribedChannelId)) {
							if (!listData.contains(channelCategory)) {
								listData.add(channelCategory);
							}
						}
					}
				}
				
				ArrayList<String> arr = new ArrayList<String>();
				
				for (ChannelCategory channelCategory : listData) {
					arr.add(channelCategory.name);
				}
				
				// The dialog shows category names, and the positive handler maps checked positions
				// back through this same array.
				final String[] items = arr.toArray( new String[arr.size()] );
				
				final DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								List<String> chosenChannelCats = Lists.newMutableEmptyList();
								// The listDialog field is assigned below before show(), so it is
								// set by the time this handler runs. Checked state is read from
								// the dialog's list view.
								SparseBooleanArray checkedPositions = listDialog.getListView().getCheckedItemPositions();
								for (int i = 0; i < items.length; i++) {
							        if (checkedPositions.get(i)) {
							            chosenChannelCats.add(items[i]);
							        }
							    }
								// With nothing checked, nothing is requested; the flags are reset
								// and a toast explains why.
								if (chosenChannelCats.isEmpty()) {
									DialogUtils.showCustomToast(
											getActivity(), 
											getActivity().getResources().getString(R.string.no_channel_category_chosen),
											Toast.LENGTH_LONG
										);
									stopped = true;
									downloadingInProgress = false;
									return;
								}
								// Builds "categoryId-channelId" keys, for example category 3 with
								// channels 7 and 8 gives "3-7,3-8"; repeated keys are skipped, and
								// each category name uses the first row found.
								try {
									List<String> channelList = Lists.newMutableEmptyList();
									for (String channelCategoryString : chosenChannelCats) {
										List<ChannelCategory> channelCatsList =getDb().getChannelCategoryDao().queryBuilder()
												.where().eq("name", channelCategoryString).query();
										if (!channelCatsList.isEmpty()) {
											ChannelCategory channelCategory = channelCatsList.get(0);
											int channelCategoryId = channelCategory.id;
											List<Channel> chosenChannels = channelCategory.getChannels();
											for (Channel channel : chosenChannels) {
												String idstr = String.valueOf(channelCategoryId).concat("-").concat(String.valueOf(channel.id));
												if (channelList.contains(idstr)) {
													continue;
												}
												channelList.add(idstr);
											}
										} 
									}
									String chosenChannelsString = TextUtils.join(",", channelList);
									// The answer arrives through the onRemote callbacks of this
									// fragment.
									RemoteExecutor remoteExecutor = new RemoteExecutor(
											getActivity(),
											NewsDownloadFragment.this
									);
									remoteExecutor.requestDownloadingUrls(chosenChannelsString);
									downloadingInProgress = true;
									stopped = false;

									// send intent
									Intent i = new Intent("com.yyxu.download.services.IDownloadService");
									i.setPackage(getActivity().getPackageName());
									i.putExtra("type", 2);
							        getActivity().startService(i);	

									
									// store last chosen
									SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
									SharedPreferences.Editor edit = sp.edit();
									String chosenOptions = TextUtils.join(",", chosenChannelCats);
									edit.putString("offlineLastChosen", chosenOptions);
									edit.apply();
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}												
						}
						
					};
				
					// Boxes are prechecked by name, so a category that was renamed or lost its
					// subscriptions starts unchecked.
					ArrayList<String> checkedItems = getLastChosenChannelCategorieNames();
					final boolean[] checkedArray = new boolean[items.length];
					for (int i = 0; i < items.length; i++) {
						if (checkedItems.contains(items[i])) {
							checkedArray[i] = true;
						} else {
							checkedArray[i] = false;
						}
					}
					listDialog = new AlertDialog.Builder(getActivity())
					.setTitle(getActivity().getString(R.string.offline_download_channnels_text))
					.setPositiveButton(R.string.confirm, positiveHandler)
					.setNegativeButton(R.string.cancel, null)
                    .setMultiChoiceItems(items, checkedArray,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface,
                                        int position, boolean checked) {
                                	checkedArray[position] = checked;
                                }
                            })
                    .create();
					listDialog.show();
			}
		});
		
		contentContainer.addView(mainContent, lp);
	}
	
	/**
	 * An empty preference splits to an empty array, which gives an empty list.
	 */
	private ArrayList<String> getLastChosenChannelCategorieNames() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String chosenOptions = sp.getString("offlineLastChosen", "");
		return Lists.newArrayList( TextUtils.split(chosenOptions, ",") );
	}

	@Override
	public void onConfirmClicked() {
		slidingMenuHandler.handleSlidingMenuMessages(
                 StartActivity.SlidingMenuMessages.OFFLINE_MODE_RESULT, null);
	}
	
	/**
	 * Loads the helper lazily from the host; this cast assumes the fragment sits in StartActivity.
	 */
	private DatabaseHelper getDb() {
		if (db == null) {
			db = ((StartActivity) getActivity()).getHelper();
		}
		return db;
	}

	@Override
	public void onRemoteResultSuccess(RemoteExecutor.RemoteCallbackEvent event) {
		// The loading box shown in onRemoteRequestStart is hidden first on every path.
		DialogUtils.hideLoadingBox();
		try {
			final Context curCtx;
			if (context == null)
				curCtx = getActivity();
			else
				curCtx = context;
			QueryBuilder<AudioCached, Integer> qb = getDb().getAudioCachedDao().queryBuilder();
			// Works from the database rather than the event: every news row not yet downloaded
			// becomes a candidate.
			final List<AudioCached> audiosToDownload = qb.where().eq("superCategoryId", SuperCategory.Types.NEWS).and().ne("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal()).query();
			List<Integer> alreadyListenedIds = Lists.newMutableEmptyList();
			ArrayList<String> chosenCategoryNames = getLastChosenChannelCategorieNames();
			Dao<AudioSkipList, String> skipDao = getDb().getAudioSkipListDao();
			// Gathers the skip ids from each chosen category's skip list without repeats; a
			// category or list that cannot be found adds nothing.
			for (String categoryName : chosenCategoryNames) {
				ChannelCategory chosenCategory = getDb().getChannelCategoryDao().queryBuilder().where().eq("name", categoryName).queryForFirst();
				if (chosenCategory != null) {
					AudioSkipList skipList = AudioSkipList.load(AudioSkipList.ListTypes.CHANNEL_CATEGORY, chosenCategory.id, skipDao);
					if (skipList != null) {
						for (Integer skipId : skipList.getSkipIds()) {
							if (!alreadyListenedIds.contains(skipId)) {
								alreadyListenedIds.add(skipId);
							}
						}
					}
				}
			}
			
			// Candidates whose ids are on a skip list are removed through the iterator, which
			// avoids changing the list while looping over it.
			for (Iterator<AudioCached> iterator = audiosToDownload.iterator(); iterator.hasNext(); ) {
				int id = iterator.next().getId();
				if (alreadyListenedIds.contains(id)) {
					iterator.remove();
				}
			}
			// If nothing is left, no batch starts; the flags are reset so the next click opens the
			// chooser again.
			if (audiosToDownload.isEmpty())	{
				// careful!
				// do nothing if result from server is empty
				DialogUtils.showCustomToast(
						curCtx,
						curCtx.getString(R.string.offline_news_empty),
						Toast.LENGTH_LONG
					);
				stopped = true;
				downloadingInProgress = false;
				return;
			}
			// The total is also stored as an int preference and passed to the header.
			progressTotal = audiosToDownload.size();
			SharedPreferences prefsManager = PreferenceManager.getDefaultSharedPreferences(curCtx);
			SharedPreferences.Editor editor = prefsManager.edit();
			editor.putInt("downloadingProgressTotal", progressTotal);
			editor.apply();
			header.setDownloadingProgressTotal(progressTotal);
			// Sorted oldest first before the ids are recorded, so the persisted order follows the
			// dates.
			Collections.sort( audiosToDownload, new DatetimeComparator(DatetimeComparator.DateSortType.OLDEST) );
			audiosToDownloadIds.clear();
			for (AudioCached audio : audiosToDownload) {
				audiosToDownloadIds.add(audio.getId()); // remember which audios to download
			}
			persistDownloadingIds(audiosToDownloadIds);
			// All rows are set to IN_QUEUE inside one ORMLite batch call; a failure is only logged
			// and the service is still started.
			try {
				final Dao<AudioCached, Integer> dao = getDb().getAudioCachedDao();
			    Callable<Void> callable = new Callable<Void>() {
			          public Void call() throws Exception {
			            for (AudioCached audioToDownload : audiosToDownload) {
			              audioToDownload.setCacheStatus(DownloadManager.CacheStatus.IN_QUEUE);
			              dao.update(audioToDownload);
			            }
			            return null;
			          }
			        };
			    dao.callBatchTasks(callable);
			  } catch (Exception e) {
					e.printStackTrace();
			  }
			
			// start the downloader service
			Intent i = new Intent("com.yyxu.download.services.IDownloadService");
			i.setPackage(curCtx.getPackageName());
			i.putExtra("type", 2);
	        curCtx.startService(i);	
	        
	        // The delete icon marks the button as the way to stop the batch.
	        downloadImg.setImageResource(R.drawable.ic_delete);
	        
	        // Starting at 0 makes the button show the downloading state at once.
	        setProgress(0, progressTotal);
	        
	        // Shown under the "offlineUsagePrompt" key, which DialogUtils uses to show it only
	        // once.
	        DialogUtils.showOneOffNoticeAlert(curCtx, 
	        		"offlineUsagePrompt", 
	        		curCtx.getString(R.string.offline_news_usage_prompt), 
	        		mainContent);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the activity does not implement the handler, the cast error is ignored and any handler
	 * given through setSlidingMenuHandler is kept.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null) {
			try {
				slidingMenuHandler = (SlidingMenu.SlidingMenuHandler) activity;
			}catch(ClassCastException e) {
				
			}
		}
	}

	/**
	 * An io_error code gets its own message; every other failure shows the empty-news message.
	 * Both reset the flags.
	 */
	@Override
	public void onRemoteResultFailure(RemoteExecutor.RemoteCallbackEvent event) {
		DialogUtils.hideLoadingBox();
		Context curCtx;
		if (context == null)
			curCtx = getActivity();
		else 
			curCtx = context;
		if (event.getMessageCode() == R.id.io_error) {
			DialogUtils.showCustomToast(
					curCtx,
					curCtx.getResources().getString(R.string.download_news_io_string),
					Toast.LENGTH_LONG
				);
		} else {
			DialogUtils.showCustomToast(
					curCtx,
					curCtx.getResources().getString(R.string.offline_news_empty),
					Toast.LENGTH_LONG
				);
		}
		stopped = true;
		downloadingInProgress = false;
	}

	@Override
	public void onRemoteRequestStart(RemoteExecutor.RemoteCallbackEvent event) {
		DialogUtils.showLoadingBox(
				getActivity(),
				event.getMessage()
			);
	}

	@Override
	public void onRemoteRequestCancel(RemoteExecutor.RemoteCallbackEvent event) {
		DialogUtils.hideLoadingBox();
	}

	/**
	 * Deletes cached news except rows whose ids match favorited listened news; files are removed
	 * before the rows because their paths come from each row's url.
	 */
	@Override
	public void onFnBtnClicked(View v) {
		// clear cache!
		try {
			List<AudioListened> favCachedNews = getDb().getAudioListenedDao().queryBuilder().where().eq("superCategoryId", SuperCategory.Types.NEWS)
					.and().eq("isFavorated", true).query();
			List<Integer> favCachedNewsIds = Lists.newMutableEmptyList();
			for (AudioListened audioListened : favCachedNews) {
				favCachedNewsIds.add(audioListened.getId());
			}
			Dao<AudioCached, Integer> dao = getDb().getAudioCachedDao();
			List<AudioCached> outdatedNews = dao.queryBuilder().where().eq("superCategoryId", SuperCategory.Types.NEWS).and().notIn("id", favCachedNewsIds).query();
			for (AudioCached outdated : outdatedNews) {
				File file = new File(StorageUtils.FILE_ROOT + StorageUtils.getFileNameFromUrl(outdated.getSourceUri()));
				if (file.exists()) {
					file.delete();
				}
			}
			
			DeleteBuilder<AudioCached, Integer> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("superCategoryId", SuperCategory.Types.NEWS).and().notIn("id", favCachedNewsIds);
			deleteBuilder.delete();
			
			// Clears the saved status so a rebuilt view does not restore an old batch, then
			// refreshes the count line.
			emptyDownloadStatus();
			setDownloadedStatus(v.getContext());
			DialogUtils.showCustomToast(
					v.getContext(),
					v.getContext().getResources().getString(R.string.cached_news_removed),
					Toast.LENGTH_SHORT
				);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Turns service broadcasts into UI updates for this fragment; it is registered in
     * initDownloader.
     */
    private class DownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(context, intent);
        }

        private void handleIntent(Context context, Intent intent) {
            if (intent == null)
                return;
            if (intent.getAction().equals(DownloadService.ACTION)) {
                int type = intent.getIntExtra("type", -1);
                switch (type) {
                    case 1:
                    	try {
							// Recounts only while a batch is running: progress is the remembered
							// ids that are neither queued nor downloading. For example, a total of
							// 10 with 4 left gives 6.
							if (downloadingInProgress) {
								QueryBuilder<AudioCached, Integer> qb = getDb().getAudioCachedDao().queryBuilder();
								List<AudioCached> inQueueTasks = qb.where().eq("superCategoryId", SuperCategory.Types.NEWS).and().in("cacheStatus", DownloadManager.CacheStatus.IN_QUEUE.ordinal(), DownloadManager.CacheStatus.DOWNLOADING.ordinal()).and().in("id", audiosToDownloadIds).query();
								// Progress counts the remembered ids that are neither queued nor
								// downloading. For example, a total of 10 with 4 still to do gives 6.
								int progress = progressTotal - inQueueTasks.size();
								setProgress(progress, progressTotal);
								setDownloadedStatus(context);
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
                        break;
                    case 2:
                        currentDownloadingUrl = intent.getStringExtra("url");
                        break;
                    // The toast is skipped only for the full-queue code; after showing it, control
                    // falls into default, which only breaks.
                    case 10:
                        int messageId = intent.getIntExtra("error_code", R.string.unknown_error);
                        // no toast when the downloading task queue is full
                        if (messageId == R.string.downloader_task_full) {
                            break;
                        } else {
                            Toast.makeText(context, context.getText(messageId), Toast.LENGTH_SHORT).show();                    
                        }
                    default:
                        break;
                }
            }
        }
    }

}
