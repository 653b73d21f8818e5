/*
 * Fetches introduction text from the server and shows it as HTML in a WebView. init calls getData
 * once after the views are bound. The request posts type 1, and on code 0 the returned contents
 * are loaded into wv_introduce as UTF-8 HTML. Code 40001 calls showExit, other codes show the
 * server message, and the back button only finishes the activity.
 */
package com.cyvevio.patient.ui;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.IntroduceResult;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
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

@EActivity(R.layout.introduce)
public class IntroduceActivity extends BaseActivity {

    @ViewById
    TextView tv_back;
    @ViewById
    WebView wv_introduce;

    private boolean tag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void init() {
        // Single entry point for loading content; the screen shows nothing in the WebView until
        // this request succeeds.
        getData();
    }

    @Click(R.id.tv_back)
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    private void getData() {
        String url = "https://203.0.113.10:7959/api/param/getIntroduce";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        // The request carries only type=1 and no token, unlike the token-based calls on the other
        // screens.
        params.put("type", 1);

        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在获取数据");
            }

            // setLayerType below needs API 11, which is what the HONEYCOMB target annotation
            // covers.
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                Tools.print(str);
                // The try covers both parsing and WebView setup. Malformed JSON, or a null data
                // object on code 0, is printed to the stack trace instead of shown to the user,
                // and onFinish still dismisses the progress.
                try {

                    IntroduceResult result = Tools.getGson().fromJson(str, IntroduceResult.class);
                    if (result.getCode() == 0) {
                        // 加载网页（防止中文乱码）
                        wv_introduce.getSettings().setDefaultTextEncodingName("UTF-8");
                        // A null base URL with explicit text/html and UTF-8 renders the HTML
                        // string directly. The default encoding is set on the line above, before
                        // this load, so it applies to this page.
                        wv_introduce.loadDataWithBaseURL(null, result.getData().getContents(), "text/html", "UTF-8", null);

                        wv_introduce.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
                        // Transparent background, software layer, no-cache mode and high render
                        // priority are all applied after the load call has been issued.
                        wv_introduce.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                        wv_introduce.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        wv_introduce.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                        tag = true;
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
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any HTTP or network failure gets the same generic retry message, and the WebView
                // is left empty.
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
