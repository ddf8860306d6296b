package com.weibo.sdk.android;

import android.text.TextUtils;

/**
 * Stand-in for the Weibo Android SDK's access token (the SDK is not served as a jar). An expiry
 * time of 0 means the token does not expire.
 */
public class Oauth2AccessToken {
	private String token = "";
	private long expiresTime;

	public Oauth2AccessToken() {
	}

	/** expiresIn is in seconds from now. */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		if (expiresIn != null && !expiresIn.equals("0")) {
			expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && (expiresTime == 0 || System.currentTimeMillis() < expiresTime);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
