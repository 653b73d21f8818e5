/*
 * Shows one transaction's amount, state, time and note, all taken from intent extras, once the
 * views are bound. The back button closes the screen.
 */
package com.cyvevio.patient.ui;

import android.view.View;
import android.widget.TextView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 交易详情
 */
@EActivity(R.layout.deal_detail)
public class DealDetailActivity extends BaseActivity {
    @ViewById
    TextView tv_back;
    @ViewById
    TextView tv_note;
    @ViewById
    TextView tv_now_state;
    @ViewById
    TextView tv_deal_time;
    @ViewById
    TextView tv_money;

    @Extra
    int money; //钱
    @Extra
    String state; //当前状态
    @Extra
    String time; //交易时间
    @Extra
    String note; //备注

    @AfterViews
    void init() {
        getInit();
    }

    @Click({R.id.tv_back})
    void click(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    private void getInit() {
        // Only positive amounts get an explicit "+". Negative amounts already carry "-", and zero
        // is shown bare. For example, 50 shows "+50医币", -20 shows "-20医币" and 0 shows "0医币".
        if (money > 0)
            tv_money.setText("+" + money + "医币");
        else
            tv_money.setText(money + "医币");
        tv_note.setText(note);
        tv_now_state.setText(state);
        tv_deal_time.setText(time);
    }
}
