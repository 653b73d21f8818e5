/*
 * Changes the signed-in user's password. The confirm button runs check, which reads the three
 * fields into instance fields and validates them. alterPwd then posts the token with the old and
 * new password. On success the response handler reads newPassword again, stores its MD5 digest
 * through Settings.setPwd and closes the screen. A progress dialog spans the request from onStart
 * to onFinish.
 */
package com.cyvevio.patient.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.MD5Utils;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.utils.Settings;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

/**
 * 修改密码
 */
@EActivity(R.layout.alter_pwd)
public class AlterPwdActivity extends BaseActivity {

    @ViewById
    TextView tv_back;
    @ViewById
    EditText et_oldPassword, et_newPassword, et_rePassword;
    @ViewById
    Button btn_sure;

    /**
     * Filled by check and read later by alterPwd and its response handler.
     */
    private String oldPassword;
    private String newPassword;
    private String rePassword;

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
                if (check()) {
                    alterPwd();
                }
                break;
        }
    }

    /**
     * Returns on the first failing rule, with its message. Values are trimmed, so spaces alone
     * count as empty and "abc " matches "abc". rePassword is only compared, never sent.
     */
    private boolean check() {
        oldPassword = et_oldPassword.getText().toString().trim();
        newPassword = et_newPassword.getText().toString().trim();
        rePassword = et_rePassword.getText().toString().trim();

        if (TextUtils.isEmpty(oldPassword)) {
            showMessage("请输入原密码");
            return false;
        } else if (TextUtils.isEmpty(newPassword)) {
            showMessage("请输入新密码");
            return false;
        } else if (TextUtils.isEmpty(rePassword)) {
            showMessage("请再次输入新密码");
            return false;
        } else if (!newPassword.equals(rePassword)) {
            showMessage("两次输入的密码不一致");
            return false;
        }
        return true;
    }

    private void alterPwd() {
        String url = "https://203.0.113.10:7959/api/user/alterPwd";
        Tools.print(url);
        RequestParams params = new RequestParams();
        // Form values are encoded as UTF-8.
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());
        params.put("oldPassword", oldPassword);
        params.put("password", newPassword);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在修改");
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Decoded with the platform default charset.
                String json = new String(bytes);
                Tools.print(json);
                // A parse error, or any exception while handling the result, is caught and only
                // printed. The user then sees no message, only the progress closing.
                try {
                    BaseResult result = Tools.getGson().fromJson(json, BaseResult.class);
                    // Code 0 takes the success path, 40001 goes to showExit, and any other code
                    // shows the server's msg.
                    if (result.getCode() == 0) {
                        // 聊天登录使用的密码
                        Settings.setPwd(MD5Utils.GetMD5Code(newPassword));
                        showMessage("密码修改成功");
                        // 收起软键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard before finishing, only when an input method is taking
                        // text.
                        if (imm != null && imm.isAcceptingText()) {
                            imm.hideSoftInputFromWindow(et_rePassword.getWindowToken(), 0);
                        }
                        finish();
                    } else if (result.getCode() == 40001) {
                        showExit();
                    } else {
                        showMessage(result.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Called for network errors and non-success HTTP statuses.
                showMessage("修改失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after both success and failure, so the progress dialog opened in onStart
                // always closes.
                dismissProgress();
            }
        });
    }
}
