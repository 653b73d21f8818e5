/*
 * Presents a share popup with three targets and a cancel button. Each target row calls the
 * matching static method of the Share helper with this activity. The cancel button does nothing.
 * Every click, cancel included, then finishes the popup.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.sharesdk.onekeyshare.Share;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 分享：微信好友 / 微信朋友圈 / QQ
 */
@EActivity(R.layout.popup_window)
public class SelectPopupWindowActivity extends BaseActivity {

    @ViewById
    LinearLayout ll_wechat, ll_friend, ll_qq;
    @ViewById
    Button btn_cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void init() {

    }

    @Click({R.id.ll_wechat, R.id.ll_friend, R.id.ll_qq, R.id.btn_cancel})
    void click(View v) {
        switch (v.getId()) {
            case R.id.ll_wechat:// 微信好友
                Share.shareWechat(this);
                break;
            case R.id.ll_friend:// 微信朋友圈
                Share.shareWechatCircle(this);
                break;
            case R.id.ll_qq:// QQ
                Share.shareQQ(this);
                break;
            case R.id.btn_cancel:
                break;
        }
        // Runs after every branch, so the popup closes whether the user shared or cancelled.
        finish();
    }
}
