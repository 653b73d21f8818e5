/*
 * Stand-in for com.easemob.chat.ImageMessageBody of the Easemob chat SDK 2.x (not served on any
 * public registry).
 */
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {

	/** An image to send, read from a local file. */
	public ImageMessageBody(File imageFile) {
		super(imageFile);
	}

	private ImageMessageBody() {
		super();
	}

	/** A received image that lives at a remote URL and has not been stored locally. */
	static ImageMessageBody received(String remoteUrl) {
		ImageMessageBody body = new ImageMessageBody();
		body.setRemoteUrl(remoteUrl);
		String name = remoteUrl;
		int slash = name.lastIndexOf('/');
		if (slash >= 0) {
			name = name.substring(slash + 1);
		}
		body.setFileName(name);
		return body;
	}
}
