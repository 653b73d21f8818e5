/*
 * Stand-in for cn.sharesdk.wechat.friends.Wechat of ShareSDK (Mob), which is not served on any public registry:
 * the WeChat friends (微信好友) platform. Like every platform here it does not reach the real service (see Platform).
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	public Wechat() {
		super(NAME);
	}

	/** What to share on Wechat. */
	public static class ShareParams extends Platform.ShareParams {

		public ShareParams() {
			super();
		}
	}
}
