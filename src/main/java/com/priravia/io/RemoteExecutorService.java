/*
 * Runs remote sync and fetch requests on the IntentService worker thread, one intent at a time,
 * choosing the work from the intent's action name mapped to RemoteActions. Most cases fetch JSON
 * through HttpHelper and parse it with the shared Jackson factory. Results go to ORMLite tables,
 * SharedPreferences or NotificationManager, and outcomes are reported through the intent's
 * ResultReceiver as SUCCESS or FAILURE plus a message id. Category and channel syncs compare an
 * MD5 of the response with the hash stored for that action, so an unchanged payload skips the
 * table rewrite. The database helper is acquired lazily by getHelper and released in onDestroy.
 */
package com.priravia.io;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.priravia.R;
import com.priravia.downloader.DownloadManager;
import com.priravia.io.RemoteExecutor.RemoteActions;
import com.priravia.object.AppNotification;
import com.priravia.object.AudioCached;
import com.priravia.object.Channel;
import com.priravia.object.ChannelCategory;
import com.priravia.object.DatabaseHelper;
import com.priravia.object.DatetimeComparator;
import com.priravia.object.NotificationManager;
import com.priravia.object.RemoteSyncStatus;
import com.priravia.object.StartStates;
import com.priravia.object.StreamingAudio;
import com.priravia.object.SubscriptionManager;
import com.priravia.object.SuperCategory;
import com.priravia.utils.DigestUtils;
import com.priravia.utils.Lists;
import com.priravia.utils.NetworkUtils;
import com.priravia.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Your app should contain a service which you create to handle communications (by <b>subclassing
 * IntentService</b>).
 * 
 */
public class RemoteExecutorService extends IntentService {

	/**
	 * Endpoints read by onHandleIntent; query parameters are appended there with String.format
	 * rather than stored here.
	 */
	private static final String INDIVIDULE_AUDIO_PATH = "http://www.audio-app.example/app/audioFile/showbyid.php";
	private static final String CHANNEL_PATH = "http://www.audio-app.example/app/channel/list";
	private static final String CHANNEL_CATEGORY_PATH = "http://www.audio-app.example/app/channelcategory/list";
	private static final String AUDIO_PATH = "http://www.audio-app.example/app/audioFile/list";
	private static final String SYS_CONFIG_PATH = "http://www.audio-app.example/app/sysconfig/";
	
	private static final String NOTIFICATION_PATH = "http://www.audio-app.example/app/android_notification/list";
	
	private static final String TAG = RemoteExecutorService.class.getName();
	/**
	 * Result codes passed to ResultReceiver.send; the matching message id travels in the bundle
	 * under "messageCode".
	 */
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;

	private DatabaseHelper databaseHelper;
	/**
	 * Created once in the constructor and reused for every parser this service builds.
	 */
	private JsonFactory jsonFactory;

	public RemoteExecutorService() {
		super(TAG);
		initJsonFactory();
	}

	private void initJsonFactory(){
		jsonFactory = new JsonFactory();
	}

	/**
	 * Records the hash of the last payload applied for an action, so the next sync of the same
	 * action can tell whether the server data changed. createOrUpdate writes one row per call.
	 */
	private void setSyncStatus(RemoteActions syncAction, String newSyncHash) throws SQLException{
		RemoteSyncStatus status = new RemoteSyncStatus();
		status.setSyncAction(syncAction);
		status.setSyncHash(newSyncHash);
		getHelper().getRemoteSyncStatusDao().createOrUpdate(status);
	}

	/**
	 * Returns the stored payload hash for an action, looked up by the action's ordinal, or null
	 * before the first successful sync. A null result never equals a computed hash, so the first
	 * sync always applies.
	 */
	private String getLastSyncStatus(RemoteActions syncAction) throws SQLException {
		QueryBuilder<RemoteSyncStatus, Integer> qb = getHelper().getRemoteSyncStatusDao().queryBuilder();
		RemoteSyncStatus status = qb.where().eq("syncAction", syncAction.ordinal()).queryForFirst();
		// No stored status yet means there has been no sync
		if (status == null) {
			return null;
		}
		return status.getSyncHash();
	}

	/**
	 * Packs the outcome into a Bundle: the message id, the action ordinal, the request params and
	 * any returned audio list. Receivers tell actions apart by ordinal, and params lets a paging
	 * caller match a reply to its request. Both params and the list may be null.
	 */
	private void sendNotice(ResultReceiver receiver, int code, int messageCode, RemoteActions action,  
			RequestParams params, ArrayList<? extends Parcelable> retrunedAudios) {
		Bundle data = new Bundle();
		data.putInt("messageCode", messageCode);
		data.putInt("action", action.ordinal());
		data.putParcelable("params", params);
		data.putParcelableArrayList("audios", retrunedAudios);
		receiver.send(code, data);
	}

	/**
	 * This service runs on a background thread in a queue
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
    	ResultReceiver receiver = intent.getParcelableExtra("receiver");
    	String actionString = intent.getAction();
    	// valueOf runs before the try block, so an action string that matches no RemoteActions
    	// constant throws here and produces no FAILURE notice.
    	RemoteActions action = RemoteActions.valueOf(actionString);
		boolean offlineMode = intent.getBooleanExtra("offlineMode", false);
		// params is only read by REQUEST_STREAMING_AUDIOS, which needs it to be non-null.
		StreamingAudioRequestParams params = intent.getParcelableExtra("params");
		
		try {
			switch (action) {
			case SYNC_CHANNEL_CATEGORIES:
				JsonParser channelCategorySyncJsonParser = null;
				// Starts empty so that, when the bundled asset is used instead of the network, the
				// hash below is the MD5 of the empty string. A later network sync then produces a
				// different hash and rewrites the table.
				String channelCategorySyncJson = "";
				try {
					channelCategorySyncJson = HttpHelper.executeGet(this, CHANNEL_CATEGORY_PATH, RemoteActions.SYNC_CHANNEL_CATEGORIES.ordinal());
					channelCategorySyncJsonParser = jsonFactory.createJsonParser(channelCategorySyncJson);
				}catch(Exception ex){
					// A network or parse failure falls back to the bundled asset only on a new app
					// start. Otherwise the exception is rethrown and reported by the catch blocks
					// below.
					if(StartStates.isAppNewStart(this)){
						// Only use the local file when it is a newly installed app
						InputStream inputStream = getAssets().open("channelCategoryInit.txt");
						channelCategorySyncJsonParser = jsonFactory.createJsonParser(inputStream);
					}else{
						throw ex;
					}
				}
				String channelCategoryRemoteHash = DigestUtils.md5Hex(channelCategorySyncJson);
				String channelCategoryLocalHash = getLastSyncStatus(RemoteActions.SYNC_CHANNEL_CATEGORIES);
				if(channelCategorySyncJsonParser != null && !channelCategoryRemoteHash.equals(channelCategoryLocalHash)){
					// Need to sync if the json strings are different and the inputStream is well formed
					updateChannelCategoryFromJson(channelCategorySyncJsonParser);
					setSyncStatus(RemoteActions.SYNC_CHANNEL_CATEGORIES, channelCategoryRemoteHash);
					sendNotice(receiver, SUCCESS, R.id.channel_category_sync, RemoteActions.SYNC_CHANNEL_CATEGORIES, null, null);
				}else{
					sendNotice(receiver, SUCCESS, R.id.channel_category_up_to_date, RemoteActions.SYNC_CHANNEL_CATEGORIES, null, null);
				}
				break;
			case SYNC_CHANNELS:
				JsonParser channelSyncJsonParser = null;
				// Same empty-string rule as the category sync: an asset-based load is hashed as an
				// empty payload.
				String channelSyncJson = "";
				try {
					channelSyncJson = HttpHelper.executeGet(this, CHANNEL_PATH, RemoteActions.SYNC_CHANNELS.ordinal());
					channelSyncJsonParser = jsonFactory.createJsonParser(channelSyncJson);
				}catch(Exception ex){
					if(StartStates.isAppNewStart(this)){
						// Only use the local file when it is a newly installed app
						InputStream inputStream = getAssets().open("channelInit.txt");
						channelSyncJsonParser = jsonFactory.createJsonParser(inputStream);
					}else{
						throw ex;
					}
				}
				String channelRemoteHash = DigestUtils.md5Hex(channelSyncJson);
				String channelLocalHash = getLastSyncStatus(RemoteActions.SYNC_CHANNELS);
				if(channelSyncJsonParser != null && !channelRemoteHash.equals(channelLocalHash)){
					// Need to sync if the json strings are different and the inputStream is well formed
					updateChannelFromJson(channelSyncJsonParser);
					setSyncStatus(RemoteActions.SYNC_CHANNELS, channelRemoteHash);
					sendNotice(receiver, SUCCESS, R.id.channel_sync, RemoteActions.SYNC_CHANNELS, null, null);
				}else{
					sendNotice(receiver, SUCCESS, R.id.channel_up_to_date, RemoteActions.SYNC_CHANNELS, null, null);
				}
				break;
			case SYNC_SYS_CONFIG:
				String sysConfigSyncJson = HttpHelper.executeGet(this, SYS_CONFIG_PATH, 
						RemoteActions.SYNC_SYS_CONFIG.ordinal());
				String sysConfigRemoteHash = DigestUtils.md5Hex(sysConfigSyncJson);
				// No stored hash is read for this action, so any non-empty MD5 differs from "".
				// Whenever the GET succeeds, the config is rewritten and sys_config_sync is sent.
				String sysConfigLocalHash = "";
				if(!sysConfigRemoteHash.equals(sysConfigLocalHash)){
					// Need to sync if the json strings are different
					updateSysconfigFromJson(sysConfigSyncJson);
					setSyncStatus(RemoteActions.SYNC_SYS_CONFIG, sysConfigRemoteHash);
					sendNotice(receiver, SUCCESS, R.id.sys_config_sync, RemoteActions.SYNC_SYS_CONFIG, null, null);
				}else{
					sendNotice(receiver, SUCCESS, R.id.sys_config_up_to_date, RemoteActions.SYNC_SYS_CONFIG, null, null);
				}
				break;
			case ABORT_REQUEST:
				// -1 is the default when no requestCode extra was given; HttpHelper decides what
				// aborting that code means.
				int requestCode = intent.getIntExtra("requestCode", -1);
				HttpHelper.abortRequest(requestCode);
				break;
			case REQUEST_DOWNLOADING_LIST: {
				List<Integer> ids = Lists.newMutableEmptyList();
				// mapping from channelId to parentId,
				// used to set the parent id of the cached audios
				SparseIntArray parentIdMap = new SparseIntArray();
				String downloadListIdsParam = intent.getStringExtra("channelIds");
				
				// Input is "parentId-channelId" pairs joined by commas. For example,
				// "3-12,3-15,4-12" gives ids [12, 15] and parentIdMap {12: 3, 15: 3}. The repeated
				// channel 12 keeps its first parent, 3. A pair without a "-" or with a non-number
				// throws, and the generic catch reports unknown_error.
				String[] idsStr = TextUtils.split(downloadListIdsParam, ",");
				for(int i = 0; i < idsStr.length; i++){
					String[] parentIdAndChannelId = TextUtils.split(idsStr[i], "-");
					int parentId = Integer.valueOf(parentIdAndChannelId[0]);
					int channelId = Integer.valueOf(parentIdAndChannelId[1]);
					if(!ids.contains(channelId)){
						ids.add(channelId);
						parentIdMap.put(channelId, parentId);
					}
				}
				
				String idsParamStr = TextUtils.join(",", ids);
				// sec is 86400, so the server is asked for audios from the last day, newest first,
				// for the de-duplicated channel ids.
				String downloadListRequestUrl = String.format(
						"%s?channelIds=%s&sec=%d&orderByField=updatedAt&orderByType=DESC",
						AUDIO_PATH, idsParamStr, 24 * 60 * 60);	// NOTE: 1 day
				String downloadListResponseJson = HttpHelper.executeGet(this, downloadListRequestUrl, 
						RemoteActions.REQUEST_DOWNLOADING_LIST.ordinal());

				updateDownloadingUrlFromJson(downloadListResponseJson, parentIdMap);
				sendNotice(receiver, SUCCESS, R.id.audio_sync, RemoteActions.REQUEST_DOWNLOADING_LIST, null, null);
				break;
			}
			case REQUEST_SPLASH_IMAGE:
				// Nothing is sent to the receiver for this action. The download and the file write
				// happen later on the image loader's callback, after this case has returned.
				String imageURL = intent.getStringExtra("url");
				StorageUtils.mkdir(StorageUtils.SPLASH_FILE_ROOT);
				// Clear old splash images before saving the new one
				StorageUtils.deleteDirContent(new File(StorageUtils.SPLASH_FILE_ROOT));
				final File file = new File(StorageUtils.SPLASH_FILE_ROOT + "splash.png");
				ImageLoader.getInstance().loadImage(imageURL, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						try {
							// The PNG is written only when createNewFile actually made the file;
							// an existing splash.png is left untouched.
							if (!file.exists() && file.createNewFile()) {
								FileOutputStream fos = new FileOutputStream(file);
								loadedImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
								fos.close();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
				break;
			case REQUEST_APP_NOTIFICATION:
				// only request and overwrite SharedPreferences
				String notificationJson = HttpHelper.executeGet(this, NOTIFICATION_PATH, 
						RemoteActions.REQUEST_APP_NOTIFICATION.ordinal());
				// Fetches the app-wide notification list; no notice is sent to the receiver for
				// this action.
				handleAppNotificationJson(notificationJson);
				break;

			case REQUEST_INDIVIDULE_AUDIOS:
				String objectIdsString = intent.getStringExtra("objectIds");
				// The objectIds extra is inserted into the query string exactly as given.
				String path = String.format("%s?objectids=%s",
						INDIVIDULE_AUDIO_PATH, objectIdsString);
				String retJson = HttpHelper.executeGet(this, path, RemoteActions.REQUEST_INDIVIDULE_AUDIOS.ordinal());

				JsonParser individuleAudioJP = jsonFactory.createJsonParser(retJson);
				ArrayList<StreamingAudio> parsedList = StreamingAudio.jsonIn(this, individuleAudioJP);
				sendNotice(receiver, SUCCESS, R.id.audio_sync, RemoteActions.REQUEST_INDIVIDULE_AUDIOS, null, parsedList);
				break;
			case REQUEST_STREAMING_AUDIOS:
				String sorting = params.getSortingField();
				boolean isDesc = params.isDESC();
				// Offline mode is also used when the device has no connection, even if offlineMode
				// is false.
				boolean disconnected = NetworkUtils.isDisconnected(this);
				int offset = params.getStart();
				int pageSize = params.getNum();
				String sortType;
				if(params.isDESC())
					sortType = "DESC";
				else
					sortType = "ASC";
				if (offlineMode || disconnected) {
					int superCategoryId = params.getSuperCategoryId();
					int parentId = params.getParentId();
					// With superCategoryId -1, nothing is queried and no notice is sent, so the
					// caller gets no reply.
					if (superCategoryId != -1) {
						QueryBuilder<AudioCached, Integer> qb = getHelper().getAudioCachedDao().queryBuilder();
						qb.where().eq("superCategoryId", superCategoryId).and().eq("parentId", parentId).and().eq("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal());
						// Ascending is the inverse of isDesc. Up to pageSize rows by "order" are
						// returned, starting at the offset.
						qb.orderBy("order", !isDesc).limit((long)pageSize).offset((long)offset);

						// The result is cast to ArrayList because sendNotice takes an ArrayList of
						// Parcelables.
						ArrayList<AudioCached> localAudios = (ArrayList<AudioCached>) qb.query();
						sendNotice(receiver, SUCCESS, R.id.audio_sync, RemoteActions.REQUEST_STREAMING_AUDIOS, params, localAudios);
					}
				}else{
					String streamingAudioIdsParam = params.getChannelIds();
					// Example: channelIds "1,2", sorting "updatedAt", DESC, start 20, num 10 gives
					// "?channelIds=1,2&orderByField=updatedAt&orderByType=DESC&start=20&num=10"
					// after AUDIO_PATH.
					String streamingAudioRequestUrl = String.format("%s?channelIds=%s&orderByField=%s&orderByType=%s&start=%d&num=%d", AUDIO_PATH, streamingAudioIdsParam,
							sorting,
							sortType,
							offset,
							pageSize);
					String streamingAudioResponseJson = HttpHelper.executeGet(this, streamingAudioRequestUrl, RemoteActions.REQUEST_STREAMING_AUDIOS.ordinal());
					JsonParser jp = jsonFactory.createJsonParser(streamingAudioResponseJson);
					ArrayList<StreamingAudio> audiosList = StreamingAudio.jsonIn(this, jp);
					sendNotice(receiver, SUCCESS, R.id.audio_sync, RemoteActions.REQUEST_STREAMING_AUDIOS, params, audiosList);
				}
				break;
			case REQUEST_NOTIFICATION_STATUS:
				String notificationIdsParam = intent.getStringExtra("channelIds");
				int durationSince = intent.getIntExtra("durationSince", 0);
				
				// The offline branch appends to NotificationManager without clearing it first. The
				// online branch clears it inside updateNewAudiosFromJson before adding.
				if(offlineMode){
					int superCategoryId = intent.getIntExtra("superCategoryId", -1);
					int parentId = intent.getIntExtra("parentId", -1);
					if (superCategoryId != -1) {
						QueryBuilder<AudioCached, Integer> qb = getHelper().getAudioCachedDao().queryBuilder();
						// updatedAt is in milliseconds, durationSince in seconds: new means updated
						// within the last durationSince seconds.
						Where<AudioCached, Integer> where = qb.where().eq("superCategoryId", superCategoryId);
						// A parentId of -1 means no single parent: every parent counts.
						if (parentId != -1) {
							where.and().eq("parentId", parentId);
						}
						where.and().eq("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal()).and().gt("updatedAt", System.currentTimeMillis() - durationSince * 1000L);
						
						// Each cached audio is registered under every channel in its
						// comma-separated channel list. For example, "5,9" adds the audio id to
						// channels 5 and 9.
						List<AudioCached> audiosCached = qb.query();
						for(AudioCached cachedAudio : audiosCached){
							String idsStr = cachedAudio.getChannelIdsStr();
							String[] idList = TextUtils.split(idsStr, ",");
							for(int j = 0; j < idList.length; j++){
								int channelId = Integer.parseInt(idList[j]);
								NotificationManager.appendLatestAudioIdsByChannel(channelId, cachedAudio.getId());
							}
						}
					}
				}else {
					// Example: channelIds "5,9" and durationSince 3600 give
					// "?channelIds=5,9&sec=3600".
					String notificationRequestUrl = String.format("%s?channelIds=%s&sec=%s", AUDIO_PATH, notificationIdsParam, durationSince);
					String notificationResponseJson = HttpHelper.executeGet(this, notificationRequestUrl, RemoteActions.REQUEST_NOTIFICATION_STATUS.ordinal());
					updateNewAudiosFromJson(notificationResponseJson);
				}
				// Sent for both branches, including an offline request with superCategoryId -1
				// that queried nothing.
				sendNotice(receiver, SUCCESS, R.id.notification_status_updated, RemoteActions.REQUEST_NOTIFICATION_STATUS, null, null);
				break;
			default:
				break;
			}
		} catch (JsonParseException e) {
			sendNotice(receiver, FAILURE, R.id.json_error, action, params, null);
			e.printStackTrace();
		} catch (JSONException e) {
			sendNotice(receiver, FAILURE, R.id.json_error, action, params, null);
			e.printStackTrace();
		} catch (IOException e) {
			sendNotice(receiver, FAILURE, R.id.io_error, action, params, null);
			e.printStackTrace();
		} catch (SQLException e) {
			sendNotice(receiver, FAILURE, R.id.db_error, action, params, null);
			e.printStackTrace();
		} catch (Exception e) {
			sendNotice(receiver, FAILURE, R.id.unknown_error, action, params, null);
		} 
	}

	/**
	 * Prunes NEWS cache entries older than two days, then stores the freshly fetched audios as
	 * NEWS cache rows with a parent id looked up from parentIdMap.
	 */
	private void updateDownloadingUrlFromJson(String responseJson, final SparseIntArray parentIdMap)
			throws Exception {
		final Dao<AudioCached, Integer> dao = getHelper().getAudioCachedDao();
		
		// calculate outdated audios before deleting them
		long twoDaysAgoTimestamp = System.currentTimeMillis() - (1000 * 24 * 60 * 60 * 2);
		// The stale rows are read before deletion because their sourceUri is needed to find the
		// files on disk.
		List<AudioCached> outdatedNews = dao.queryBuilder().where().eq("superCategoryId", SuperCategory.Types.NEWS)
					.and().lt("cachedAt", twoDaysAgoTimestamp)
					.query();
		
		// remove the actual caches
		for (AudioCached outdated : outdatedNews) {
			// The file name comes from the source URL, so it matches the name the downloader gave
			// the cached audio.
			File file = new File(StorageUtils.FILE_ROOT + StorageUtils.getFileNameFromUrl(outdated.getSourceUri()));
			if(file.exists()){
				file.delete();
			}
		}
		
		// delete old entries from SQLite
		DeleteBuilder<AudioCached, Integer> deleteBuilder = dao.deleteBuilder();
		deleteBuilder.where().eq("superCategoryId", SuperCategory.Types.NEWS)
				.and().lt("cachedAt", twoDaysAgoTimestamp);
		deleteBuilder.delete();
		
		// insert new entries from refreshed server data
		JsonParser jp = jsonFactory.createJsonParser(responseJson);
		final ArrayList<StreamingAudio> audioList = StreamingAudio.jsonIn(this, jp);
		

		// All inserts run inside one callBatchTasks call instead of one database operation per
		// audio.
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for(StreamingAudio streamAudio : audioList){
					AudioCached audioToCache = new AudioCached();
					audioToCache.copyFromStreamingAudio(RemoteExecutorService.this, streamAudio);
					audioToCache.setSuperCategoryId(SuperCategory.Types.NEWS);
					String channelIdsStr = audioToCache.getChannelIdsStr();
					if(!channelIdsStr.isEmpty()){
						String[] channelsArray = TextUtils.split(channelIdsStr, ",");
						for(int j = 0; j < channelsArray.length; j++){
							int channelId = Integer.valueOf(channelsArray[j]);
							// SparseIntArray.get returns 0 for a missing key, so 0 means no
							// requested channel matched. The first matching channel wins. If none
							// matches, parentId stays as copyFromStreamingAudio set it.
							int parentId = parentIdMap.get(channelId);
							if(parentId != 0){
								audioToCache.setParentId(parentId);
								break;
							}
						}
					}
					// createOrUpdate means an audio already cached under the same id is
					// overwritten rather than duplicated.
					dao.createOrUpdate(audioToCache);
				}
				return null;
			}
		});
	}

	/**
	 * Replaces the notification state with the latest audio ids per channel from a server
	 * response. clear runs before the loop, so channels absent from the response end with nothing.
	 */
	private void updateNewAudiosFromJson(String responseJson) throws JSONException, JsonParseException, IOException{
		JsonParser jp = jsonFactory.createJsonParser(responseJson);
		List<StreamingAudio> list = StreamingAudio.jsonIn(this, jp);
		
		NotificationManager.clear();
		for(StreamingAudio audio : list){
			int audioId = audio.getId();
			String[] idList = TextUtils.split(audio.getChannelIdsStr(), ",");
			for(int j = 0; j < idList.length; j++){
				// parseInt throws on a non-numeric channel id; onHandleIntent reports it as
				// unknown_error.
				int channelId = Integer.parseInt(idList[j]);
				NotificationManager.appendLatestAudioIdsByChannel(channelId, audioId);
			}
		}
	}
	
	/**
	 * Keeps only the newest notification's message under "appNotification", and only when its type
	 * is 0. A newest entry of another type, or any failure, stores "". An empty list leaves the
	 * stored value unchanged.
	 */
	private void handleAppNotificationJson(String notificationListJson){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		try {
			JsonParser jp = jsonFactory.createJsonParser(notificationListJson);
			List<AppNotification> list = AppNotification.jsonIn(jp);
			
			if(!list.isEmpty()){
				// Sort it newest first and take the first one
				Collections.sort(list, new DatetimeComparator(DatetimeComparator.DateSortType.NEWEST));
				AppNotification notification = list.get(0);
				if(notification != null && notification.getType() == 0){
					editor.putString("appNotification", notification.getMessage());
					editor.apply();
				}else{
					// If it does not qualify being shown in the marquee, we just override
					editor.putString("appNotification", "");
					editor.apply();
				}
			}
		} catch (Exception e) {
			// If it does not qualify being shown in the marquee, we just override
			editor.putString("appNotification", "");
			editor.apply();
			e.printStackTrace();
		} 
	}

	/**
	 * Parses all categories before touching the table, so a parse error leaves the existing rows
	 * intact. The emptying and reinsertion then run together in one batch call.
	 */
	private void updateChannelCategoryFromJson(JsonParser jp) throws Exception {
		final List<ChannelCategory> list = ChannelCategory.jsonIn(jp);
		final Dao<ChannelCategory, Integer> dao = getHelper().getChannelCategoryDao();
		// Replace the table contents in one batch
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				getHelper().emptyChannelCategoryTable();
				
				for(ChannelCategory channelCategory : list){
					dao.createOrUpdate(channelCategory);
				}
				return null;
			}
		});
	}

	/**
	 * Reads the three known fields from a flat JSON object and stores them in default
	 * SharedPreferences. A field missing from the payload is stored as "", and other fields are
	 * skipped.
	 */
	private void updateSysconfigFromJson(String syncJson) throws JsonParseException, IOException, JSONException {
		String audioDomain = "", splashImageUrl = "", activeEvent = "";
		
		JsonParser jp = jsonFactory.createJsonParser(syncJson);
		
		// Should be at the beginning of a json file
		if (jp.nextToken() != JsonToken.START_OBJECT) {
			throw new JSONException("Expected data to start with an Array");
		}
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			// The field name must be read while the parser is on FIELD_NAME; after the nextToken
			// below, the parser is on the value.
			final String fieldName = jp.getCurrentName();

			// Move from the field name to the value
			jp.nextToken();

			if (fieldName.equals("domain")) 
				audioDomain = jp.getValueAsString("");
			else if(fieldName.equals("imageurlandroid"))
				splashImageUrl = jp.getValueAsString("");
			else if(fieldName.equals("activeEvent"))
				activeEvent = jp.getValueAsString("");
		}
		
		// An empty splash URL means no splash should show, so any previously saved splash.png is
		// removed.
		if(splashImageUrl.isEmpty()){
			StorageUtils.delete(new File(StorageUtils.SPLASH_FILE_ROOT + "splash.png"));
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("audioDomain", audioDomain);
		editor.putString("splashImageUrl", splashImageUrl);
		editor.putString("activeEvent", activeEvent);
		// apply writes asynchronously, so readers on other threads may briefly see the old values.
		editor.apply();
	}

	/**
	 * Rebuilds the channel table from the parsed list, then prunes every subscription kind against
	 * the ids just inserted. Parsing happens before the table is emptied, so a parse error leaves
	 * the old channels in place.
	 */
	private void updateChannelFromJson(JsonParser jp) throws Exception {
		final List<Channel> list = Channel.jsonIn(jp);
		final Dao<Channel, Integer> dao = getHelper().getChannelDao();
		
		// Replace the table contents in one batch
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				getHelper().emptyChannelTable();
				
				Context context = RemoteExecutorService.this;
				// Collected while inserting, so the subscription cleanup uses exactly the channels
				// now in the table.
				List<Integer> validIds = Lists.newMutableEmptyList();
				for(Channel channel : list){
					dao.createOrUpdate(channel);
					validIds.add(channel.id);
				}
				
				// Remove subscriptions to channels that are no longer listed
				SubscriptionManager.cleanEntertainmentSubscription(context, validIds);
				SubscriptionManager.cleanNewsSubscription(context, validIds);
				SubscriptionManager.cleanNovelSubscription(context, validIds);
				
				return null;
			}
		});
	}

	@Override
	public void onDestroy() {
		// Releases only if getHelper actually acquired the helper, keeping each getHelper
		// acquisition paired with one release in OpenHelperManager.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		super.onDestroy();
	}

	/**
	 * Acquires the shared helper on first use. Every DAO access in this service goes through here,
	 * and onDestroy releases it.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) { // Gets the DatabaseHelper from the
										// manager
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}
}
