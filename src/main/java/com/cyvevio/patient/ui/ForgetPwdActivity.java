/*
 * Resets a forgotten password through two server calls. getAuthCode posts the entered mobile
 * number with type 2 to request a verification code and reports the outcome. Pressing verify runs
 * check(), which reads and validates all four input fields, and only then does resetPwd post the
 * mobile number, code and new password. Both requests handle responses the same way: code 0 is
 * success, 40001 calls showExit(), and any other code shows the server's message.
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
import cn.madeapps.android.library.movingdoctor.result.UserResult;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.CheckFormat;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.forget_pwd)
public class ForgetPwdActivity extends BaseActivity {

    @ViewById
    EditText et_mobile;
    @ViewById
    EditText et_code;
    @ViewById
    EditText et_new_password;
    @ViewById
    EditText et_re_password;
    @ViewById
    Button btn_code;
    @ViewById
    Button btn_verify;
    @ViewById
    TextView tv_forget_pwd;

    /**
     * These copies are filled from the input fields, mobile by the code button and all four by
     * check(). resetPwd sends the stored values, so check() must run first.
     */
    private String mobile;
    private String code;
    private String newPassword;
    private String rePassword;
    private boolean tag = false;

    @Override
    protected void onCreate(Bundle saveInstanceSate) {
        super.onCreate(saveInstanceSate);
    }

    @AfterViews
    void init() {

    }

    @Click({R.id.tv_forget_pwd, R.id.btn_code, R.id.btn_verify})
    void click(View view) {
        switch (view.getId()) {
            case R.id.tv_forget_pwd:
                finish();
                break;
            case R.id.btn_code:// 获取验证码
                // Before requesting a code, the number is only checked for emptiness; its mobile
                // format is checked only in check().
                mobile = et_mobile.getText().toString().trim();

                if (TextUtils.isEmpty(mobile)) {
                    showMessage("请先填写手机号");
                } else {
                    getAuthCode();
                }
                break;
            case R.id.btn_verify:// 重设密码
                if (check()) {
                    resetPwd();
                }
                break;
            default:
                break;
        }
    }


    // 获取验证码
    private void getAuthCode() {

        String url = "https://203.0.113.1:7959/api/user/getValidateCode";

        Tools.print(url);

        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("mobile", mobile);
        requestParams.put("type", 2);
        Tools.print(requestParams);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在获取验证码");
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String result = new String(bytes);
                Tools.print(result);
                BaseResult baseResult = Tools.getGson().fromJson(result,
                        BaseResult.class);
                if (baseResult.getCode() == 0) {

                    showMessage("获取验证码成功,验证码已经通过短信发送到你的手机");
                } else if (baseResult.getCode() == 40001) {
                    showExit();
                } else {
                    showMessage(baseResult.getMsg());
                }
            }

            // Transport failures show a generic retry message, while server error codes are
            // handled in onSuccess.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the progress dialog is
                // dismissed either way.
                dismissProgress();
            }
        });
    }

    private void resetPwd() {

        String url = "https://203.0.113.1:7959/api/user/resetPwd";

        Tools.print(url);

        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("mobile", mobile);
        // code and newPassword come from check(). rePassword is only compared locally and is never
        // sent.
        requestParams.put("code", code);
        requestParams.put("password", newPassword);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在修改");
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String result = new String(bytes);
                Tools.print(result);
                UserResult userResult = Tools.getGson().fromJson(result,
                        UserResult.class);
                if (userResult.getCode() == 0) {
                    showMessage("密码修改成功");
                    // finish() only schedules the activity to close, so the keyboard hiding below
                    // still runs in this callback.
                    finish();
                    // 收起软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only while an input method is accepting text, using
                    // the windows of the mobile and code fields.
                    if (imm.isAcceptingText()) {
                        imm.hideSoftInputFromWindow(
                                et_mobile
                                        .getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(
                                et_code.getWindowToken(), 0);
                    }

                    tag = true;
                } else if (userResult.getCode() == 40001) {
                    showExit();
                } else {
                    showMessage(userResult.getMsg());
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showMessage("修改失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure with its own message: mobile present and
     * in mobile format, code present, password present and 6 to 16 characters after trimming, then
     * the confirmation present and equal. For example, a 5-character password gets the length
     * message even if the confirmation matches.
     */
    private boolean check() {
        boolean flag = false;
        mobile = et_mobile.getText().toString().trim();
        code = et_code.getText().toString().trim();
        newPassword = et_new_password.getText().toString().trim();
        rePassword = et_re_password.getText().toString().trim();

        if (TextUtils.isEmpty(mobile)) {
            showMessage("请填写手机号");
            return flag;
        } else if (!CheckFormat.isMobileNO(mobile)) {
            showMessage("请正确填写手机号");
            return flag;
        } else if (TextUtils.isEmpty(code)) {
            showMessage("请填写验证码");
            return flag;
        } else if (TextUtils.isEmpty(newPassword)) {
            showMessage("请输入密码");
            return flag;
        } else if (newPassword.length() < 6 || newPassword.length() > 16) {
            showMessage("密码长度为6~16个字符,区分大小写");
            return flag;
        } else if (TextUtils.isEmpty(rePassword)) {
            showMessage("请输入密码");
            return flag;
        } else if (!rePassword.equals(newPassword)) {
            showMessage("两次输入的密码不一致,请重新输入");
            return flag;
        }
        flag = true;
        return flag;
    }


}
