package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the Weibo Android SDK's API base (the SDK is not served as a jar): a request goes as
 * HTTP to api.weibo.com on a background thread, with the access token first among its parameters,
 * and the listener gets the body of a 200 answer, a WeiboException with any other status, or the
 * IOException.
 */
public abstract class WeiboAPI {
	public enum FEATURE {
		ALL, ORIGINAL
	}

	private static final String API_SERVER = "http://api.weibo.com/2";

	private final Oauth2AccessToken token;

	public WeiboAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	/** params are names and values in turn. */
	protected void request(final String path, final boolean post, final RequestListener listener,
			final String... params) {
		new Thread() {
			@Override
			public void run() {
				try {
					StringBuilder query = new StringBuilder("access_token=").append(URLEncoder.encode(token.getToken(), "UTF-8"));
					for (int i = 0; i < params.length; i += 2) {
						query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
					}
					HttpURLConnection c = (HttpURLConnection) new URL(API_SERVER + path + (post ? "" : "?" + query))
							.openConnection();
					try {
						if (post) {
							c.setDoOutput(true);
							c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							OutputStream out = c.getOutputStream();
							out.write(query.toString().getBytes("UTF-8"));
							out.close();
						}
						int status = c.getResponseCode();
						InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
						String body = in == null ? "" : read(in);
						if (status == HttpURLConnection.HTTP_OK) {
							listener.onComplete(body);
						} else {
							listener.onError(new WeiboException(status, body));
						}
					} finally {
						c.disconnect();
					}
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
