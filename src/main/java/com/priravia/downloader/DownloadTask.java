/*
 * Downloads one url on the caller's thread and reports to a DownloadTaskListener. It calls
 * preDownload once the target is known to be free, updateProcess at each whole-percent step, then
 * finishDownload or errorDownload. cancel may come from another thread. The volatile flag is
 * checked between steps and in the read loop, and disconnect breaks a blocked read.
 */
package com.priravia.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import com.priravia.utils.StorageUtils;

/**
 * Streams one url into a file on the calling thread. The bytes go to a temp file that is renamed
 * when complete, so a failed or cancelled task leaves nothing under the file's name.
 */
public class DownloadTask {
	/**
	 * Milliseconds, used both for connecting and for each read.
	 */
	private static final int TIMEOUT = 30000;

	private final String url;
	private final File file;
	private final DownloadTaskListener listener;
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;
	/**
	 * Whole percent from 0 to 100, written only by the downloading thread.
	 */
	private int percent;

	public DownloadTask(String url, String path, DownloadTaskListener listener) {
		this.url = url;
		this.file = new File(path);
		this.listener = listener;
	}

	public String getUrl() {
		return url;
	}

	public File getFile() {
		return file;
	}

	public int getDownloadPercent() {
		return percent;
	}

	/**
	 * May be called from any thread; a running read is broken off by closing the connection.
	 * The listener hears nothing more of a cancelled task.
	 */
	public void cancel() {
		cancelled = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	public void run() {
		// The temp file sits beside the target, so the rename stays within one directory.
		File temp = new File(file.getPath() + ".tmp");
		try {
			StorageUtils.mkdir(file.getParent());
			// An existing file is reported as FileAlreadyExistException before preDownload is
			// called.
			if (file.exists()) {
				throw new FileAlreadyExistException(file.getPath());
			}
			if (cancelled) {
				return;
			}
			listener.preDownload(this);
			download(temp);
			if (cancelled) {
				return;
			}
			if (!temp.renameTo(file)) {
				throw new IOException("Cannot rename " + temp + " to " + file);
			}
			listener.finishDownload(this);
		} catch (Exception e) {
			if (!cancelled) {
				try {
					listener.errorDownload(this, e);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		} finally {
			// After a successful rename the temp name no longer exists, so this delete only
			// matters for failed or cancelled runs.
			temp.delete();
		}
	}

	private void download(File temp) throws IOException, NoMemoryException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Published before the cancel check, so any cancel from here on can disconnect it.
		connection = conn;
		try {
			if (cancelled) {
				return;
			}
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			// getContentLength gives -1 when the server sends no length. The space check, the
			// percent updates and the short-read check are then all skipped.
			long total = conn.getContentLength();
			if (total > file.getParentFile().getUsableSpace()) {
				throw new NoMemoryException(total + " bytes do not fit in " + file.getParent());
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			long done = 0;
			try {
				byte[] buffer = new byte[8192];
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					// Reports only when the whole percent changes. With total 100000, 8192 bytes
					// give 8 and 16384 bytes give 16, so there are at most 101 updates.
					if (total > 0 && done * 100 / total != percent) {
						percent = (int) (done * 100 / total);
						listener.updateProcess(this);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A stream that ends early without an error is a failure. A cancelled read returns
			// quietly instead, and run then skips the rename.
			if (!cancelled && total > 0 && done < total) {
				throw new IOException("Got " + done + " of " + total + " bytes from " + url);
			}
		} finally {
			conn.disconnect();
		}
	}
}
