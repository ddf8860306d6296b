/*
 * A checked exception carrying only a message; DownloadService reports it as add failed (10).
 */
package com.priravia.downloader;

/**
 * A download that cannot be added or started; the subclasses name the reason.
 */
public class DownloadException extends Exception {
	private static final long serialVersionUID = 1L;

	public DownloadException(String mes) {
		super(mes);
	}
}
