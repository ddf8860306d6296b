/*
 * Another DownloadException subtype that carries only a message and can be caught separately.
 */
package com.priravia.downloader;

public class NoMemoryException extends DownloadException {
	private static final long serialVersionUID = 1L;
	public NoMemoryException(String mes) {
		super(mes);
	}
}
