/*
 * Shows one health article, chosen by the healthArticleId extra, and lets the user like it or post
 * a comment on it. init loads the detail. Tapping the comment label reveals the input bar, and the
 * publish button runs check, which stores the trimmed text in comment before comment() sends it.
 * Every request posts the token and the article id. In each response, code 0 means success, 40001
 * calls showExit, and any other code is handled as a failure. A successful comment sets tag, and
 * onFinish then closes the screen.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.HealthDetail;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.HealthDetailResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.medical_circle_detail)
public class MedicalCircleDetailActivity extends BaseActivity {

	/**
	 * Filled from the intent extras; the list screen supplies it under the key "healthArticleId".
	 */
	@Extra
	int healthArticleId;
	
	@ViewById
	TextView tv_back,tv_title,tv_realname,tv_createTime,tv_content,tv_praise,tv_comment,tv_contents;
	@ViewById
	ImageView iv_headurl;
	@ViewById
	EditText et_comment;
	@ViewById
	Button btn_publish;
	@ViewById
	RelativeLayout rl_publish;
	
	private HealthDetail healthDetail = null;
	/**
	 * Trimmed comment text; it is written by check and read by comment(), so check must run first.
	 */
	private String comment;
	/**
	 * Becomes true only after a successful comment, and onFinish uses it to decide whether to
	 * close the screen.
	 */
	private boolean tag = false;
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
	}
	
	@AfterViews
	void init(){
		getData();
	}
	
	@Click({R.id.tv_back,R.id.tv_praise,R.id.tv_comment,R.id.btn_publish})
	void click(View view){
		switch (view.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_comment:
			// The input and the publish bar are only revealed here; they are never hidden again.
			et_comment.setVisibility(View.VISIBLE);
			rl_publish.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_praise:
			praise();
			break;
		case R.id.btn_publish:
			// The comment is posted only when check finds non-empty text.
			if(check()){
				comment();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取数据
	 */
	private void getData() {
		String url = "https://203.0.113.10:7959/api/health/getArticleDetail";
		Tools.print(url);
		RequestParams requestParams = new RequestParams();
		requestParams.setContentEncoding("UTF-8");
		requestParams.put("token", getToken());
		requestParams.put("healthArticleId", healthArticleId);
		HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress("正在加载");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				String json = new String(response);
				Tools.print(json);
				try {
					HealthDetailResult result = Tools.getGson().fromJson(json,
							HealthDetailResult.class);
					if (result.getCode() == 0) {
						// The views are filled only when code is 0 and data is present; otherwise
						// they keep their layout defaults.
						if(result.getData() != null){
							healthDetail = result.getData();
							Tools.setImage(healthDetail.getHeadUrl(), iv_headurl);
							tv_title.setText(healthDetail.getTitle());
							tv_realname.setText(healthDetail.getRealname());
							tv_createTime.setText(healthDetail.getCreateTime());
							tv_content.setText(healthDetail.getContents());
							tv_contents.setText(healthDetail.getContents());
						}
					} else if (result.getCode() == 40001) {
						showExit();
					} else {
						showMessage("获取数据失败，请重试");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMessage("获取数据失败，请重试");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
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
	 * 点赞 
	 **/
	private void praise() {
		String url = "https://203.0.113.10:7959/api/health/upArticle";
		Tools.print(url);
		RequestParams requestParams = new RequestParams();
		requestParams.setContentEncoding("UTF-8");
		requestParams.put("token", getToken());
		requestParams.put("healthArticleId", healthArticleId);
		HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				String json = new String(response);
				Tools.print(json);
				try {
					HealthDetailResult result = Tools.getGson().fromJson(json,
							HealthDetailResult.class);
					// Any code other than 0 and 40001 is reported as a repeated like.
					if (result.getCode() == 0) {
						if(result.getData() != null){
							healthDetail = result.getData();
							showMessage("点赞成功");
						}
					} else if (result.getCode() == 40001) {
						showExit();
					} else {
						showMessage("您已点赞过，不可重复点击");
					}
				} catch (Exception e) {
					// Parse failures here are only logged, and no message is shown.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				showMessage("请求失败，请重试");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissProgress();
			}

		});
	}
	
	private void comment() {
		String url = "https://203.0.113.10:7959/api/healthComment/commentArticle";
		Tools.print(url);
		RequestParams requestParams = new RequestParams();
		requestParams.setContentEncoding("UTF-8");
		requestParams.put("token", getToken());
		requestParams.put("healthArticleId", healthArticleId);
		requestParams.put("contents", comment);
		HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress("正在发表");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				String json = new String(response);
				Tools.print(json);
				try {
					HealthDetailResult result = Tools.getGson().fromJson(json,
							HealthDetailResult.class);
					if (result.getCode() == 0) {
						if(result.getData() != null){
							healthDetail = result.getData();
							// tag needs both code 0 and non-null data, so a success reply without
							// data leaves the screen open.
							tag = true;
							showMessage("发表成功");
						}
					} else if (result.getCode() == 40001) {
						showExit();
					} else {
						showMessage("发表失败，请重试");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				showMessage("请求失败，请重试");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissProgress();
				// onFinish runs after onSuccess, so tag already reflects this reply; after a
				// failure the screen stays open and the typed text is kept.
				if(tag){
					finish();
				}
			}

		});
	}
	
	private boolean check(){
		boolean flag = true;
		// For example, input "  " trims to "" and is rejected with a prompt, while " hi " is
		// stored as "hi".
		comment = et_comment.getText().toString().trim();
		if(TextUtils.isEmpty(comment)){
			flag = false;
			showMessage("请输入评论内容");
		}
		return flag;
	}
}
