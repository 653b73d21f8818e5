/*
 * Stand-in for com.easemob.chat.EMChatOptions of the Easemob chat SDK 2.x (not served on any public
 * registry). One mutable instance, held by EMChatManager.
 */
package com.easemob.chat;

public class EMChatOptions {

	private boolean noticeBySound;
	private boolean noticedByVibrate;
	private boolean showNotificationInBackground;
	private boolean useSpeaker;

	EMChatOptions() {
		restoreDefaults();
	}

	final synchronized void restoreDefaults() {
		noticeBySound = true;
		noticedByVibrate = true;
		showNotificationInBackground = true;
		useSpeaker = true;
	}

	public synchronized void setNoticeBySound(boolean noticeBySound) {
		this.noticeBySound = noticeBySound;
	}

	public synchronized boolean getNoticedBySound() {
		return noticeBySound;
	}

	public synchronized void setNoticedByVibrate(boolean noticedByVibrate) {
		this.noticedByVibrate = noticedByVibrate;
	}

	public synchronized boolean getNoticedByVibrate() {
		return noticedByVibrate;
	}

	/** [sic] "Backgroud", the real SDK's spelling. */
	public synchronized void setShowNotificationInBackgroud(boolean show) {
		this.showNotificationInBackground = show;
	}

	/** Whether voice messages play through the speaker; true unless set otherwise. */
	public synchronized boolean getUseSpeaker() {
		return useSpeaker;
	}
}
