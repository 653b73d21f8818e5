/*
 * Takes a doctor ID from the text field and passes it to the base class's applyFriend, or asks for
 * one when it is empty. Back finishes the activity.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 添加医生（按医生ID申请好友）
 */
@EActivity(R.layout.add_doctor)
public class AddDoctorActivity extends BaseActivity {

    @ViewById
    TextView tv_back;
    @ViewById
    EditText et_doctorUid;
    @ViewById
    Button btn_sure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void init() {

    }

    @Click({R.id.tv_back, R.id.btn_sure})
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_sure:
                // Trimmed first, so an ID of only spaces counts as empty and is never sent.
                String doctorUid = et_doctorUid.getText().toString().trim();
                if (TextUtils.isEmpty(doctorUid)) {
                    showMessage("请输入医生ID");
                } else {
                    applyFriend(doctorUid);
                }
                break;
        }
    }
}
