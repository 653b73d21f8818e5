/*
 * Signs a user in with a mobile number and password, and on success stores the session and opens
 * the main screen. onCreate loads saved settings and creates the photo directory if it is missing.
 * The login button runs check, which trims and validates the fields into account and password, and
 * then login posts them. On code 0 the returned User, an MD5 hash of the password and the
 * logged-in flags are saved, the keyboard is hidden and tag is set. onFinish then finishes this
 * screen and starts MainActivity_ only when tag is true.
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

import cn.madeapps.android.library.movingdoctor.entity.User;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.UserResult;
import cn.madeapps.android.library.movingdoctor.utils.CheckFormat;
import cn.madeapps.android.library.movingdoctor.utils.MD5Utils;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.utils.Global;
import com.cyvevio.patient.utils.Settings;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.login)
public class LoginActivity extends BaseActivity {

    @ViewById
    EditText et_account;
    @ViewById
    EditText et_password;
    @ViewById
    Button btn_login;
    @ViewById
    Button btn_register;
    @ViewById
    TextView tv_forget_pwd;

    /**
     * Filled by check from the trimmed fields and read by login, so check must run before each
     * login call.
     */
    private String account, password;

    /**
     * Set only on code 0 so that onFinish knows whether to leave for the main screen.
     */
    boolean tag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads stored settings before any click can reach login, which writes user, password and
        // login state back through Settings.
        Settings.redSetting(getApplicationContext());

        // mkdir creates only the last directory in Global.photoPath, so its parent has to exist
        // already; the result of the call is not checked.
        File file = new File(Global.photoPath);
        if (!file.exists()) {
            file.mkdir();
        }

    }

    @AfterViews
    void init() {

    }

    @Click({R.id.btn_login, R.id.btn_register, R.id.tv_forget_pwd})
    void click(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                if (check()) {
                    login();
                }
                break;
            case R.id.btn_register:
                // Finishing after starting registration takes login off the back stack, while the
                // forgot-password case keeps it so Back returns here.
                RegisterActivity_.intent(this).start();
                finish();
                break;
            case R.id.tv_forget_pwd:
                ForgetPwdActivity_.intent(this).start();
                break;
        }
    }

    private void login() {
        String url = "https://203.0.113.10:7959/api/user/login";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");

        // Sends the account and password exactly as check trimmed them, with a fixed type of 1.
        params.put("mobile", account);
        params.put("password", password);
        params.put("type", 1);

        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在登录");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                Tools.print(str);
                UserResult result = Tools.getGson().fromJson(str, UserResult.class);
                if (result.getCode() == 0) {
                    User user = result.getData();
                    Settings.setUser(user);
                    Global.setIsLogin(true);
                    // Stores an MD5 hash of the trimmed password rather than the plain text.
                    Settings.setPwd(MD5Utils.GetMD5Code(password));
                    Settings.setLogin(true);

                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard for both fields, but only when an input method is
                    // currently accepting text.
                    if (im.isAcceptingText()) {
                        im.hideSoftInputFromWindow(et_account.getWindowToken(), 0);
                        im.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
                    }
                    tag = true;
                } else if (result.getCode() == 40001) {
                    // Same 40001 handling as the other screens, via showExit from BaseActivity.
                    showExit();
                } else {
                    showMessage(result.getMsg());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();

                // Navigation happens here, after the progress is dismissed, rather than in
                // onSuccess. Because of the finish call, a successful login leaves no login screen
                // behind MainActivity_.
                if (tag) {
                    finish();
                    MainActivity_.intent(LoginActivity.this).start();
                }
            }
        });
    }

    /**
     * Trims both fields into the shared account and password, then checks them in order: empty
     * mobile, bad mobile format, empty password. It shows one message for the first problem found
     * and returns false. For example, "  138  " trims to "138", is non-empty, and then has to pass
     * CheckFormat.isMobileNO.
     */
    private boolean check() {
        account = et_account.getText().toString().trim();
        password = et_password.getText().toString().trim();

        if (TextUtils.isEmpty(account)) {
            showMessage("请填写手机号");
            return false;
        } else if (!CheckFormat.isMobileNO(account)) {
            showMessage("请正确填写手机号");
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            showMessage("请填写密码");
            return false;
        }

        return true;
    }
}
