/*
 * Stand-in for com.easemob.chat.TextMessageBody of the Easemob chat SDK 2.x (not served on any
 * public registry).
 */
package com.easemob.chat;

public class TextMessageBody extends MessageBody {

	private final String message;

	public TextMessageBody(String message) {
		this.message = message == null ? "" : message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}
