/*
 * Stand-in for com.easemob.EMCallBack of the Easemob (环信) chat SDK 2.x, which is not served on
 * any public registry. Same package, name and abstract methods as the real interface.
 */
package com.easemob;

/**
 * Result of an asynchronous chat operation (login, send, file download). The chat service calls it
 * on one of its own background threads, never on the caller's thread.
 */
public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
