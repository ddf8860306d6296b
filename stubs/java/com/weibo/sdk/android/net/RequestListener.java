package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

/**
 * Stand-in for the Weibo Android SDK's request listener (the SDK is not served as a jar). It is
 * called on the request's background thread.
 */
public interface RequestListener {
	void onComplete(String response);

	void onIOException(IOException e);

	void onError(WeiboException e);
}
