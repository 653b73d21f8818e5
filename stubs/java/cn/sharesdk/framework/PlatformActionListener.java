/*
 * Stand-in for cn.sharesdk.framework.PlatformActionListener of ShareSDK (Mob), which is not served
 * on any public registry. Same abstract methods as the real interface.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
