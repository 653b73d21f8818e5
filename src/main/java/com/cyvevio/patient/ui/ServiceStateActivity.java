/*
 * Shows a service agreement, fetched from the server, inside a WebView. Once AndroidAnnotations
 * has bound the views, init() calls getServiceState(), which sends a GET with type 3. On response
 * code 0 it loads the returned HTML contents into wv_service_state, code 40001 calls showExit(),
 * and any other code shows the server's message. The progress indicator appears when the request
 * starts and is dismissed in onFinish, which runs after either success or failure. The back label
 * only finishes the activity.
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

import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.IntegralRuleResult;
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
 * 服务条款
 */
@EActivity(R.layout.service_state)
public class ServiceStateActivity extends BaseActivity {
	/**
	 * Bound by AndroidAnnotations to the view whose id matches the field name, before init() runs.
	 */
	@ViewById
	TextView tv_back;
	@ViewById
	WebView wv_service_state;
		
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
	}

	@AfterViews
	void init() {
		getServiceState();
	}
	
	@Click(R.id.tv_back)
	void click(View view) {
		switch (view.getId()) {
		case R.id.tv_back:
			finish();
			break;
		}
	}

	/**
	 * 获取服务条款内容
	 */
	private void getServiceState() {
		String url = "https://203.0.113.1:7959/api/param/getAgreement";
		Tools.print(url);
		RequestParams requestParams = new RequestParams();
		requestParams.setContentEncoding("UTF-8");
		requestParams.put("type", 3);
		Tools.print(requestParams);
		HttpUtil.get(url, requestParams, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress("正在获取数据");
			}

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String content = new String(responseBody);
				Tools.print(content);
				IntegralRuleResult integralRuleResult = Tools.getGson().fromJson(content, IntegralRuleResult.class);
				if (integralRuleResult.getCode() == 0) {
					wv_service_state.getSettings().setDefaultTextEncodingName("UTF-8");
					// The HTML is passed as a string rather than loaded from a URL, and its UTF-8
					// encoding matches the default text encoding set just above, so non-ASCII text
					// decodes the same way.
					wv_service_state.loadDataWithBaseURL(null, integralRuleResult.getData().getContents(), "text/html", "UTF-8", null);
					wv_service_state.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
					// setLayerType exists from the HONEYCOMB API level that @TargetApi declares
					// above, and this check admits only versions above 10, so older devices skip
					// the call.
					if (Tools.getSDKVersionNumber() > 10) {
						wv_service_state.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
					}
					wv_service_state.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
					wv_service_state.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				} else if(integralRuleResult.getCode() == 40001) {
					showExit();
				} else {
					showMessage(integralRuleResult.getMsg());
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
