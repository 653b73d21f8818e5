/*
 * Lets the user write a case-history entry, a diagnosis title and a visit record, and save it to
 * the server. It saves a new entry, or edits an existing one when a patientBookId extra other than
 * -1 is passed; in that case the fields start with pTitle and pContent. Tapping complete runs
 * check(), which also stores the trimmed title and contents that upload() then sends. After a
 * successful save, onFinish returns a REFRESH result carrying isRefresh, posts the saved entry as
 * a PatientBookList on EventBus and closes the activity.
 */
package com.cyvevio.patient.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.PatientBookList;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.PatientBookResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.views.CaseHistoryFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.add_case_history)
public class AddCaseHistoryActivity extends BaseActivity{
	@ViewById TextView tv_back;
	@ViewById Button btn_complete;
	@ViewById EditText et_title;
	@ViewById EditText et_contents;
	/**
	 * -1 marks a new entry; any other value makes the screen an edit of that entry.
	 */
	@Extra int patientBookId = -1;
	@Extra String pTitle;
	@Extra String pContent;

	private String title;
	private String contents;
	/**
	 * Set only by onSuccess when the server reports code 0. It is read in onFinish, which runs
	 * afterwards, to decide whether to close the screen.
	 */
	private boolean tag = false;
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
	}

	@AfterViews
	void init(){
		if(patientBookId!=-1){
			et_title.setText(pTitle);
			et_contents.setText(pContent);
			
		}
	}
	
	@Click({R.id.tv_back, R.id.btn_complete})
	void click(View view) {
		switch (view.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.btn_complete:
			if (check()) {
				upload();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * save the case history entry (title and contents) to the server
	 */
	private void upload() {
		String url = "https://203.0.113.10:7959/api/patientbook/savePatientBook";
		Tools.print(url);
		RequestParams params = new RequestParams();
		params.setContentEncoding("UTF-8");
		params.put("token", getToken());
		// An empty id is sent for a new entry; for an edit, the put below replaces it under the
		// same key.
		params.put("patientBookId", "");
		params.put("title", title);
		params.put("contents", contents);
		if(patientBookId!=-1){
			params.put("patientBookId", patientBookId);
		}
		
		Tools.print(params);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				showProgress("正在保存");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String str = new String(responseBody);
				Tools.print(str);
				PatientBookResult result;
				try {
					result = Tools.getGson().fromJson(str, PatientBookResult.class);
					// Code 0 means the entry was saved and 40001 triggers showExit; any other code
					// shows the server's message. A body that fails to parse lands in the catch
					// and shows the retry message.
					if (result.getCode() == 0) {
					    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
						imm.hideSoftInputFromWindow(et_title.getWindowToken(), 0); 
						imm.hideSoftInputFromWindow(et_contents.getWindowToken(), 0); 
						tag = true;
						showMessage("保存成功!");
					}  else if(result.getCode()==40001){
						showExit();
					}else {
						showMessage(result.getMsg());
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMessage("保存失败，请重试");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				showMessage("保存失败，请重试");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissProgress();
				// onFinish runs after both success and failure, so the result and the event are
				// sent only when tag was set.
				if(tag){
					Intent intent = new Intent();
					intent.putExtra("isRefresh", true);
					setResult(CaseHistoryFragment.REFRESH, intent);
					PatientBookList patientBookList = new PatientBookList();
					// For a new entry the posted object carries -1 as its id.
					patientBookList.setPatientBookId(patientBookId);
			        patientBookList.setTitle(title);
			        patientBookList.setContent(contents);
					EventBus.getDefault().post(patientBookList);
					finish();
				}
			}
		});
	}
	
	/**
	 * check whether edit items completed or not
	 */
	private boolean check() {
		title = et_title.getText().toString().trim();
		contents = et_contents.getText().toString().trim();
		
		if (TextUtils.isEmpty(title)) {
			showMessage("请输入疾病诊断");
			return false;
		}
		
		// The limit is checked on the trimmed text, so leading and trailing spaces don't count
		// toward the 20 characters.
		if (title.length() > 20) {
			showMessage("疾病诊断不能超过20个字");
			return false;
		}
		
		if (TextUtils.isEmpty(contents)) {
			showMessage("请输入看病记录");
			return false;
		}
		
		return true;
	}
}
