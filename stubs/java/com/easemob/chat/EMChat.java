/*
 * Stand-in for com.easemob.chat.EMChat of the Easemob (环信) chat SDK 2.x, which is not served on
 * any public registry. Part of an in-process chat service (see EMChatManager): it only keeps the
 * application context that the service sends its broadcasts through.
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat instance = new EMChat();

	private volatile Context appContext;

	private EMChat() {
	}

	public static EMChat getInstance() {
		return instance;
	}

	/** Keeps the application context; called once from Application.onCreate. */
	public void init(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
	}

	Context getAppContext() {
		return appContext;
	}
}
