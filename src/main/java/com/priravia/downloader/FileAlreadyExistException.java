/*
 * DownloadException subtype that carries only a message and can be caught separately.
 */
package com.priravia.downloader;

public class FileAlreadyExistException extends DownloadException {
	private static final long serialVersionUID = 1L;
	
	public FileAlreadyExistException(String mes) {
		super(mes);
	}
}
