/*
 * Base class for the app's screens. Each instance registers itself with the ScreenManager stack on
 * create and removes itself on destroy. On create it also points the shared static preferences and
 * editor at the app's private preference file, so subclasses and the static putPre can read and
 * write the stored session values. It holds one replaceable progress dialog and an expired-login
 * flow, showExit, that clears the login state and sends the user to login. applyFriend ties that
 * dialog, and closing the screen, to the lifecycle of one HTTP request.
 */
package com.cyvevio.patient.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.ScreenManager;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.ui.LoginActivity_;
import com.cyvevio.patient.ui.MainActivity;
import com.cyvevio.patient.ui.MainActivity_;
import com.cyvevio.patient.utils.Global;
import com.cyvevio.patient.utils.Settings;
import com.easemob.chat.EMChatManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

/**
 * Activity的基类
 * 
 */
public class BaseActivity extends Activity {

	/**
	 * These fields are static, so all activities share them, and every onCreate reassigns them.
	 * Static callers such as putPre depend on at least one BaseActivity having been created first.
	 */
	protected static SharedPreferences preferences = null;
	protected static SharedPreferences.Editor editor = null;
	/**
	 * The dialog is created in initView and replaced by every showProgress call, so
	 * dismissProgress always acts on the most recent one.
	 */
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenManager.getScreenManager().pushActivity(this);
		// The file name comes from Settings.preferencesName, so these fields and Settings read and
		// write the same stored values.
		preferences = getSharedPreferences(Settings.preferencesName,
				Context.MODE_PRIVATE);
		editor = preferences.edit();
		initView();
	}

	private void initView() {
		progressDialog = new ProgressDialog(this);
	}

	protected void showProgress(String content) {
		showProgress("", content);
	}

	protected void showProgress(String title, String content) {
		// A visible dialog is dismissed before a new one is shown, so at most one progress dialog
		// from this activity is on screen.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = ProgressDialog.show(this, title, content);
		// Being cancelable lets the user close the dialog with back. Any request behind it keeps
		// running and still calls dismissProgress when it ends.
		progressDialog.setCancelable(true);
	}

	protected void dismissProgress() {
		progressDialog.dismiss();
	}

	protected void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	protected void httpErrorMessage(Throwable throwable) {
		throwable.printStackTrace();
		showMessage("请求失败，请确认连接网络再尝试");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenManager.getScreenManager().popActivity(this);
	}

	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	public void clearAllActivity(Class cls) {
		ScreenManager.getScreenManager().popAllActivityExceptOne(cls);
	}

	/**
	 * The typed put is chosen by the value's runtime type; for example putPre("uid", 5) goes
	 * through putInt. A value of any other type writes nothing, but commit still runs, and commit
	 * writes synchronously.
	 */
	public static void putPre(String key, Object value) {
		if (value instanceof String) {
			editor.putString(key, String.valueOf(value));
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, Boolean.valueOf(value.toString()));
		} else if (value instanceof Float) {
			editor.putFloat(key, Float.valueOf(value.toString()));
		} else if (value instanceof Integer) {
			editor.putInt(key, Integer.valueOf(value.toString()));
		} else if (value instanceof Long) {
			editor.putLong(key, Long.valueOf(value.toString()));
		}
		editor.commit();
	}

	protected int getUid() {
		// These getters read keys written through Settings or putPre. They return 0 or "" when a
		// key was never stored, for example before the first login.
		return preferences.getInt("uid", 0);
	}

	protected String getToken() {
		return preferences.getString("token", "");
	}

	protected String getHeadUrl() {
		return preferences.getString("headUrl", "");
	}

	protected String getRealname() {
		return preferences.getString("realname", "");
	}

	/**
	 * Consumes only the first back press (repeat count 0), so the expired-login dialog cannot be
	 * dismissed with back. Other keys and repeated events return false and are handled normally.
	 */
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {

				return true;
			} else {
				return false; // 默认返回 false
			}
		}

	};

	protected void showExit() {
		// Global.exitShowing keeps several failing requests from stacking several dialogs. It is
		// reset only when the dialog's button is pressed.
		if (!Global.exitShowing) {
			Global.exitShowing = true;
			Tools.print("登录过期，请重新登录");

			// Both the in-memory flag and the persisted "login" key are cleared before the dialog
			// appears, so the app is logged out even if the dialog is never answered.
			Global.setIsLogin(false);
			editor.putBoolean("login",false);
			editor.commit();
			EMChatManager emChatManager = EMChatManager.getInstance();
			if (emChatManager != null) {
				emChatManager.logout();
			}

			AlertDialog alertDialog = new AlertDialog.Builder(
					getApplicationContext()).setMessage("登录过期，请重新登录")
					.setOnKeyListener(keylistener).setCancelable(false)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The guard is reset first so that a later expiry can show the dialog
							// again.
							Global.exitShowing = false;
							MainActivity mainActivity = Global.getMainActivity();
							// The main activity is closed only if Global holds a reference to it;
							// either way the login screen is started.
							if (mainActivity != null) {
								mainActivity.clearAllActivity(MainActivity_.class);
								mainActivity.exit();
							}
							Intent loginIntent = LoginActivity_
									.intent(getApplicationContext()).get();
							// The intent is built on the application context. NEW_TASK with
							// CLEAR_TASK starts login in a fresh task with no screens left behind
							// it.
							loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(loginIntent);

						}
					}).create();

			// The dialog is built on the application context rather than an activity, so its
			// window is given the system-alert type in order to be shown.
			alertDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alertDialog.show();
		}

	}

	/**
	 * 申请好友，成功后关闭本界面
	 */
	protected void applyFriend(String doctorUid) {
		String url = "https://203.0.113.10:7959/api/relationship/applyFriend";
		Tools.print(url);
		RequestParams requestParams = new RequestParams();
		requestParams.setContentEncoding("UTF-8");
		// The request carries the doctor's uid as friendUid, a fixed ftype of 1 and the stored
		// session token.
		requestParams.put("friendUid", doctorUid);
		requestParams.put("ftype", 1);
		requestParams.put("token", getToken());
		Tools.print(requestParams);
		HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
			// Records whether the server accepted the request; onFinish reads it to decide whether
			// to close the screen.
			private boolean tag = false;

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
					// Code 0 counts as success, code 40001 starts the expired-login flow, and any
					// other code shows the server's own message.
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

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are reported to the analytics agent so it can track session time per
		// screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
