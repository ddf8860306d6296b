package com.weibo.sdk.android;

/**
 * Stand-in for the Weibo Android SDK's API error (the SDK is not served as a jar): the HTTP status
 * code and the body the server answered with.
 */
public class WeiboException extends Exception {
	private final int statusCode;

	public WeiboException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
