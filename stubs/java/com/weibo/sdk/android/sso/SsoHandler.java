package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

/**
 * Plain stand-in for the Weibo Android SDK's sign-in (the SDK is not served as a jar): there is no
 * Weibo client or login page to reach, so authorize completes with a fixed token and user id that
 * the replacement server answers for. Like the real sign-in, the answer comes later on the main
 * thread.
 */
public class SsoHandler {
	public static final String ACCESS_TOKEN = "standin-access-token";
	public static final String UID = "1000000001";
	public static final String EXPIRES_IN = "2592000";

	/**
	 * Both arguments are ignored here, unlike the real handler, which keeps the activity to start
	 * the Weibo client's sign-in and get its result back.
	 */
	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Bundle values = new Bundle();
				values.putString("access_token", ACCESS_TOKEN);
				values.putString("expires_in", EXPIRES_IN);
				values.putString("uid", UID);
				listener.onComplete(values);
			}
		});
	}
}
