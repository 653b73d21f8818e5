/*
 * Shows the about page. Each row opens the function introduction, help and feedback, or terms
 * screen, and back finishes the activity.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 关于
 */
@EActivity(R.layout.about)
public class AboutActivity extends BaseActivity {

    @ViewById
    TextView tv_back, tv_protocol;
    @ViewById
    LinearLayout ll_function_intro, ll_help_feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void init() {

    }

    /**
     * Each screen is started through its generated underscore class, because AndroidAnnotations
     * binds views and clicks only in that subclass.
     */
    @Click({R.id.tv_back, R.id.ll_function_intro, R.id.ll_help_feedback, R.id.tv_protocol})
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.ll_function_intro:// 功能介绍
                IntroduceActivity_.intent(this).start();
                break;
            case R.id.ll_help_feedback:// 帮助与反馈
                HelpAndFeedbackActivity_.intent(this).start();
                break;
            case R.id.tv_protocol:// 服务条款
                ProtocolActivity_.intent(this).start();
                break;
        }
    }
}
