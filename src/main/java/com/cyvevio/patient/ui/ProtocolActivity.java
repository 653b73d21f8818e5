/*
 * Fetches an agreement text from the server and renders it as HTML in a WebView, with a back
 * button that closes the screen. init calls getProtocol once views are bound, which posts type=2.
 * The response handler shows progress on start and parses the JSON body with Gson into
 * ProtocolResult. It then branches on the result code: 0 loads data.contents into the WebView,
 * 40001 calls showExit, and any other code shows the server's message. A transport failure shows a
 * retry message, and onFinish dismisses the progress in either case.
 */
package com.cyvevio.patient.ui;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.ProtocolResult;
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

@EActivity(R.layout.protocol)
public class ProtocolActivity extends BaseActivity {

    @ViewById
    TextView tv_back;

    @ViewById
    WebView wv_protocol;



    @AfterViews
    void init() {

        getProtocol();

    }

    /**
     * 点击事件
     */
    @Click(R.id.tv_back)
    void click(View view) {
        // Only tv_back is bound to this handler, so the switch has a single case.
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    /**
     * 获取数据
     */
    private void getProtocol() {
        String url = "https://203.0.113.10:7959/api/param/getAgreement";
        Tools.print(url);

        RequestParams params = new RequestParams();
        // Parameters are posted as form fields encoded in UTF-8, with type sent as the integer 2.
        params.setContentEncoding("UTF-8");
        params.put("type", 2);

        Tools.print(params);

        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // onStart runs before the request is sent, so the progress is visible for the
                // whole round trip.
                showProgress("正在获取数据");
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                // new String(bytes) decodes with the platform default charset, not with a charset
                // taken from the response headers.
                String json = new String(bytes);
                Tools.print(json);
                ProtocolResult result = Tools.getGson().fromJson(json, ProtocolResult.class);

                if(result.getCode() == 0) {

                    //设定默认编码
                    wv_protocol.getSettings().setDefaultTextEncodingName("UTF-8");
                    //加载网页内容
                    wv_protocol.loadDataWithBaseURL(null, result.getData().getContents(), "text/html", "UTF-8", null);
                    //设置背景色透明
                    wv_protocol.setBackgroundColor(Color.TRANSPARENT);
                    //使用软件渲染层
                    if (Tools.getSDKVersionNumber() > 10){
                        // setLayerType exists only from API 11 (Honeycomb), so the version check
                        // above and the TargetApi annotation on onSuccess keep older devices from
                        // calling it.
                        wv_protocol.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    //不使用缓存
                    wv_protocol.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    //设置渲染的优先级
                    wv_protocol.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

                } else if (result.getCode() == 40001) {
                    showExit();
                } else {
                    showMessage(result.getMsg());
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Called for network errors and non-success HTTP statuses; onFinish still follows,
                // so the progress does not stay on screen.
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish follows both onSuccess and onFailure, so the progress shown in onStart
                // is dismissed on every path.
                dismissProgress();
            }
        });
    }

}
