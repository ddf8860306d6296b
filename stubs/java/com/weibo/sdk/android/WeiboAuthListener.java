package com.weibo.sdk.android;

import android.os.Bundle;

/**
 * Stand-in for the Weibo Android SDK's sign-in listener (the SDK is not served as a jar).
 */
public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
