/*
 * Shows a two-tab screen: a help tab that lists FAQ entries fetched from the server, and a
 * feedback tab where the user types text and sends it. init always requests the FAQ list, then
 * switches to the feedback tab when isFlag is true. click switches tabs or sends feedback. A tab
 * switch first resets both tabs with clearTabStyle and then highlights one, toggling which of
 * lv_help and ll_send is visible. Both requests post the stored token; server code 0 means
 * success, 40001 calls showExit, and any other code shows the server's message.
 */
package com.cyvevio.patient.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.FAQ;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.FAQResult;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.HelpListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.help_and_feedback)
public class HelpAndFeedbackActivity extends BaseActivity {

    @ViewById
    LinearLayout ll_help;
    @ViewById
    LinearLayout ll_feedback;
    @ViewById
    TextView tv_help;
    @ViewById
    TextView tv_feedback;
    @ViewById
    LinearLayout ll_send;
    @ViewById
    EditText et_feedback;
    @ViewById
    Button btn_send;
    @ViewById
    ListView lv_help;

    /**
     * Read from the launching intent; when true, init opens the screen on the feedback tab instead
     * of leaving the layout's initial help tab.
     */
    @Extra
    boolean isFlag;

    /**
     * Assigned only after a successful FAQ response and handed straight to the adapter; it stays
     * null until then.
     */
    private List<FAQ> list = null;
    private HelpListViewAdapter adapter = null;

    /**
     * Runs after the views are bound. The FAQ request fires even when opening on feedback, so the
     * help tab already has data if the user switches to it.
     */
    @AfterViews
    void init() {
        getHelpList();
        // Same steps as the ll_feedback case in click. Showing the child at index 1 of ll_feedback
        // marks it as the selected tab, so each tab layout needs at least two children.
        if (isFlag) {
            clearTabStyle();
            ll_feedback.getChildAt(1).setVisibility(View.VISIBLE);
            ll_feedback.setBackgroundColor(getResources().getColor(R.color.theme_top_tab));
            ll_help.setBackgroundColor(getResources().getColor(R.color.white));
            tv_feedback.setTextColor(getResources().getColor(R.color.theme_title_bg));
            lv_help.setVisibility(View.GONE);
            ll_send.setVisibility(View.VISIBLE);
        }
    }

    @Click({R.id.tv_back, R.id.ll_help, R.id.ll_feedback, R.id.btn_send})
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            // Mirror of the feedback case: resets both tabs, highlights help, hides the send form
            // and shows the FAQ list.
            case R.id.ll_help:
                clearTabStyle();
                ll_help.getChildAt(1).setVisibility(View.VISIBLE);
                ll_help.setBackgroundColor(getResources().getColor(R.color.theme_top_tab));
                ll_feedback.setBackgroundColor(getResources().getColor(R.color.white));
                tv_help.setTextColor(getResources().getColor(R.color.theme_title_bg));
                ll_send.setVisibility(View.GONE);
                lv_help.setVisibility(View.VISIBLE);
                break;
            case R.id.ll_feedback:
                clearTabStyle();
                ll_feedback.getChildAt(1).setVisibility(View.VISIBLE);
                ll_feedback.setBackgroundColor(getResources().getColor(R.color.theme_top_tab));
                ll_help.setBackgroundColor(getResources().getColor(R.color.white));
                tv_feedback.setTextColor(getResources().getColor(R.color.theme_title_bg));
                lv_help.setVisibility(View.GONE);
                ll_send.setVisibility(View.VISIBLE);
                break;
            // TextUtils.isEmpty only checks length, so text made only of spaces passes and is sent
            // as typed.
            case R.id.btn_send:
                if (TextUtils.isEmpty(et_feedback.getText())) {
                    showMessage("请填写反馈内容");
                } else {
                    sendFeedback();
                }
                break;
        }
    }

    /**
     * Resets both tabs to unselected by hiding each tab's child at index 1 and turning both labels
     * black; background colours are left to the callers. Callers must run this before styling the
     * chosen tab, because running it afterwards would undo the highlight.
     */
    private void clearTabStyle() {
        ll_help.getChildAt(1).setVisibility(View.INVISIBLE);
        ll_feedback.getChildAt(1).setVisibility(View.INVISIBLE);
        tv_help.setTextColor(Color.BLACK);
        tv_feedback.setTextColor(Color.BLACK);
    }

    /**
     * Posts the token to fetch the FAQ list. On code 0 it wraps the list in a new
     * HelpListViewAdapter with the help_list_item row layout and sets it on lv_help, replacing any
     * earlier adapter.
     */
    private void getHelpList() {
        String url = "https://203.0.113.10:7959/api/feedback/faqList";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());

        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // The progress shown here is dismissed in onFinish, which the handler calls after
                // either success or failure.
                showProgress("正在获取数据");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                Tools.print(str);

                // Parses the body with the shared Gson instance, using the platform default
                // charset. A code of 0 carries the list in getData().
                FAQResult result = Tools.getGson().fromJson(str, FAQResult.class);
                if (result.getCode() == 0) {
                    list = result.getData();
                    adapter = new HelpListViewAdapter(HelpAndFeedbackActivity.this, R.layout.help_list_item, list);
                    lv_help.setAdapter(adapter);
                } else if (result.getCode() == 40001) {
                    showExit();
                } else {
                    showMessage(result.getMsg());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP-level failure; any status code is reported with the same generic
                // message.
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
            }
        });
    }

    /**
     * Posts the token and the raw feedback text. It runs only after click has confirmed the field
     * is non-empty.
     */
    private void sendFeedback() {
        String url = "https://203.0.113.10:7959/api/feedback/addfeedback";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());
        params.put("contents", et_feedback.getText().toString());

        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在发送反馈");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                Tools.print(str);

                // Only the shared code and message fields are needed here, so the body is parsed
                // as BaseResult.
                BaseResult result = Tools.getGson().fromJson(str, BaseResult.class);
                if (result.getCode() == 0) {
                    showMessage("感谢您的反馈！");
                    // On success the field is cleared and the activity finishes, closing the whole
                    // screen rather than just returning to the help tab.
                    et_feedback.setText("");
                    finish();
                } else if (result.getCode() == 40001) {
                    // Same 40001 handling as the FAQ request, so both calls react the same way to
                    // that server code.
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
            }
        });
    }
}
