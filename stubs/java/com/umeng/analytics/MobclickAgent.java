/*
 * Stand-in for com.umeng.analytics.MobclickAgent of the Umeng analytics SDK, which is not served
 * on any public registry. There is no analytics service here: every call does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
