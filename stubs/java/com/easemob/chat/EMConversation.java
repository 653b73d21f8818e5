/*
 * Stand-in for com.easemob.chat.EMConversation of the Easemob chat SDK 2.x (not served on any
 * public registry): the messages exchanged with one user or in one group, oldest first, and how
 * many of the received ones are unread.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private final String userName;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unreadMsgCount;

	EMConversation(String userName) {
		this.userName = userName;
	}

	/** The peer's user name, or the group id for a group conversation. */
	public String getUserName() {
		return userName;
	}

	/** The messages, oldest first (a copy). */
	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(messages);
	}

	/** The newest message, or null if there is none. */
	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public synchronized int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public synchronized void resetUnreadMsgCount() {
		unreadMsgCount = 0;
	}

	synchronized void addMessage(EMMessage message, boolean unread) {
		message.setUnread(unread);
		messages.add(message);
		if (unread) {
			unreadMsgCount++;
		}
	}

	@Override
	public String toString() {
		return "conversation{" + userName + "}";
	}
}
