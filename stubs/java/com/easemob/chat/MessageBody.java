/*
 * Stand-in for com.easemob.chat.MessageBody of the Easemob chat SDK 2.x (not served on any public
 * registry): the common supertype of the message bodies.
 */
package com.easemob.chat;

public abstract class MessageBody {

	MessageBody() {
	}

	/** The body's content as one string (the text, or the file's URL); the new-message broadcast's "body". */
	@Override
	public abstract String toString();
}
