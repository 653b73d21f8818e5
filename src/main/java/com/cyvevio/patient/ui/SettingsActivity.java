/*
 * Settings menu that routes taps to other screens. The tv_setting label finishes the activity, and
 * the account-password, message-reminder and about rows start AlterPwdActivity, SettingActivity
 * and AboutActivity through their generated intent builders.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 设置
 */
@EActivity(R.layout.settings)
public class SettingsActivity extends BaseActivity {
	@ViewById
	LinearLayout ll_account_pwd, ll_general, ll_message_reminder,
			ll_state_privacy, ll_log_backup, ll_about;
	@ViewById
	TextView tv_setting;

	@Override
	protected void onCreate(Bundle saveInstanceSate) {
		super.onCreate(saveInstanceSate);
	}

	@AfterViews
	void init() {

	}

	/**
	 * An id that has a case in the switch but is missing from this list never reaches click(), and
	 * a listed id with no case does nothing.
	 */
	@Click({ R.id.tv_setting, R.id.ll_account_pwd, R.id.ll_general,
			R.id.ll_message_reminder, R.id.ll_state_privacy, R.id.ll_log_backup, R.id.ll_about })
	void click(View v) {
		switch (v.getId()) {
		case R.id.tv_setting:// 返回
			finish();
			break;
		case R.id.ll_account_pwd:// 账号密码
			// The underscore classes are the subclasses AndroidAnnotations generates for
			// @EActivity, so they are the ones that must be started.
			AlterPwdActivity_.intent(this).start();
			break;
		case R.id.ll_general:// 通用设置
			break;
		case R.id.ll_message_reminder:// 消息提醒
			SettingActivity_.intent(this).start();
			break;
		case R.id.ll_state_privacy:// 状态隐私
			break;
		case R.id.ll_log_backup:// 日志备份
			break;
		case R.id.ll_about:// 关于
			AboutActivity_.intent(this).start();
			break;
		}
	}
}
