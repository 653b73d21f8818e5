/*
 * Stand-in for com.easemob.chat.VoiceMessageBody of the Easemob chat SDK 2.x (not served on any
 * public registry).
 */
package com.easemob.chat;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {

	private final int length;

	/** A voice recording in a local file, {@code length} seconds long. */
	public VoiceMessageBody(File voiceFile, int length) {
		super(voiceFile);
		this.length = length;
	}

}
