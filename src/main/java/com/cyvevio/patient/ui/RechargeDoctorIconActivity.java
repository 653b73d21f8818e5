/*
 * Lets the user enter a recharge amount, shows the `icon` extra as text and forwards the amount to
 * PennantActivity. Tapping recharge runs check, which rejects an amount that is empty after
 * trimming. Otherwise the trimmed amount is sent as "money" with isModify=true, and
 * PennantActivity is started for a result with request code 1. When a result comes back this
 * activity finishes, passing result code 1 to its own caller only if PennantActivity returned 1.
 */
package com.cyvevio.patient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.recharge_doctor_icon)
public class RechargeDoctorIconActivity extends BaseActivity {


    @ViewById
    TextView tv_back, tv_doctor_icon;

    @ViewById
    ImageView iv_cancel;

    @ViewById
    EditText et_recharge_count;

    @ViewById
    Button btn_now_recharge;

    /**
     * Set by check to the trimmed input; click reads the field again instead of using this value.
     */
    private String rechargeCount;

    @Extra
    String icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void init() {

        // The icon extra is shown as plain text.
        tv_doctor_icon.setText(icon);

    }

    @Click({R.id.tv_back, R.id.iv_cancel, R.id.btn_now_recharge})
    void click(View v) {

        switch (v.getId()) {

            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_cancel:
                // Clears the amount so the user can type a new one.
                et_recharge_count.setText("");
                break;
            case R.id.btn_now_recharge:
                if(check()) {

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isModify", true);
                    // The amount is trimmed, so " 50 " is sent as "50"; beyond being non-empty it
                    // is not checked for being numeric.
                    bundle.putString("money", et_recharge_count.getText().toString().trim());

                    //切换页面
                    Intent intent = PennantActivity_.intent(this).get().putExtras(bundle);
                    // Request code 1 is the one matched in onActivityResult.
                    startActivityForResult(intent , 1);

                }
                break;
        }
    }

    /**
     * 验证数据
     */
    private boolean check() {

        boolean success = true;

        rechargeCount = et_recharge_count.getText().toString().trim();
        // Whitespace-only input such as "   " trims to "" and fails here.
        if(TextUtils.isEmpty(rechargeCount)) {
            success = false;
            showMessage("充值数量不能为空");
        }

        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both codes must be 1; a return via the back key gives RESULT_CANCELED (0), so no result
        // is set.
        if(requestCode == 1 && resultCode == 1) {
            setResult(1);
        }
        // finish runs for every returned result, including a cancelled one, so this screen closes
        // whenever PennantActivity returns.
        finish();
    }
}
