package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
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

    private boolean tag = false;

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
                String doctorUid = et_doctorUid.getText().toString().trim();
                if (TextUtils.isEmpty(doctorUid)) {
                    showMessage("请输入医生ID");
                } else {
                    applyFriend(doctorUid);
                }
                break;
        }
    }

    /**
     * 申请好友
     */
    private void applyFriend(String doctorUid) {
        String url = "http://203.0.113.10:7959/api/relationship/applyFriend";
        Tools.print(url);
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("friendUid", doctorUid);
        requestParams.put("ftype", 1);
        requestParams.put("token", getToken());
        Tools.print(requestParams);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                tag = false;
                showProgress("正在申请");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = new String(response);
                Tools.print(json);
                try {
                    BaseResult baseResult = Tools.getGson().fromJson(json, BaseResult.class);
                    if (baseResult.getCode() == 0) {
                        showMessage("已发送好友申请");
                        tag = true;
                    } else if (baseResult.getCode() == 40001) {
                        showExit();
                    } else {
                        showMessage(baseResult.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showMessage("添加失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                if (tag) {
                    finish();
                }
            }
        });
    }
}
