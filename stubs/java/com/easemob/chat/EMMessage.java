/*
 * Stand-in for com.easemob.chat.EMMessage of the Easemob chat SDK 2.x (not served on any public
 * registry): a chat message of the in-process chat service (see EMChatManager), with a body and
 * string/int attributes (the real SDK's "ext").
 */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {

	public enum Type {
		TXT, IMAGE, VOICE
	}

	public enum ChatType {
		Chat, GroupChat
	}

	private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis() * 1000L);

	private final Type type;
	private final String msgId;
	private final long msgTime;
	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	private ChatType chatType = ChatType.Chat;
	private String from;
	private String to;
	private MessageBody body;
	private boolean unread;

	private EMMessage(Type type) {
		if (type == null) {
			throw new IllegalArgumentException("type is null");
		}
		this.type = type;
		this.msgId = String.valueOf(nextId.incrementAndGet());
		this.msgTime = System.currentTimeMillis();
	}

	/** A message to send, from the logged-in user; its receiver is set with setReceipt. */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.from = EMChatManager.getInstance().getCurrentUser();
		return message;
	}

	/** A received message; its sender and receiver are set by whoever received it. */
	public static EMMessage createReceiveMessage(Type type) {
		return new EMMessage(type);
	}

	public Type getType() {
		return type;
	}

	public synchronized void addBody(MessageBody body) {
		this.body = body;
	}

	public synchronized MessageBody getBody() {
		return body;
	}

	/** The receiver: a user name for ChatType.Chat, a group id for ChatType.GroupChat. */
	public synchronized void setReceipt(String to) {
		this.to = to;
	}

	public synchronized String getTo() {
		return to;
	}

	public synchronized String getFrom() {
		return from;
	}

	synchronized void setFrom(String from) {
		this.from = from;
	}

	public String getMsgId() {
		return msgId;
	}

	/** Creation time, in milliseconds since the epoch. */
	public long getMsgTime() {
		return msgTime;
	}

	public synchronized void setChatType(ChatType chatType) {
		this.chatType = chatType == null ? ChatType.Chat : chatType;
	}

	public synchronized ChatType getChatType() {
		return chatType;
	}

	public void setAttribute(String name, String value) {
		if (name == null || value == null) {
			throw new IllegalArgumentException("attribute name and value must not be null");
		}
		attributes.put(name, value);
	}

	public void setAttribute(String name, int value) {
		if (name == null) {
			throw new IllegalArgumentException("attribute name must not be null");
		}
		attributes.put(name, Integer.valueOf(value));
	}

	/** The String attribute; throws if there is none under this name (or it is an int). */
	public String getStringAttribute(String name) throws EaseMobException {
		Object value = name == null ? null : attributes.get(name);
		if (value instanceof String) {
			return (String) value;
		}
		throw new EaseMobException("attribute " + name + " not found");
	}

	/** The int attribute; throws if there is none under this name (or it is a String). */
	public int getIntAttribute(String name) throws EaseMobException {
		Object value = name == null ? null : attributes.get(name);
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		throw new EaseMobException("attribute " + name + " not found");
	}

	synchronized boolean isUnread() {
		return unread;
	}

	synchronized void setUnread(boolean unread) {
		this.unread = unread;
	}

	@Override
	public synchronized String toString() {
		return "msg{from:" + from + ", to:" + to + ", id:" + msgId + ", type:" + type + ", chatType:"
				+ chatType + ", body:" + body + ", attributes:" + attributes + "}";
	}
}
