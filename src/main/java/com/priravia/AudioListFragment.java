/*
 * Shows a list of streaming audio items in an expandable list, where each item is a group row
 * (title and status icon) with one child row of play, download, favourite and share controls.
 * Playback goes through the bound PlayerService over Messengers: requests carry responder as
 * replyTo, and a SET_PLAYING_STATE reply sets inPlayingAudioId and redraws. Download state lives
 * in the AudioCached table; taps write or delete rows and start the download service, whose
 * broadcasts return through DownloaderReceiver to redraw rows or progress bars. The audios array
 * is the shared list that setMeta fills, the adapter shows, and refresh, load-more and removals
 * replace. setMeta is expected to run before onCreate, because onCreate picks its queries from the
 * superCategoryId and parentTitle set there.
 */
package com.priravia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.priravia.downloader.DownloadManager;
import com.priravia.downloader.DownloadService;
import com.priravia.io.RemoteExecutor;
import com.priravia.io.RequestParams;
import com.priravia.io.StreamingAudioRequestParams;
import com.priravia.object.Audio;
import com.priravia.object.AudioCached;
import com.priravia.object.AudioListened;
import com.priravia.object.AudioSkipList;
import com.priravia.object.AudioUIControlParams;
import com.priravia.object.Channel;
import com.priravia.object.ChannelCategory;
import com.priravia.object.DatabaseHelper;
import com.priravia.object.IsolatedAudio;
import com.priravia.object.NotificationManager;
import com.priravia.object.StreamingAudio;
import com.priravia.object.SuperCategory;
import com.priravia.player.PlayerService;
import com.priravia.player.PlayingStatus;
import com.priravia.sns.SnsSinaService;
import com.priravia.sns.SnsTecentService;
import com.priravia.utils.DialogUtils;
import com.priravia.utils.ListPagingManager;
import com.priravia.utils.Lists;
import com.priravia.utils.NetworkUtils;
import com.priravia.utils.StorageUtils;
import com.priravia.utils.pullToRefreshAndLoadMore.PullAndLoadListView;
import com.priravia.utils.pullToRefreshAndLoadMore.PullToRefreshListView;
import com.priravia.widget.AudioListHeaderWidget;
import com.priravia.widget.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * A single fragment serves as the header back-button listener, the pull-to-refresh and load-more
 * listener, and the remote request listener, so all of those callbacks act on the same audios
 * array and requestParams object.
 */
public class AudioListFragment extends Fragment implements AudioListHeaderWidget.HeaderBackBtnListener, PullAndLoadListView.OnLoadMoreListener, RemoteExecutor.RemoteExecutorListener, PullToRefreshListView.OnRefreshListener{
	
	/**
	 * Used twice: as the page size for load-more requests and as the span of the paging window
	 * handed to ListPagingManager when play is tapped.
	 */
	private static final int PAGE_SIZE = 50;
	
	/**
	 * A pull-to-refresh always asks for this many items from offset 0, and onRemoteResultSuccess
	 * merges them in front of the current list.
	 */
	private static final int REFRESH_PAGE_SIZE = 25;
	
	/**
	 * The share codes are posted to handler by the Sina share listener. Only success and fail
	 * produce a toast.
	 */
	private static final int SHARE_SUCCESS = 1;
	
	private static final int SHARE_FAIL = 2;
	
	private static final int SHARE_CANCEL = 3;
	
	/**
	 * Decides what turning off a favourite or a download does to the row. FAV and DOWNLOAD drop
	 * the matching row from the list, while NONE keeps it and only redraws.
	 */
	public enum RemoveItemType {
		FAV,
		NONE,
	    DOWNLOAD
	}
	
	/**
	 * This value is only copied into the adapter when initListView runs, so setRemoveType after
	 * the view exists does not reach the current adapter. setDatasource(audios, type) sets it
	 * directly.
	 */
	private RemoveItemType removeType = RemoveItemType.NONE;
	
	/**
	 * Set while rows are drawn, when an item's cache status is DOWNLOADING. onProgress draws
	 * progress only for the row with this id and does nothing while it is -1.
	 */
	public int beingDownloadedAudioId = -1;
	private DownloaderReceiver mReceiver;
	private OnPlayingReceiver onPlayingReceiver;
	
	protected LinearLayout contentContainer;
	protected AudioListHeaderWidget header;
	protected ExpandableListView list;
	private View emptyView;
	private String emptyListText;
	protected String parentTitle;
	protected StreamingAudio [] audios;
	/**
	 * Ids reported as new by NotificationManager in onCreate. Rows whose id is in this list get
	 * the new icon. It stays null for super categories other than novel, entertainment and news.
	 */
	private List<Integer> newAudioIds;
	private PopupWindow shareChooserPopup;
	private int superCategoryId;
	/**
	 * Loaded by channel or channel category. Rows whose ids it contains are drawn in the half
	 * colour.
	 */
	private AudioSkipList skipList;
	private AudioListAdapter listAdapter;
	private SlidingMenu.SlidingMenuHandler slidingMenuHandler;
	private StreamingAudioRequestParams requestParams;
	/**
	 * -1 means no item is known to be playing. Only a SET_PLAYING_STATE reply or a pause tap
	 * changes it.
	 */
	protected int inPlayingAudioId = -1;
	private DatabaseHelper db;
	/**
	 * When true, tapping play sends only the tapped item to the player. When false, it sends the
	 * tapped item and every item after it.
	 */
	private boolean playSingle;

	private Intent playerServiceIntent;
	/**
	 * Receives the player service's replies. It is passed as replyTo on every request that
	 * sendMessage sends.
	 */
	private final Messenger responder = new Messenger(new Handler() {
		
		public void handleMessage(Message message) {
			// what and arg1 are read as ordinals of PlayerMessages, the same encoding the requests
			// use with ordinal().
			PlayerService.PlayerMessages msg = PlayerService.PlayerMessages.values()[message.what];
			PlayerService.PlayerMessages data = PlayerService.PlayerMessages.values()[message.arg1];
			// Only a playing-state reply whose obj is an AudioUIControlParams changes the list.
			// Every other reply is ignored.
			if(msg == PlayerService.PlayerMessages.SET_PLAYING_STATE && data == PlayerService.PlayerMessages.PLAYING_STATE_PLAY
					&& message.obj != null && AudioUIControlParams.class.isInstance(message.obj)) {
				handleSetOnPlayMessage(message);
			}
		}
	});
	
	/**
	 * Null until the service is bound and again after a disconnect. While it is null, sendMessage
	 * drops requests without error.
	 */
	private Messenger serviceMessenger = null;
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			serviceMessenger = new Messenger(service);
			// Asks for the current state right after binding, so an item that was already playing
			// shows as playing when the list first appears.
			sendMessage(Message.obtain(null, PlayerService.PlayerMessages.GET_PLAYING_STATE.ordinal()));
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceMessenger = null;
		}
	};
	
	/**
	 * Turned off by setRefreshAndLoadMoreDisabled. The offline-mode preference can also override
	 * it in isRefreshAndLoadEnabled.
	 */
	private boolean refreshAndLoadMoreEnabled = true;
	
	//for displaying UI
	public int pausedAudioId = -1;
	/**
	 * While loadingAudioId matches a row, that row shows a spinner in place of its play button.
	 * The next playing-state reply clears it.
	 */
	public int loadingAudioId = -1;
	private boolean canFavorate = false;
	private boolean canDownload = true;
	private boolean isCacheList = false;
	
	/**
	 * Starts the service before binding with flags 0. Without BIND_AUTO_CREATE the bind does not
	 * create the service, so the preceding startService is what makes it exist and keep running on
	 * its own.
	 */
	private void connectPlayerService() {
		playerServiceIntent = new Intent(getActivity(), PlayerService.class);
		getActivity().startService(playerServiceIntent);
		if(!getActivity().bindService(playerServiceIntent, serviceConnection, 0)) {
			Log.w("ContentFragment", "binding servie failed");
		}else {
			// The on-play receiver is registered only when binding succeeds.
			// unRegisterReceiverInternal therefore tolerates a null receiver.
			registerReceivers();
		}
	}
	
	private void registerOnPlayingReceiver() {
		onPlayingReceiver = new OnPlayingReceiver();
		// Any ON_PLAY_ACTION broadcast triggers a fresh state query, and the UI changes only when
		// the reply arrives.
		IntentFilter intentFilter = new IntentFilter(PlayerService.ON_PLAY_ACTION);
		getActivity().registerReceiver(onPlayingReceiver, intentFilter);
	}
	
	private void registerReceivers() {
		registerOnPlayingReceiver();
	}
	
	private void unRegisterReceiverInternal(BroadcastReceiver receiver) {
		if(receiver != null)
			getActivity().unregisterReceiver(receiver);
	}
	
	private void unRegisterReceivers() {
		unRegisterReceiverInternal(onPlayingReceiver);
	}
	
	/**
	 * Clears the paused and loading markers, records the playing id, and reloads the skip list of
	 * the channel category named parentTitle, so half-colour rows follow what is stored now. A
	 * title that matches no category leaves skipList as it was.
	 */
	protected void handleSetOnPlayMessage(Message message) {
		pausedAudioId = -1;
		loadingAudioId = -1;
		inPlayingAudioId = ((AudioUIControlParams)message.obj).getAudioId();
		try {
			QueryBuilder<ChannelCategory, Integer> channelCategoryQb = getDb().getChannelCategoryDao().queryBuilder();
			ChannelCategory channelCategory = channelCategoryQb.where()
					.eq("name", parentTitle)
					.queryForFirst();
			if(channelCategory != null){
				Dao<AudioSkipList, String> skipListDao = getDb().getAudioSkipListDao();
				skipList = AudioSkipList.load(AudioSkipList.ListTypes.CHANNEL_CATEGORY, channelCategory.id, skipListDao);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		updateUI();
	}
	
	private class OnPlayingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnPlayingBroadcast(intent);
		}
	}

	private void receiveOnPlayingBroadcast(Intent intent) {
		sendMessage(Message.obtain(null, PlayerService.PlayerMessages.GET_PLAYING_STATE.ordinal()));
	}
	
	/**
	 * replyTo must be set on every request, or the service would have no Messenger to answer
	 * through. A dead service is only logged.
	 */
	private void sendMessage(Message msg) {
		if(serviceMessenger != null) {
			try {
				msg.replyTo = responder;
				serviceMessenger.send(msg);
			}catch (RemoteException e) {
				Log.w("ContentFragment", "player serivce deos not exit");
			}
		}
	}
	
	/**
	 * Lazily takes the helper from the host activity, which must then be a StartActivity. Calling
	 * setDbHelper first avoids that cast.
	 */
	protected DatabaseHelper getDb() {
		if(db == null){
			db = ((StartActivity)getActivity()).getHelper();	
		}
		
		return db;
	}
	
	/**
	 * Releases everything onCreate set up: the service binding, the download receiver and the
	 * on-play receiver. It then tells the menu handler that this list is gone.
	 */
	public void onDestroy() {
		super.onDestroy();
		getActivity().unbindService(serviceConnection);
		getActivity().unregisterReceiver(mReceiver);
		unRegisterReceivers();
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_REMOVED, null);
	}
	
	/**
	 * Sets the removal mode on the adapter after the data, so the new mode applies from the next
	 * tap.
	 */
	protected void setDatasource(StreamingAudio [] audios, RemoveItemType removeType) {
		setDatasource(audios);
		listAdapter.setRemoveItemType(removeType);
	}
	
	protected void setDatasource(StreamingAudio [] audios) {
		// A null array is treated as an empty list. The shown list is kept as audios, which paging,
		// progress and the last-played lookup read, so a removed row stays removed.
		if(audios == null) audios = new StreamingAudio[0];
		this.audios = audios;
		// With no items, the list is hidden and the empty view is shown with the current
		// emptyListText.
		if(audios.length == 0){
			
			if(list != null) list.setVisibility(View.GONE);
			
			// Removing before adding keeps the empty view from being added twice, since addView
			// throws for a view that already has a parent.
			contentContainer.removeView(emptyView);
			contentContainer.addView(emptyView);
			TextView emptyViewTV = (TextView)emptyView.findViewById(R.id.emptyListTextView);
			emptyViewTV.setText(emptyListText);
		}else {
			if(list != null) list.setVisibility(View.VISIBLE);
			contentContainer.removeView(emptyView);
			listAdapter.setAdapterSource(audios);
			// Collapses every group after the data changes, so no control row stays open at a
			// position that now holds another item.
			for(int i = 0; i < listAdapter.getGroupCount(); i++)
				list.collapseGroup(i);			
		}
	}

	/**
	 * A host that is not a SlidingMenuHandler is accepted here. The handler must then be supplied
	 * through setSlidingMenuHandler before onResume, which uses it.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity != null){
			try {
				slidingMenuHandler = (SlidingMenu.SlidingMenuHandler) activity;
			} catch (ClassCastException e) {
			}
		}
	}
	
	public void setRemoveType(RemoveItemType removeType) {
		this.removeType = removeType;
	}
	
	protected void updateUI() {
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Each audio is one group with exactly one child, its control row. Ids are all 0 and not
	 * stable, so rows are rebound purely by position, and each button keeps its group position in
	 * its tag for onClick to look up.
	 */
	private class AudioListAdapter extends BaseExpandableListAdapter implements View.OnClickListener{

		private LayoutInflater inflater;
		private StreamingAudio [] audioList;
		private RemoveItemType removeItemType = RemoveItemType.NONE;

		public AudioListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			audioList = new StreamingAudio[0];
		}
		
		private void setRemoveItemType(RemoveItemType type){
			removeItemType = type;
		}
		
		/**
		 * Keeps the caller's array itself, so the adapter and the fragment's audios refer to the
		 * same items after setDatasource.
		 */
		private void setAdapterSource(StreamingAudio [] audioList){
			this.audioList = audioList;
			notifyDataSetChanged();
		}
		
		public boolean isEmpty() {
			return audioList.length == 0;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		/**
		 * New rows cache their child views as tags keyed by resource id, so recycled rows skip the
		 * findViewById lookups. Every call then resets button states for the bound position.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			//play
			//download
			//fav
			//share
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.audio_list_ctrl_row, null);
				RelativeLayout playBtnContainer = (RelativeLayout) convertView.findViewById(R.id.playBtnContainer);
				RelativeLayout downloadBtnContainer = (RelativeLayout) convertView.findViewById(R.id.downloadBtnContainer);
				RelativeLayout shareBtnContainer = (RelativeLayout) convertView.findViewById(R.id.shareBtnContainer);
				RelativeLayout favBtnContainer = (RelativeLayout) convertView.findViewById(R.id.favBtnContainer);
				
				ToggleButton playBtn = (ToggleButton) playBtnContainer.findViewById(R.id.audio_list_play);
				ProgressBar progressBar = (ProgressBar) playBtnContainer.findViewById(R.id.audio_list_loading);
				ToggleButton downloadBtn = (ToggleButton) downloadBtnContainer.findViewById(R.id.audio_list_download);
				ToggleButton favBtn = (ToggleButton) favBtnContainer.findViewById(R.id.audio_list_fav);
				ImageButton shareBtn = (ImageButton) shareBtnContainer.findViewById(R.id.audio_list_share);
				
				playBtn.setOnClickListener(this);
				downloadBtn.setOnClickListener(this);
				favBtn.setOnClickListener(this);
				shareBtn.setOnClickListener(this);
				
				convertView.setTag(R.id.audio_list_play, playBtn);
				convertView.setTag(R.id.audio_list_loading, progressBar);
				convertView.setTag(R.id.audio_list_download, downloadBtn);
				convertView.setTag(R.id.downloadBtnContainer, downloadBtnContainer);
				convertView.setTag(R.id.audio_list_fav, favBtn);
				convertView.setTag(R.id.favBtnContainer, favBtnContainer);
				convertView.setTag(R.id.audio_list_share, shareBtn);
				LinearLayout btnsContainer = (LinearLayout) convertView.findViewById(R.id.btnsContainer);
				convertView.setTag(R.id.btnsContainer, btnsContainer);
				// The spacer goes in once, with the row; a recycled row has it already.
				LinearLayout divider = getDivider(R.id.btnsContainer);
				((ViewGroup)convertView).addView(divider);
			}
			//set button states
			ToggleButton playBtn = (ToggleButton) convertView.getTag(R.id.audio_list_play);
			// The group position stored here is what onClick reads to find the audio, so it must
			// be rewritten on every bind of a recycled row.
			playBtn.setTag(groupPosition);
			setPlayBtnStates(playBtn, audioList[groupPosition]);
			
			ProgressBar loadingProgressBar = (ProgressBar) convertView.getTag(R.id.audio_list_loading);
			setLoadingStatus(loadingProgressBar, audioList[groupPosition]);
			
			ToggleButton downloadBtn = (ToggleButton) convertView.getTag(R.id.audio_list_download);
			downloadBtn.setTag(groupPosition);
			setDownloadBtnStates(downloadBtn, audioList[groupPosition]);
			ToggleButton favorateBtn = (ToggleButton) convertView.getTag(R.id.audio_list_fav);
			favorateBtn.setTag(groupPosition);
			setFavBtnStates(favorateBtn, audioList[groupPosition]);
			
			ImageButton shareBtn = (ImageButton) convertView.getTag(R.id.audio_list_share);
			shareBtn.setTag(groupPosition);
			
			// Play and share always take a slot, and download and favourite add one each. For
			// example, download on and favourite off gives 3 and list_row_bg, while both on give 4
			// and fav_list_row_bg. With both off the sum is 2 and the background is left as the
			// layout or an earlier bind set it.
			int weightSum = 2;
			if(canDownload) weightSum++;
			if(canFavorate) weightSum++;
			View btnsContainer = (View) convertView.getTag(R.id.btnsContainer);
			if(weightSum == 3)
				btnsContainer.setBackgroundResource(R.drawable.list_row_bg);
			else if(weightSum == 4)
				btnsContainer.setBackgroundResource(R.drawable.fav_list_row_bg);
			
			LinearLayout ctrlBtnContainer = (LinearLayout) convertView.findViewById(R.id.btnsContainer);
			ctrlBtnContainer.setWeightSum(weightSum);
			
			View downloadBtnContainer = (View) convertView.getTag(R.id.downloadBtnContainer);
			View favBtnContainer = (View) convertView.getTag(R.id.favBtnContainer);
			// Hidden containers are set to GONE rather than INVISIBLE, so they take no share of
			// the weight sum.
			int downloadBtnVisibliity = canDownload ? View.VISIBLE : View.GONE;
			int favBtnVisibility = canFavorate ? View.VISIBLE : View.GONE;
			downloadBtnContainer.setVisibility(downloadBtnVisibliity);
			favBtnContainer.setVisibility(favBtnVisibility);
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return audioList.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		/**
		 * The status icon is chosen by overwriting. The new icon is set first, then the queued or
		 * downloaded icon, then the playing icon. For example, an item that is both new and
		 * downloaded shows the downloaded icon, and a playing item always shows the playing icon.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.audio_list_row, null);
				
				TextView statusText = (TextView) convertView.findViewById(R.id.statusText);
				TextView audioTitle = (TextView) convertView.findViewById(R.id.audioTitle);
				ImageView statusIcon = (ImageView) convertView.findViewById(R.id.statusIcon);
				ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.downloadProgressBar);
				
				convertView.setTag(R.id.audioTitle, audioTitle);
				convertView.setTag(R.id.statusIcon, statusIcon);
				convertView.setTag(R.id.statusText, statusText);
				convertView.setTag(R.id.downloadProgressBar, progressBar);
				
				LinearLayout divider = getDivider(R.id.audioTitleContainer);
				convertView.setTag(R.id.audio_list_divider, divider);
			}

			TextView titleView = (TextView) convertView.getTag(R.id.audioTitle);
			TextView statusTextView = (TextView) convertView.getTag(R.id.statusText);
			ImageView statusIconView = (ImageView) convertView.getTag(R.id.statusIcon);
			ProgressBar progressBarView = (ProgressBar) convertView.getTag(R.id.downloadProgressBar);

			StreamingAudio currentAudio = audioList[groupPosition];
			String title = currentAudio.title;
			titleView.setText(title);
			
			// In the cache list every row is cast to AudioCached and titled with its channel's
			// name through cache_row_title_tmpl. A missing channel keeps the plain title.
			if(isCacheList){
				try {
					AudioCached audio = (AudioCached)currentAudio;
					Dao<Channel, Integer> channelDao = getDb().getChannelDao();
					Channel channel = channelDao.queryForId(audio.getParentId());
					if(channel != null){
						titleView.setText(String.format(getActivity().getString(R.string.cache_row_title_tmpl), channel.name, title));
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if( skipList != null && skipList.contains(currentAudio.getId())){
				titleView.setTextColor(convertView.getResources()
						.getColor(R.color.half_color1));
			}else
				titleView.setTextColor(convertView.getResources().getColor(R.color.color1));

			// All status views are hidden first, because a recycled row may still show another
			// item's icon or progress.
			statusTextView.setVisibility(View.GONE);
			progressBarView.setVisibility(View.GONE);
			statusIconView.setVisibility(View.GONE);
			
			try{
				Dao<AudioCached, Integer> dao = getDb().getAudioCachedDao();
				int checkId = currentAudio.getId();
				if(checkIsNew(checkId)){
					statusIconView.setImageResource(R.drawable.ic_new);
					statusIconView.setVisibility(View.VISIBLE);
				}
				// A downloading item gets no icon here. It only records its id, and onProgress
				// draws its text and bar.
				if(checkBeingDownloaded(checkId, dao)){
					beingDownloadedAudioId = checkId;
				}else if(checkDownloadTaskInQueue(checkId, dao)){
					statusIconView.setImageResource(R.drawable.ic_download_in_queue);
					statusIconView.setVisibility(View.VISIBLE);
				}else if(checkHasBeenDownloaded(checkId, dao)){
					statusIconView.setImageResource(R.drawable.ic_downloaded);
					statusIconView.setVisibility(View.VISIBLE);
				}
				if(checkBeingPlayed(checkId)){
					statusIconView.setImageResource(R.drawable.ic_playing);
					statusIconView.setVisibility(View.VISIBLE);
				}
				
			}catch(SQLException e){
				e.printStackTrace();
			}

			// A collapsed group gets a spacer under its title, while an expanded one drops it so
			// the control row sits directly below. Removing first keeps the spacer from being
			// added twice.
			LinearLayout divider = (LinearLayout) convertView.getTag(R.id.audio_list_divider);
			
			//update divider
			ViewGroup anchor = (ViewGroup) convertView;
			if(!isExpanded){
				anchor.removeView(divider);
				anchor.addView(divider);
			}else
				anchor.removeView(divider);
			
			return convertView;
		}
		
		/**
		 * Builds a full-width spacer of audio_list_spacing height placed below anchorResId. The
		 * BELOW rule only applies because the row roots it is added to are laid out as
		 * RelativeLayouts.
		 */
		private LinearLayout getDivider(int anchorResId){
			LinearLayout divider = new LinearLayout(getActivity());
			int h = getActivity().getResources().getDimensionPixelSize(R.dimen.audio_list_spacing);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, h);
			lp.addRule(RelativeLayout.BELOW, anchorResId);
			divider.setLayoutParams(lp);
			
			return divider;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		/**
		 * First resolves parentId. An isolated audio carries its own parent and super category.
		 * Otherwise the first category (news, music) or channel (entertainment, novel) named
		 * parentTitle is used. Other super categories leave parentId at 0, and only SQLException
		 * is caught for the whole handler.
		 */
		@Override
		public void onClick(final View v) {
			try{
				int parentId = 0;
				int id = v.getId();
				int audioIdx = (Integer) v.getTag();
				final StreamingAudio curAudio = audioList[audioIdx];

				Dao<Channel, Integer> channelDao = getDb().getChannelDao();
				QueryBuilder<Channel, Integer> channelQb = channelDao.queryBuilder();
				Dao<ChannelCategory, Integer> channelCategoryDao = getDb().getChannelCategoryDao();
				QueryBuilder<ChannelCategory, Integer> channelCatQb = channelCategoryDao.queryBuilder();
				
				if(IsolatedAudio.class.isInstance(curAudio)){
					IsolatedAudio audio = (IsolatedAudio) curAudio;
					parentId = audio.getParentId();
					// This overwrites the fragment's superCategoryId field, so later taps and
					// onConfirmClicked see the isolated audio's super category.
					superCategoryId = audio.getSuperCategoryId();
					
				}else{
					
					if(superCategoryId == SuperCategory.Types.NEWS || superCategoryId == SuperCategory.Types.MUSIC)
						parentId = channelCatQb.where().eq("name", parentTitle).query().get(0).id;
					else if(superCategoryId == SuperCategory.Types.ENTERTAINMENT || superCategoryId == SuperCategory.Types.NOVEL)
						parentId = channelQb.where().eq("name", parentTitle).query().get(0).id;
				}
				
				if(id == R.id.audio_list_play){
					// A second tap on an item that is still loading is ignored until the player
					// answers.
					if(loadingAudioId != -1 && loadingAudioId == curAudio.getId()) return;
					final ToggleButton tb = (ToggleButton) v;
					ListPagingManager lpm = ListPagingManager.getInstance(getActivity(), parentId);
					// The paging window starts at the tapped item and spans PAGE_SIZE items.
					lpm.setPaging(audioIdx, PAGE_SIZE);
					
					// By the time the listener runs, a ToggleButton has already flipped its
					// checked state. Unchecked therefore means the user turned playback off, and
					// the handler sends a pause.
					if(!tb.isChecked()){
						sendMessage(Message.obtain(null, PlayerService.PlayerMessages.PLAY_PAUSE.ordinal()));
						inPlayingAudioId = -1;//not in playing now
						pausedAudioId = curAudio.getId();

						tb.setChecked(false);
						updateUI();
					}else {
						// With playSingle off, the player gets the tail of the list. For example,
						// tapping index 3 of 10 items copies indices 3 to 9, which is 7 items.
						StreamingAudio [] toPlayAudios;
						if(playSingle){
							toPlayAudios = new StreamingAudio[1];
							toPlayAudios[0] = curAudio;
						}else{
							toPlayAudios = new StreamingAudio[audioList.length - audioIdx];
							System.arraycopy(audioList, audioIdx, toPlayAudios, 0, toPlayAudios.length);
						}
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor editor = sp.edit();
						
						// Starting playback clears the one-time navigation flag, so
						// onConfirmClicked falls back to IN_LIST_RESULT for this super category.
						if(superCategoryId == SuperCategory.Types.NOVEL){
							editor.putBoolean("navigateFromNovelBooks", false);//nagivate automatically once
							editor.apply();
						}else if(superCategoryId == SuperCategory.Types.ENTERTAINMENT){
							editor.putBoolean("navigateFromEntertainmentChannels", false);//nagivate automatically once
							editor.apply();
						}
						// Tapping the item that was paused resumes it. Any other item starts fresh
						// and shows the spinner until SET_PLAYING_STATE arrives.
						if(pausedAudioId != -1 && curAudio.getId() == pausedAudioId){
							inPlayingAudioId = pausedAudioId;
							updateUI();
							sendMessage(Message.obtain(null, PlayerService.PlayerMessages.PLAY_RESUME.ordinal()));
						}else{
							pausedAudioId = -1;
							inPlayingAudioId = -1;

							loadingAudioId = curAudio.getId();
							updateUI();
							// The Pair is sent as a non-Parcelable Message.obj, which a Messenger
							// can deliver only within the same process.
							sendMessage(Message.obtain(null, PlayerService.PlayerMessages.PLAY_FILE.ordinal(),
									new Pair<List<StreamingAudio>, RequestParams>(new ArrayList<StreamingAudio>(Arrays.asList(toPlayAudios)), requestParams)));
						}	
					}
				}else if(id == R.id.audio_list_fav){
					final ToggleButton tb = (ToggleButton) v;
					final Context context = getActivity();
					final Dao<AudioListened, Integer> dao = getDb().getAudioListenedDao();
					
					if(tb.isChecked()){
						QueryBuilder<AudioListened, Integer> qb = dao.queryBuilder();
						List<AudioListened> list = qb.where().eq("sourceUri", curAudio.getSourceUri()).query();
						if(!list.isEmpty()){
							final AudioListened audio = list.get(0);
							audio.setIsFavorate(true);
							dao.update(audio);
							final String shareText = String.format(getResources().getString(R.string.share_text_format), audio.title, audio.getSourceUri()); 
							// After marking the favourite, an alert offers an extra action that
							// shares the same item to pengyou with the share_text_format text.
							DialogUtils.showWithOptionNoticeAlert(context, AudioListFragment.this.getView(),
									context.getResources().getString(R.string.add_to_fav_success), 
									context.getResources().getString(R.string.share_to_pengyou),
									new DialogUtils.WithOptionNoticeAlertHandler() {
										
										@Override
										public void doExtra() {
											SnsTecentService.shareToPengyou(v.getContext(), 
													audio.title, shareText, audio.getId(), audio.getSourceUri());
										}
									});
						}
					}
					else{
						// Unfavouriting asks first. A cancel, a dismissal or a database error puts
						// the toggle back to checked.
						DialogUtils.showOkayCancelAlert(context, context.getString(R.string.confirm),
							context.getString(R.string.cancel), context.getString(R.string.remove_from_fav_list), 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which == R.id.dialogButtonOK){
										QueryBuilder<AudioListened, Integer> qb = dao.queryBuilder();
										try {
											List<AudioListened> list = qb.where().eq("sourceUri", curAudio.getSourceUri()).query();										
											if(!list.isEmpty()){
												AudioListened audio = list.get(0);
												audio.setIsFavorate(false);
												dao.update(audio);
												if(removeItemType != RemoveItemType.NONE && RemoveItemType.FAV == removeItemType)
												{
													// Builds a new array without every entry whose id
													// matches, then shows it. The removal therefore also
													// replaces the fragment's audios.
													List<StreamingAudio> newList = new LinkedList<StreamingAudio>(Arrays.asList(audioList));
													Iterator<StreamingAudio> iterator = newList.iterator();
													while(iterator.hasNext()) {
													   if(iterator.next().getId() == audio.getId())
													       iterator.remove();
													}
													
													StreamingAudio [] newArray = newList.toArray(new StreamingAudio[newList.size()]);
													AudioListFragment.this.setDatasource(newArray);
												}else{
													listAdapter.notifyDataSetChanged();
												}
											}
										} catch (SQLException e) {
											tb.setChecked(true);
											e.printStackTrace();
										}									
									}else if(which == R.id.dialogButtonCancel){
										tb.setChecked(true);
									}
								}
							},
							
							new PopupWindow.OnDismissListener() {
								
								@Override
								public void onDismiss() {
									tb.setChecked(true);
								}
							},
							AudioListFragment.this.getView());
					}
				}else if(id == R.id.audio_list_download){
					
					if(superCategoryId == SuperCategory.Types.NEWS || superCategoryId == SuperCategory.Types.MUSIC){
						MobclickAgent.onEvent(getActivity(), StartActivity.PriraviaAnalysis.DownloadByCategory.name(), String.valueOf(parentId));
					}else if(superCategoryId == SuperCategory.Types.ENTERTAINMENT || superCategoryId == SuperCategory.Types.NOVEL){
						MobclickAgent.onEvent(getActivity(), StartActivity.PriraviaAnalysis.DownloadByChannel.name(), String.valueOf(parentId));
					}
					
					Calendar cal = Calendar.getInstance();
					int hours = cal.get(Calendar.HOUR_OF_DAY);
					HashMap<String, String> hoursMap = new HashMap<String, String>();
					hoursMap.put(StartActivity.PriraviaAnalysis.hours.name(), String.valueOf(hours));
					
					MobclickAgent.onEvent(getActivity(), StartActivity.PriraviaAnalysis.SumPlayDuration2.name(), hoursMap);
					
					
					final ToggleButton tb = (ToggleButton) v;
					final Context ctx = v.getContext();
				
					// Turning download off handles three cases. A running download is cancelled
					// through the service. A queued task is dropped at once with a toast. A
					// finished download asks for confirmation, then deletes both the file and the
					// record.
					if(!tb.isChecked()){
						
						final int audioId = curAudio.getId();
						final Dao<AudioCached, Integer> dao = getDb().getAudioCachedDao();
						final AudioCached audioToBeDeleted = dao.queryForId(audioId);
						final String cachedFileName = audioToBeDeleted.getCachedFileName();
						
						if(checkBeingDownloaded(audioId, dao)){
							cancelTask(v.getContext(), audioToBeDeleted, dao);
						}else if(checkDownloadTaskInQueue(audioId, dao)){
							deleteDownloadTask(v.getContext(), removeItemType, audioId, audioToBeDeleted, dao, audioList, true);
						}else{
							DialogUtils.showOkayCancelAlert(ctx, ctx.getString(R.string.confirm),
									ctx.getString(R.string.cancel), ctx.getString(R.string.remove_from_download_list), 
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if(which == R.id.dialogButtonOK){
												// The file path is FILE_ROOT and the cached file
												// name joined with no separator added between them.
												File file = new File(new StringBuilder(String.valueOf(StorageUtils.FILE_ROOT)).append(cachedFileName).toString());
												if(file.exists())
													file.delete();
												deleteDownloadTask(v.getContext(), removeItemType, audioId, audioToBeDeleted, dao, audioList, false);
											}else
												tb.setChecked(true);
										}
									},
									
									new PopupWindow.OnDismissListener() {
										
										@Override
										public void onDismiss() {
											tb.setChecked(true);
										}
									},
									AudioListFragment.this.getView());
							
						}

					}else{
						// The wifi-to-mobile notice is shown only as a warning. The task is queued
						// either way.
						if(NetworkUtils.pollWifiToMobileState(getActivity())){
							DialogUtils.showNoticeAlert(getActivity(), getActivity().getString(R.string.wifi_to_mobile_text), contentContainer);
						}
						
						curAudio.getSourceUri();
						Dao<AudioCached, Integer> cacheDao = getDb().getAudioCachedDao();
						//add a task to database first
						AudioCached audioToCache = new AudioCached();
						audioToCache.copyFromStreamingAudio(getActivity(), curAudio);
						audioToCache.setCacheStatus(DownloadManager.CacheStatus.IN_QUEUE);
						audioToCache.setParentId(parentId);
						audioToCache.setSuperCategoryId(superCategoryId);
						cacheDao.createOrUpdate(audioToCache);
						
						// The action is bound to this app's package, so only a service inside the
						// app receives it.
						Intent startIntent = new Intent("com.yyxu.download.services.IDownloadService");
						startIntent.setPackage(v.getContext().getPackageName());
						startIntent.putExtra("type", 2);
						v.getContext().startService(startIntent);
						listAdapter.notifyDataSetChanged();
						DialogUtils.showToast(v.getContext(), v.getContext().getText(R.string.download_task_added), Toast.LENGTH_SHORT);
					}
				}else if(id == R.id.audio_list_share){
					if(superCategoryId == SuperCategory.Types.NEWS || superCategoryId == SuperCategory.Types.MUSIC){
						MobclickAgent.onEvent(getActivity(), StartActivity.PriraviaAnalysis.ShareByCategory.name(), String.valueOf(parentId));
					}else if(superCategoryId == SuperCategory.Types.ENTERTAINMENT || superCategoryId == SuperCategory.Types.NOVEL){
						MobclickAgent.onEvent(getActivity(), StartActivity.PriraviaAnalysis.ShareByChannel.name(), String.valueOf(parentId));
					}
					
					Calendar cal = Calendar.getInstance();
					int hours = cal.get(Calendar.HOUR_OF_DAY);
					HashMap<String, String> hoursMap = new HashMap<String, String>();
					hoursMap.put(StartActivity.PriraviaAnalysis.hours.name(), String.valueOf(hours));
					
					MobclickAgent.onEvent(getActivity(), StartActivity.PriraviaAnalysis.SumPlayDuration2.name(), hoursMap);
					
					PopupWindow chooserList = getShareChooserList(curAudio.getId(), curAudio.title, curAudio.getSourceUri()); 
					chooserList.showAtLocation(v, Gravity.CENTER, 0, 0);
				}
			}catch (SQLException e) {
				e.printStackTrace();
			}
		}		
	}
		
	/**
	 * Asks the download service to act on the task's URL, deletes the record, and then sends the
	 * same request that follows queueing a new task. This second request therefore runs with this
	 * record already gone.
	 */
	protected void cancelTask(final Context context, AudioCached audio, Dao<AudioCached, Integer> dao)
			throws SQLException {
		Intent deleteIntent = new Intent("com.yyxu.download.services.IDownloadService");
		deleteIntent.setPackage(context.getPackageName());
		deleteIntent.putExtra("type", 4);
		deleteIntent.putExtra("url", audio.getSourceUri());
		getActivity().startService(deleteIntent);
		dao.delete(audio);
		
		Intent startIntent = new Intent("com.yyxu.download.services.IDownloadService");
		startIntent.setPackage(context.getPackageName());
		startIntent.putExtra("type", 2);
		context.startService(startIntent);
		
		listAdapter.notifyDataSetChanged();
		DialogUtils.showToast(context, context.getText(R.string.download_task_canceled), Toast.LENGTH_SHORT);
	}
	
	/**
	 * The list is updated before the record is deleted. If the delete fails, the row is still gone
	 * from the list and the error is only logged. The confirm-dialog path passes showToast false.
	 */
	private void deleteDownloadTask(final Context context, RemoveItemType removeItemType, int audioId, final AudioCached audioToBeDeleted, Dao<AudioCached, Integer> dao, StreamingAudio [] audioList, boolean showToast){
		if(removeItemType != RemoveItemType.NONE && RemoveItemType.DOWNLOAD == removeItemType)
		{
			List<StreamingAudio> newList = new LinkedList<StreamingAudio>(Arrays.asList(audioList));
			Iterator<StreamingAudio> iterator = newList.iterator();
			while(iterator.hasNext()) {
			   if(iterator.next().getId() == audioId)
			       iterator.remove();
			}
			
			StreamingAudio [] newArray = newList.toArray(new StreamingAudio[newList.size()]);
			AudioListFragment.this.setDatasource(newArray);
		}else{
			listAdapter.notifyDataSetChanged();
		}
		try {
			dao.delete(audioToBeDeleted);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(showToast)
			DialogUtils.showToast(context, context.getText(R.string.download_task_canceled), Toast.LENGTH_SHORT);
	}
	
	/**
	 * Dispatches download-service broadcasts to the hook methods. The registered filter admits
	 * only DownloadService.ACTION, and the action check repeats that.
	 */
	private class DownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) { 
			handleIntent(intent, context);
		}
		
		private void handleIntent(Intent intent, Context context){
			if(intent != null && intent.getAction().equals(
					DownloadService.ACTION)) {
				int type = intent.getIntExtra("type", -1);
				// Integer type codes choose the hook, and any code without a case is ignored.
				switch(type) {
				case 0:
					onProgress(intent);
					break;
				case 1:
					try {
						onComplete(intent);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					onStart(intent);
					break;
				case 4:
					onDelete(intent);
					break;
				case 9:
					onError(context, intent);
					break;
				case 10:
					onAddTaskFailed(context, intent);
					break;
				case 11:
					onFinished(intent);
					break;
				}
			}	
		}
	}
	
	/**
	 * Each check helper below does its own queryForId. Binding one group row can therefore read
	 * the same AudioCached record up to three times.
	 */
	private boolean checkBeingPlayed(int checkId){
		return inPlayingAudioId != -1 && checkId == inPlayingAudioId;
	}
	
	private boolean checkIsNew(int checkId){
		return newAudioIds != null && newAudioIds.contains(checkId);
	}
	
	private boolean checkHasBeenDownloaded(int checkId, Dao<AudioCached, Integer> dao) throws SQLException{
		AudioCached audio = dao.queryForId(checkId);
		return audio != null &&
				(audio.getCacheStatus() == DownloadManager.CacheStatus.DOWNLOADED);
	}
	
	private boolean checkBeingDownloaded(int checkId, Dao<AudioCached, Integer> dao) throws SQLException{
		AudioCached audio = dao.queryForId(checkId);
		return audio != null &&
				(audio.getCacheStatus() == DownloadManager.CacheStatus.DOWNLOADING);

	}
	
	private boolean checkDownloadTaskInQueue(int checkId, Dao<AudioCached, Integer> dao) throws SQLException{
		AudioCached audio = dao.queryForId(checkId);

		return audio != null &&
				(audio.getCacheStatus() == DownloadManager.CacheStatus.IN_QUEUE);
	}

	/**
	 * Order matters here. The download receiver is registered first, then new ids and skip lists
	 * are found using parentTitle and superCategoryId from setMeta, then the player service is
	 * started and bound. With setRetainInstance(true), this runs once and is not repeated on
	 * configuration changes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initDownloader();
		
		try {
			if(superCategoryId == SuperCategory.Types.ENTERTAINMENT || superCategoryId == SuperCategory.Types.NOVEL){
				findNewAudiosForNovelAndEntertainment();
			}else if(superCategoryId == SuperCategory.Types.NEWS){
				findNewAudiosForNews();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		connectPlayerService();
	}

	/**
	 * Uses the first channel named parentTitle, loads its CHANNEL skip list, and passes the skip
	 * ids (or null) to NotificationManager to get the new ids. No match leaves both fields
	 * unchanged.
	 */
	private void findNewAudiosForNovelAndEntertainment() throws SQLException {
		Channel channel;
		QueryBuilder<Channel, Integer> channelQb = getDb().getChannelDao().queryBuilder();
		List<Channel> list = channelQb.where()
				.eq("name", parentTitle)
				.query();
		if(!list.isEmpty()){
			channel = list.get(0);
			Dao<AudioSkipList, String> skipListDao = getDb().getAudioSkipListDao();
			skipList = AudioSkipList.load(AudioSkipList.ListTypes.CHANNEL, channel.id, skipListDao);
			newAudioIds = NotificationManager.getNewAudiosListForChannel(channel, skipList==null? null: skipList.getSkipIds());
		}
	}

	/**
	 * Same as the channel case, but keyed by channel category. The category needs the db helper
	 * before getChannels can load its channels.
	 */
	private void findNewAudiosForNews() throws SQLException {
		ChannelCategory channelCategory;
		QueryBuilder<ChannelCategory, Integer> channelCategoryQb = getDb().getChannelCategoryDao().queryBuilder();
		channelCategory = channelCategoryQb.where()
				.eq("name", parentTitle)
				.queryForFirst();
		
		if(channelCategory != null){
			Dao<AudioSkipList, String> skipListDao = getDb().getAudioSkipListDao();
			skipList = AudioSkipList.load(AudioSkipList.ListTypes.CHANNEL_CATEGORY, channelCategory.id, skipListDao);
			List<Integer> skipIds = skipList == null ? null : skipList.getSkipIds();
			channelCategory.setDbHelper(getDb());
			newAudioIds = NotificationManager.getNewAudiosListForChannels(channelCategory.getChannels(), skipIds);
		}
	}
	
	/**
	 * Makes sure FILE_ROOT exists, logging a failure only. It then registers the receiver on the
	 * activity, which onDestroy unregisters.
	 */
	private void initDownloader() {
		try {
			StorageUtils.mkdir(StorageUtils.FILE_ROOT);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		mReceiver = new DownloaderReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.ACTION);
		getActivity().registerReceiver(mReceiver, filter);
	}
	
	/**
	 * The state query is dropped if the service is not bound yet. In that case onServiceConnected
	 * sends its own query. setLastPlayed then reopens the last played item.
	 */
	public void onResume() {
		super.onResume();
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_READY, null);
		sendMessage(Message.obtain(null, PlayerService.PlayerMessages.GET_PLAYING_STATE.ordinal()));
		setLastPlayed();
	}
	
	/**
	 * The error_code extra is a string resource id, defaulting to unknown_error. A
	 * downloader_task_full failure gets neither a toast nor a redraw.
	 */
	protected void onAddTaskFailed(Context context, Intent intent) {
		int errorCode = intent.getIntExtra("error_code",
				R.string.unknown_error);
		if(errorCode != R.string.downloader_task_full) {
			DialogUtils.showToast(context, context.getText(errorCode), Toast.LENGTH_SHORT);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The progress extra is a decimal string, for example "42", which parses to 42. The visible
	 * list children are walked, and only views holding both the status container and the title
	 * container are updated. Child control rows lack them and are skipped.
	 */
	protected void onProgress(Intent intent) {
		String progressString = intent.getStringExtra("process_progress");
		int percentage = Integer.parseInt(progressString);
		
		if(beingDownloadedAudioId == -1) return;
		
		int startIndex = list.getFirstVisiblePosition() - list.getHeaderViewsCount();//header is space row, first visible cell is index 0 with header 
		int lastIndex = list.getLastVisiblePosition();
		
		for(int i = startIndex; i < lastIndex; i++){
			ViewGroup vg = (ViewGroup) list.getChildAt(i - startIndex);
			TextView statusTextView = null;
			ProgressBar progressBarView = null;
			
			if(vg != null){
				for(int j = 0; j < vg.getChildCount(); j++){
					View container = vg.getChildAt(j);
					
					if(container.getId() == R.id.audioStatusContainer)
						statusTextView = (TextView) vg.findViewById(R.id.statusText);
					else if(container.getId() == R.id.audioTitleContainer)
						progressBarView = (ProgressBar) vg.findViewById(R.id.downloadProgressBar);
				}
				
				if(progressBarView == null || statusTextView == null) continue;
				
				// Each matched row is reset to an empty bar first. At 42 for the downloading
				// item's row, the text shows "42%" and the bar shows 42 of 100. Other rows, 0% and
				// 100% all hide both views.
				progressBarView.setMax(100);
				progressBarView.setProgress(0);
				if(percentage != 0 && i < audios.length && beingDownloadedAudioId == audios[i].getId()){
					statusTextView.setVisibility(View.VISIBLE);
					progressBarView.setVisibility(View.VISIBLE);
					statusTextView.setText(progressString.concat("%"));
					progressBarView.setProgress(percentage);
				}else {
					statusTextView.setVisibility(View.GONE);
					progressBarView.setVisibility(View.GONE);
				}
				
				if (percentage == 100) {
					statusTextView.setVisibility(View.GONE);
					progressBarView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * An empty hook, so completion broadcasts change nothing in this class.
	 */
	protected void onComplete(Intent intent) throws SQLException {
	}

	protected void onDelete(Intent intent) {
		listAdapter.notifyDataSetChanged();
	}
	
	protected void onStart(Intent intent) {
		listAdapter.notifyDataSetChanged();
	}
	
	protected void onFinished(Intent intent) {
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * error_code is a string resource id, shown as a long toast.
	 */
	protected void onError(final Context context, Intent intent) {
		int errorCode = intent.getIntExtra("error_code", R.string.unknown_error);
		DialogUtils.showToast(context, context.getString(errorCode), Toast.LENGTH_LONG);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Retaining the instance keeps audios, the service binding and receivers across
		// configuration changes, while the views are rebuilt here.
		setRetainInstance(true);
		
		contentContainer = new LinearLayout(inflater.getContext());
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		contentContainer.setBackgroundResource(R.drawable.background1);
		
		// The header is added before the list, so it sits above the list in the vertical
		// container.
		initHeader();
		
		initListView();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentContainer.setLayoutParams(lp);
		return contentContainer;
	}
	
	/**
	 * Takes effect on the next empty setDatasource. initListView always overwrites this with a
	 * default text, so a value set before the view is created is replaced.
	 */
	public void setEmptyListText(String text){
		emptyListText = text;		
	}
	
	protected void initListView() {
		// The pull-to-refresh and load-more list is used only when enabled and not in offline
		// mode. Its listeners are attached only for that list type.
		if(isRefreshAndLoadEnabled())
			list = new PullAndLoadListView(getActivity());
		else
			list = new ExpandableListView(getActivity());

		list.setSelector(getResources().getDrawable(android.R.color.transparent));
		list.setGroupIndicator(null);
		list.setChildIndicator(null);
		list.setChildDivider(null);
		list.setDivider(null);
		list.setDividerHeight(0);
		list.setCacheColorHint(0);
		if(PullAndLoadListView.class.isInstance(list)){
			((PullAndLoadListView)list).setOnLoadMoreListener(this);
			((PullAndLoadListView)list).setOnRefreshListener(this);
		}
		
		emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.emtpy_list, null);
		
		String defaultEmptyText;
		// The default empty text depends on connectivity at the moment the view is built.
		if(NetworkUtils.isDisconnected(getActivity()))
			defaultEmptyText = getActivity().getString(R.string.empty_audio_listview_text_disconnect);
		else
			defaultEmptyText = getActivity().getString(R.string.empty_audio_listview_text);
		setEmptyListText(defaultEmptyText);
		
		list.setBackgroundResource(android.R.color.transparent);
		
		// The adapter gets its removal mode and the audios from setMeta before the list is added
		// to the container. For an empty list, the empty view therefore ends up above the hidden
		// list.
		listAdapter = new AudioListAdapter(getActivity());
		listAdapter.setRemoveItemType(removeType);
		list.setAdapter(listAdapter);
		setDatasource(audios);
		
		// Expanding one group collapses all the others, so at most one control row is open at a
		// time.
		list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				for(int i = 0; i < listAdapter.getGroupCount(); i++){
					if(i != groupPosition)
						list.collapseGroup(i);
				}
			}
		});
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentContainer.addView(list, lp);
	}
	
	/**
	 * Applies only to entertainment and novel lists. PlayingStatus returning 0 is treated as no
	 * last-played item. A match expands and selects that group, and a pull list also gets one past
	 * the group index as its initial open index.
	 */
	private void setLastPlayed(){
		if(superCategoryId == SuperCategory.Types.ENTERTAINMENT || superCategoryId == SuperCategory.Types.NOVEL){
			try {
				Channel channel;
				channel = getDb().getChannelDao().queryBuilder()
						.where()
						.eq("name", parentTitle)
						.queryForFirst();
				if(channel != null){
					int lastPlayedAudioId = PlayingStatus.getLastPlayed(getActivity(), channel.id);
					if(lastPlayedAudioId != 0){
						for(int i = 0; i < audios.length; i++){
							if(audios[i].getId()== lastPlayedAudioId){
								if(PullAndLoadListView.class.isInstance(list))
									((PullAndLoadListView) list).setInitialOpenIndex(i + 1);
								list.expandGroup(i);
								list.setSelectedGroup(i);
								break;
							}
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}		
		}
	}

	/**
	 * Checked only when the AudioListened row found by this audio's id is marked favourite. A
	 * missing row or a database error leaves it unchecked.
	 */
	private void setFavBtnStates(ToggleButton tb, Audio checkAudio) {
		try{
			tb.setChecked(false);

			Dao<AudioListened, Integer> dao = getDb().getAudioListenedDao();
			AudioListened listendAudio = dao.queryForId(checkAudio.getId());
			if(listendAudio != null && listendAudio.isFavorate()){
				tb.setChecked(true);
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Checked for DOWNLOADED, DOWNLOADING and IN_QUEUE. Any other status, or no record, leaves it
	 * unchecked, so the next tap takes the add-task path in onClick.
	 */
	private void setDownloadBtnStates(ToggleButton tb, Audio checkAudio){
		try{
			tb.setChecked(false);
			Dao<AudioCached, Integer> dao = getDb().getAudioCachedDao();
			AudioCached cachedAudio = dao.queryForId(checkAudio.getId());
			if(cachedAudio != null){
				DownloadManager.CacheStatus status = cachedAudio.getCacheStatus();
				if(status == DownloadManager.CacheStatus.DOWNLOADED ||
						status == DownloadManager.CacheStatus.DOWNLOADING ||
						status == DownloadManager.CacheStatus.IN_QUEUE)
				{
					tb.setChecked(true);
				}
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	private void setLoadingStatus(ProgressBar loadingBar, Audio checkAudio) {
		if(checkAudio.getId() == loadingAudioId)
			loadingBar.setVisibility(View.VISIBLE);
		else
			loadingBar.setVisibility(View.GONE);
	}
	
	/**
	 * Checked only for the playing id. The button is hidden while its item is loading so the
	 * spinner from setLoadingStatus takes its place.
	 */
	private void setPlayBtnStates(ToggleButton playBtn, Audio checkAudio){
		if(checkAudio.getId() == inPlayingAudioId){
			playBtn.setChecked(true);
		}else{
			playBtn.setChecked(false);
		}
		if(checkAudio.getId() == loadingAudioId){
			playBtn.setVisibility(View.GONE);
		}else{
			playBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * parentTitle must be set through setMeta before the view is created, since the header title
	 * is read only here.
	 */
	protected void initHeader() {
		header = new AudioListHeaderWidget(getActivity());
		header.setBackBtnListener(this);
		header.setTitle(parentTitle);
		header.build();
		contentContainer.addView(header);
	}

	/**
	 * Chooses where the back button leads. A novel list with navigateFromNovelBooks true sends
	 * NOVEL_IN_LIST_RESULT, an entertainment list with its flag true sends
	 * ENTERTAINMENT_IN_LIST_RESULT, and anything else sends IN_LIST_RESULT. The flag is then
	 * reset, so a second back press sends IN_LIST_RESULT.
	 */
	@Override
	public void onConfirmClicked() {
		
		StartActivity.SlidingMenuMessages msg = StartActivity.SlidingMenuMessages.IN_LIST_RESULT;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = sp.edit();
		
		if(superCategoryId == SuperCategory.Types.NOVEL && sp.getBoolean("navigateFromNovelBooks", false))
			msg = StartActivity.SlidingMenuMessages.NOVEL_IN_LIST_RESULT;//should navigate to novel menu
		else if(superCategoryId == SuperCategory.Types.ENTERTAINMENT && sp.getBoolean("navigateFromEntertainmentChannels", false))
			msg = StartActivity.SlidingMenuMessages.ENTERTAINMENT_IN_LIST_RESULT; // should navigate to entertainment menu
		
		if(superCategoryId == SuperCategory.Types.NOVEL){
			editor.putBoolean("navigateFromNovelBooks", false);
			editor.apply();
		}else if(superCategoryId == SuperCategory.Types.ENTERTAINMENT){
			editor.putBoolean("navigateFromEntertainmentChannels", false);
			editor.apply();
		}
		
		slidingMenuHandler.handleSlidingMenuMessages(msg, null);
	}

	public void setDbHelper(DatabaseHelper helper) {
		db = helper;
	}

	public void setSlidingMenuHandler(SlidingMenu.SlidingMenuHandler slidingMenuHandler) {
		this.slidingMenuHandler = slidingMenuHandler;
	}

	protected void setPlaySingle(boolean playSingle) {
		this.playSingle = playSingle;
	}

	/**
	 * A null meta gives an empty single-play list. Otherwise params must be a
	 * StreamingAudioRequestParams, because refresh and load-more mutate it. isCacheList is true
	 * only for an entertainment list whose title equals the fixed literal.
	 */
	public void setMeta(AudioListMeta data) {
		if(data == null){
			audios = new StreamingAudio[0];
			playSingle = true;
		}
		else{
			this.audios = data.audios;
			this.parentTitle = data.listDesc;
			this.setPlaySingle(data.playSingle);
			this.superCategoryId = data.superCategoryId;
			this.requestParams = (StreamingAudioRequestParams) data.params;
			this.isCacheList = superCategoryId == SuperCategory.Types.ENTERTAINMENT
					&& parentTitle.equals("本地缓存");
		}
	}
	
	/**
	 * Carries what setMeta copies into the fragment. params is later cast to
	 * StreamingAudioRequestParams.
	 */
	public static class AudioListMeta {
		public String listDesc;
		public boolean playSingle;
		public int superCategoryId;
		public RequestParams params;
		public StreamingAudio [] audios;
	}

	/**
	 * Must be called before onCreateView, since the list type is chosen only once, in
	 * initListView.
	 */
	public void setRefreshAndLoadMoreDisabled() {
		refreshAndLoadMoreEnabled = false;
	}
	
	private boolean isRefreshAndLoadEnabled(){
		boolean offlineMode = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("offlineMode", false);
		// Offline mode forces plain lists regardless of refreshAndLoadMoreEnabled.
		return !offlineMode ? this.refreshAndLoadMoreEnabled : false;
	}
	
	
	/**
	 * Builds a new popup on every call and stores it in shareChooserPopup, which the item click
	 * dismisses. Positions 0 to 3 choose Sina, Tencent pengyou, WeChat, and the system share
	 * chooser. An item without a title or URL gets a toast instead of a share.
	 */
	private PopupWindow getShareChooserList(final int audioId, final String title, final String url){
		
		final Context context = getActivity();
		String [] choosers = context.getResources().getStringArray(R.array.share_chooser_list);
		ListView chooserListView = new ListView(getActivity());
		chooserListView.setDivider(getResources().getDrawable(R.color.color6));
		chooserListView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.share_chooser_row_divide_height));
		chooserListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.share_chooser_row, R.id.chooserName, choosers));
		chooserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				//check URL
				if(title == null || title.isEmpty() || url == null || url.isEmpty()){
					DialogUtils.showCustomToast(v.getContext(), v.getContext().getResources().getString(R.string.no_shareable_audio),
							Toast.LENGTH_LONG);
					shareChooserPopup.dismiss();
					return;
				}
				String shareTitle = title;
				String shareText = String.format(
						getResources().getString(R.string.share_text_format), title, url);
				if(position == 0){
					// Sina results are posted to handler instead of being shown directly. handler
					// was built without a Looper argument, so it runs on the thread that created
					// the fragment.
					SnsSinaService.share(getActivity(), shareText, new RemoteExecutor.RemoteExecutorListener() {

						@Override
						public void onRemoteResultSuccess(RemoteExecutor.RemoteCallbackEvent resultFromRemote) {
							handler.sendEmptyMessage(SHARE_SUCCESS);
						}

						@Override
						public void onRemoteResultFailure(
								RemoteExecutor.RemoteCallbackEvent resultFromRemote) {
							handler.sendEmptyMessage(SHARE_FAIL);
						}

						@Override
						public void onRemoteRequestStart(
								RemoteExecutor.RemoteCallbackEvent resultFromRemote) {
						}

						@Override
						public void onRemoteRequestCancel(RemoteExecutor.RemoteCallbackEvent resultFromRemote) {
							handler.sendEmptyMessage(SHARE_CANCEL);
						}});
				}else if(position == 1){
					SnsTecentService.shareToPengyou(getActivity(), shareTitle, shareText, audioId, url);
				}else if(position == 2){
					SnsTecentService.shareToWX(getActivity(), shareTitle, shareText, audioId, url);
				}else if(position == 3){
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getActivity().getString(R.string.share_subject));
					intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					
					try {
						// If no app can take the share intent, the exception is caught and nothing
						// is shown.
						startActivity(Intent.createChooser(intent, getActivity().getString(R.string.share_title)));
					} catch (ActivityNotFoundException ex) {
				    }
				}
				shareChooserPopup.dismiss();
			}
		});
		
		shareChooserPopup = new PopupWindow(chooserListView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		shareChooserPopup.setWidth(getResources().getDimensionPixelSize(R.dimen.share_chooser_popup_width));
		shareChooserPopup.setOutsideTouchable(true);
		shareChooserPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.alert_bg));
		return shareChooserPopup;
	}
	
	/**
	 * Only success and fail show a toast. SHARE_CANCEL falls to the default case and shows
	 * nothing.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			// The share result may come after the list was left: the toast takes the context of
			// the view the share was started from.
			Context context = contentContainer.getContext();
			switch (what) {
			case SHARE_SUCCESS:
				DialogUtils.showCustomToast(context, context.getString(R.string.share_success), Toast.LENGTH_SHORT);
				break;
			case SHARE_FAIL:
				DialogUtils.showCustomToast(context, context.getString(R.string.share_fail), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Read on every child-row bind, so a change shows after the next redraw.
	 */
	protected void setCanDownload(boolean canDownload) {
		this.canDownload = canDownload;
	}

	protected void setCanFavorate(boolean canFavorate) {
		this.canFavorate = canFavorate;
	}
	
	public Toast currentToast;

	/**
	 * Requests the page that follows what is shown. For example, with 50 items it asks for offset
	 * 50 and page size 50. It mutates the same requestParams object that play taps pass to the
	 * player.
	 */
	@Override
	public void onLoadMore() {
		int offset = audios.length;
		RemoteExecutor remote = new RemoteExecutor(getActivity(), this);
		requestParams.setType(StreamingAudioRequestParams.IncrementalRequestType.LOAD_MORE);
		requestParams.setOffset(offset);
		requestParams.setPageSize(PAGE_SIZE);
		remote.requestStreamingAudios(requestParams);
	}

	@Override
	public void onRemoteResultSuccess(RemoteExecutor.RemoteCallbackEvent resultFromRemote) {
		// The branch is chosen from requestParams' current type, which the latest refresh or
		// load-more request set, not from the event's own params.
		StreamingAudioRequestParams.IncrementalRequestType type = requestParams.getType();
		if(type == StreamingAudioRequestParams.IncrementalRequestType.REFRESH){
			@SuppressWarnings("unchecked")
			ArrayList<StreamingAudio> returnedAudios = (ArrayList<StreamingAudio>)resultFromRemote.getData();
			List<StreamingAudio> newAudios = Lists.newMutableEmptyList();
			// Refresh keeps returned items only until it reaches the current first item. For
			// example, current first id 7 and returned ids 9, 8, 7, 6 prepend 9 and 8. If the
			// current first item is not in the returned page, all returned items are prepended.
			if(audios.length == 0){
				for(StreamingAudio audio : returnedAudios)
					newAudios.add(audio);
			}else{
				//take returned audios until the current first one is reached
				for(StreamingAudio audio : returnedAudios){
					if(audio.getId() != audios[0].getId())
						newAudios.add(audio);
					else
						break;
				}
			}
			
			StreamingAudio [] newAudiosArr = newAudios.toArray(new StreamingAudio[newAudios.size()]); 
			
			StreamingAudio [] newDatasource = new StreamingAudio[newAudiosArr.length + audios.length];
			System.arraycopy(newAudiosArr, 0, newDatasource, 0, newAudiosArr.length);
			System.arraycopy(audios, 0, newDatasource, newAudiosArr.length, audios.length);
			audios = newDatasource;
			this.setDatasource(audios);			
			
			// The refresh label shows the time of this merge, formatted with a fixed pattern under
			// Locale.CHINA.
			String format = "MM月dd日 HH:mm"; 
			SimpleDateFormat    sdf     = new SimpleDateFormat(format, Locale.CHINA);  
			String    lastUpdatedAt = sdf.format(new Date());
			String updateString = String.format(this.getResources().getString(R.string.pull_refresh_string), lastUpdatedAt);
			((PullAndLoadListView)list).onRefreshComplete(updateString);
		}else if(type == StreamingAudioRequestParams.IncrementalRequestType.LOAD_MORE) {
			@SuppressWarnings("unchecked")
			ArrayList<StreamingAudio> moreAudios = (ArrayList<StreamingAudio>)resultFromRemote.getData();
			// Load-more appends the returned items at the end. For example, 50 shown plus 20
			// returned gives 70, and the next offset becomes 70.
			StreamingAudio [] moreAudiosArr = moreAudios.toArray(new StreamingAudio[moreAudios.size()]);
			StreamingAudio [] newDatasource = new StreamingAudio[moreAudiosArr.length + audios.length];
			System.arraycopy(audios, 0, newDatasource, 0, audios.length);
			System.arraycopy(moreAudiosArr, 0, newDatasource, audios.length, moreAudiosArr.length);
			audios = newDatasource;
			this.setDatasource(audios);			
			
			((PullAndLoadListView)list).onLoadMoreComplete();
		}
	}

	/**
	 * Failure and cancel read the type from the event's own params and stop the matching spinner,
	 * leaving the list unchanged.
	 */
	@Override
	public void onRemoteResultFailure(RemoteExecutor.RemoteCallbackEvent resultFromRemote) {
		StreamingAudioRequestParams params = (StreamingAudioRequestParams)resultFromRemote.getRemoteParams();
		StreamingAudioRequestParams.IncrementalRequestType type = params.getType();
		if(type == StreamingAudioRequestParams.IncrementalRequestType.REFRESH) 
			((PullAndLoadListView)list).onRefreshComplete();
		else if(type == StreamingAudioRequestParams.IncrementalRequestType.LOAD_MORE) 
			((PullAndLoadListView)list).onLoadMoreComplete();
	}

	@Override
	public void onRemoteRequestStart(RemoteExecutor.RemoteCallbackEvent resultFromRemote) {
		
	}

	@Override
	public void onRemoteRequestCancel(RemoteExecutor.RemoteCallbackEvent resultFromRemote) {
		StreamingAudioRequestParams params = (StreamingAudioRequestParams)resultFromRemote.getRemoteParams();
		StreamingAudioRequestParams.IncrementalRequestType type = params.getType();
		if(type == StreamingAudioRequestParams.IncrementalRequestType.REFRESH) 
			((PullAndLoadListView)list).onRefreshComplete();
		else if(type == StreamingAudioRequestParams.IncrementalRequestType.LOAD_MORE) 
			((PullAndLoadListView)list).onLoadMoreComplete();
	}

	/**
	 * A refresh always asks from offset 0 for REFRESH_PAGE_SIZE items, and onRemoteResultSuccess
	 * merges the result in front of the current list.
	 */
	@Override
	public void onRefresh() {
		RemoteExecutor remote = new RemoteExecutor(getActivity(), this);
		requestParams.setType(StreamingAudioRequestParams.IncrementalRequestType.REFRESH);
		requestParams.setOffset(0);
		requestParams.setPageSize(REFRESH_PAGE_SIZE);
		remote.requestStreamingAudios(requestParams);
	}
}
