package com.weibo.sdk.android;

/**
 * Plain stand-in for the Weibo Android SDK's entry point (the SDK is not served as a jar); the app
 * key and redirect URL mean nothing to the stand-in sign-in.
 */
public class Weibo {
	private static Weibo instance;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}
}
