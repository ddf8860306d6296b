/*
 * Runs blocking GET requests that another thread can abort by a caller-chosen code. executeGet
 * registers its connection under the code before waiting for the response and unregisters it when
 * done. abortRequest disconnects whatever is registered, which makes the blocked call fail with an
 * IOException. A second request under the same code replaces the first in the table.
 */
package com.priravia.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.util.SparseArray;

public class HttpHelper {
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/** The requests under way, by request code, so that abortRequest can reach them. */
	private static final SparseArray<HttpURLConnection> requests = new SparseArray<HttpURLConnection>();

	/**
	 * GETs the url and returns the body as UTF-8 text.
	 * 
	 * @throws IOException
	 *             when the request fails, is aborted or is answered with a status other than 200
	 */
	public static String executeGet(Context context, String url, int requestCode) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		synchronized (requests) {
			requests.put(requestCode, connection);
		}
		try {
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				// The whole body is gathered in memory before it is decoded.
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			synchronized (requests) {
				// Removes the entry only if it is still this connection, so a newer request under
				// the same code stays abortable.
				if (requests.get(requestCode) == connection) {
					requests.remove(requestCode);
				}
			}
			connection.disconnect();
		}
	}

	/**
	 * Disconnects the request registered under the code, if one is under way.
	 */
	public static void abortRequest(int requestCode) {
		HttpURLConnection connection;
		synchronized (requests) {
			connection = requests.get(requestCode);
			// The entry is removed even when nothing was registered, so an abort that comes too
			// late is harmless.
			requests.remove(requestCode);
		}
		if (connection != null) {
			connection.disconnect();
		}
	}
}
