/*
 * Connects the app to Sina Weibo: it signs the user in through the SDK's single-sign-on handler,
 * keeps the access token in default shared preferences, and uses that token to post a status or to
 * fetch the friends timeline as TTSAudio items for speech. The public share and
 * getFeedsAndParseToTTSAudios first check the stored token. If it is not valid, they run oauth
 * with a wrapping listener that carries on the request with the new token once login succeeds.
 * Each outcome reaches the caller's RemoteExecutorListener as a RemoteCallbackEvent tagged with an
 * action and a resource id. The SDK instance is created lazily and kept in a static field.
 */
package com.priravia.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.priravia.R;
import com.priravia.io.RemoteExecutor.RemoteActions;
import com.priravia.io.RemoteExecutor.RemoteCallbackEvent;
import com.priravia.io.RemoteExecutor.RemoteExecutorListener;
import com.priravia.io.TTSAudioRequestParams;
import com.priravia.object.TTSAudio;
import com.priravia.utils.Lists;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SnsSinaService {
	private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY"; // 应用的APP_KEY
	private static final String WEIBO_REDIRECT_URL = "http://auth.example/sinaauthor"; // 应用的回调页
	
	/**
	 * Set on the first call to getWeiboInstance and reused for every later login.
	 */
	private static Weibo weibo;
	
	/**
	 * Turns the SDK's login callbacks into RemoteCallbackEvents with action SINA_OAUTH, so callers
	 * see login the same way as other remote requests.
	 */
	public static class SnsSinaServiceAuthListener implements WeiboAuthListener {
		private RemoteExecutorListener listener;
		private Context context;

		public SnsSinaServiceAuthListener(Context context, RemoteExecutorListener l) {
			this.context = context;
			this.listener = l;
		}

		@Override
		public void onCancel() {
			// Cancel passes null instead of an event, so listeners must accept a null argument
			// here.
			listener.onRemoteRequestCancel(null);
		}

		@Override
		public void onComplete(Bundle value) {
			// saveToken stores the token only if it is valid, but the token is handed on either
			// way.
			Oauth2AccessToken token = saveToken(context, value);
			RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.SINA_OAUTH, R.id.sina_oauth_complete);
			ev.setData(token);
			// The token travels as the event data, which the wrapper listeners in share and
			// getFeedsAndParseToTTSAudios cast back to Oauth2AccessToken; the user id from the
			// bundle goes in the message.
			ev.setMessage(value.getString("uid"));
			listener.onRemoteResultSuccess(ev);
		}

		@Override
		public void onError(WeiboDialogError error) {
			RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.SINA_OAUTH, R.id.sina_oauth_error);
			ev.setMessage(context.getString(R.string.sina_dialog_error));
			listener.onRemoteResultFailure(ev);
		}

		@Override
		public void onWeiboException(WeiboException ex) {
			RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.SINA_OAUTH, R.id.sina_weibo_ex);
			// The status code is appended in parentheses, so a 403 gives the error text followed
			// by "(403)".
			ev.setMessage(context.getString(R.string.sina_api_error) + "(" + ex.getStatusCode() + ")");
			listener.onRemoteResultFailure(ev);
		}
	}

	/**
	 * Uses two keys in default shared preferences for the token string and its expiry time; all
	 * three methods use the same keys, so renaming one means changing it in each.
	 */
	private static class WeiboAccessTokenKeeper {
		public static void keepAccessToken(Context context, Oauth2AccessToken token) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("weiboToken", token.getToken());
			editor.putLong("weiboTokenExpiresTime", token.getExpiresTime());
			// apply writes to disk in the background, but the in-memory preferences change at
			// once, so a following readAccessToken already sees the new values.
			editor.apply();
		}

		public static void clear(Context context) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("weiboToken");
			editor.remove("weiboTokenExpiresTime");
			editor.apply();
		}

		/**
		 * When nothing is stored, the defaults give an empty token string and an expiry of 0, and
		 * isAuthorized passes this token to isSessionValid as it is.
		 */
		public static Oauth2AccessToken readAccessToken(Context context) {
			Oauth2AccessToken token = new Oauth2AccessToken();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			token.setToken(pref.getString("weiboToken", ""));
			token.setExpiresTime(pref.getLong("weiboTokenExpiresTime", 0));
			return token;
		}
	}

	/**
	 * Starts an SSO login; the result arrives later through SnsSinaServiceAuthListener, which
	 * saves the token before notifying the listener.
	 */
	public static void oauth(Context context, RemoteExecutorListener listener) {
		Weibo w = getWeiboInstance();
		SsoHandler h = getSsoHandlerInstance(context, w);
		h.authorize(new SnsSinaServiceAuthListener(context, listener));
	}

	/**
	 * The cast throws ClassCastException when the context is not an Activity.
	 */
	public static SsoHandler getSsoHandlerInstance(Context context, Weibo w) {
		// The context must be an Activity. Each login gets a handler for the Activity that starts
		// it, and none is kept once the login is over.
		return new SsoHandler((Activity) context, w);
	}

	public static Weibo getWeiboInstance() {
		if (weibo == null) {
			weibo = Weibo.getInstance(WEIBO_APP_KEY, WEIBO_REDIRECT_URL);
		}
		return weibo;
	}

	/**
	 * Clearing the stored token makes isAuthorized fail afterwards, so the next share or feed
	 * request runs a new login.
	 */
	public static void logoff(Context context) {
		WeiboAccessTokenKeeper.clear(context);
		// CookieSyncManager.getInstance throws unless createInstance has run first, so these two
		// calls must stay in this order.
		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeAllCookie();
	}

	public static boolean isAuthorized(Context context) {
		Oauth2AccessToken token = WeiboAccessTokenKeeper.readAccessToken(context);
		return token.isSessionValid();
	}

	/**
	 * Fetches the timeline with a token already in hand; the public overload decides whether a
	 * login must come first.
	 */
	private static void getFeedsAndParseToTTSAudios(final Context context, Oauth2AccessToken token,
			final RemoteExecutorListener listener) {
		StatusesAPI api = new StatusesAPI(token);

		// The "weibo_ori_only" preference switches the feature filter from ALL to ORIGINAL.
		boolean loadOriWeiboOnly = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("weibo_ori_only",
				false);

		api.friendsTimeline(0, 0, 100, 1, false,
				loadOriWeiboOnly ? WeiboAPI.FEATURE.ORIGINAL : WeiboAPI.FEATURE.ALL, false, new RequestListener() {

					@Override
					public void onComplete(String json) {
						try {
							ArrayList<TTSAudio> ttsAudios = getTTSAudioListFromJson(context, json);
							RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.REQUETS_TTS_AUDIOS,
									R.id.sina_weibo_complete);
							// The second element is null because these audios come with no request
							// params, so receivers must handle a null second.
							Pair<ArrayList<TTSAudio>, TTSAudioRequestParams> pair = new Pair<ArrayList<TTSAudio>, TTSAudioRequestParams>(
									ttsAudios, null);
							ev.setData(pair);
							listener.onRemoteResultSuccess(ev);
						} catch (JSONException e) {
							e.printStackTrace();
							RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.REQUETS_TTS_AUDIOS,
									R.id.json_error);
							ev.setMessage(context.getString(R.string.sina_tts_json_parsing_failed));
							listener.onRemoteResultFailure(ev);
						}
					}

					@Override
					public void onError(WeiboException e) {
						RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.REQUETS_TTS_AUDIOS,
								R.id.weibo_api_error);
						ev.setMessage(context.getString(R.string.sina_api_error) + "(" + e.getStatusCode() + ")");
						listener.onRemoteResultFailure(ev);
					}

					@Override
					public void onIOException(IOException e) {
						RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.REQUETS_TTS_AUDIOS,
								R.id.io_error);
						ev.setMessage(context.getString(R.string.io_error));
						listener.onRemoteResultFailure(ev);
					}

				});

	}

	/**
	 * Posts the text as a new status; on success the reply body is not read and only a fixed
	 * success message is sent.
	 */
	private static void share(final Context context, String weiboStatus, Oauth2AccessToken token,
			final RemoteExecutorListener listener) {
		StatusesAPI api = new StatusesAPI(token);

		api.update(weiboStatus, null, null, new RequestListener() {

			@Override
			public void onComplete(String json) {
				RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.SINA_SHARE, R.id.sina_share_complete);
				ev.setMessage(context.getString(R.string.sina_share_success));
				listener.onRemoteResultSuccess(ev);
			}

			@Override
			public void onError(WeiboException e) {
				RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.SINA_SHARE, R.id.sina_share_error);
				ev.setMessage(context.getString(R.string.sina_api_error) + "(" + e.getStatusCode() + ")");
				listener.onRemoteResultFailure(ev);
			}

			@Override
			public void onIOException(IOException e) {
				RemoteCallbackEvent ev = new RemoteCallbackEvent(RemoteActions.SINA_SHARE, R.id.io_error);
				ev.setMessage(context.getString(R.string.io_error));
				listener.onRemoteResultFailure(ev);
			}

		});

	}

	/**
	 * Reads the "statuses" array and builds spoken text for each post, keeping only posts whose
	 * text is non-empty, so posts skipped by getTTSText leave no entry. A reply without "statuses"
	 * throws JSONException, which the caller reports as a parse failure.
	 */
	private static ArrayList<TTSAudio> getTTSAudioListFromJson(Context context, String jsonStr) throws JSONException {
		JSONTokener token = new JSONTokener(jsonStr);
		JSONObject o = new JSONObject(token);
		// parse json and construct tts audio arraylist
		// get "statuses" object
		JSONArray status = o.getJSONArray("statuses");

		ArrayList<TTSAudio> ttsAudios = Lists.newMutableEmptyList();

		for (int i = 0; i < status.length(); i++) {
			JSONObject statusObj = status.getJSONObject(i);
			String rawText = getTTSText(context, statusObj);
			String ttsText = normalizeTTSText(context, rawText);
			if (!ttsText.isEmpty()) {
				TTSAudio audio = new TTSAudio();
				// A missing or non-integer id becomes -1.
				audio.setId(statusObj.optInt("id", -1));
				audio.setSource(ttsText);
				audio.setSpeed(62);
				audio.title = context.getString(R.string.tts_audio_title_tpl);
				ttsAudios.add(audio);
			}
		}

		return ttsAudios;
	}

	/**
	 * Turns Weibo markup into speakable text: "//@" and "@" become template words, links are
	 * removed, "#topic#" becomes the topic template followed by the topic, and bracketed codes
	 * such as "[smile]" are removed. "//@" must be replaced before "@"; in the other order the "@"
	 * rule would consume it and the repost template would never apply.
	 */
	private static String normalizeTTSText(Context context, String rawText) {
		
		String ttsString = rawText.replaceAll("//@", context.getString(R.string.retweet_from_tpl));
		ttsString = ttsString.replaceAll("@", context.getString(R.string.mention_tpl));
		String noWebsiteString = ttsString.replaceAll("http://[^[\u4e00-\\u9fa5]]+", ""); // remove links
		String noInterestString = noWebsiteString.replaceAll("#([^#]+)#", context.getString(R.string.interest_tpl) + "$1");
		String noEmoticons = noInterestString.replaceAll("\\[[^\\]]+\\]", "");
		return noEmoticons;
	}

	/**
	 * Returns an empty string for posts to skip: short posts with an image, and reposts whose
	 * original is deleted. Any other post goes to buildTTSText.
	 */
	private static String getTTSText(Context context, JSONObject statusObj) throws JSONException {
		String retString = "";

		JSONObject userObj = statusObj.optJSONObject("user");
		String tweetUserScreenName = userObj.optString("screen_name");

		String tweetText = statusObj.getString("text");

		String retweetUserScreenName = "";
		String retweetText = "";

		boolean ignore = false;

		final int ignoreTextLengthThreshhold = 30;

		// ignore short tweets with an image
		if (!statusObj.optString("thumbnail_pic").isEmpty() && tweetText.length() < ignoreTextLengthThreshhold) {
			// The test is strictly less than 30, so a 12-character post with a thumbnail is
			// skipped while a 30-character one is kept.
			ignore = true;
		}

		JSONObject retStatusObj = statusObj.optJSONObject("retweeted_status");
		if (retStatusObj != null) {
			// Any non-empty "deleted" value marks the original as gone.
			String deleted = retStatusObj.optString("deleted");
			if (!deleted.isEmpty()) {
				ignore = true;
			} else {
				JSONObject retUserObj = retStatusObj.optJSONObject("user");
				retweetUserScreenName = retUserObj.optString("screen_name");
				retweetText = retStatusObj.optString("text");
			}
		}

		if (!ignore) {
			retString = buildTTSText(context, tweetText, tweetUserScreenName, retweetText, retweetUserScreenName);
		}
		return retString;
	}

	/**
	 * For a repost, the speech order is original author, original text, reposter, then the
	 * reposter's comment; otherwise it is author then text, with commas as pause marks. For
	 * example, B reposting A's "hi" with "ok" gives tweet_from(A),hi,retweet(B),ok. The branch
	 * depends only on reTweetText, so a repost whose original text is empty is read as a plain
	 * post.
	 */
	private static String buildTTSText(Context context, String tweetText, String tweetUserScreenName,
			String reTweetText, String retweetUsercreenName) {
		final String pauseMark = ",";

		StringBuilder sb = new StringBuilder();
		if (!reTweetText.isEmpty()) {
			sb.append(String.format(context.getString(R.string.tweet_from_tpl), retweetUsercreenName));
			sb.append(pauseMark);

			sb.append(reTweetText);
			sb.append(pauseMark);

			sb.append(String.format(context.getString(R.string.retweet_tpl), tweetUserScreenName));
			sb.append(pauseMark);

			sb.append(tweetText);
		} else {
			sb.append(String.format(context.getString(R.string.tweet_from_tpl), tweetUserScreenName));
			sb.append(pauseMark);

			sb.append(tweetText);
		}

		return sb.toString();
	}

	/**
	 * With a valid stored token, the status is posted at once; otherwise a login runs first and
	 * the wrapper below posts with the new token.
	 */
	public static void share(final Context context, final String text, final RemoteExecutorListener returnListener) {
		/**
		 * user must be autorized before share on Sina...
		 */
		if (!isAuthorized(context)) {

			RemoteExecutorListener l = new RemoteExecutorListener() {

				@Override
				public void onRemoteResultSuccess(RemoteCallbackEvent event) {
					Oauth2AccessToken token = (Oauth2AccessToken) event.getData();
					share(context, text, token, returnListener);
				}

				@Override
				public void onRemoteResultFailure(RemoteCallbackEvent event) {
					returnListener.onRemoteResultFailure(event);
				}

				// Start and cancel are ignored here, so a cancelled login gives returnListener no
				// callback at all.
				@Override
				public void onRemoteRequestStart(RemoteCallbackEvent event) {
				}

				@Override
				public void onRemoteRequestCancel(RemoteCallbackEvent event) {
				}
			};
			
			oauth(context, l);
		} else {
			Oauth2AccessToken token = WeiboAccessTokenKeeper.readAccessToken(context);
			share(context, text, token, returnListener);
		}
	}

	/**
	 * Same flow as share: the stored token is used when valid, otherwise a login runs first and
	 * the wrapper fetches with the new token.
	 */
	public static void getFeedsAndParseToTTSAudios(final Context context, final RemoteExecutorListener returnListener) {
		if (!isAuthorized(context)) {

			RemoteExecutorListener l = new RemoteExecutorListener() {
				@Override
				public void onRemoteResultSuccess(RemoteCallbackEvent event) {
					Oauth2AccessToken token = (Oauth2AccessToken) event.getData();
					getFeedsAndParseToTTSAudios(context, token, returnListener);
				}

				@Override
				public void onRemoteResultFailure(RemoteCallbackEvent event) {
					returnListener.onRemoteResultFailure(event);
				}

				@Override
				public void onRemoteRequestStart(RemoteCallbackEvent event) {
				}

				// Unlike share, a cancelled login is passed on, again with a null event.
				@Override
				public void onRemoteRequestCancel(RemoteCallbackEvent event) {
					
					// still fire the event
					returnListener.onRemoteRequestCancel(null);
				}
			};
			
			oauth(context, l);
		} else {
			Oauth2AccessToken token = WeiboAccessTokenKeeper.readAccessToken(context);
			getFeedsAndParseToTTSAudios(context, token, returnListener);
		}
	}

	/**
	 * Builds the token from the "access_token" and "expires_in" bundle strings; an invalid token
	 * is not stored, so any earlier stored values stay in place.
	 */
	private static Oauth2AccessToken saveToken(Context context, Bundle values) {
		String access_token = values.getString("access_token");
		String expires_in = values.getString("expires_in");
		Oauth2AccessToken newToken = new Oauth2AccessToken(access_token, expires_in);
		if (newToken.isSessionValid()) {
			WeiboAccessTokenKeeper.keepAccessToken(context, newToken);
		}

		return newToken;
	}

}
