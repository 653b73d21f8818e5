/*
 * Stand-in for cn.sharesdk.tencent.qq.QQ of ShareSDK (Mob), which is not served on any public registry:
 * the QQ platform. Like every platform here it does not reach the real service (see Platform).
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

	public static final String NAME = "QQ";

	public QQ() {
		super(NAME);
	}

	/** What to share on QQ. */
	public static class ShareParams extends Platform.ShareParams {

		public ShareParams() {
			super();
		}
	}
}
