/*
 * Starts background requests from the UI side and passes their results to one listener. Most
 * request methods first send the listener a start event, then build an Intent for
 * RemoteExecutorService whose action is a RemoteActions name, add their arguments and a shared
 * result receiver, and start the service. Results come back through RemoteServiceResultReceiver,
 * which turns the result bundle into a RemoteCallbackEvent and calls the listener's success or
 * failure method. The context, listener, receiver and offline flag are set once in the constructor
 * and shared by every call.
 */
package com.priravia.io;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.priravia.R;
import com.priravia.object.Audio;
import com.priravia.sns.SnsSinaService;

import java.util.ArrayList;
import java.util.List;

public class RemoteExecutor {
	/**
	 * Remote actions; the name of an action is used as the intent action.
	 */
	public enum RemoteActions {

		/**
		 * Order matters: the result bundle names the action by its ordinal, which onReceiveResult
		 * maps back through values(). Reordering or inserting constants therefore changes which
		 * action a result is reported as, and renaming one changes its intent action string.
		 */
		SYNC_CHANNEL_CATEGORIES,

		SYNC_CHANNELS,

		SYNC_SYS_CONFIG,

		ABORT_REQUEST,

		SINA_OAUTH,

		SINA_SHARE,

		CREATE_USER,

		REQUEST_DOWNLOADING_LIST,

		REQUEST_SPLASH_IMAGE,

		REQUEST_APP_NOTIFICATION,

		REQUEST_INDIVIDULE_AUDIOS,

		REQUEST_STREAMING_AUDIOS,

		REQUETS_TTS_AUDIOS,
		
		REQUEST_NOTIFICATION_STATUS
	}

	/**
	 * The request methods call onRemoteRequestStart on the caller's thread before the service is
	 * started; the success and failure calls come from the result receiver.
	 */
	public interface RemoteExecutorListener {
		public void onRemoteRequestCancel(RemoteCallbackEvent event);

		public void onRemoteResultSuccess(RemoteCallbackEvent event);

		public void onRemoteResultFailure(RemoteCallbackEvent event);

		public void onRemoteRequestStart(RemoteCallbackEvent event);

	}

	/**
	 * Carries one request's outcome to the listener: the action, a message code (start events use
	 * an R.id resource id as the code), an optional text message, the payload and the params read
	 * from the result bundle.
	 */
	public static class RemoteCallbackEvent {
		private RemoteActions action;
		private int messageCode;

		private String messsage;
		private Object data;
		private RequestParams params;

		@Override
		public String toString() {
			return String
					.format("Remote Action:%s, Message Code:%d",
							action.name(), messageCode);
		}

		public RemoteActions getAction() {
			return action;
		}

		public void setRemoteParams(RequestParams params) {
			this.params = params;
		}

		public RequestParams getRemoteParams() {
			return this.params;
		}

		public int getMessageCode() {
			return messageCode;
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		public void setMessage(String extra) {
			messsage = extra;
		}

		public String getMessage() {
			return messsage;
		}

		public RemoteCallbackEvent(RemoteActions action, int messageCode) {
			this.action = action;
			this.messageCode = messageCode;
		}

	}

	private Context context = null;
	private RemoteExecutorListener updator = null;
	private RemoteServiceResultReceiver receiver = null;
	/**
	 * Read from the default preferences only in the constructor, so a later change to the
	 * preference is not seen by this instance; only some requests forward it to the service.
	 */
	private boolean offlineMode = false;

	public class RemoteServiceResultReceiver extends ResultReceiver {

		public RemoteServiceResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// The action arrives as an ordinal; an index outside RemoteActions throws
			// ArrayIndexOutOfBoundsException.
			int messageCode = resultData.getInt("messageCode");
			int actionIdx = resultData.getInt("action");
			Parcelable params = resultData.getParcelable("params");
			// The audio list is set as data whatever the action; getParcelableArrayList returns
			// null when the bundle has no such key.
			ArrayList<Audio> audios = resultData.getParcelableArrayList("audios");
			RemoteActions entity = RemoteActions.values()[actionIdx];
			RemoteCallbackEvent event = new RemoteCallbackEvent(entity, messageCode);
			event.setData(audios);
			// The cast needs the "params" entry to be a RequestParams or absent.
			event.setRemoteParams((RequestParams) params);
			// Only SUCCESS and FAILURE reach the listener; any other result code is dropped.
			switch (resultCode) {
				case RemoteExecutorService.SUCCESS:
					updator.onRemoteResultSuccess(event);
					break;
				case RemoteExecutorService.FAILURE:
					updator.onRemoteResultFailure(event);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the executor must be built on a
	 * thread that has one, and results are delivered on that thread.
	 */
	public RemoteExecutor(Context context, RemoteExecutorListener updator) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.offlineMode = preferences.getBoolean("offlineMode", false);
		this.context = context;
		this.updator = updator;
		receiver = new RemoteServiceResultReceiver(new Handler());
	}

	/**
	 * The listener hears about the start before the service runs, and the offline flag travels
	 * with the request.
	 */
	public void syncChannelCategories() {
		RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.SYNC_CHANNEL_CATEGORIES, R.id.start_syncing_channel_categories);
		ev.setMessage(context.getString(R.string.start_syncing_channel_categories));
		updator.onRemoteRequestStart(ev);
		Intent intent = new Intent(context, RemoteExecutorService.class);
		intent.setAction(RemoteActions.SYNC_CHANNEL_CATEGORIES.name());
		intent.putExtra("receiver", receiver);
		intent.putExtra("offlineMode", offlineMode);
		context.startService(intent);
	}

	public void syncSysConfigs() {// send request in service
		RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.SYNC_SYS_CONFIG, R.id.start_syncing_sys_config);
		ev.setMessage(context.getString(R.string.start_sync_sys_config));
		updator.onRemoteRequestStart(ev);
		Intent intent = new Intent(context, RemoteExecutorService.class);
		intent.setAction(RemoteActions.SYNC_SYS_CONFIG.name());
		intent.putExtra("receiver", receiver);
		context.startService(intent);
	}

	/**
	 * Fetch a list of individule audios.
	 * @param objectIds
	 */
	public void requestIndividuleAudios(String objectIds) {
		RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.REQUEST_INDIVIDULE_AUDIOS, R.id.start_requesting_audios);
		ev.setMessage(context.getString(R.string.start_requesting_audios));
		updator.onRemoteRequestStart(ev);
		Intent intent = new Intent(context, RemoteExecutorService.class);
		intent.setAction(RemoteActions.REQUEST_INDIVIDULE_AUDIOS.name());
		intent.putExtra("receiver", receiver);
		intent.putExtra("objectIds", objectIds);
		context.startService(intent);
	}
	/**
	 * Get streaming audios specified by the given params.
	 * 
	 * @param params
	 */
	public void requestStreamingAudios(StreamingAudioRequestParams params) {
		// params goes into the intent under "params", the same key onReceiveResult reads back into
		// the event.
		RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.REQUEST_STREAMING_AUDIOS, R.id.start_requesting_audios);
		ev.setMessage(context.getString(R.string.start_requesting_audios));
		updator.onRemoteRequestStart(ev);
		Intent intent = new Intent(context, RemoteExecutorService.class);
		intent.putExtra("receiver", receiver);
		intent.setAction(RemoteActions.REQUEST_STREAMING_AUDIOS.name());
		intent.putExtra("params", params);
		intent.putExtra("offlineMode", offlineMode);
		context.startService(intent);
	}
	
	/**
	 * Start a service to request splash cover url to server.
	 * 
	 * @param url
	 *            cover url
	 */
	public void requestSplashImage(String url) {
		// No start event is raised and no receiver is attached, so this executor's listener hears
		// nothing from this request.
		Intent intent = new Intent(context, RemoteExecutorService.class);
		intent.setAction(RemoteActions.REQUEST_SPLASH_IMAGE.name());
		intent.putExtra("url", url);
		context.startService(intent);
	}

	/**
	 * Start a service to get all the downloading urls from remote server. <br>
	 * Before calling this method, the ids of channel which are about to be
	 * downloaded must be determined
	 */
	public void requestDownloadingUrls(String idsParam) {
		// idsParam is sent unchanged under "channelIds", so the caller must have chosen and joined
		// the ids beforehand.
		RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.REQUEST_DOWNLOADING_LIST, R.id.start_requesting_downloading_list);
		ev.setMessage(context.getString(R.string.start_requesting_downloading_urls));
		updator.onRemoteRequestStart(ev);
		Intent intent = new Intent(context, RemoteExecutorService.class);
		intent.setAction(RemoteActions.REQUEST_DOWNLOADING_LIST.name());
		intent.putExtra("receiver", receiver);
		intent.putExtra("channelIds", idsParam);
		intent.putExtra("offlineMode", offlineMode);
		context.startService(intent);
	}
	/**
	 * Request status information about new audios of the given channels.
	 * Nothing is requested when channelIds is empty.
	 * 
	 * @param channelIds
	 */
	public void requestNewAudiosStatus(int parentId, int superCategoryId, List<Integer> channelIds, int durationSince){
		// A null list throws here; an empty list sends nothing, and since no start event is raised
		// the listener is not told. The ids are joined with commas, so [3, 7, 12] becomes
		// "3,7,12".
		if(!channelIds.isEmpty()){
			Intent intent = new Intent(context, RemoteExecutorService.class);
			intent.setAction(RemoteActions.REQUEST_NOTIFICATION_STATUS.name());
			intent.putExtra("channelIds", TextUtils.join(",", channelIds));
			intent.putExtra("durationSince", durationSince);
			intent.putExtra("receiver", receiver);
			intent.putExtra("offlineMode", offlineMode);
			intent.putExtra("parentId", parentId);
			intent.putExtra("superCategoryId", superCategoryId);
			context.startService(intent);
		}
	}

	/**
	 * One could call this method to stop specific remote requests.
	 * 
	 * @param requestCode
	 *            code of the request to abort
	 */
	public static void abortRequest(Context context, int requestCode) {
		// Static because it needs no listener or receiver; it only names the request code to stop,
		// and nothing is reported back.
		Intent intent = new Intent(context, RemoteExecutorService.class);
		intent.setAction(RemoteActions.ABORT_REQUEST.name());
		intent.putExtra("requestCode", requestCode);
		context.startService(intent);
	}

	public void syncChannels() {
		RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.SYNC_CHANNELS, R.id.start_syncing_channels);
		ev.setMessage(context.getString(R.string.start_syncing_channels));
		updator.onRemoteRequestStart(ev);
		Intent intent = new Intent(context, RemoteExecutorService.class);
		intent.setAction(RemoteActions.SYNC_CHANNELS.name());
		intent.putExtra("receiver", receiver);
		intent.putExtra("offlineMode", offlineMode);
		context.startService(intent);
	}
	
	public void requestTTSAudios(){
		RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.REQUETS_TTS_AUDIOS, R.id.start_requesting_tts_audios);
		ev.setMessage(context.getString(R.string.start_requesting_tts_audios));
		updator.onRemoteRequestStart(ev);
		// Skips the service: the listener itself is handed to SnsSinaService, so results reach it
		// from there and not through the receiver.
		SnsSinaService.getFeedsAndParseToTTSAudios(context, updator);
	}
	
	public void requestAppNotification(){
		RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.REQUEST_APP_NOTIFICATION, R.id.start_requesting_app_notifications);
		ev.setMessage(context.getString(R.string.start_requesting_downloading_urls));
		Intent intent = new Intent(context, RemoteExecutorService.class);
		intent.setAction(RemoteActions.REQUEST_APP_NOTIFICATION.name());
		// The receiver is attached, so the service's result reaches the listener through
		// onReceiveResult.
		intent.putExtra("receiver", receiver);
		context.startService(intent);
	}
}
