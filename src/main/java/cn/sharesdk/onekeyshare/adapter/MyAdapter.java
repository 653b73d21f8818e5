/*
 * Customises the share library's authorization screen when it is created: it hides the library
 * logo, styles the title bar, and hides the bar's second child view.
 */
package cn.sharesdk.onekeyshare.adapter;

import android.view.View;

import cn.sharesdk.framework.TitleLayout;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;

import com.cyvevio.patient.R;

public class MyAdapter extends AuthorizeAdapter {

    public void onCreate() {
        // 隐藏ShareSDK标志
        hideShareSDKLogo();

        // 设置titleView高度和背景色
        TitleLayout llTitle = getTitleLayout();
        // This value is in pixels, not dp.
        llTitle.setMinimumHeight(60);
        // The colour is read from the hosting activity's resources.
        llTitle.setBackgroundColor(getActivity().getResources().getColor(R.color.red));

        // 隐藏标题栏的第二个子视图
        llTitle.getChildAt(1).setVisibility(View.GONE);
    }
}
