/*
 * Stand-in for cn.sharesdk.framework.TitleLayout of ShareSDK (Mob), which is not served on any
 * public registry: the title bar of the authorization page, a horizontal LinearLayout whose
 * children are the back button (0) and the title (1).
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleLayout extends LinearLayout {

	private final TextView btnBack;
	private final TextView tvTitle;

	public TitleLayout(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		btnBack = new TextView(context);
		btnBack.setText("返回");
		addView(btnBack, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tvTitle = new TextView(context);
		addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

}
