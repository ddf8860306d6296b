package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

/**
 * Stand-in for the Weibo Android SDK's users API (the SDK is not served as a jar): the user lookup,
 * sent to the server as WeiboAPI describes.
 */
public class UsersAPI extends WeiboAPI {

	public UsersAPI(Oauth2AccessToken token) {
		super(token);
	}

	public void show(long uid, RequestListener listener) {
		request("/users/show.json", false, listener, "uid", String.valueOf(uid));
	}
}
