/*
 * Stand-in for com.easemob.chat.EMChatManager of the Easemob (环信) chat SDK 2.x, which is not
 * served on any public registry.
 *
 * This is an in-process chat service: it keeps, per user, the conversations with their messages
 * and unread counts, sends messages into them, and tells connection listeners about the
 * connection. There is no chat server to check accounts against, so login succeeds for any
 * non-empty user name and password (and fails, through the callback, when either is empty).
 * The other side of the chat (doctors, groups, the server's system tips, a dropped connection) is
 * played by EMPeer.
 *
 * Threads, as in the real SDK: EMCallBack results arrive on the service's background thread;
 * connection and group listeners and the new-message broadcast arrive on the main looper.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EMChatManager {

	/** Error code of a login with an empty user name or password. */
	public static final int ERROR_INVALID_USER_OR_PASSWORD = -1005;
	/** Error code of an operation that needs a logged-in user. */
	public static final int ERROR_NOT_LOGGED_IN = -1001;
	/** Error code of a message without a receiver. */
	public static final int ERROR_NO_RECEIVER = -1002;
	/** Error code of a file message whose local file does not exist. */
	public static final int ERROR_FILE_NOT_FOUND = -1003;

	private static final EMChatManager instance = new EMChatManager();

	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "EMChatManager-worker");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** What the service keeps for one user: conversations by peer/group id, and messages by id. */
	private static final class UserStore {
		final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
		final Map<String, EMMessage> messages = new HashMap<String, EMMessage>();
	}

	/** Stores by user name; "" holds what is asked for while nobody is logged in. */
	private final Map<String, UserStore> stores = new HashMap<String, UserStore>();
	private final List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
	private final EMChatOptions chatOptions = new EMChatOptions();
	private String currentUser;
	private String currentUserNick;
	private boolean connected;

	private EMChatManager() {
	}

	/** The one chat manager; never null. */
	public static EMChatManager getInstance() {
		return instance;
	}

	/**
	 * Logs in. Succeeds for any non-empty user name and password (there is no chat server to check
	 * them against); the callback is called on the service's background thread.
	 */
	public void login(final String username, final String password, EMCallBack callback) {
		final EMCallBack cb = callback != null ? callback : NO_CALLBACK;
		if (username == null || username.length() == 0 || password == null || password.length() == 0) {
			runInBackground(new Runnable() {
				@Override
				public void run() {
					cb.onError(ERROR_INVALID_USER_OR_PASSWORD, "invalid user name or password");
				}
			});
			return;
		}
		final List<ConnectionListener> listeners;
		synchronized (this) {
			if (!username.equals(currentUser)) {
				EMGroupManager.getInstance().clearLocalGroups();
				currentUserNick = null;
			}
			currentUser = username;
			connected = true;
			storeOf(username);
			listeners = new ArrayList<ConnectionListener>(connectionListeners);
		}
		runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				for (ConnectionListener listener : listeners) {
					listener.onConnected();
				}
			}
		});
		runInBackground(new Runnable() {
			@Override
			public void run() {
				cb.onSuccess();
			}
		});
	}

	/** Logs out: no user, no connection, no groups held locally. Conversations stay with their user. */
	public void logout() {
		synchronized (this) {
			currentUser = null;
			currentUserNick = null;
			connected = false;
		}
		EMGroupManager.getInstance().clearLocalGroups();
	}

	/** The logged-in user's name, or null. */
	public synchronized String getCurrentUser() {
		return currentUser;
	}

	/** Tells the service that the app is in the foreground. Nothing here depends on it. */
	public void activityResumed() {
	}

	/** Sets the nickname shown with the user's messages; false if nobody is logged in. */
	public synchronized boolean updateCurrentUserNick(String nick) {
		if (currentUser == null) {
			return false;
		}
		currentUserNick = nick;
		return true;
	}

	/**
	 * Adds a connection listener. A listener equal to, or of the same class as, one already added
	 * replaces it, so a service that adds a new listener on every login is told once per event.
	 */
	public void addConnectionListener(ConnectionListener listener) {
		synchronized (connectionListeners) {
			addDeduplicated(connectionListeners, listener);
		}
	}

	/** The one options object (the same every time). */
	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	/** The conversation with a user (or in a group, by group id); created empty if there is none. */
	public synchronized EMConversation getConversation(String username) {
		String key = username == null ? "" : username;
		UserStore store = currentStore();
		EMConversation conversation = store.conversations.get(key);
		if (conversation == null) {
			conversation = new EMConversation(key);
			store.conversations.put(key, conversation);
		}
		return conversation;
	}

	/** All conversations of the logged-in user, by peer user name or group id (a copy). */
	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		return new Hashtable<String, EMConversation>(currentStore().conversations);
	}

	/** A message of the logged-in user's conversations by its id, or null. */
	public synchronized EMMessage getMessage(String msgId) {
		return msgId == null ? null : currentStore().messages.get(msgId);
	}

	/** The action of the ordered broadcast sent for every received message. */
	public String getNewMessageBroadcastAction() {
		Context context = EMChat.getInstance().getAppContext();
		return "easemob.newmsg." + (context != null ? context.getPackageName() : "default");
	}

	/**
	 * Sends a message from the logged-in user: it is stored at once in the conversation of its
	 * receiver (peer user name or group id), then the callback reports the result on the service's
	 * background thread. A file body's file must exist; once sent, its remote URL is the file's
	 * file:// URL (there is no file server to upload to).
	 */
	public void sendMessage(final EMMessage message, EMCallBack callback) {
		final EMCallBack cb = callback != null ? callback : NO_CALLBACK;
		if (message == null) {
			throw new IllegalArgumentException("message is null");
		}
		final String to = message.getTo();
		synchronized (this) {
			if (currentUser == null) {
				fail(cb, ERROR_NOT_LOGGED_IN, "not logged in");
				return;
			}
			if (to == null || to.length() == 0) {
				fail(cb, ERROR_NO_RECEIVER, "message has no receiver");
				return;
			}
			message.setFrom(currentUser);
			getConversation(to).addMessage(message, false);
			currentStore().messages.put(message.getMsgId(), message);
		}
		runInBackground(new Runnable() {
			@Override
			public void run() {
				MessageBody body = message.getBody();
				if (body instanceof FileMessageBody) {
					FileMessageBody fileBody = (FileMessageBody) body;
					String path = fileBody.getLocalUrl();
					if (path == null || !new File(path).exists()) {
						cb.onError(ERROR_FILE_NOT_FOUND, "file not found: " + path);
						return;
					}
					if (fileBody.getRemoteUrl() == null) {
						fileBody.setRemoteUrl("file://" + new File(path).getAbsolutePath());
					}
					cb.onProgress(100, "");
				}
				cb.onSuccess();
			}
		});
	}

	// ---- used by EMPeer, the other side of the chat ----

	/**
	 * Stores a message that arrives for the logged-in user in its conversation (the sender's, or
	 * the group's for a group message), unread.
	 */
	synchronized void receive(EMMessage message) {
		if (currentUser == null || !connected) {
			throw new IllegalStateException("no user is connected to the chat service");
		}
		String key;
		if (message.getChatType() == EMMessage.ChatType.GroupChat) {
			key = message.getTo();
		} else {
			message.setReceipt(currentUser);
			key = message.getFrom();
		}
		getConversation(key).addMessage(message, true);
		currentStore().messages.put(message.getMsgId(), message);
	}

	/** Sends the new-message ordered broadcast for a received message, from the main looper. */
	void broadcastNewMessage(EMMessage message) {
		final Context context = EMChat.getInstance().getAppContext();
		if (context == null) {
			throw new IllegalStateException("EMChat.init(Context) has not been called");
		}
		final Intent intent = new Intent(getNewMessageBroadcastAction());
		intent.putExtra("msgid", message.getMsgId());
		intent.putExtra("from", message.getFrom());
		intent.putExtra("type", message.getType().ordinal());
		intent.putExtra("body", String.valueOf(message.getBody()));
		runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				context.sendOrderedBroadcast(intent, null);
			}
		});
	}

	/** Drops the connection and tells every connection listener, on the main looper. */
	void dropConnection(final String error) {
		final List<ConnectionListener> listeners;
		synchronized (this) {
			connected = false;
		}
		synchronized (connectionListeners) {
			listeners = new ArrayList<ConnectionListener>(connectionListeners);
		}
		runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				for (ConnectionListener listener : listeners) {
					listener.onDisConnected(error);
				}
			}
		});
	}

	/** Forgets every user, conversation, listener and option. */
	void reset() {
		synchronized (this) {
			stores.clear();
			currentUser = null;
			currentUserNick = null;
			connected = false;
		}
		synchronized (connectionListeners) {
			connectionListeners.clear();
		}
		chatOptions.restoreDefaults();
	}

	// ---- helpers ----

	private UserStore currentStore() {
		return storeOf(currentUser == null ? "" : currentUser);
	}

	private UserStore storeOf(String user) {
		UserStore store = stores.get(user);
		if (store == null) {
			store = new UserStore();
			stores.put(user, store);
		}
		return store;
	}

	private static void fail(final EMCallBack cb, final int code, final String message) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				cb.onError(code, message);
			}
		});
	}

	/** Adds a listener, first removing any equal one or one of the same class. */
	static <T> void addDeduplicated(List<T> listeners, T listener) {
		if (listener == null) {
			return;
		}
		for (Iterator<T> it = listeners.iterator(); it.hasNext();) {
			T old = it.next();
			if (old.equals(listener) || old.getClass() == listener.getClass()) {
				it.remove();
			}
		}
		listeners.add(listener);
	}

	static void runInBackground(Runnable runnable) {
		worker.execute(runnable);
	}

	static void runOnMainLooper(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static final EMCallBack NO_CALLBACK = new EMCallBack() {
		@Override
		public void onSuccess() {
		}

		@Override
		public void onError(int code, String message) {
		}

		@Override
		public void onProgress(int progress, String status) {
		}
	};
}
