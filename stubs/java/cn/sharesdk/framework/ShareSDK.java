/*
 * Stand-in for cn.sharesdk.framework.ShareSDK of ShareSDK (Mob), which is not served on any public
 * registry. There is no share service here: it hands out one Platform per name (see Platform).
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

	private static final Map<String, Platform> platforms = new HashMap<String, Platform>();
	private static volatile Context context;

	private ShareSDK() {
	}

	/** Keeps the application context. */
	public static void initSDK(Context ctx) {
		Context app = ctx.getApplicationContext();
		context = app != null ? app : ctx;
	}

	static Context getContext() {
		return context;
	}

	/**
	 * The platform with this name (Wechat.NAME, WechatMoments.NAME, QQ.NAME), the same object each
	 * time; null for a name no platform has.
	 */
	public static synchronized Platform getPlatform(String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			if (Wechat.NAME.equals(name)) {
				platform = new Wechat();
			} else if (WechatMoments.NAME.equals(name)) {
				platform = new WechatMoments();
			} else if (QQ.NAME.equals(name)) {
				platform = new QQ();
			} else {
				return null;
			}
			platforms.put(name, platform);
		}
		return platform;
	}
}
