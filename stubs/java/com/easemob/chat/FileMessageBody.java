/*
 * Stand-in for com.easemob.chat.FileMessageBody of the Easemob chat SDK 2.x (not served on any
 * public registry): a body whose content is a file, with a local path and a remote URL.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.io.File;

public abstract class FileMessageBody extends MessageBody {

	private String fileName;
	private String localUrl;
	private String remoteUrl;
	private EMCallBack downloadCallback;

	FileMessageBody() {
	}

	FileMessageBody(File localFile) {
		if (localFile == null) {
			throw new IllegalArgumentException("file is null");
		}
		this.fileName = localFile.getName();
		this.localUrl = localFile.getAbsolutePath();
	}

	/**
	 * Callback for the download of the file. The in-process service has no file server to download
	 * from: a received voice file is already at its local path and an image is read by its URL, so
	 * the callback is kept but no download runs.
	 */
	public synchronized void setDownloadCallback(EMCallBack callback) {
		this.downloadCallback = callback;
	}

	synchronized EMCallBack getDownloadCallback() {
		return downloadCallback;
	}

	/** Path of the file on this device, or null if it has not been stored here. */
	public synchronized String getLocalUrl() {
		return localUrl;
	}

	/** URL of the file on the chat service's side, or null before it is sent. */
	public synchronized String getRemoteUrl() {
		return remoteUrl;
	}

	synchronized void setFileName(String fileName) {
		this.fileName = fileName;
	}

	synchronized void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	@Override
	public synchronized String toString() {
		return remoteUrl != null ? remoteUrl : (localUrl != null ? localUrl : "");
	}
}
