/*
 * Shows the download page laid out in app_download; its only action is the back text, which
 * finishes the activity. AndroidAnnotations binds the views and the click method in its generated
 * subclass.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * APP下载（安卓 / iOS 下载二维码）
 */
@EActivity(R.layout.app_download)
public class APPDownloadActivity extends BaseActivity {

    @ViewById
    TextView tv_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void init() {

    }

    @Click(R.id.tv_back)
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }
}
