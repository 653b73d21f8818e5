/*
 * Registers a patient account by phone number: the screen collects phone, password, confirmation
 * and verification code, asks the server for a code and then posts the registration. All clicks go
 * through one handler. The code button saves the partly filled form through Settings so init can
 * refill it when the screen is built again, and a register attempt that passes check() clears that
 * saved form. check() copies and validates the inputs into account, password, rePassword and code,
 * and register() reads those fields, so it must only run after check() returns true. Success is
 * marked in onSuccess and acted on in onFinish, which closes this screen and opens
 * RegisterDetailActivity_ with the account and password.
 */
package com.cyvevio.patient.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.RegInfo;
import cn.madeapps.android.library.movingdoctor.entity.User;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.UserResult;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.CheckFormat;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.utils.Global;
import com.cyvevio.patient.utils.Settings;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.register)
public class RegisterActivity extends BaseActivity {
    /**
     * Filled by check() before register() sends them; account is also set by the code button
     * before getAuthCode() reads it.
     */
    private String account;
    private String password;
    private String rePassword;
    private String code;

    @ViewById
    Button btn_code;
    @ViewById
    Button btn_register;
    @ViewById
    TextView tv_back;
    @ViewById
    TextView tv_protocol;
    @ViewById
    EditText et_account;
    @ViewById
    EditText et_password;
    @ViewById
    EditText et_re_password;
    @ViewById
    EditText et_code;
    @ViewById
    ImageView iv_look;
    @ViewById
    ImageView iv_re_look;

    /**
     * Set only when the register response has code 0, then read in onFinish to decide whether to
     * leave this screen.
     */
    private boolean tag = false;
    /**
     * True while the password is masked, so the next eye click reveals it; reFlag does the same
     * for the confirmation field.
     */
    private boolean flag = true;
    private boolean reFlag = true;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    @AfterViews
    void init() {
        // The protocol line is grey plain text followed by an underlined italic teal title;
        // tapping it opens ProtocolActivity_.
        tv_protocol.setText(Html.fromHtml("<font color=#4A4A4A>点击上面的”注册“按钮，即表示你同意</font> <u><i><font color=#009BAE>《移动医聊患者端服务协议》</font></i></u>"));
        try {
            // Refills the form saved by the code button; any exception is printed and the fields
            // stay as they are.
            RegInfo regInfo = Settings.getRegInfo();
        if(regInfo != null){
            et_account.setText(regInfo.getAcount());
            et_password.setText(regInfo.getPassword());
            et_re_password.setText(regInfo.getRePassword());
        }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Click({R.id.tv_back,R.id.btn_code,R.id.btn_register,R.id.iv_look,R.id.tv_protocol,R.id.iv_re_look})
    void click(View view){
        switch (view.getId()){
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_protocol:
                ProtocolActivity_.intent(this).start();
                break;
            case R.id.btn_code:
                // Stored in the field because getAuthCode() sends account as the mobile parameter.
                account = et_account.getText().toString().trim();
                if(TextUtils.isEmpty(account)){
                    showMessage("请先填写手机号");
                    break;
                }
                // Snapshot of phone and both passwords, not the code, so a rebuilt screen can
                // restore what was typed before the code was requested.
                RegInfo regInfo = new RegInfo();
                regInfo.setAcount(et_account.getText().toString().trim());
                regInfo.setPassword(et_password.getText().toString().trim());
                regInfo.setRePassword(et_re_password.getText().toString().trim());
                Settings.setRegInfo(regInfo);
                getAuthCode();
                break;
            case R.id.btn_register:
                if(check()){
                    // Cleared before the request is sent, so the saved form is dropped even if
                    // registration then fails.
                    Settings.clearRegInfo();
                    register();
                }
                break;
            case R.id.iv_look:
                // Only logs the current and reference input types; nothing here changes the
                // display.
                Tools.print(et_password.getInputType());
                Tools.print(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                Tools.print(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                // With flag true the field is masked, so switching to
                // HideReturnsTransformationMethod shows the plain text; otherwise it is masked
                // again.
                if(flag ){
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Flips the state so the next click does the opposite.
                flag = flag ? false:true;
                et_password.postInvalidate();
                // Puts the cursor back at the end of the text after the transformation changes.
                CharSequence charSequence= et_password.getText();
                if(charSequence instanceof Spannable){
                    Spannable spanText= (Spannable)charSequence;
                    Selection.setSelection(spanText, charSequence.length());
                }
                break;
            case R.id.iv_re_look:
                // Same reveal and mask toggle as iv_look, for the confirmation field with its own
                // reFlag.
                if(reFlag ){
                    et_re_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else {
                    et_re_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                reFlag = reFlag ? false:true;
                et_re_password.postInvalidate();
                CharSequence charSequence1 = et_re_password.getText();
                if(charSequence1 instanceof Spannable){
                    Spannable spanText= (Spannable)charSequence1;
                    Selection.setSelection(spanText, charSequence1.length());
                }
                break;
        }
    }

    /**
     * 获取验证码
     */
    private void getAuthCode() {
        String url = "https://203.0.113.10:7959/api/user/getValidateCode";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        // The phone number from the click handler, with a fixed type of 1.
        params.put("mobile", account);
        params.put("type", 1);
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在获取验证码");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                Tools.print(json);
                BaseResult baseResult = Tools.getGson().fromJson(json, BaseResult.class);
                // Response code 0 means the code was sent, 40001 calls showExit(), and any other
                // code shows the server's msg.
                if (baseResult.getCode() == 0) {
                    showMessage("获取验证码成功");
                }else if(baseResult.getCode() == 40001){
                    showExit();
                }else {
                    showMessage(baseResult.getMsg());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Covers network and HTTP errors with one generic retry message.
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after either onSuccess or onFailure, so the progress dialog is
                // closed in both cases.
                dismissProgress();
            }
        });
    }

    /**
     * 注册
     */
    private void register() {
        String url = "https://203.0.113.10:7959/api/user/register";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        // All three values come from the last successful check().
        params.put("mobile", account);
        params.put("password", password);
        params.put("code", code);
        params.put("userType", 1);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在注册");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                Tools.print(json);
                UserResult loginResult = Tools.getGson().fromJson(json, UserResult.class);
                // On code 0 the returned user is stored and the login flag set, but leaving the
                // screen waits for onFinish through tag.
                if (loginResult.getCode() == 0) {
                    User user = loginResult.getData();
                    Settings.setUser(user);
                    Global.setIsLogin(true);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only while the input method is accepting text, for
                    // both the account and password windows.
                    if (imm.isAcceptingText()) {
                        imm.hideSoftInputFromWindow(et_account.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
                    }
                    tag = true;
                }else if(loginResult.getCode() == 40001){
                    showExit();
                }else {
                    showMessage(loginResult.getMsg());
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
                // Runs after onSuccess, so tag is already set on success; the screen finishes and
                // RegisterDetailActivity_ receives account and password in a Bundle.
                if(tag){
                    finish();
                    Bundle bundle = new Bundle();
                    bundle.putString("account",account);
                    bundle.putString("password",password);
                    Intent intent = RegisterDetailActivity_.intent(RegisterActivity.this).get().putExtras(bundle);
                    startActivity(intent);
                }

            }
        });
    }


    /**
     * 检验手机号和密码是否合理
     *
     * @return 如果账号和密码都合规则则返回 true
     */
    private boolean check() {
        // This local flag hides the field of the same name and is the result; it becomes true only
        // on the innermost branch.
        boolean flag = false;
        account = et_account.getText().toString().trim();
        password = et_password.getText().toString().trim();
        code = et_code.getText().toString().trim();
        rePassword = et_re_password.getText().toString().trim();

        // Checks run in order and only the first failure is shown: empty phone, bad phone format,
        // empty password, length, empty confirmation, mismatch, empty code.
        if (TextUtils.isEmpty(account)) {
            showMessage("请填写手机号");
        } else {
            if (CheckFormat.isMobileNO(account)) {
                if (TextUtils.isEmpty(password)) {
                    showMessage("请填写密码");
                } else if(password.length() < 6 || password.length() > 20){
                    showMessage("密码长度为6-20个字,区分大小写");
                }else {
                    if(TextUtils.isEmpty(rePassword)){
                        showMessage("请输入确认密码");
                    }else if (rePassword.equals(password)){
                        if(TextUtils.isEmpty(code)){
                            showMessage("请填写验证码");
                        }else {
                            flag = true;
                        }
                    }else {
                        showMessage("两次输入的密码不一致,请重新输入");
                    }
                }
            } else {
                showMessage("请正确填写手机号");
            }
        }

        return flag;
    }

}
