/*
 * Stand-in for cn.sharesdk.wechat.moments.WechatMoments of ShareSDK (Mob), which is not served on any public registry:
 * the WeChat moments (朋友圈) platform. Like every platform here it does not reach the real service (see Platform).
 */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

	public static final String NAME = "WechatMoments";

	public WechatMoments() {
		super(NAME);
	}

	/** What to share on WechatMoments. */
	public static class ShareParams extends Platform.ShareParams {

		public ShareParams() {
			super();
		}
	}
}
