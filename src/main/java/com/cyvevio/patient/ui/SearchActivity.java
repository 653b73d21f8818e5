/*
 * Shows a search screen with a back label that closes it and a search button that only shows a
 * "搜索" message; onCreate and init do no setup of their own.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.search)
public class SearchActivity extends BaseActivity {

    @ViewById
    TextView tv_back;
    @ViewById
    Button btn_search;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    @AfterViews
    void init() {

    }

    /**
     * Both clickable views share this handler, dispatched by view id; any other id does nothing.
     */
    @Click({R.id.tv_back, R.id.btn_search})
    void click(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_search:
                showMessage("搜索");
                break;
            default:
                break;
        }
    }
}
