/*
 * NOT part of the real Easemob SDK. Goes with the stand-in of the Easemob chat SDK 2.x in this
 * package (see EMChatManager): it plays the other side of the in-process chat service for runs and
 * tests — a doctor or a group member sending a message, the server sending a system tip
 * ("systips"), a group made on the server, the connection dropping.
 *
 * A delivered message goes to the logged-in user: it is stored at once, unread, in its
 * conversation (the sender's, or the group's), and the new-message ordered broadcast (action
 * EMChatManager.getNewMessageBroadcastAction(), extras "msgid", "from", "type" = Type.ordinal(),
 * "body") is sent through the context given to EMChat.init, from the main looper. Under
 * Robolectric, idle the main looper to have it received.
 */
package com.easemob.chat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EMPeer {

	/** The sender name of the server's system tips. */
	public static final String SYSTEM_TIPS = "systips";

	private EMPeer() {
	}

	/** Attributes from name/value pairs, e.g. attrs("headUrl", "http://…", "realName", "王医生", "uid", 7). */
	public static Map<String, Object> attrs(Object... namesAndValues) {
		if (namesAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("attrs needs name/value pairs");
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			map.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return map;
	}

	/** A text from user {@code from} to the logged-in user. */
	public static EMMessage deliverText(String from, String text, Map<String, ?> attributes) {
		return deliver(from, null, EMMessage.Type.TXT, new TextMessageBody(text), attributes);
	}

	/** An image at a remote http(s) URL from user {@code from} to the logged-in user. */
	public static EMMessage deliverImage(String from, String remoteUrl, Map<String, ?> attributes) {
		return deliver(from, null, EMMessage.Type.IMAGE, imageBody(remoteUrl), attributes);
	}

	/** A voice message, already at local path {@code localPath}, {@code length} seconds long. */
	public static EMMessage deliverVoice(String from, String localPath, int length, Map<String, ?> attributes) {
		return deliver(from, null, EMMessage.Type.VOICE, voiceBody(localPath, length), attributes);
	}

	/** A text from user {@code from} into group {@code groupId}, which the logged-in user is in. */
	public static EMMessage deliverGroupText(String groupId, String from, String text, Map<String, ?> attributes) {
		return deliver(from, groupId, EMMessage.Type.TXT, new TextMessageBody(text), attributes);
	}

	/**
	 * A system tip from "systips": a text message with the int attribute "type" and the given
	 * attributes (e.g. "uid" and "userType" as Integer, "realname" as String).
	 */
	public static EMMessage deliverSystemTip(int type, Map<String, ?> attributes) {
		Map<String, Object> all = new LinkedHashMap<String, Object>();
		if (attributes != null) {
			all.putAll(attributes);
		}
		all.put("type", Integer.valueOf(type));
		return deliver(SYSTEM_TIPS, null, EMMessage.Type.TXT, new TextMessageBody(""), all);
	}

	/**
	 * Makes a group on the service, owned by {@code owner}, with the owner and {@code members} in it.
	 * If the logged-in user is a member it is added to the local group list at once (and the group
	 * listeners hear onInvitationReceived); otherwise EMGroupManager.getGroupsFromServer() fetches it
	 * after that member logs in.
	 */
	public static EMGroup createGroup(String groupId, String groupName, String owner, String... members) {
		if (groupId == null || groupId.length() == 0) {
			throw new IllegalArgumentException("groupId is empty");
		}
		List<String> all = new ArrayList<String>();
		if (owner != null) {
			all.add(owner);
		}
		for (String member : Arrays.asList(members)) {
			if (member != null && !all.contains(member)) {
				all.add(member);
			}
		}
		return EMGroupManager.getInstance().createGroup(groupId, groupName == null ? groupId : groupName,
				owner, all);
	}

	/**
	 * Drops the connection: every connection listener hears onDisConnected(error) on the main
	 * looper (e.g. "conflict" for the account logged in elsewhere). The user stays logged in but
	 * disconnected, so nothing can be delivered until the next login.
	 */
	public static void dropConnection(String error) {
		EMChatManager.getInstance().dropConnection(error);
	}

	/** Forgets all users, conversations, groups, listeners and options (between tests). */
	public static void reset() {
		EMChatManager.getInstance().reset();
		EMGroupManager.getInstance().reset();
	}

	// ---- helpers ----

	private static ImageMessageBody imageBody(String remoteUrl) {
		if (remoteUrl == null || remoteUrl.length() == 0) {
			throw new IllegalArgumentException("remoteUrl is empty");
		}
		return ImageMessageBody.received(remoteUrl);
	}

	private static VoiceMessageBody voiceBody(String localPath, int length) {
		if (localPath == null || localPath.length() == 0) {
			throw new IllegalArgumentException("localPath is empty");
		}
		File file = new File(localPath);
		VoiceMessageBody body = new VoiceMessageBody(file, length);
		body.setRemoteUrl("file://" + file.getAbsolutePath());
		return body;
	}

	private static EMMessage deliver(String from, String groupId, EMMessage.Type type, MessageBody body,
			Map<String, ?> attributes) {
		if (from == null || from.length() == 0) {
			throw new IllegalArgumentException("from is empty");
		}
		if (EMChat.getInstance().getAppContext() == null) {
			throw new IllegalStateException("EMChat.init(Context) has not been called");
		}
		EMMessage message = EMMessage.createReceiveMessage(type);
		message.setFrom(from);
		message.addBody(body);
		if (groupId != null) {
			EMGroup group = EMGroupManager.getInstance().getServiceGroup(groupId);
			if (group == null) {
				throw new IllegalStateException("no group " + groupId + " (EMPeer.createGroup makes one)");
			}
			if (!group.hasMember(EMChatManager.getInstance().getCurrentUser())) {
				throw new IllegalStateException("the logged-in user is not in group " + groupId);
			}
			message.setChatType(EMMessage.ChatType.GroupChat);
			message.setReceipt(groupId);
		}
		if (attributes != null) {
			for (Map.Entry<String, ?> entry : attributes.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof Integer) {
					message.setAttribute(entry.getKey(), ((Integer) value).intValue());
				} else if (value instanceof String) {
					message.setAttribute(entry.getKey(), (String) value);
				} else {
					throw new IllegalArgumentException("attribute " + entry.getKey()
							+ " must be a String or an Integer, not " + value);
				}
			}
		}
		EMChatManager.getInstance().receive(message);
		EMChatManager.getInstance().broadcastNewMessage(message);
		return message;
	}
}
