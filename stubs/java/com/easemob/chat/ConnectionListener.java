/*
 * Stand-in for com.easemob.chat.ConnectionListener of the Easemob chat SDK 2.x (not served on any
 * public registry). Same abstract methods as the real interface. The in-process chat service
 * (EMChatManager) calls them on the main looper.
 */
package com.easemob.chat;

public interface ConnectionListener {

	void onConnected();

	void onDisConnected(String errorString);

	void onReConnected();

	void onReConnecting();

	void onConnecting(String progress);
}
