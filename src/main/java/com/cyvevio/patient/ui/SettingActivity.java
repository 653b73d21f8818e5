/*
 * Lets the user toggle two notification preferences, ring and shake, stored under the keys
 * tip_ring and tip_shake. init() copies the stored values into the checkboxes, each defaulting to
 * true when unset, and then attaches listeners that write every change back through putPre.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 消息提醒设置
 */
@EActivity(R.layout.setting)
public class SettingActivity extends BaseActivity{
	@ViewById
	TextView tv_back;
	@ViewById
	CheckBox cb_ring,cb_shake;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
	}
	
	@AfterViews
	void init(){
		cb_ring.setChecked(preferences.getBoolean("tip_ring",true));
		cb_shake.setChecked(preferences.getBoolean("tip_shake",true));
		
		// The listeners are attached only after the initial setChecked calls, so loading the
		// stored values does not write them straight back.
		cb_ring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Setting the state the box already has does not fire this listener again, since
				// CompoundButton notifies only on a change.
				cb_ring.setChecked(isChecked);
				putPre("tip_ring", isChecked);
			}
		});
		
		cb_shake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cb_shake.setChecked(isChecked);
				putPre("tip_shake", isChecked);
			}
		});
	}
	
	@Click(R.id.tv_back)
	void click(View v){
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		}
	}
}
