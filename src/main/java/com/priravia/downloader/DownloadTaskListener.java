/*
 * Callback contract for one download task: before it starts, on progress, on finish and on error;
 * three of the four callbacks may throw SQLException.
 */
package com.priravia.downloader;

import java.sql.SQLException;

public interface DownloadTaskListener {
	public void preDownload(DownloadTask task) throws SQLException;
	public void updateProcess(DownloadTask task);
	public void finishDownload(DownloadTask task) throws SQLException;
	public void errorDownload(DownloadTask task, Exception e) throws SQLException;
}
