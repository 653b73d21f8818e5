/*
 * Lets a patient buy a timed membership with the doctor passed in as extras. After the views bind,
 * getMonthData loads the doctor's plans into list, preselects the first one, and keeps position
 * and month on whichever plan the user taps. Pressing pay runs isVipRelation, whose onFinish opens
 * a confirmation dialog worded by the flag it set. Confirming calls postVipApply, which sends
 * month and closes the screen once the server answers code 0. All three requests send token and
 * doctorUid, and their callbacks share the fields tag, flag, position and month.
 */
package com.cyvevio.patient.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.VipApply;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.VipApplyResult;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.VipApplyListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

/**
 * 开通会员页面
 */
@EActivity(R.layout.vip_apply_list)
public class VipApplyActivity extends BaseActivity {

	@ViewById
	TextView tv_back, tv_doctor;

	@ViewById
	Button btn_pay, btn_service_state;

	@ViewById
	ListView lv_select_month;

	@Extra
	String uid, realname;

	/**
	 * Index of the selected row in list. It starts at 0 to match the plan preselected on load, and
	 * isVipRelation reads it to build the dialog text.
	 */
	private int position = 0;
	/**
	 * Month count of the selected plan, sent as the month parameter by postVipApply. It stays 0
	 * until plans arrive.
	 */
	private int month = 0;
	/**
	 * tag becomes true only after a successful payment, so onFinish knows to close the screen.
	 * flag records whether isVipRelation got code 10301, which picks the dialog wording.
	 */
	private boolean tag = false, flag = false;

	private List<VipApply> list = null;

	private VipApplyListViewAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the views bind, so the adapter and the response handler always have a
		// list to fill.
		list = new ArrayList<VipApply>();
	}

	@AfterViews
	void init() {
		tv_doctor.setText("申请成为" + realname + "医生的会员，请选择如下套餐时长：");
		getMonthData();
	}

	@Click({ R.id.tv_back, R.id.btn_pay, R.id.btn_service_state })
	void click(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.btn_pay:
			// The purchase itself is not sent here. It is sent only from the dialog that this
			// check opens.
			isVipRelation();
			break;
		case R.id.btn_service_state:
			ServiceStateActivity_.intent(this).start();
			break;
		}
	}

	/**
	 * 会员套餐列表
	 */
	private void getMonthData() {
		String url = "https://203.0.113.10:7959/api/user/vip/getDealList";
		Tools.print(url);
		RequestParams params = new RequestParams();
		params.setContentEncoding("UTF-8");
		params.put("token", getToken());
		params.put("doctorUid", uid);
		Tools.print(params);
		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress("正在获取数据");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				Tools.print(result);
				try {
					Gson gson = Tools.getGson();
					VipApplyResult baseresult = gson.fromJson(result, VipApplyResult.class);
					if (baseresult.getCode() == 0) {
						if (baseresult.getData() != null) {
							// The first plan is marked chosen so that the list display, position 0
							// and month all agree before any tap.
							list.addAll(baseresult.getData());
							if (list.size() > 0) {
								list.get(0).setChoose(true);
								month = list.get(0).getMonth();
							}
						}
						// The adapter and the click listener are set up only once. Any later
						// response just refreshes the view over the same list object.
						if (adapter == null) {
							adapter = new VipApplyListViewAdapter(VipApplyActivity.this, R.layout.vip_apply_list_item, list);
							lv_select_month.setAdapter(adapter);
							lv_select_month.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
									// Tapping the row that is already selected changes nothing.
									// Otherwise every plan is cleared and the tapped one is
									// marked. Because it differed from the current choice, it was
									// unchosen, so the toggle sets it true. For example, tapping
									// row 2 while row 0 is chosen sets position to 2 and month to
									// row 2's months.
									if (position != itemPosition) {
										position = itemPosition;
										boolean flag = list.get(position).isChoose();
										for (VipApply vipApply : list) {
											vipApply.setChoose(false);
										}
										list.get(position).setChoose(flag ? false : true);
										month = list.get(position).getMonth();
										adapter.notifyDataSetChanged();
									}
								}
							});
						} else {
							adapter.notifyDataSetChanged();
						}
					} else if (baseresult.getCode() == 40001) {
						showExit();
					} else {
						showMessage("获取数据失败，请重试");
					}
				} catch (Exception e) {
					e.printStackTrace();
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

	/**
	 * 申请会员
	 */
	private void postVipApply() {
		String url = "https://203.0.113.10:7959/api/user/vip/applyVipService";
		Tools.print(url);
		RequestParams params = new RequestParams();
		params.setContentEncoding("UTF-8");
		params.put("doctorUid", uid);
		params.put("token", getToken());
		params.put("month", month);
		Tools.print(params);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				// Reset before each request so that a rejected or failed payment leaves the screen
				// open.
				tag = false;
				showProgress("正在支付");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				Tools.print(result);
				try {
					Gson gson = Tools.getGson();
					BaseResult baseresult = gson.fromJson(result, BaseResult.class);
					if (baseresult.getCode() == 0) {
						showMessage("支付成功");
						tag = true;
					} else if(baseresult.getCode() == 40001){
						showExit();
					} else {
						showMessage(baseresult.getMsg());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				showMessage("请求失败，请重试");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissProgress();
				// The screen closes here, after the progress dialog is dismissed, and only when
				// onSuccess saw code 0.
				if (tag) {
					finish();
				}
			}

		});
	}

	/**
	 * 验证是否已购买会员
	 */
	private void isVipRelation() {
		String url = "https://203.0.113.10:7959/api/user/vip/isVipRelation";
		Tools.print(url);
		RequestParams params = new RequestParams();
		params.setContentEncoding("UTF-8");
		params.put("token", getToken());
		params.put("doctorUid", uid);
		Tools.print(params);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				// Cleared for each request so that an earlier answer never carries over. Any code
				// other than 10301 leaves it false.
				flag = false;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				Tools.print(result);
				try {
					Gson gson = Tools.getGson();
					BaseResult baseresult = gson.fromJson(result, BaseResult.class);
					if (baseresult.getCode() == 10301) {
						flag = true;
					} else if(baseresult.getCode() == 40001){
						showExit();
					} else {
						flag = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				showMessage("请求失败，请重试");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissProgress();
				// 没有可选的套餐时不弹出购买确认
				if (list.isEmpty()) {
					return;
				}
				// Both dialogs describe the plan at position with its coin price and month count,
				// and both confirm by calling postVipApply. The flag changes only the wording.
				if (!flag) {
					// 未购买过该医生会员
					final VipApply vipobj = list.get(position);
					String msg = "确认使用" + vipobj.getHcoin() + "医币购买" + vipobj.getMonth() + "个月会员服务？";
					new AlertDialog.Builder(VipApplyActivity.this).setMessage(msg).setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							postVipApply();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				} else {
					// 已购买过该医生会员
					final VipApply vipobj = list.get(position);
					String msg = "已购买过该医生的会员，是否继续使用" + vipobj.getHcoin() + "医币购买" + vipobj.getMonth() + "个月会员服务？";
					new AlertDialog.Builder(VipApplyActivity.this).setMessage(msg).setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							postVipApply();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
			}

		});
	}
}
