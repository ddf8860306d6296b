package com.weibo.sdk.android;

/**
 * Stand-in for the Weibo Android SDK's sign-in dialog error (the SDK is not served as a jar); the
 * stand-in sign-in never raises it.
 */
public class WeiboDialogError extends Throwable {
}
