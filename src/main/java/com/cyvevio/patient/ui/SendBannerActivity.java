/*
 * Lets the user choose how many banners (1 to 3) to send to the doctor named in the extras. If
 * nothing is selected, it shows a prompt and stays. Otherwise it forwards uid, realname and the
 * count to PennantActivity and finishes.
 */
package com.cyvevio.patient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 送锦旗：选择数量（1~3面），再到支付页
 */
@EActivity(R.layout.send_banner)
public class SendBannerActivity extends BaseActivity {

    /**
     * Supplied by the starting intent and passed on unchanged to PennantActivity.
     */
    @Extra
    String uid;
    @Extra
    String realname;

    @ViewById
    TextView tv_back, tv_realname;
    @ViewById
    RadioGroup rg_position;
    @ViewById
    Button btn_give;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void init() {
        tv_realname.setText(realname);
    }

    @Click({R.id.tv_back, R.id.btn_give})
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_give:
                // 0 means no radio button is checked, so the user is asked to pick a count and the
                // screen stays open.
                int count = getCount();
                if (count == 0) {
                    showMessage("请选择锦旗数量");
                } else {
                    Bundle bundle = new Bundle();
                    // These key names have to match the ones PennantActivity reads from its
                    // extras.
                    bundle.putString("uid", uid);
                    bundle.putString("realname", realname);
                    bundle.putInt("count", count);
                    Intent intent = PennantActivity_.intent(this).get().putExtras(bundle);
                    startActivity(intent);
                    // Finishes this screen, so going back from the payment page skips it.
                    finish();
                }
                break;
        }
    }

    /**
     * 选中的锦旗数量
     */
    private int getCount() {
        // Maps the checked radio button to a count. getCheckedRadioButtonId returns -1 when none
        // is checked, which falls to the default 0.
        switch (rg_position.getCheckedRadioButtonId()) {
            case R.id.rb_one_face:
                return 1;
            case R.id.rb_two_face:
                return 2;
            case R.id.rb_three_face:
                return 3;
            default:
                return 0;
        }
    }
}
