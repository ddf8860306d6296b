/*
 * Runs the main playback screen: a wheel of petals (channel categories or channels of one super
 * category), a start menu, a central play toggle and a bottom bar with seek bar and times, all
 * driving a bound player service. A page is chosen through setPage, setListForWheel builds the
 * petal titles from the database, subscriptions and the offline cache, and tapping a petal issues
 * a remote request whose result reaches onRemoteResultSuccess and goes to the service as PLAY_FILE
 * through sendMessage. The service answers through the responder Messenger and through broadcasts,
 * and their receivers update appState, the toggle, the seek bar and the wheel. onCreate starts and
 * binds the service and registers receivers before onCreateView builds the controls, and onDestroy
 * unbinds, stops the service and unregisters the receivers.
 */
package com.priravia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.FloatMath;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.priravia.downloader.DownloadManager;
import com.priravia.io.RemoteExecutor;
import com.priravia.io.StreamingAudioRequestParams;
import com.priravia.object.Audio;
import com.priravia.object.AudioCached;
import com.priravia.object.AudioSkipList;
import com.priravia.object.AudioUIControlParams;
import com.priravia.object.Channel;
import com.priravia.object.ChannelCategory;
import com.priravia.object.DatabaseHelper;
import com.priravia.object.IsolatedAudio;
import com.priravia.object.NotificationManager;
import com.priravia.object.OrderComparator;
import com.priravia.object.StartStates;
import com.priravia.object.StreamingAudio;
import com.priravia.object.SubscriptionManager;
import com.priravia.object.SuperCategory;
import com.priravia.object.TTSAudio;
import com.priravia.player.PlayerService;
import com.priravia.player.PlayingStatus;
import com.priravia.utils.DialogUtils;
import com.priravia.utils.DurationFormatUtils;
import com.priravia.utils.ListPagingManager;
import com.priravia.utils.Lists;
import com.priravia.utils.NetworkUtils;
import com.priravia.widget.MassiveWheelWidget;
import com.priravia.widget.Measures;
import com.priravia.widget.SlidingMenu;
import com.priravia.widget.StartMenuView;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ContentFragment extends Fragment implements View.OnClickListener,
		RemoteExecutor.RemoteExecutorListener, MassiveWheelWidget.MassivWheelListener, StartMenuView.StartMenuHandler,
		SlidingMenu.SlidingMenuHandler, CompoundButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Root view of the screen, inflated once and reused when onCreateView runs again for this
	 * retained instance; initStartMenu may also inflate it first.
	 */
	private ViewGroup aboveView;
	/**
	 * Petal wheel; most page, selection and playing-state updates in this class go through it, and
	 * the touch regions of the other controls are registered on it as non-touchable areas.
	 */
	private MassiveWheelWidget massiveWheel;
	private ImageButton shareBtn, nextBtn;
	/**
	 * Checked means playing; its checked state is driven from appState in setPlayToggleStates and
	 * changed by taps on the controller background.
	 */
	private ToggleButton playToggleButton;
	/**
	 * Shown in the toggle's place between the prepare-start broadcast and the loaded broadcast.
	 */
	private ProgressBar preparingProgressbar;
	/**
	 * Scale is 0..100 (setMax in initBottomPlayCtl), so progress is a percentage of the current
	 * audio's length.
	 */
	private SeekBar seekbar;
	private TextView elapseDuration, totalDuration;
	private DatabaseHelper db;
	private StartMenuView startMenu;
	/**
	 * Receives navigation requests (lists, customization, settings, shutdown); onAttach replaces
	 * it with the activity when the activity implements the interface.
	 */
	private SlidingMenu.SlidingMenuHandler slidingMenuHandler;
	private Intent playerServiceIntent;
	/**
	 * When set, it is preferred over getActivity() by several helpers (start menu, progress
	 * receiver, dialogs, handler prompts).
	 */
	private Context context;
	private BroadcastReceiver onPrepareStartReceiver;
	/**
	 * Kept as a field so the same instance can be unregistered during a seek and registered again
	 * afterwards.
	 */
	private OnPlayingReceiver onPlayingReceiver;
	private BroadcastReceiver onSeekCompleteReceiver;
	private BroadcastReceiver onBufferingReceiver;
	private OnErrorReceiver onErrorReceiver;
	private OnLoadedReceiver onLoadedReceiver;
	private OnEmptylistReceiver onEmptylistReceiver;
	private BroadcastReceiver autoOffReceiver;
	private OnResumeReceiver onResumeReceiver;
	private OnPausedReceiver onPausedReceiver;
	private OnPlayCompleteReceiver onPlayCompleteReceiver;
	private OnNewPlaylistReceiver onNewPlaylistReceiver;
	private OnProgressReceiver onProgressReceiver;
	private ViewGroup mainContentPannel;//aboveView->contentContainer
	/**
	 * Mirror of the service's state, written by the responder on SET_PLAYING_STATE; it starts as
	 * PAUSED until the first reply arrives.
	 */
	private StartActivity.AppStates appState = StartActivity.AppStates.PAUSED;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; sendMessage drops
	 * messages while it is null.
	 */
	private Messenger serviceMessenger = null;
	private String inPlayingAudioTitle;
	/**
	 * Message codes for the local handler below; they share the handler's what space with the
	 * PlayerMessages ordinals used in Message.obtain(handler, ...) calls, so the values must stay
	 * distinct from any message the handler is expected to switch on.
	 */
	private static final int SHOW_OFFLINE_PROMPT = 4;
	private static final int SHOW_APP_NOTIFICATION = 5;
	private static final int SYNC_CHANNEL_FOR_ENTERTAINMENT = 6;
	private static final int SYNC_CHANNEL_FOR_NOVEL = 7;
	/**
	 * Created fresh by syncChannel; counted down by both the success and the failure callback for
	 * SYNC_CHANNELS.
	 */
	protected CountDownLatch syncLatch;
	/**
	 * Play type of the most recently tapped petal; onRemoteResultSuccess reads it to decide
	 * whether streaming results are played, filtered, shuffled or shown as a list.
	 */
	private int currentPlayType;
	
	/**
	 * Optional; helpers fall back to getActivity() when this was not called.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Optional; getDb lazily takes the helper from the hosting StartActivity when this was not
	 * called.
	 */
	public void setDbHelper(DatabaseHelper db){
		this.db = db;
	}
	
	public void setSlidingMenuHandler(SlidingMenu.SlidingMenuHandler handler){
		this.slidingMenuHandler = handler;
		
	}
	
	/**
	 * Fires a remote request with this fragment as listener; its start, success and failure come
	 * back through the onRemote callbacks below.
	 */
	private void getAppNotification(Context context){
		RemoteExecutor remote = new RemoteExecutor(context, this);
		remote.requestAppNotification();
	}

	/**
	 * Lazy lookup; the cast requires the fragment to be attached to a StartActivity, otherwise it
	 * throws ClassCastException.
	 */
	private DatabaseHelper getDb() {
		if (db == null) {
			db = ((StartActivity) getActivity()).getHelper();
		}
		return db;
	}
	
	public StartActivity.AppStates getAppState(){
		return appState;
	}

	/**
	 * Runs before onCreateView, so the service binding and broadcast receivers exist before the
	 * widgets they update are built; because onCreateView sets retain-instance, this runs once per
	 * fragment instance rather than on each configuration change.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		connectPlayerService();
		registerAutoOffReceiver();
		
		requestNewSplash();
	}
	
	/**
	 * The preference defaults to an empty string, so no request is made until a splash URL has
	 * been stored.
	 */
	public void requestNewSplash(){
		String splashUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("splashImageUrl", "");
		if(!splashUrl.isEmpty()){
			RemoteExecutor remote = new RemoteExecutor(getActivity(), this);
			remote.requestSplashImage(splashUrl);
		}
			
	}
	
	/**
	 * Kept apart from registerReceivers so that it is registered even when binding fails;
	 * unRegisterReceivers removes it with the others.
	 */
	private void registerAutoOffReceiver(){
		autoOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Auto-off from the service is turned into a SHUT_DOWN request for the
				// sliding-menu host.
				slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.SHUT_DOWN, null);
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.AUTO_OFF_ACTION);
		getActivity().registerReceiver(autoOffReceiver, intentFilter);
	}

	/**
	 * Switches the screen to one super category: a null argument falls back to NEWS, the start
	 * menu is created on first use, the wheel is refilled by setListForWheel, and for NEWS,
	 * ENTERTAINMENT and NOVEL the matching customization page opens when StartStates reports a
	 * first start; MUSIC has no such page. massiveWheel must already exist, so this needs
	 * onCreateView to have run.
	 */
	private void setPage(SuperCategory cs, boolean showMenus) {
		DialogUtils.hideLoadingBox();
		
		if(cs == null){
			cs = SuperCategory.getSuperCategoryById(SuperCategory.Types.NEWS, getDb());
		}
		
		if (startMenu == null) {
			initStartMenu();
		}

		startMenu.setPrimary(cs);
		// Reads the category back from the start menu after setPrimary, so the wheel follows
		// whatever the menu now reports as current.
		massiveWheel.setInSelectionSuperCategory(startMenu.getCurSuperCategory().getId());
		
		setListForWheel(cs);
		if (massiveWheel.getVisibility() == View.VISIBLE) {
			startWheelTransitionAnim();
		}
		if (showMenus) {
			startMenu.showPrimaryMenus();
			startMenu.showSubMenus();
		} 
		
		if (cs.getId() == SuperCategory.Types.NEWS) {
			if(StartStates.isNewsSubNewStart(getActivity())){
				slidingMenuHandler.handleSlidingMenuMessages(
						StartActivity.SlidingMenuMessages.SHOW_NEWS_SUBSCRIPTION, null);
			}
		} else if (cs.getId() == SuperCategory.Types.ENTERTAINMENT) {
			if(StartStates.isEntertainmentSubNewStart(getActivity())){
				slidingMenuHandler
				.handleSlidingMenuMessages(
						StartActivity.SlidingMenuMessages.SHOW_ENTERTAINMENT_CUSTOMIZATION,
						null);
			}
		}else if (cs.getId() == SuperCategory.Types.NOVEL){
			if(StartStates.isNovelSubNewStart(getActivity())){
				slidingMenuHandler
				.handleSlidingMenuMessages(
						StartActivity.SlidingMenuMessages.SHOW_NOVEL_CUSTOMIZATION,
						null);
			}
		}
		
	}

	private void startWheelTransitionAnim() {
	}

	/**
	 * Petals for NEWS and MUSIC are the category names in OrderComparator DESC order;
	 * MOST_IMPORTANT categories are also copied into topList, which later picks the start petal.
	 * The sort reorders the list returned by getChannelCategories in place.
	 */
	private void setDatalistForNewsAndMusic(SuperCategory superCat, List<String> dataList,
			List<String> topList) {
		List<ChannelCategory> chcs = superCat.getChannelCategories();
		Collections.sort(chcs, new OrderComparator(OrderComparator.OrderType.DESC));
		for (ChannelCategory channelCategory : chcs) {
			dataList.add(channelCategory.name);
			if(channelCategory.channelCategoryType == ChannelCategory.CategoryTypes.MOST_IMPORTANT){
				topList.add(channelCategory.name);
			}
		}
	}

	/**
	 * Builds ENTERTAINMENT or NOVEL petals from subscribed channels in this order: the first part
	 * of the recently subscribed list, then the top channels, then the rest of the recent list,
	 * then the other subscribed channels, skipping duplicates. Recent entries 0..midIdx-1 come
	 * first and midIdx..end after the tops; with five recent entries midIdx is 5/2-1 = 1, so entry
	 * 0 leads, the tops follow, then entries 1 to 4.
	 */
	private void setDatalistForEntertainmentAndNovels(SuperCategory superCat,
			List<String> dataList, List<String> topList) {
		// For any other super category the id list stays empty, so no channel counts as subscribed
		// and no petal is produced from channels.
		List<Integer> idList = Lists.<Integer>newImmutableEmptyList();
		int superCatId = superCat.getId();
		
		if (superCatId == SuperCategory.Types.ENTERTAINMENT){
			idList = SubscriptionManager.getListForEntertainment(getActivity());
		} else if(superCatId == SuperCategory.Types.NOVEL){
			idList = SubscriptionManager.getListForNovel(getActivity());
		}
		
		List<Channel> channelList = Lists.<Channel>newMutableEmptyList();
		for (ChannelCategory channelCategory : superCat.getChannelCategories()) {
			for (Channel channel : channelCategory.getChannels()) {
				channelList.add(channel);
			}
		}

		// Channels from every category of the super category are merged before sorting, so
		// category grouping does not affect the order.
		Collections.sort(channelList, new OrderComparator(OrderComparator.OrderType.DESC));

		List<String> tempDataList = Lists.<String>newMutableEmptyList();
		for (Channel channel : channelList) {
			if (idList.contains(channel.id)) {
				tempDataList.add(channel.name);
				
				try {
					// Top status comes from the channel's category, looked up per subscribed
					// channel; a database error skips only that channel's top check, while its
					// name is already in tempDataList.
					ChannelCategory channelCat = getDb().getChannelCategoryDao().queryForId(channel.categoryId);
					if(channelCat.channelCategoryType == ChannelCategory.CategoryTypes.MOST_IMPORTANT){
						topList.add(channel.name);
					}
					
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
		SparseArray<String> mostRecentList = SubscriptionManager.getMostRecentSubscriedList(startMenu.getCurSuperCategory().getId());
		// A channel ticked and then unticked stays in the queue: only the subscribed ones are used.
		for (int i = mostRecentList.size() - 1; i >= 0; i--) {
			if (!idList.contains(mostRecentList.keyAt(i))) {
				mostRecentList.removeAt(i);
			}
		}
		
		if(mostRecentList.size() > 0){
			int midIdx = 0;
			// For one or two recent entries midIdx stays 0 (2/2-1 = 0), so nothing is placed
			// before the top channels.
			if(mostRecentList.size() > 1){
				midIdx = mostRecentList.size()/2 -1;
			}
			
			//from 0 to middle
			for(int i=0;i<midIdx;i++){
				String title = mostRecentList.valueAt(i);
				if(!dataList.contains(title)){
					dataList.add(title);
				}
			}
			
			if(!topList.isEmpty()){
				for(String topChannel: topList){
					if(!dataList.contains(topChannel)){
						dataList.add(topChannel);
					}
				}
			}else{
				// With no top channel, the middle recent entry becomes the top one, which
				// setListForWheel uses as the start petal; with three entries, midIdx is 0 and
				// entry 0 is chosen.
				if(!topList.contains(mostRecentList.valueAt(midIdx))){
					topList.add(mostRecentList.valueAt(midIdx));
				}
			}
			
			//middle to end
			for(int i=midIdx; i<mostRecentList.size();i++){
				String title = mostRecentList.valueAt(i);
				if(!dataList.contains(title)){
					dataList.add(title);
				}
			}
		}else{
			// Without recent entries the tops lead the list and the remaining subscribed names
			// follow from the loop below.
			if(!topList.isEmpty()){
				for(String topChannel: topList){
					dataList.add(topChannel);
				}
			}
		}
		
		
		// Subscribed channels not placed by the recent or top lists are appended in the DESC
		// channel order computed above.
		for (String subscribedChannel : tempDataList) {
			if(!dataList.contains(subscribedChannel)){
				dataList.add(subscribedChannel);
			}
		}
	}

	/**
	 * Rebuilds the wheel's petal list for a super category. In offline mode the petals with cached
	 * audio come first and the remaining online petals are appended and also recorded in
	 * onlineList so the wheel can tell them apart; online, onlineList stays empty. The list is
	 * padded to 12, the start petal is chosen, and a new-audio count request is sent.
	 */
	private void setListForWheel(SuperCategory superCat) {
		// Cancels an outstanding notification-status request before requestNewAudiosCount issues a
		// new one for this page.
		RemoteExecutor.abortRequest(getActivity(), RemoteExecutor.RemoteActions.REQUEST_NOTIFICATION_STATUS.ordinal());
		
		List<String> dataList = Lists.<String>newMutableEmptyList();
		List<String> topList = Lists.<String>newMutableEmptyList();
		List<String> onlineList = Lists.<String>newMutableEmptyList();
		int superCatId = superCat.getId();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean offlineMode =   sp.getBoolean("offlineMode", false);
		
		
		if(superCatId == SuperCategory.Types.ENTERTAINMENT || superCatId == SuperCategory.Types.NOVEL){
			if(offlineMode){
				try {
					QueryBuilder<AudioCached, Integer> qb = getDb().getAudioCachedDao().queryBuilder();
					// Cached rows are filtered by super category; a channel becomes a petal when
					// at least one of those rows has the channel's id as parent id.
					List<AudioCached> cachedList = qb.where().eq("superCategoryId", (superCatId)).query();
					SuperCategory sc = SuperCategory.getSuperCategoryById(superCatId, getDb());
					List<ChannelCategory> channelCategories = sc.getChannelCategories();
					for (ChannelCategory channelCategory : channelCategories) {
						List<Channel> channels = channelCategory.getChannels();
						for(Channel channel : channels){
							int parentId = channel.id;
							String title = channel.name;
							for(AudioCached cachedAudio:cachedList){
								if(cachedAudio.getParentId() == parentId){
									if(!dataList.contains(title)){
										dataList.add(title);
									}
								}
							}
						}
						
					}
					
					
					List<String> newsAndMusicDataList = Lists.<String>newMutableEmptyList();
					List<String> newsAndMusicTopList = Lists.<String>newMutableEmptyList();
					// Reuses the online builder into separate lists, so the cached petals keep the
					// lead and only titles not already present are appended and marked online.
					setDatalistForEntertainmentAndNovels(superCat, newsAndMusicDataList, newsAndMusicTopList);
					for(String data:newsAndMusicDataList){
						if(!dataList.contains(data)){
							dataList.add(data);
							onlineList.add(data);
						}
					}
					
					topList = newsAndMusicTopList;
					
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			else{
				setDatalistForEntertainmentAndNovels(superCat, dataList, topList);
				
				onlineList.clear();
			}
			
		}else if(superCatId == SuperCategory.Types.MUSIC ||superCatId == SuperCategory.Types.NEWS){
			
			if(offlineMode){
				
				try {
					QueryBuilder<AudioCached, Integer> qb = getDb().getAudioCachedDao().queryBuilder();
					List<AudioCached> cachedList = qb.where().eq("superCategoryId", (superCatId)).query();
					SuperCategory sc = SuperCategory.getSuperCategoryById(superCatId, getDb());
					List<ChannelCategory> channelCategories = sc.getChannelCategories();
					for (ChannelCategory channelCategory : channelCategories) {
						String title = channelCategory.name;
						for(AudioCached cachedAudio:cachedList){
							// For NEWS and MUSIC the cached audio's parent id is matched against
							// the category id rather than a channel id.
							if(cachedAudio.getParentId() == channelCategory.id){
								if(!dataList.contains(title)){
									dataList.add(title);
								}
							}
						}
						
					}
					
					
					List<String> newsAndMusicDataList = Lists.<String>newMutableEmptyList();
					List<String> newsAndMusicTopList = Lists.<String>newMutableEmptyList();
					setDatalistForNewsAndMusic(superCat, newsAndMusicDataList, newsAndMusicTopList);
					for(String data:newsAndMusicDataList){
						if(!dataList.contains(data)){
							dataList.add(data);
							onlineList.add(data);
						}
					}
					
					topList = newsAndMusicTopList;
					
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				
			}
			else{
				setDatalistForNewsAndMusic(superCat, dataList, topList);
				onlineList.clear();
			}
		}
		
		// pad the wheel up to 12 petals
		if (dataList.size() < 12) {
			// Appends empty titles until the list holds 12; 5 petals get 7 empty entries, while 12
			// or more are left unchanged. onPetalClicked ignores these empty petals.
			for (int i = 0; i < 12; ++i) {
				dataList.add("");
				if (dataList.size() >= 12) {
					break;
				}
			}
		}
		
		String[] valueList = dataList.toArray(new String[dataList.size()]);
		
		
		// The first top title becomes the start petal, online only; with no top title the empty
		// string makes setWheelDataList skip the start point.
		setWheelDataList(valueList, !topList.isEmpty() && !offlineMode ? topList.get(0):"", onlineList);
		
		// Passes -1 as parent id, so the request covers the whole super category rather than one
		// petal.
		requestNewAudiosCount(-1, superCatId);
	}

	/**
	 * The online list is given to the wheel before the data list and the rotation is reset; the
	 * petal of the audio currently playing wins, and the top-priority petal is used only when the
	 * wheel finds no playing point.
	 */
	private void setWheelDataList(String[] valueList, String topPriorityPetal, List<String> onlineList) {
		massiveWheel.setOnlineDataList(onlineList);
		massiveWheel.setDataList(valueList);
		massiveWheel.resetRotateManager();
		
		//play the in playing channel if exists
		if(!massiveWheel.setDataWithPlayingPoint()){
			//start with the top priority channel
			if(topPriorityPetal != null && !topPriorityPetal.isEmpty()){
				massiveWheel.setDataWithStartPoint(topPriorityPetal);
			}
		}
	}

	/**
	 * Asks the server about new audio in the subscribed channels within a look-back window: 2 days
	 * (172800 s) for NEWS, 7 days (604800 s) for ENTERTAINMENT and NOVEL. MUSIC pages send no
	 * request.
	 */
	private void requestNewAudiosCount(int parentId, int superCatId) {
		if (superCatId == SuperCategory.Types.NEWS) {
			List<Integer> subscribedChannels = SubscriptionManager.getListForNews(getActivity());
			int twoDaysInSec = 2 * 24 * 3600;
			RemoteExecutor remote = new RemoteExecutor(getActivity(), this);
			remote.requestNewAudiosStatus(parentId, superCatId,
					subscribedChannels, twoDaysInSec);
		}
		else if (superCatId == SuperCategory.Types.ENTERTAINMENT ) {
			List<Integer> subscribedChannels = SubscriptionManager.getListForEntertainment(getActivity());
			int sevenDaysInSec = 7 * 24 * 3600;
			RemoteExecutor remote = new RemoteExecutor(getActivity(), this);
			remote.requestNewAudiosStatus(parentId, superCatId,
					subscribedChannels, sevenDaysInSec);
		}
		else if (superCatId == SuperCategory.Types.NOVEL ) {
			List<Integer> subscribedChannels = SubscriptionManager.getListForNovel(getActivity());
			int sevenDaysInSec = 7 * 24 * 3600;
			RemoteExecutor remote = new RemoteExecutor(getActivity(), this);
			remote.requestNewAudiosStatus(parentId, superCatId,
					subscribedChannels, sevenDaysInSec);
		}
	}
	
	/**
	 * Shows NEWS and then posts the offline prompt and the app notification prompt to the handler
	 * with the same 500 ms delay, so they are handled in that order after the page is drawn.
	 */
	private void setLandingPage(boolean showMenus){
		SuperCategory defCurSuperCategory = SuperCategory.getSuperCategoryById(SuperCategory.Types.NEWS, getDb());
		setPage(defCurSuperCategory, showMenus);
		
		handler.sendEmptyMessageDelayed(SHOW_OFFLINE_PROMPT, 500);
		handler.sendEmptyMessageDelayed(SHOW_APP_NOTIFICATION, 500);
	}

	/**
	 * startService comes first so the service keeps running independently of the binding;
	 * bindService is called with no BIND_AUTO_CREATE flag, so the binding relies on that start.
	 * Broadcast receivers are registered only when bindService reports success.
	 */
	private void connectPlayerService() {
		playerServiceIntent = new Intent(getActivity(), PlayerService.class);
		getActivity().startService(playerServiceIntent);
		if (!getActivity().bindService(playerServiceIntent, serviceConnection, 0)) {
			Log.w("ContentFragment", "binding servie failed");
		} else {
			registerReceivers();
		}
	}

	/**
	 * The twelve player broadcast receivers; the auto-off receiver is registered separately in
	 * onCreate.
	 */
	private void registerReceivers() {
		registerOnErrorReceiver();
		registerOnPlayingReceiver();
		registerOnLoadedReceiver();
		registerOnEmptylistReceiver();
		registerOnResumeReceiver();
		registerOnPausedReceiver();
		registerOnBufferingReceiver();
		registerOnPlayCompleteReceiver();
		registerOnProgressReceiver();
		registerOnSeekCompleteReceiver();
		registerOnNewPlaylistReceiver();
		registerOnPrepareStartReceiver();
	}

	/**
	 * Skips receivers that were never created; the platform throws IllegalArgumentException when
	 * unregistering a receiver that is not currently registered, so registrations and removals
	 * have to stay paired.
	 */
	private void unRegisterReceiverInternal(BroadcastReceiver receiver){
		if(receiver != null){
			getActivity().unregisterReceiver(receiver);
		}
	}
	
	/**
	 * Also removes the auto-off receiver registered in onCreate; called from onDestroy.
	 */
	private void unRegisterReceivers() {
		unRegisterReceiverInternal(onLoadedReceiver);
		unRegisterReceiverInternal(onEmptylistReceiver);
		unRegisterReceiverInternal(onPausedReceiver);
		unRegisterReceiverInternal(onPlayCompleteReceiver);
		unRegisterReceiverInternal(onPlayingReceiver);
		unRegisterReceiverInternal(onProgressReceiver);
		unRegisterReceiverInternal(onResumeReceiver);
		unRegisterReceiverInternal(onSeekCompleteReceiver);
		unRegisterReceiverInternal(onPrepareStartReceiver);
		unRegisterReceiverInternal(autoOffReceiver);
		unRegisterReceiverInternal(onBufferingReceiver);
		unRegisterReceiverInternal(onNewPlaylistReceiver);
		unRegisterReceiverInternal(onErrorReceiver);
	}

	private void registerOnNewPlaylistReceiver() {
		onNewPlaylistReceiver = new OnNewPlaylistReceiver();
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.ON_NEW_PLAYLIST_ACTION);
		getActivity().registerReceiver(onNewPlaylistReceiver, intentFilter);
	}

	private void registerOnPrepareStartReceiver() {
		onPrepareStartReceiver = new OnPrepareStartReceiver();
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.ON_PREPARE_START_ACTION);
		getActivity().registerReceiver(onPrepareStartReceiver, intentFilter);
	}

	private void registerOnSeekCompleteReceiver() {
		onSeekCompleteReceiver = new OnSeekCompleteReceiver();
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.ON_SEEK_COMPLETE_ACTION);
		getActivity().registerReceiver(onSeekCompleteReceiver, intentFilter);
	}

	private void registerOnPlayingReceiver() {
		onPlayingReceiver = new OnPlayingReceiver();
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.ON_PLAY_ACTION);
		getActivity().registerReceiver(onPlayingReceiver, intentFilter);
	}

	private void registerOnErrorReceiver() {
		onErrorReceiver = new OnErrorReceiver();
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.ON_ERROR);
		getActivity().registerReceiver(onErrorReceiver, intentFilter);
	}

	private void registerOnLoadedReceiver() {
		onLoadedReceiver = new OnLoadedReceiver();
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.ON_LOADED_ACTION);
		getActivity().registerReceiver(onLoadedReceiver, intentFilter);
	}

	private void registerOnEmptylistReceiver() {
		onEmptylistReceiver = new OnEmptylistReceiver();
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.ON_EMPYT_LIST);
		getActivity().registerReceiver(onEmptylistReceiver, intentFilter);
	}

	private void registerOnResumeReceiver() {
		onResumeReceiver = new OnResumeReceiver();
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.ON_RESUME_ACTION);
		getActivity().registerReceiver(onResumeReceiver, intentFilter);
	}

	private void registerOnPausedReceiver() {
		onPausedReceiver = new OnPausedReceiver();
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.ON_PAUSE_ACTION);
		getActivity().registerReceiver(onPausedReceiver, intentFilter);
	}

	private void registerOnPlayCompleteReceiver() {
		onPlayCompleteReceiver = new OnPlayCompleteReceiver();
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.ON_PLAY_COMPLETE_ACTION);
		getActivity().registerReceiver(onPlayCompleteReceiver, intentFilter);
	}

	/**
	 * Reuses the same receiver object, so the seek code can unregister it and this method can
	 * register it again; it is called from the seek-complete and loaded broadcasts as well as from
	 * registerReceivers.
	 */
	private void registerOnProgressReceiver() {
		if(onProgressReceiver == null){
			onProgressReceiver = new OnProgressReceiver();
		}
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.ON_PROGRESS_ACTION);
		Context ctx = context == null ? getActivity():context;
		ctx.registerReceiver(onProgressReceiver, intentFilter);
	}

	private void registerOnBufferingReceiver() {
		onBufferingReceiver = new OnBufferingReceiver();
		IntentFilter intentFilter = new IntentFilter(
				PlayerService.ON_BUFFERING_ACTION);
		getActivity().registerReceiver(onBufferingReceiver, intentFilter);
	}

	/**
	 * Does nothing while the service is unbound, because sendMessage drops the message.
	 */
	public void playNext(View v) {
		sendMessage(Message.obtain(null, PlayerService.PlayerMessages.PLAY_NEXT.ordinal()));
	}

	public void playPrevious(View v) {
		sendMessage(Message.obtain(null, PlayerService.PlayerMessages.PLAY_PREVIOUS
				.ordinal()));
	}

	/**
	 * Ends the seek that onStopTrackingTouch or receiveOnLoadedBroadcast started: the position
	 * from the service is shown, progress updates come back, and the seek bar is enabled again.
	 */
	public void receiveOnSeekCompleteBroadcast(Intent intent) {
		int pos = intent.getIntExtra("seekPos", 0);
		seekbar.setProgress(pos);
		registerOnProgressReceiver();
		seekbar.setEnabled(true);
	}

	/**
	 * Buffering is drawn as the seek bar's secondary progress on the same 0..100 scale.
	 */
	public void receiveOnBufferingBroadcast(Intent intent) {
		int pos = intent.getIntExtra("buffering", 0);
		seekbar.setSecondaryProgress(pos);
	}

	/**
	 * Playback of a new item is being prepared, so the toggle gives way to the spinner and the
	 * bottom controls are disabled until receiveOnLoadedBroadcast enables them again.
	 */
	private void receiveOnPrepareStartBroadcast(Intent intent) {
		enableAudioPreparingProgressbar();
		disableBottomControl();
	}

	private void enableAudioPreparingProgressbar() {
		playToggleButton.setVisibility(View.GONE);
		preparingProgressbar.setVisibility(View.VISIBLE);
	}

	private void disaleAudioPreparingProgressbar() {
		playToggleButton.setVisibility(View.VISIBLE);
		preparingProgressbar.setVisibility(View.GONE);
	}

	/**
	 * The broadcast carries no state the screen uses; the fragment asks the service instead, and
	 * the reply in the responder updates appState and the toggle. The pause, resume and
	 * play-complete handlers follow the same pattern.
	 */
	private void receiveOnPlayingBroadcast(Intent intent) {
		sendMessage(Message.obtain(null, PlayerService.PlayerMessages.GET_PLAYING_STATE
				.ordinal()));
	}

	private void receiveOnErrorBroadcast(Intent intent) {
		DialogUtils.hideLoadingBox();
		// The alert and the spinner reset happen only when NetworkUtils.pollErrorState returns
		// true for this activity.
		if(NetworkUtils.pollErrorState(getActivity())){
			DialogUtils.showNoticeAlert(getActivity(),
					getActivity().getString(R.string.play_error), mainContentPannel);
			disaleAudioPreparingProgressbar();
		}
	}

	/**
	 * Two values arrive: progress on the seek bar's 0..100 scale, and rawProgress formatted as the
	 * elapsed time text.
	 */
	private void receiveOnProgressBroadcast(Intent intent) {
		int progress = intent.getIntExtra("progress", 0);
		int rawProgress = intent.getIntExtra("rawProgress", 0);
		
		seekbar.setProgress(progress);
		String elapseDurationStr = DurationFormatUtils.formatISO(rawProgress);
		elapseDuration.setText(elapseDurationStr);
	}

	private void receiveOnPlayCompleteBroadcast(Intent intent) {
		// Only the end of the playlist triggers a state refresh; finishing a single item in the
		// middle of a playlist changes nothing here.
		boolean playlistEOF = intent.getBooleanExtra("playlistEOF", false);
		if (playlistEOF) {
			sendMessage(Message.obtain(null,
					PlayerService.PlayerMessages.GET_PLAYING_STATE.ordinal()));
		}
	}

	private void receiveOnPausedBroadcast(Intent intent) {
		sendMessage(Message.obtain(null,
				PlayerService.PlayerMessages.GET_PLAYING_STATE.ordinal()));
	}

	private void receiveOnResumeBroadcast(Intent intent) {
		sendMessage(Message.obtain(null,
				PlayerService.PlayerMessages.GET_PLAYING_STATE.ordinal()));
	}

	private void receiveOnEmptylistBroadcast(Intent intent) {
		DialogUtils.hideLoadingBox();
		
		Context ctx;
		if(context == null){
			ctx = getActivity();
		}else{
			ctx = context;
		}
		
		// A disconnected network is reported with the I/O error text; otherwise the list came back
		// empty and the empty-list text is shown.
		if(NetworkUtils.isDisconnected(ctx)){
			DialogUtils.showNoticeAlert(getActivity(),
					getActivity().getString(R.string.io_error), mainContentPannel);
		}else{
			DialogUtils.showNoticeAlert(getActivity(),
					getActivity().getString(R.string.empty_list_text), mainContentPannel);
		}
		
	}

	// update play page when audio prepared
	private void receiveOnLoadedBroadcast(Intent intent) {
		// Progress updates restart for the new audio, whether or not a seek had them unregistered.
		registerOnProgressReceiver();
		// The super category comes from the wheel, not from the intent, and is kept for SET_PAGE
		// and for the SET_CUR_PLAYING_META message at the end.
		inPlayingSuperCat = massiveWheel.getInPlayingSuperCatId();
		inPlayingAudioTitle = intent.getStringExtra("title");
		inPlayingAudioId = intent.getIntExtra("audioId", 0);
		long inPlayingAudioTimestamp = intent.getLongExtra("timestamp", 0);
		massiveWheel.setDateIndicator(getDateIndicator(inPlayingAudioTimestamp));
		massiveWheel.setInPlayingAudioTitle(inPlayingAudioTitle);
		
		int parentId = intent.getIntExtra("parentId", -1);
		int superCategoryId = intent.getIntExtra("superCategoryId", -1);
		
		// Both extras present means an audio was started outside the wheel;
		// setHighlightForIsolatedAudio switches page and selects its parent petal.
		if(parentId != -1 && superCategoryId != -1){
			setHighlightForIsolatedAudio(parentId, superCategoryId);
		}
		disaleAudioPreparingProgressbar();
		enableBottomControl();
		
		
		// For ENTERTAINMENT and NOVEL a saved PlayingStatus for this channel and audio causes a
		// seek to the saved position; progress updates stop and the seek bar is disabled until the
		// seek-complete broadcast re-enables both. The channel is found by the wheel's playing
		// title, so a name with no channel row skips the restore.
		if(inPlayingSuperCat == SuperCategory.Types.ENTERTAINMENT || inPlayingSuperCat == SuperCategory.Types.NOVEL){
			// restore the saved playing position and seek to it
			String parentTitle = massiveWheel.getInPlayingMainTitle();
			try {
				List<Channel> channelList = getDb().getChannelDao().queryBuilder().where().eq("name", parentTitle).query();
				if(!channelList.isEmpty()){
					Channel channel = channelList.get(0);
					PlayingStatus  status = PlayingStatus.getInstance(getActivity(), channel
							.id, inPlayingAudioId);
					if(status != null && status.getAudioId() == inPlayingAudioId){
						unRegisterReceiverInternal(onProgressReceiver);
						seekbar.setEnabled(false);
						// The boolean obj is true here and false in the user-drag seek of
						// onStopTrackingTouch; arg1 carries the saved playing position.
						Message seekMessage = Message.obtain(handler, PlayerService.PlayerMessages.PLAY_SEEK
								.ordinal(), status.getPlayingPos(), 0, true);
						sendMessage(seekMessage);
					}

				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
				
		}
		
		boolean playlistEOF = intent.getBooleanExtra("playlistEOF", false);
		
		// At the end of the playlist there is nothing to skip to, so the next button is disabled;
		// otherwise it is enabled.
		if(playlistEOF){
			nextBtn.setEnabled(false);
		}else{
			nextBtn.setEnabled(true);
		}
		
		
		int audioType = intent.getIntExtra("audioType", -1);
		if(audioType == Audio.Types.STREAMING.ordinal()){
			int duration = intent.getIntExtra("duration", 0);
			// Kept for onProgressChanged, which turns the seek bar percentage back into a time
			// while the user drags.
			inPlayingAudioDuration = duration;
			String totalDurationStr = DurationFormatUtils.formatISO(duration);
			
			totalDuration.setText(totalDurationStr);
			try {
				// When the audio is in the cache, the secondary progress is set to the raw
				// duration; the seek bar clamps it to its maximum of 100, so for example a
				// duration of 240000 draws a full buffered bar.
				if(getDb().getAudioCachedDao().queryForId(inPlayingAudioId) != null){
					seekbar.setSecondaryProgress(duration);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
				
		}
		
		// TTS audio has no known length, so the total shows zero and seeking and sharing are
		// disabled after enableBottomControl turned them on above.
		if(audioType == (Audio.Types.TTS.ordinal())){
			String totalDurationStr = DurationFormatUtils.formatISO(0L);
			totalDuration.setText(totalDurationStr);
			seekbar.setEnabled(false);
			shareBtn.setEnabled(false);
		}
		
		
		try {
			setNotificationsForWheel();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		DialogUtils.hideLoadingBox();
		
		
		// Tells the service which super category and parent petal the current item belongs to.
		Message message = Message
				.obtain(null, PlayerService.PlayerMessages.SET_CUR_PLAYING_META.ordinal());
		String parentTitle = massiveWheel.getInPlayingMainTitle();
		message.arg1 = inPlayingSuperCat;
		message.obj = parentTitle;
		sendMessage(message);
	}

	/**
	 * Classifies a millisecond timestamp against local midnight: at or after today's midnight is
	 * TODAY, from yesterday's midnight up to today's is YESTERDAY, anything older (including the
	 * default 0) is NONE. At 15:00, an audio from 23:00 the previous evening gives YESTERDAY.
	 */
	private MassiveWheelWidget.DateIndicator getDateIndicator(long inPlayingAudioTimestamp) {
		MassiveWheelWidget.DateIndicator indicator = MassiveWheelWidget.DateIndicator.NONE;
		Calendar date = new GregorianCalendar();
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		long todayTimestamp = date.getTimeInMillis();
		date.add(Calendar.DATE, -1);
		long yesterdayTimestamp = date.getTimeInMillis();
		if(inPlayingAudioTimestamp >= todayTimestamp){
			indicator = MassiveWheelWidget.DateIndicator.TODAY;
		}else if(inPlayingAudioTimestamp < todayTimestamp && inPlayingAudioTimestamp >= yesterdayTimestamp){
			indicator = MassiveWheelWidget.DateIndicator.YESTERDAY;
		}
		
		return indicator;
	}

	/**
	 * A new playlist is taken to belong to the page currently shown.
	 */
	private void receiveOnNewPlaylistBroadcast(Intent intent) {
		massiveWheel.setInPlayingSuperCategory(startMenu.getCurSuperCategory().getId());
	}

	/**
	 * -1 means no audio loaded yet; while playing, this id is exempted from skip-list filtering so
	 * the current audio is not removed.
	 */
	private int inPlayingAudioId = -1;
	/**
	 * -1 until the first loaded broadcast; SET_PAGE falls back to the landing page while it is -1.
	 */
	private int inPlayingSuperCat = -1;
	/**
	 * Set only for streaming audio in the loaded broadcast; 0 makes the seek preview show zero.
	 */
	private int inPlayingAudioDuration = 0;

	/**
	 * The inner receiver classes from here down each forward onReceive to the matching receive
	 * method; registered without a handler, they run on the main thread and may touch views
	 * directly.
	 */
	private class OnNewPlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnNewPlaylistBroadcast(intent);
		}
	}

	private class OnPrepareStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnPrepareStartBroadcast(intent);
		}
	}

	private class OnSeekCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnSeekCompleteBroadcast(intent);
		}
	}

	private class OnBufferingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnBufferingBroadcast(intent);
		}
	}

	private class OnProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnProgressBroadcast(intent);
		}
	}

	private class OnPlayCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnPlayCompleteBroadcast(intent);
		}
	}

	private class OnPausedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnPausedBroadcast(intent);
		}
	}

	private class OnResumeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnResumeBroadcast(intent);
		}
	}

	private class OnEmptylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnEmptylistBroadcast(intent);
		}
	}

	private class OnLoadedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnLoadedBroadcast(intent);
		}
	}

	private class OnErrorReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnErrorBroadcast(intent);
		}
	}

	private class OnPlayingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiveOnPlayingBroadcast(intent);
		}

	}

	/**
	 * Wheel drawing is suspended while the fragment is paused and resumed in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		massiveWheel.suspendDrawing();
	}

	/**
	 * If the activity does not implement the interface, the ClassCastException is swallowed and
	 * the handler set through setSlidingMenuHandler stays in place.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null) {
			try {
				slidingMenuHandler = ((SlidingMenu.SlidingMenuHandler) activity);
			} catch (ClassCastException e) {
				
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		massiveWheel.resumeDrawing();
		
		//notify the slidingmenu handler to enable OnTouchListener(prevent sliding out menu shadow layer)
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.CONTENT_READY, null);
		
		
		if(NetworkUtils.pollErrorState(getActivity())){
			DialogUtils.showNoticeAlert(getActivity(),
					getActivity().getString(R.string.play_error), mainContentPannel);
		}
		
		// Dropped when the service is not bound yet; onServiceConnected sends the same request
		// once the binding completes.
		sendMessage(Message.obtain(null, PlayerService.PlayerMessages.GET_PLAYING_STATE.ordinal()));
		// Pushed audio is handled before a pushed channel, so when both flags are set the channel
		// page is the one left on screen.
		handlePushedAudio();
		handlePushedChannel();
	}

	/**
	 * A channel push opens the customization page of its super category after switching to it;
	 * NOVEL additionally needs a pushed channel id, other categories go ahead with channelId -1.
	 * onCustomizeMenuClicked acts only for ENTERTAINMENT and NOVEL.
	 */
	private void handlePushedChannel() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean playTriggeredByChannelPush = sp.getBoolean("playTriggeredByChannelPush", false);
		if(playTriggeredByChannelPush){
			int superCatId = sp.getInt("superCatIdForPushedChannel", -1);
			int channelId = sp.getInt("pushedChannelId", -1);
			
			if(superCatId != -1 && (superCatId != SuperCategory.Types.NOVEL || channelId != -1)){
				setPage(SuperCategory.getSuperCategoryById(superCatId, getDb()), false);
				onCustomizeMenuClicked();
			}
		}
	}

	/**
	 * The flag is cleared before acting, so a later onResume does not replay the push. All three
	 * values must be present; the page is switched, the parent petal selected, notifications
	 * refreshed, and the audio requested by id, and its result is played from the
	 * REQUEST_INDIVIDULE_AUDIOS case of onRemoteResultSuccess.
	 */
	private void handlePushedAudio() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean playTriggeredByAudio = sp.getBoolean("playTriggeredByAudioPush", false);
		if(playTriggeredByAudio){
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("playTriggeredByAudioPush", false);
			editor.apply();
			
			int superCatId = sp.getInt("pushSuperCatId", -1);
			String parentTitle = sp.getString("pushParentTitle", "");
			int audioId = sp.getInt("pushAudioId", -1);
			
			if(superCatId != -1 && !parentTitle.isEmpty() && audioId != -1){
				setPage(SuperCategory.getSuperCategoryById(superCatId, getDb()), false);
				massiveWheel.setInSelectionSuperCategory(superCatId);
				massiveWheel.setInSelectionPetal(parentTitle);
				massiveWheel.setDataWithStartPoint(parentTitle);
				try {
					setNotificationsForWheel();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				RemoteExecutor remote = new RemoteExecutor(getActivity(), this);
				remote.requestIndividuleAudios(String.valueOf(audioId));
			}
		}
	}

	/**
	 * Creates the start menu, places it in startMenuContainer with the dimension margins, and
	 * registers its screen area as non-touchable on the wheel. The root view and content panel are
	 * inflated here when onCreateView has not done so yet.
	 */
	private void initStartMenu() {
		Context ctx;
		if (context == null) {
			ctx = getActivity();
		} else {
			ctx = context;
		}
		startMenu = new StartMenuView(ctx, getDb());
		startMenu.setMenuClickHandler(this);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		Measures.getInstance(ctx);
		int left = ctx.getResources().getDimensionPixelSize(R.dimen.start_menu_margin_left);
		int top = ctx.getResources().getDimensionPixelSize(R.dimen.start_menu_margin_top);
		lp.setMargins(left, top, 0, 0);
		
		if(aboveView == null){
			aboveView = (ViewGroup) LayoutInflater.from(ctx).inflate(
					R.layout.above_view, null);
		}
		if(mainContentPannel == null){
			mainContentPannel = (ViewGroup) aboveView.findViewById(R.id.contentContainer); 
		}
		
		ViewGroup menuContainer = (ViewGroup) mainContentPannel.findViewById(R.id.startMenuContainer);
		menuContainer.addView(startMenu, lp);
		addStartMenuNonTouchable(ctx);
	}

	/**
	 * Every remote success lands here on the action it answers; the loading box is hidden first,
	 * and an exception in any branch, such as get(0) on an empty query, is caught and printed,
	 * leaving playback as it was.
	 */
	@Override
	public void onRemoteResultSuccess(RemoteExecutor.RemoteCallbackEvent e) {
		DialogUtils.hideLoadingBox();
		try {
			RemoteExecutor.RemoteActions action = e.getAction();
			StreamingAudioRequestParams requestStreamiongAudiosParams, requestIndividuleAudiosParams;
			switch (action) {
			case SYNC_CHANNELS:
				// Releases the thread waiting in syncChannel before its 10-second limit.
				syncLatch.countDown();
				break;
			case REQUEST_INDIVIDULE_AUDIOS:
				// Audio requested by id (from a push) is played directly, with the request
				// parameters passed along for paging.
				ArrayList<StreamingAudio> individuleStreamingAudiosToPlay = (ArrayList<StreamingAudio>) e.getData();
				requestIndividuleAudiosParams = (StreamingAudioRequestParams) e
						.getRemoteParams();
				
				sendMessage(Message
						.obtain(null, PlayerService.PlayerMessages.PLAY_FILE.ordinal(), new Pair<List<StreamingAudio>, StreamingAudioRequestParams>(individuleStreamingAudiosToPlay, requestIndividuleAudiosParams)));
						
				break;
			case REQUEST_STREAMING_AUDIOS:
				ArrayList<StreamingAudio> streamingAudiosToPlay = (ArrayList<StreamingAudio>) e.getData();
				requestStreamiongAudiosParams = (StreamingAudioRequestParams) e
						.getRemoteParams();

				// ORDERED_IN_HIDE acts on the NEWS page: the petal's category is looked up by
				// name; for the listed category ids the skip-list filter runs and the result is
				// played, for other categories the list is opened as SHOW_NEWS_LIST without
				// playing.
				if (currentPlayType == MassiveWheelWidget.PlayTypes.ORDERED_IN_HIDE) {
					int pageType = startMenu.getCurSuperCategory().getId();
					String selectedPetal = massiveWheel.getSelectedPetal();
					
					
					
					if(pageType == SuperCategory.Types.NEWS){ 
						ChannelCategory channelCategory = getDb().getChannelCategoryDao().queryBuilder().where().eq("name", massiveWheel.getSelectedPetal()).queryForFirst();
						// categories that are played directly instead of shown as a list
						List<Integer> channelCatWithNoIds = new ArrayList<Integer>();
						channelCatWithNoIds.add(10);
						channelCatWithNoIds.add(108);
						if(channelCategory != null){
							List<Integer> exclusiveList = Lists.<Integer>newMutableEmptyList();
							if(channelCatWithNoIds.contains(channelCategory.id)){
								if(appState == StartActivity.AppStates.PLAYING && inPlayingAudioId != -1){
									exclusiveList.add(inPlayingAudioId);
								}
								filterAlreadyListenedForChannelCategory(channelCategory, streamingAudiosToPlay, exclusiveList);
							}
							if(!channelCatWithNoIds.contains(channelCategory.id)){
								AudioListFragment.AudioListMeta listMeta = new AudioListFragment.AudioListMeta();
								listMeta.listDesc = massiveWheel.getSelectedPetal();
								listMeta.audios = streamingAudiosToPlay.toArray(new StreamingAudio[streamingAudiosToPlay.size()]);
								listMeta.playSingle = false;
								listMeta.superCategoryId = pageType;
								listMeta.params = e.getRemoteParams();
								slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.SHOW_NEWS_LIST,
										listMeta);
							}else{
								// While something is playing and no petal is selected, the current
								// playback is left untouched.
								if(appState == StartActivity.AppStates.PLAYING && selectedPetal.isEmpty()){
									//do nothing
								}else{
									sendMessage(Message
											.obtain(null, PlayerService.PlayerMessages.PLAY_FILE.ordinal(), new Pair<List<StreamingAudio>, StreamingAudioRequestParams>(streamingAudiosToPlay, requestStreamiongAudiosParams)));
								}
							}
						}
					}
				} else if (currentPlayType == MassiveWheelWidget.PlayTypes.ALL_IN_HIDE) {
					int pageType = startMenu.getCurSuperCategory().getId();
					Dao<ChannelCategory,Integer> dao = getDb().getChannelCategoryDao();
					String selectedPetal = massiveWheel.getSelectedPetal();
					
					
					if(appState == StartActivity.AppStates.PLAYING && selectedPetal.isEmpty()){
						//do nothing
					}else{
						sendMessage(Message
								.obtain(null, PlayerService.PlayerMessages.PLAY_FILE.ordinal(), new Pair<List<StreamingAudio>, StreamingAudioRequestParams>(streamingAudiosToPlay, requestStreamiongAudiosParams)));
					}
					
					if(pageType == SuperCategory.Types.NEWS){
						ChannelCategory channeCategory = dao.queryBuilder().where().eq("name", massiveWheel.getSelectedPetal()).queryForFirst();
						
						if(channeCategory!= null){
							List<String> nameList = Arrays.asList(massiveWheel.getDataList());
							// Categories are matched by the names on the wheel, so padding entries
							// and unknown names match nothing.
							final List<ChannelCategory> channelCats = dao.queryBuilder().where().in("name", nameList).and().notIn("playType", MassiveWheelWidget.PlayTypes.ALL_IN_HIDE).and().notIn("playType", MassiveWheelWidget.PlayTypes.TTS).query();
							
							List<Integer> exclusiveList = Lists.<Integer>newMutableEmptyList();
							if(appState == StartActivity.AppStates.PLAYING && inPlayingAudioId != -1){
								exclusiveList.add(inPlayingAudioId);
							}
							for(ChannelCategory channelCategory : channelCats){
								filterAlreadyListenedForChannelCategory(channelCategory, streamingAudiosToPlay, exclusiveList);
							}
						}
					}
				} else if (currentPlayType == MassiveWheelWidget.PlayTypes.SHUFFLE_IN_HIDE) {
					// Shuffling happens here, before the list reaches the service, with a new
					// Random each time.
					Collections.shuffle(streamingAudiosToPlay, new Random());
					
					sendMessage(Message
							.obtain(null, PlayerService.PlayerMessages.PLAY_FILE.ordinal(), new Pair<List<StreamingAudio>, StreamingAudioRequestParams>(streamingAudiosToPlay, requestStreamiongAudiosParams)));
					
					
				} else if (currentPlayType == MassiveWheelWidget.PlayTypes.IN_LIST) {
					int pageType = startMenu.getCurSuperCategory().getId();
					AudioListFragment.AudioListMeta listMeta = new AudioListFragment.AudioListMeta();
					listMeta.listDesc = massiveWheel.getSelectedPetal();
					listMeta.audios = streamingAudiosToPlay.toArray(new StreamingAudio[streamingAudiosToPlay.size()]);
					listMeta.playSingle = false;
					listMeta.superCategoryId = pageType;
					listMeta.params = e.getRemoteParams();
					if (startMenu.getCurSuperCategory().getId() == SuperCategory.Types.NOVEL) {
						slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.SHOW_NOVEL_AUDIO_LIST,
								listMeta);
					} else if (startMenu.getCurSuperCategory().getId() == SuperCategory.Types.ENTERTAINMENT) {
						slidingMenuHandler
								.handleSlidingMenuMessages(
										StartActivity.SlidingMenuMessages.SHOW_ENTERTAINMENT_AUDIO_LIST,
										listMeta);
					}
					
					//after the work done we need to remove the loading alert
					DialogUtils.hideLoadingBox();
					
				} 
				break;
			case REQUETS_TTS_AUDIOS:
				// The TTS result is a pair of lists; only the first list is filtered against the
				// selected category's skip list, with no exceptions, and then the whole pair is
				// sent as PLAY_FILE data.
				ArrayList<TTSAudio> ttsAudiosToPlay = (ArrayList<TTSAudio>) ((Pair<List<TTSAudio>, List<TTSAudio>>) e
						.getData()).first;
				
				// get(0) throws when no category carries the selected petal's name; the outer
				// catch then skips playback.
				ChannelCategory channelCategory = getDb().getChannelCategoryDao().queryBuilder().where().eq("name", massiveWheel.getSelectedPetal()).query().get(0);
				
				filterAlreadyListenedForChannelCategory(channelCategory, ttsAudiosToPlay, null);
				
				sendMessage(Message
						.obtain(null, PlayerService.PlayerMessages.PLAY_FILE.ordinal(), e.getData()));
				
				DialogUtils.hideLoadingBox();
				
				break;
			case REQUEST_NOTIFICATION_STATUS:
				
				 // Reply to the new-audio count request; the wheel's notification badges are
				 // recomputed.
				 setNotificationsForWheel();
				break;
			default:
				break;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Removes audios listed in the category's skip list unless their id is in exclusiveList; a
	 * null exclusiveList means no exceptions, and no stored skip list leaves the list unchanged.
	 * With audios [3, 5, 7], skip list {5, 7} and exclusions [7], the list becomes [3, 7].
	 */
	private void filterAlreadyListenedForChannelCategory(
			ChannelCategory channelCategory,
			ArrayList<? extends Audio> audios, List<Integer> exclusiveList) throws SQLException {
		AudioSkipList skipList = AudioSkipList.load(AudioSkipList.ListTypes.CHANNEL_CATEGORY, channelCategory.id, getDb().getAudioSkipListDao());
		if(skipList != null){
			// The iterator's remove is used so the list can shrink while it is being walked
			// without a ConcurrentModificationException.
			Iterator<? extends Audio> iterator = audios.iterator();
			while(iterator.hasNext()){
				int id = iterator.next().getId();
				if(skipList.contains(id) && (exclusiveList == null || !exclusiveList.contains(id))){
					iterator.remove();
				}
			}
		}
		
	}

	/**
	 * Badges are rebuilt for the petals currently on the wheel and the current page; the
	 * SQLException is left to each caller.
	 */
	private void setNotificationsForWheel() throws SQLException {
		String[] dataList = massiveWheel.getDataList();
		int pageType = startMenu.getCurSuperCategory().getId();
		List<Integer> notificationList = NotificationManager
				.buildNotificationList(context == null ? getActivity() : context, dataList,
						pageType, getDb());
		massiveWheel.setNotificationList(notificationList
				.toArray(new Integer[notificationList.size()]));
	}

	/**
	 * I/O errors are reported to the user only for streaming-audio requests; speech errors are
	 * reported for any action.
	 */
	@Override
	public void onRemoteResultFailure(RemoteExecutor.RemoteCallbackEvent e) {
		DialogUtils.hideLoadingBox();
		Context ctx;
		if(context == null){
			ctx = getActivity();
		}else{
			ctx = context;
		}
		if(e.getMessageCode() == R.id.io_error){
			if(e.getAction() == RemoteExecutor.RemoteActions.REQUEST_STREAMING_AUDIOS){
				DialogUtils.showNoticeAlert(ctx,
						ctx.getString(R.string.io_error), mainContentPannel);
			}
			
		}else if(e.getMessageCode() == R.id.speech_error){
			DialogUtils.showNoticeAlert(ctx,
					ctx.getString(R.string.speech_error), mainContentPannel);
		}
		
		// A failed channel sync still releases the waiting thread, so the customization page opens
		// without waiting the full 10 seconds.
		if(e.getAction() == RemoteExecutor.RemoteActions.SYNC_CHANNELS){
			syncLatch.countDown();
		}

	}

	@Override
	public void onRemoteRequestStart(RemoteExecutor.RemoteCallbackEvent event) {
		// Paired with the hideLoadingBox calls in the success, failure and cancel callbacks.
		DialogUtils.showLoadingBox(getActivity(), event.getMessage());
	}

	/**
	 * Every command to the service goes through here; replyTo is set to responder so the service
	 * can answer, and messages are silently dropped while unbound.
	 */
	private void sendMessage(Message msg) {
		if (serviceMessenger != null) {
			try {
				msg.replyTo = responder;
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				Log.w("ContentFragment", "player serivce deos not exit");
			}
		}
	}

	/**
	 * The wheel must be found first, because the central and bottom controls register their
	 * non-touchable regions on it.
	 */
	private void initAboveView(Context context) {
		initMassiveWheel();
		initCentralPlayCtl();
		initBottomPlayCtl();
	}

	private void initMassiveWheel() {
		massiveWheel = (MassiveWheelWidget) mainContentPannel
				.findViewById(R.id.wheel);

		// The wheel reports petal taps back to onPetalClicked through this callback.
		massiveWheel.setCallback(this);
	}

	/**
	 * Places the control as a half-width box on the wheel's vertical centre at the right edge.
	 * With screen width 1080, control size 200 and pivot y 800, the box is 100 wide and 200 tall,
	 * spanning x 980..1080 and y 700..900.
	 */
	private void initCentralPlayCtl() {

		Measures measures = Measures.getInstance(getActivity());
		float sw = measures.getScreenWidth();
		float ctlDimens = measures.getCentralPlayCtlDimens();
		float width = ctlDimens / 2;
		float height = ctlDimens;
		float marginLeft = sw - ctlDimens / 2;
		float marginTop = measures.getWheelPivot().y - ctlDimens / 2;
		
		LinearLayout playCtlContainer = (LinearLayout) mainContentPannel.findViewById(R.id.centralPlayCtlContainer);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int)width, (int)height);
		params.setMargins((int)marginLeft, (int)marginTop, 0, 0);
		playCtlContainer.setLayoutParams(params);
		
		RelativeLayout ctrlBg = (RelativeLayout) playCtlContainer.findViewById(R.id.controllerBg);
		// Taps on the background flip the toggle in onClick, which in turn reaches
		// onCheckedChanged.
		ctrlBg.setOnClickListener(this);
		
		
		float toggleDimen = measures.getPlayToggleDimen();
		playToggleButton = (ToggleButton) playCtlContainer.findViewById(R.id.playToggleBtn);		
		RelativeLayout.LayoutParams playToggleLp = new RelativeLayout.LayoutParams((int)toggleDimen, (int)toggleDimen);
		playToggleLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		playToggleLp.addRule(RelativeLayout.CENTER_VERTICAL);
		playToggleButton.setLayoutParams(playToggleLp);
		playToggleButton.setOnCheckedChangeListener(this);
		// The toggle does not take clicks itself; its state changes through the background's
		// onClick or setPlayToggleStates.
		playToggleButton.setClickable(false);
		// Sets the initial toggle state from appState before any service reply has arrived.
		setPlayToggleStates();
		
		//progress bar
		float preparingLoadingDimen = measures.getPreparingLoadingDimen();
		preparingProgressbar = (ProgressBar) playCtlContainer.findViewById(R.id.preparing);
		RelativeLayout.LayoutParams preparingProgressbarLp = new RelativeLayout.LayoutParams((int)preparingLoadingDimen, (int)preparingLoadingDimen);
		preparingProgressbarLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		preparingProgressbarLp.addRule(RelativeLayout.CENTER_VERTICAL);
		preparingProgressbar.setLayoutParams(preparingProgressbarLp);

		addCentralPlayNonTouchable();
	}

	
	
	/**
	 * Used while audio is being prepared and on pause; the share button is left as it is.
	 */
	private void disableBottomControl() {
		nextBtn.setEnabled(false); 
		elapseDuration.setEnabled(false);
		totalDuration.setEnabled(false);
		seekbar.setEnabled(false);
	}
	
	/**
	 * Also enables the share button, which the TTS branch of the loaded broadcast disables again.
	 */
	private void enableBottomControl() {
		shareBtn.setEnabled(true);
		nextBtn.setEnabled(true); 
		elapseDuration.setEnabled(true);
		totalDuration.setEnabled(true);
		seekbar.setEnabled(true);
	}
	
	/**
	 * Builds the bottom bar in code: a row with share on the left, next on the right, and between
	 * them the elapsed time, seek bar and total time. The ids set here are what the RIGHT_OF and
	 * LEFT_OF rules refer to, so they must be assigned before the dependent views are laid out.
	 */
	private void initBottomPlayCtl() {
		Measures measures = Measures.getInstance(getActivity());
		int bottomCtrlHeight = (int) measures.getBottomPlayCtlHeight();
		
		LinearLayout container = (LinearLayout) mainContentPannel.findViewById(R.id.bottomPlayCtlContainer);
		RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomCtrlHeight);
		containerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		container.setLayoutParams(containerLp);
		
		//top surface
		RelativeLayout buttonsContainer = new RelativeLayout(getActivity());
		LinearLayout.LayoutParams buttonsContainerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) measures.getBottomPlayCtlBtnHeight());
		container.addView(buttonsContainer, buttonsContainerLp);
		
		//shareBtn
		shareBtn = new ImageButton(getActivity());
		shareBtn.setId(R.id.bottom_ctl_share);
		RelativeLayout.LayoutParams shareLp = new RelativeLayout.LayoutParams((int) measures.getBottomPlayCtlBtnWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
		shareLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		shareLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		shareBtn.setBackgroundResource(R.drawable.history_button_states);
		shareBtn.setScaleType(ImageView.ScaleType.FIT_XY);
		shareBtn.setOnClickListener(this);
		buttonsContainer.addView(shareBtn, shareLp);
		
		//next BTN
		nextBtn = new ImageButton(getActivity());
		nextBtn.setId(R.id.bottom_ctl_next);
		RelativeLayout.LayoutParams nextLp = new RelativeLayout.LayoutParams((int) measures.getBottomPlayCtlBtnWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
		nextLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		nextBtn.setBackgroundResource(R.drawable.play_next_button_states);
		nextBtn.setScaleType(ImageView.ScaleType.FIT_XY);
		nextBtn.setOnClickListener(this);
		buttonsContainer.addView(nextBtn, nextLp);
		
		
		RelativeLayout seekbarContainer = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams seekbarContainerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) measures.getSeekbarDurationBgHeight());
		seekbarContainerLp.addRule(RelativeLayout.RIGHT_OF, R.id.bottom_ctl_share);
		seekbarContainerLp.addRule(RelativeLayout.LEFT_OF, R.id.bottom_ctl_next);
		seekbarContainerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		buttonsContainer.addView(seekbarContainer, seekbarContainerLp);
		
		int durationTextSize = getResources().getDimensionPixelSize(R.dimen.play_duration_text_size);
		int durationTextColor = getResources().getColor(R.color.color5);
		
		//elapseDuration
		elapseDuration = new TextView(getActivity());
		elapseDuration.setId(R.id.play_duration);
		elapseDuration.setText(DurationFormatUtils.formatISO(0L));
		elapseDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
		elapseDuration.setBackgroundResource(R.drawable.duration_left_states);
		elapseDuration.setClickable(true);
		elapseDuration.setTextColor(durationTextColor);
		elapseDuration.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams elapseDurationLp = new RelativeLayout.LayoutParams((int) measures.getSeekbarDurationBgWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
		elapseDurationLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		elapseDurationLp.addRule(RelativeLayout.CENTER_VERTICAL);

		seekbarContainer.addView(elapseDuration,elapseDurationLp);

		//totalDuration
		totalDuration = new TextView(getActivity());
		totalDuration.setId(R.id.play_total);
		totalDuration.setText(DurationFormatUtils.formatISO(0L));
		totalDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
		totalDuration.setTextColor(durationTextColor);
		totalDuration.setBackgroundResource(R.drawable.duration_right_states);
		elapseDuration.setClickable(true);
		totalDuration.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams totalDurationLp = new RelativeLayout.LayoutParams((int) measures.getSeekbarDurationBgWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
		totalDurationLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		totalDurationLp.addRule(RelativeLayout.CENTER_VERTICAL);
		seekbarContainer.addView(totalDuration, totalDurationLp);
		
		//seekbar
		seekbar = new SeekBar(getActivity());
		// A maximum of 100 makes progress a percentage; onProgressChanged and the cached-audio
		// branch of the loaded broadcast rely on this scale.
		seekbar.setMax(100);
		seekbar.setOnSeekBarChangeListener(this);
		seekbar.setMinimumHeight((int) Measures.getInstance(getActivity()).getBottomPlayCtlBtnHeight());
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		seekbar.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.seekbar_padding), 0, getResources().getDimensionPixelOffset(R.dimen.seekbar_padding));
		// Bounds of the first progress drawable are copied to a fresh copy of the same resource,
		// so the replacement keeps the same layout area.
		Rect bounds = seekbar.getProgressDrawable().getBounds();
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		seekbar.getProgressDrawable().setBounds(bounds);
		
		Drawable handleDrawable = getResources().getDrawable(R.drawable.seekbar_handle);
		int thumbWidth = handleDrawable.getIntrinsicWidth();
		
		
		// The handle resource must be a bitmap drawable for this cast; it is scaled to the button
		// height minus an offset to form the thumb.
		Bitmap handleBitmap = ((BitmapDrawable)handleDrawable).getBitmap();
		Bitmap thumb = Bitmap.createScaledBitmap(handleBitmap, thumbWidth, (int) measures.getBottomPlayCtlBtnHeight()- getResources().getDimensionPixelOffset(R.dimen.ctrl_height_offset), false);
		seekbar.setThumb(new BitmapDrawable(getResources(), thumb));
		seekbar.setThumbOffset(0);
		seekbar.setProgress(0);
		
        RelativeLayout.LayoutParams seekbarLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        seekbarLp.addRule(RelativeLayout.RIGHT_OF, R.id.play_duration);
        seekbarLp.addRule(RelativeLayout.LEFT_OF, R.id.play_total);
        seekbarContainer.addView(seekbar, seekbarLp);

        addBottomPlayCtlNonTouchable();
	}

	/**
	 * Blocks wheel touches across the full width of the bottom bar; with screen height 1920 and
	 * bar height 160 the region is y 1760..1920.
	 */
	private void addBottomPlayCtlNonTouchable() {
		Measures measures = Measures.getInstance(getActivity());
		float sw = measures.getScreenWidth();
		float sh = measures.getScreenHeight();
		Region ctlRegion = new Region(0, (int) (sh - measures.getBottomPlayCtlHeight()),
				(int) sw, (int) sh);
		massiveWheel.addNonTouchable(MassiveWheelWidget.NonTouchables.SEEK_BAR, ctlRegion);
	}

	/**
	 * Covers the left half of the central control plus padding around it. With pivot (1080, 800),
	 * control size 200 and padding 20, the region is left 960, top 680, right 1080, bottom 920.
	 */
	private void addCentralPlayNonTouchable() {
		Measures measures = Measures.getInstance(getActivity());
		int touchPadding = getResources().getDimensionPixelOffset(R.dimen.touch_padding);
		Region ctlRegion = new Region((int) (measures.getWheelPivot().x
				- measures.getCentralPlayCtlDimens() / 2 - touchPadding),
				(int) (measures.getWheelPivot().y
						- measures.getCentralPlayCtlDimens() / 2 - touchPadding), (int) (measures
						.getWheelPivot().x), (int) (measures.getWheelPivot().y
						+ measures.getCentralPlayCtlDimens() / 2 + touchPadding));
		massiveWheel.addNonTouchable(MassiveWheelWidget.NonTouchables.CENTRAL_PLAY, ctlRegion);
	}
 
	/**
	 * setChecked calls onCheckedChanged when the value changes, so this method can also send
	 * PLAY_RESUME or PLAY_PAUSE to the service as well as switching the icon.
	 */
	private void setPlayToggleStates() {
		if (appState == StartActivity.AppStates.PLAYING) {
			playToggleButton.setChecked(true);
			playToggleButton.setBackgroundResource(R.drawable.ic_pause);
		} else{
			playToggleButton.setChecked(false);
			playToggleButton.setBackgroundResource(R.drawable.ic_play);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.bottom_ctl_next) {
			sendMessage(Message.obtain(null, PlayerService.PlayerMessages.PLAY_NEXT.ordinal()));
		} else if (id == R.id.bottom_ctl_share) {
			slidingMenuHandler.handleSlidingMenuMessages(
					StartActivity.SlidingMenuMessages.SHOW_EXT, null);
		} else if (id == R.id.controllerBg) {
			playToggleButton.setChecked(!playToggleButton.isChecked());
		}
		
	}

	/**
	 * Unbinds before stopping the service, then removes every receiver; with retain-instance this
	 * runs only when the fragment is really destroyed.
	 */
	@Override
	public void onDestroy() {
		getActivity().unbindService(serviceConnection);
		getActivity().stopService(playerServiceIntent);
		unRegisterReceivers();
		super.onDestroy();
	}

	/**
	 * On connect the messenger is created and the playing state requested straight away, since
	 * requests sent before the binding were dropped.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceMessenger = new Messenger(service);
			sendMessage(Message.obtain(null, PlayerService.PlayerMessages.GET_PLAYING_STATE.ordinal()));
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceMessenger = null;
		}
	};

	/**
	 * Handles replies from the service on the main thread. Both what and arg1 are read as
	 * PlayerMessages ordinals for every reply, so the service must put a valid ordinal in arg1
	 * even for messages other than SET_PLAYING_STATE.
	 */
	private final Messenger responder = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message message) {
			PlayerService.PlayerMessages msg = PlayerService.PlayerMessages.values()[message.what];
			PlayerService.PlayerMessages data = PlayerService.PlayerMessages.values()[message.arg1];
			// PLAY marks the screen as playing; PAUSE marks it paused and disables the bottom
			// controls; other states leave appState as it was.
			if (msg == PlayerService.PlayerMessages.SET_PLAYING_STATE) {
				if (data == PlayerService.PlayerMessages.PLAYING_STATE_PLAY) {
					appState = StartActivity.AppStates.PLAYING;
					
				} else if (data == PlayerService.PlayerMessages.PLAYING_STATE_PAUSE) {
					appState = StartActivity.AppStates.PAUSED;
					disableBottomControl();
				}
				
				// The reply can carry the current item; arg2 holds its super category id, and the
				// UI is refreshed only for an id above 0 with a non-empty parent title.
				if(message.obj != null && AudioUIControlParams.class.isInstance(message.obj)){
					AudioUIControlParams  params = (AudioUIControlParams) message.obj;
					String parentTitle = params.getParentTitle();
					String audioTitle = params.getAudioTitle();
					inPlayingAudioId = params.getAudioId();
					int duration = params.getAudioDuration();
					
					int superCategoryId = message.arg2;
					if(superCategoryId > 0 && parentTitle != null && !parentTitle.isEmpty()){
						
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
						boolean playTriggeredByAlarm = sp.getBoolean("playTriggeredByAlarm", false);
						// After an alarm start the wheel is moved to the playing item,
						// notifications are refreshed, and the flag is cleared so later replies do
						// not move the wheel again.
						if(playTriggeredByAlarm){
							
							massiveWheel.setInPlayingSuperCategory(superCategoryId);
							massiveWheel.setInSelectionSuperCategory(startMenu.getCurSuperCategory().getId());
							massiveWheel.setInSelectionPetal(parentTitle);
							massiveWheel.setInPlayingAudioTitle(audioTitle);
							massiveWheel.setDataWithStartPoint(parentTitle);
							try {
								setNotificationsForWheel();
							} catch (SQLException e) {
								e.printStackTrace();
							}
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("playTriggeredByAlarm", false);
							editor.apply();
						}
						enableBottomControl();
						// The service's playlist is read directly; with fewer than 2 items there
						// is nothing to skip to.
						if(PlayerService.readOnlyPlayList.size() < 2){
							nextBtn.setEnabled(false);
						}
						
						// A playlist starting with a TTS item cannot be seeked.
						if(PlayerService.readOnlyPlayList.size() > 0 && TTSAudio.class.isInstance(PlayerService.readOnlyPlayList.getAudioAt(0))){
							seekbar.setEnabled(false);
						}
						totalDuration.setText(DurationFormatUtils.formatISO(duration));
  					}
				} else if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("playTriggeredByAlarm", false)){
					// The alarm found nothing to resume (a cold start): the selected petal plays,
					// and the flag is read and cleared above once it does.
					massiveWheel.tapOnPetal(null);
				}
				
				// Runs for every SET_PLAYING_STATE reply, so the toggle follows the service even
				// when no item data came with it.
				setPlayToggleStates();
			} else {
				super.handleMessage(message);
			}
		}
	});

	/**
	 * Empty titles are the padding petals from setListForWheel and are ignored. The Wi-Fi to
	 * mobile warning does not stop playback, and exceptions from the lookup are printed and
	 * dropped.
	 */
	@Override
	public void onPetalClicked(String title) {
		if(title == null || title.isEmpty()){
			return;
		}
		Context context = getActivity();
		if(NetworkUtils.pollWifiToMobileState(getActivity())){
			DialogUtils.showNoticeAlert(context,
					context.getString(R.string.wifi_to_mobile_text), mainContentPannel);
		}
		
		try {
			handleTappedOnPetal(title);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * Resolves the tapped title to a category (NEWS, MUSIC) or a channel (ENTERTAINMENT, NOVEL),
	 * records its play type for onRemoteResultSuccess, builds a comma-separated id list and
	 * requests the first page of audios. A TTS category requests TTS audio instead and returns
	 * early. get(0) throws when no row has this name.
	 */
	private void handleTappedOnPetal(String title) throws SQLException {
		massiveWheel.setInSelectionPetal(title);
		
		int parentId = -1;
		int superCategoryId = startMenu.getCurSuperCategory().getId();
		StringBuilder idsParam = new StringBuilder();
		
		if (superCategoryId == SuperCategory.Types.MUSIC || superCategoryId == SuperCategory.Types.NEWS) {
			QueryBuilder<ChannelCategory, Integer> queryBuilder = getDb().getChannelCategoryDao().queryBuilder();
			ChannelCategory channelCategory = queryBuilder.where().eq("name", title).query().get(0);
			parentId = channelCategory.id;
			currentPlayType = channelCategory.playType;
			if(currentPlayType == MassiveWheelWidget.PlayTypes.TTS){
				RemoteExecutor remote = new RemoteExecutor(getActivity(), this);
				remote.requestTTSAudios();
				return;
			}
			if(superCategoryId == SuperCategory.Types.NEWS){
				// ALL_IN_HIDE plays the subscribed news channels minus the channels belonging to
				// categories 110, 109 and 111; subscriptions [4, 9, 12] with 9 in those categories
				// give "4,12".
				if(currentPlayType == MassiveWheelWidget.PlayTypes.ALL_IN_HIDE){
					
					List<Integer> ids = SubscriptionManager.getListForNews(getActivity());
					List<ChannelCategory> excludedChannelCategories = Lists.<ChannelCategory>newMutableEmptyList();
					excludedChannelCategories.add(getDb().getChannelCategoryDao().queryForId(110));
					excludedChannelCategories.add(getDb().getChannelCategoryDao().queryForId(109));
					excludedChannelCategories.add(getDb().getChannelCategoryDao().queryForId(111));
					List<Integer> excludedChannleIds = Lists.<Integer>newMutableEmptyList();
					for(ChannelCategory channelCat:excludedChannelCategories){
						for(Channel channel:channelCat.getChannels()){
							if(!excludedChannleIds.contains(channel.id)){
								excludedChannleIds.add(channel.id);
							}
						}
					}
					
					ids.removeAll(excludedChannleIds);
					Integer[] idsInArray = ids.toArray(new Integer[ids.size()]);
					String idsString = TextUtils.join(",", idsInArray);
					idsParam.append(idsString);
				}
				else{
					// Other news categories use the subscribed channels inside the tapped
					// category; with none subscribed there, every channel of the category is used,
					// so the request is never made with an empty id list when the category has
					// channels.
					ArrayList<Integer> ids = Lists.<Integer>newMutableEmptyList();
					for(Integer id: SubscriptionManager.getListForNews(getActivity())){
						Channel channel = getDb().getChannelDao().queryForId(id);
						if(channel != null && channel.categoryId == channelCategory.id){
							ids.add(id);
						}
					}
					
					if(ids.size() == 0){
						for(Channel channel:channelCategory.getChannels()){
							ids.add(channel.id);
						}
					}
					
					
					Integer[] idsInArray = ids.toArray(new Integer[ids.size()]);
					idsParam.append(TextUtils.join(",", idsInArray));
				}
			}else if(superCategoryId == SuperCategory.Types.MUSIC){
				// MUSIC ignores subscriptions and requests every channel of the category.
				ArrayList<Integer> ids = Lists.<Integer>newMutableEmptyList();
				for(Channel channel:channelCategory.getChannels()){
					ids.add(channel.id);
				}
				Integer[] idsInArray = ids.toArray(new Integer[ids.size()]);
				idsParam.append(TextUtils.join(",", idsInArray));
			}
			
			//umeng analytics
			MobclickAgent.onEvent(getActivity(), StartActivity.PriraviaAnalysis.PlayAudioByCategory.name(), String.valueOf(parentId));
			
		} else if (superCategoryId == SuperCategory.Types.ENTERTAINMENT || superCategoryId == SuperCategory.Types.NOVEL) {
			QueryBuilder<Channel, Integer> builder = getDb().getChannelDao().queryBuilder();
			
			List<Channel> channels = builder.where().eq("name", title).query();
			Channel channel = channels.get(0);
			
			parentId = channel.id;
			currentPlayType = channel.playType;
			// ENTERTAINMENT and NOVEL petals are single channels, so the id list holds one id.
			idsParam.append(channel.id);
			
			//umeng analytics
			MobclickAgent.onEvent(getActivity(), StartActivity.PriraviaAnalysis.PlayAudioByChannel.name(), String.valueOf(parentId));
		} 
		
		// Analytics event carrying the hour of the day at which playback was requested.
		int hours = GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY);
		HashMap<String, String> hoursMap = new HashMap<String, String>();
		hoursMap.put(StartActivity.PriraviaAnalysis.hours.name(), String.valueOf(hours));
		MobclickAgent.onEvent(getActivity(), StartActivity.PriraviaAnalysis.SumPlayDuration2.name(), hoursMap);
		
		// Page size comes from the paging manager for this parent id; the request starts at offset
		// 0.
		int pageSize = ListPagingManager.getInstance(getActivity(), parentId).getPageSize();
		RemoteExecutor remote = new RemoteExecutor(getActivity(), this);
		// ENTERTAINMENT and NOVEL order by audioOrder and differ in the boolean argument; NEWS and
		// MUSIC order by updatedAt with true.
		if(superCategoryId == SuperCategory.Types.ENTERTAINMENT){
			StreamingAudioRequestParams parmas = new StreamingAudioRequestParams(
					parentId, superCategoryId, idsParam.toString(), "audioOrder", true, 0, pageSize);
			remote.requestStreamingAudios(parmas);
		}else if(superCategoryId == SuperCategory.Types.NOVEL){
			StreamingAudioRequestParams parmas = new StreamingAudioRequestParams(
					parentId, superCategoryId, idsParam.toString(), "audioOrder", false, 0, pageSize);
			remote.requestStreamingAudios(parmas);
		}else if(superCategoryId == SuperCategory.Types.NEWS){
			StreamingAudioRequestParams parmas = new StreamingAudioRequestParams(
					parentId, superCategoryId, idsParam.toString(), "updatedAt", true, 0, pageSize);
			remote.requestStreamingAudios(parmas);
		}else if(superCategoryId == SuperCategory.Types.MUSIC){
			StreamingAudioRequestParams parmas = new StreamingAudioRequestParams(
					parentId, superCategoryId, idsParam.toString(), "updatedAt", true, 0, pageSize);
			remote.requestStreamingAudios(parmas);
		}
	}

	@Override
	public void onPrimaryMenuClicked(int catId) {
		// The chosen super category replaces the page without opening the menus; a database error
		// leaves the current page.
		try {
			SuperCategory chosenSuperCategory = getDb()
					.getSuperCategoryDao().queryForId(catId);
			setPage(chosenSuperCategory, false);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onSubscribeMenuClicked() {
		slidingMenuHandler.handleSlidingMenuMessages(
				StartActivity.SlidingMenuMessages.SHOW_NEWS_SUBSCRIPTION, null);
	}

	@Override
	public void onCachedAudiosMenuClicked() {
		// Each page has its own cache view: NEWS the offline list, NOVEL the category list,
		// ENTERTAINMENT the downloaded cached audios; MUSIC opens nothing.
		int superCatId = startMenu.getCurSuperCategory().getId();
		if(superCatId == SuperCategory.Types.NEWS){
			slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.SHOW_OFFLINE_MODE_LIST, null);
		}else if(superCatId == SuperCategory.Types.NOVEL){
			slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.SHOW_NOVEL_CAT_LIST, null);
		}else if(superCatId == SuperCategory.Types.ENTERTAINMENT){
			List<AudioCached> audios = Lists.<AudioCached>newMutableEmptyList();
			try {
				// Only rows with DOWNLOADED status are listed; on a database error the empty list
				// is passed on.
				audios = getDb().getAudioCachedDao().queryBuilder().where().eq("superCategoryId", SuperCategory.Types.ENTERTAINMENT).and()
						.eq("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal()).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			StreamingAudio[] audiosArray = audios.toArray(new StreamingAudio[audios.size()]);
			Pair<StreamingAudio[], String> pair = new Pair<StreamingAudio[], String>(
					audiosArray, null);
			slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.SHOW_ENTERTAINMENT_CACHE_LIST, pair);
		}
		
	}

	@Override
	public void onCustomizeMenuClicked() {
		// Only ENTERTAINMENT and NOVEL have a customization page, and it opens after a channel
		// sync.
		int catId = startMenu.getCurSuperCategory().getId();
		if (catId == SuperCategory.Types.ENTERTAINMENT) {
			syncChannel(SYNC_CHANNEL_FOR_ENTERTAINMENT);
		} else if (catId == SuperCategory.Types.NOVEL) {
			syncChannel(SYNC_CHANNEL_FOR_NOVEL);
		}
	}

	/**
	 * The waiting thread runs off the main thread and posts the given code to the handler, which
	 * opens the page on the main thread. A sync answered after 2 s opens it after about 2 s, and
	 * an unanswered one after 10 s; an interrupt opens nothing.
	 */
	private void syncChannel(final int sync) {
		// wait up to 10 seconds for the channel sync, then open the customization page; the latch
		// is made before the request goes out, so even a reply that comes at once finds it
		syncLatch = new CountDownLatch(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					syncLatch.await(10, TimeUnit.SECONDS);
					handler.sendMessage(Message.obtain(handler, sync));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		RemoteExecutor remote = new RemoteExecutor(getActivity(), this);
		remote.syncChannels();
	}

	/**
	 * Created on the thread that constructs the fragment, so its messages, including those posted
	 * by syncChannel's thread, are handled on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Context ctx;
			if (context == null) {
				ctx = getActivity();
			} else {
				ctx = context;
			}
			switch (msg.what) {
			// Reminder shown when the app is in offline mode.
			case SHOW_OFFLINE_PROMPT:
				boolean isOffline =PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("offlineMode", false);
				if(isOffline){
					DialogUtils.showNoticeAlert(ctx,
							ctx.getString(R.string.offline_mode_text), mainContentPannel);
				}
				break;
			case SHOW_APP_NOTIFICATION:
				// Shows the stored notification text when one is saved; the empty default shows
				// nothing.
				String notification = PreferenceManager.getDefaultSharedPreferences(ctx).getString("appNotification", "");
				if(!notification.isEmpty()){
					DialogUtils.showNoticeAlert(ctx,
							notification, mainContentPannel);
				}
				break;
			case SYNC_CHANNEL_FOR_ENTERTAINMENT:
				slidingMenuHandler
						.handleSlidingMenuMessages(
								StartActivity.SlidingMenuMessages.SHOW_ENTERTAINMENT_CUSTOMIZATION,
								null);
				break;
			case SYNC_CHANNEL_FOR_NOVEL:
				slidingMenuHandler
						.handleSlidingMenuMessages(
								StartActivity.SlidingMenuMessages.SHOW_NOVEL_CUSTOMIZATION,
								null);
				break;
			}
		}
	};

	@Override
	public void onStartMenuClicked() {
		startMenu.notifyMenuChange();
	}

	@Override
	public void onSettingMenuClicked() {
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.SHOW_SETTINGS, null);

	}

	/**
	 * Both menu regions are removed first and re-added only for menus that are open, so closed
	 * menus stop blocking wheel touches; w and h come from the start menu's current size.
	 */
	@Override
	public void onNonTouchableChanged(int w, int h) {
		massiveWheel
				.removeNonTouchable(MassiveWheelWidget.NonTouchables.PRIMARY_MENUS);
		massiveWheel
				.removeNonTouchable(MassiveWheelWidget.NonTouchables.SUB_MENUS);
		addPrimaryNonTouchable(h);
		addSubmenuNonTouchable(w);
	}

	/**
	 * Sets retain-instance so the fragment and its state survive configuration changes; the root
	 * and content panel are reused when already inflated, the controls are initialized, and the
	 * app notification is requested.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRetainInstance(true);
		if(aboveView == null){
			aboveView = (ViewGroup) inflater.inflate(R.layout.above_view,
				container, false);
		}
		
		if(mainContentPannel == null){
			mainContentPannel = (ViewGroup) aboveView.findViewById(R.id.contentContainer);
		}
		
		initAboveView(inflater.getContext());
		getAppNotification(inflater.getContext());
		
		return aboveView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Play with an empty service playlist starts the selected petal through the wheel; play
		// with items (or no playlist object) resumes; unchecking pauses.
		if(isChecked){
			if(PlayerService.readOnlyPlayList != null && PlayerService.readOnlyPlayList.isEmpty()){
				massiveWheel.tapOnPetal(null);
			}else{
				sendMessage(Message
						.obtain(null, PlayerService.PlayerMessages.PLAY_RESUME.ordinal()));
			}
		}else{
			sendMessage(Message
					.obtain(null, PlayerService.PlayerMessages.PLAY_PAUSE.ordinal()));
		}
	}

	/**
	 * Blocks wheel touches over the start menu button: from the origin to the button size plus the
	 * left and top margins.
	 */
	private void addStartMenuNonTouchable(Context ctx) {
		Measures measures = Measures.getInstance(getActivity());
		int marginTop = ctx.getResources().getDimensionPixelSize(
				R.dimen.start_menu_margin_top);
		int marginLeft = ctx.getResources().getDimensionPixelOffset(
				R.dimen.start_menu_margin_left);
		int startMenuDimens = (int) measures.getPrimaryMenuBtnDimens();
		Region startMenuRegion = new Region(0, 0, startMenuDimens + marginLeft,
				startMenuDimens + marginTop);
		massiveWheel
				.addNonTouchable(MassiveWheelWidget.NonTouchables.START_MENU, startMenuRegion);
	}

	/**
	 * With primary button size 120, left margin 16, top margin 24, padding 20 and open-menu height
	 * 600, the region is (0, 0, 156, 644).
	 */
	private void addPrimaryNonTouchable(int h) {
		Measures measures = Measures.getInstance(context == null ? getActivity() : context);
		int marginTop = getResources().getDimensionPixelSize(
				R.dimen.start_menu_margin_top);
		int marginLeft = getResources().getDimensionPixelOffset(
				R.dimen.start_menu_margin_left);
		int touchPadding = getResources().getDimensionPixelOffset(R.dimen.touch_padding);
		
		if (startMenu.primaryMenusOpen()) {
			// primary menus ontouch handle
			int primaryMenuDimens = (int) measures.getPrimaryMenuBtnDimens();
			Region primaryMenusRegion = new Region(0, 0, primaryMenuDimens
					+ marginLeft + touchPadding, h + marginTop + touchPadding);
			massiveWheel.addNonTouchable(MassiveWheelWidget.NonTouchables.PRIMARY_MENUS,
					primaryMenusRegion);
		}
	}

	/**
	 * Width w is the open submenu row's width; the height is one submenu button plus the top
	 * margin and padding.
	 */
	private void addSubmenuNonTouchable(int w) {
		Measures measures = Measures.getInstance(getActivity());
		int marginTop = getResources().getDimensionPixelSize(
				R.dimen.start_menu_margin_top);
		int marginLeft = getResources().getDimensionPixelOffset(
				R.dimen.start_menu_margin_left);
		int touchPadding = getResources().getDimensionPixelOffset(R.dimen.touch_padding);
		if (startMenu.subMenusOpen()) {
			// submenus ontouch handle
			int subMenusheight = (int) measures.getSubMenuBtnHeight();
			Region subMenusRegion = new Region(0, 0, w + marginLeft + touchPadding,
					subMenusheight + marginTop + touchPadding);
			massiveWheel.addNonTouchable(MassiveWheelWidget.NonTouchables.SUB_MENUS,
					subMenusRegion);
		}
	}

	/**
	 * Receives results from the pages opened through the sliding menu and turns them into playback
	 * or wheel refreshes.
	 */
	@Override
	public void handleSlidingMenuMessages(StartActivity.SlidingMenuMessages message,
			Object data) {
		
		switch (message) {
		case IN_LIST_RESULT:
			// Data is a pair of audio array and request parameters; the first audio must exist. An
			// isolated audio first moves the wheel to its parent petal, then the array is copied
			// into a list and played.
			if(data != null){
				StreamingAudioRequestParams params = ((Pair<StreamingAudio[], StreamingAudioRequestParams>) data).second;
				StreamingAudio[] toPlayAudios = ((Pair<StreamingAudio[], StreamingAudioRequestParams>) data).first;
				Audio firstAudio = toPlayAudios[0];
				if(IsolatedAudio.class.isInstance(firstAudio)){
					IsolatedAudio audio = (IsolatedAudio) firstAudio;
					int parentId = audio.getParentId();
					int superCategoryId = audio.getSuperCategoryId();
					setHighlightForIsolatedAudio(parentId, superCategoryId);
				}
				
				ArrayList<StreamingAudio> audiosToPlay = new ArrayList<StreamingAudio>(Arrays.asList(toPlayAudios));
				sendMessage(Message.obtain(null, PlayerService.PlayerMessages.PLAY_FILE.ordinal(), new Pair<ArrayList<StreamingAudio>, StreamingAudioRequestParams>(audiosToPlay, params)));
			}
			break;
		case SET_PAGE:
			// Returns to the super category of the loaded audio; the break inside the try skips
			// the landing page, and a database error falls through to it.
			if(inPlayingSuperCat != -1){
				try {
					SuperCategory sc = getDb().getSuperCategoryDao().queryForId(inPlayingSuperCat);
					setPage(sc, false);
					break;
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
			}
			// Nothing has played yet, so the NEWS landing page opens with its menus and the
			// delayed prompts.
			setLandingPage(true);
			break;
		case EXT_MODE_RESULT:
			// These three results change NEWS subscriptions or modes, so the NEWS petal list is
			// rebuilt.
			setListForWheel(SuperCategory.getSuperCategoryById(SuperCategory.Types.NEWS, getDb()));
			break;
		case OFFLINE_MODE_RESULT:
			setListForWheel(SuperCategory.getSuperCategoryById(SuperCategory.Types.NEWS, getDb()));
			break;
		case NEWS_SUBSCRIPTION_RESULT:
			setListForWheel(SuperCategory.getSuperCategoryById(SuperCategory.Types.NEWS, getDb()));
			break;
		case ENTERTAINMENT_CUSTOMIZATION_RESUSLT:
			setListForWheel(SuperCategory.getSuperCategoryById(SuperCategory.Types.ENTERTAINMENT, getDb()));
			// The subscription tip is a one-off notice keyed per page, so it does not repeat once
			// shown.
			DialogUtils.showOneOffNoticeAlert(getActivity(),
					"entertainmentSubTip",
					getActivity().getResources().getString(
							R.string.subscription_prompt), mainContentPannel);
			break;
		case NOVEL_CUSTOMIZATION_RESULT:
			setListForWheel(SuperCategory.getSuperCategoryById(SuperCategory.Types.NOVEL, getDb()));
			DialogUtils.showOneOffNoticeAlert(getActivity(),
					"novelSubTip",
					getActivity().getResources().getString(
							R.string.subscription_prompt), mainContentPannel);
			break;
		case SETTINGS_RESULT:
			// Settings can change offline mode, so the current page's petals are rebuilt.
			int superCatId = startMenu.getCurSuperCategory().getId();
			setListForWheel(SuperCategory.getSuperCategoryById(superCatId, getDb()));
			
			break;
		default:
			break;
		}

	}

	/**
	 * Switches to the audio's super category and selects its parent petal, found by category id
	 * for NEWS and MUSIC or by channel id for ENTERTAINMENT and NOVEL; an unknown parent leaves
	 * the title empty.
	 */
	private void setHighlightForIsolatedAudio(int parentId, int superCategoryId) {
		try {
			SuperCategory cs = SuperCategory.getSuperCategoryById(superCategoryId, getDb());
			setPage(cs, false);
			
			String parentTitle = "";
			
			if(superCategoryId == SuperCategory.Types.NEWS || superCategoryId == SuperCategory.Types.MUSIC){
				ChannelCategory channelCategory = getDb().getChannelCategoryDao().queryForId(parentId);
				if(channelCategory != null){
					parentTitle = channelCategory.name;
				}
				
			}else if(superCategoryId == SuperCategory.Types.ENTERTAINMENT || superCategoryId == SuperCategory.Types.NOVEL){
				Channel channel = getDb().getChannelDao().queryForId(parentId);
				if(channel != null){
					parentTitle = channel.name;
				}
			}
			
			massiveWheel.setInSelectionSuperCategory(superCategoryId);
			massiveWheel.setInSelectionPetal(parentTitle);
			massiveWheel.setDataWithStartPoint(parentTitle);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int percentage,
			boolean fromUser) {
		// While dragging, the elapsed text previews the target time: duration × percent / 100,
		// rounded up and capped at the duration. A duration of 245000 at 33% shows 80850.
		if(fromUser){
			float seekPos = (float)inPlayingAudioDuration * percentage / 100;
			int progressInRaw = (int) FloatMath.ceil(seekPos);
			progressInRaw = progressInRaw > inPlayingAudioDuration ? inPlayingAudioDuration:progressInRaw;
			String seekToDurationStr = DurationFormatUtils
					.formatISO(progressInRaw);
			elapseDuration.setText(seekToDurationStr);
		}
		
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Service progress updates stop during the drag so they do not move the thumb under the
		// finger.
		unRegisterReceiverInternal(onProgressReceiver);
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// The bar stays disabled until the seek-complete broadcast re-enables it and restores
		// progress updates; arg1 is the percentage on the 0..100 scale.
		seekBar.setEnabled(false);
		int seekToProgress = seekBar.getProgress();
		Message message = Message
				.obtain(handler, PlayerService.PlayerMessages.PLAY_SEEK.ordinal(),
						seekToProgress, 0, false);
		sendMessage(message);
		
	}

	@Override
	public void onRemoteRequestCancel(RemoteExecutor.RemoteCallbackEvent event) {
		DialogUtils.hideLoadingBox();

	}

}
