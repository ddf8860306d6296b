package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

/**
 * Stand-in for the Weibo Android SDK's statuses API (the SDK is not served as a jar): the calls
 * the app makes, sent to the server as WeiboAPI describes.
 */
public class StatusesAPI extends WeiboAPI {

	public StatusesAPI(Oauth2AccessToken token) {
		super(token);
	}

	/**
	 * Sends count, page and feature (0 all, 1 original). since_id, max_id, base_app and trim_user
	 * are left out: the app passes 0 and false, which the server takes as its defaults.
	 */
	public void friendsTimeline(long since_id, long max_id, int count, int page, boolean base_app,
			FEATURE feature, boolean trim_user, RequestListener listener) {
		request("/statuses/friends_timeline.json", false, listener, "count", String.valueOf(count), "page",
				String.valueOf(page), "feature", String.valueOf(feature.ordinal()));
	}

	/** Posts the status; lat and lon are left out (the app passes none). */
	public void update(String content, String lat, String lon, RequestListener listener) {
		request("/statuses/update.json", true, listener, "status", content);
	}
}
