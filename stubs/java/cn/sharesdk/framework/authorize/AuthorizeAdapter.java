/*
 * Stand-in for cn.sharesdk.framework.authorize.AuthorizeAdapter of ShareSDK (Mob), which is not
 * served on any public registry: the hook an app extends to restyle the authorization page. The
 * page (an Activity) attaches itself with setActivity, which builds the title bar, then calls
 * onCreate.
 */
package cn.sharesdk.framework.authorize;

import android.app.Activity;

import cn.sharesdk.framework.TitleLayout;

public class AuthorizeAdapter {

	private Activity activity;
	private TitleLayout titleLayout;
	private boolean shareSDKLogoHidden;

	public AuthorizeAdapter() {
	}

	/** Attaches the authorization page and builds its title bar. */
	public void setActivity(Activity activity) {
		this.activity = activity;
		this.titleLayout = new TitleLayout(activity);
	}

	/** Called once the page is attached; subclasses restyle it here. */
	public void onCreate() {
	}

	public void hideShareSDKLogo() {
		shareSDKLogoHidden = true;
	}

	public TitleLayout getTitleLayout() {
		return titleLayout;
	}

	public Activity getActivity() {
		return activity;
	}
}
