/*
 * Displays a paged list of system notices and lets the user mark one as read. getData() posts the
 * token, page and pagesize, appends each batch to the shared list and advances page;
 * pull-to-refresh clears the list and resets page to 1 first. The adapter is created on the first
 * successful load and only notified afterwards. readMessage(), the Option callback handed to the
 * adapter, marks a notice read on the server and then locally.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.DoctorOpinion;
import cn.madeapps.android.library.movingdoctor.entity.GetNoticeCount;
import cn.madeapps.android.library.movingdoctor.entity.SystemMsg;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.SystemMsgResult;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.XListView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.SystemMsgListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.utils.Global;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.msg_list)
public class SystemMsgActivity extends BaseActivity implements SystemMsgListViewAdapter.Option {

	@ViewById
	TextView tv_back;
	@ViewById
	XListView lv_system_msg;
	/**
	 * Allocated in onCreate before the views are bound, so the listener and the adapter hold this
	 * same instance; it is cleared and refilled, never replaced.
	 */
	private List<SystemMsg> list = null;
	private SystemMsgListViewAdapter adapter = null;
	/**
	 * page is the next page to request, starting at 1 and advanced only after a response with code
	 * 0.
	 */
	private int page = 1, pagesize = 10;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ArrayList<SystemMsg>();
	}

	@AfterViews
	void init() {
		lv_system_msg.setPullRefreshEnable(true);
		lv_system_msg.setPullLoadEnable(false);
		lv_system_msg.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// Emptying the list and notifying the adapter before the request makes the old
				// rows disappear while the first page reloads.
				list.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				page = 1;
				getData();
			}
			
			@Override
			public void onLoadMore() {
				getData();
			}
		});
		
		getData();
		// Resets Global.newCount and posts a new DoctorOpinion on the default EventBus, reaching
		// any subscriber registered for that type.
		Global.newCount = 0;
		DoctorOpinion doctorOpinion = new DoctorOpinion();
		EventBus.getDefault().post(doctorOpinion);
	}
	
	@Click(R.id.tv_back)
	void click(View v){
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		}
	}
	
	/**
	 * 获取数据
	 */
	private void getData() {
		String url = "https://203.0.113.1:7959/api/notice/list";
		Tools.print(url);
		RequestParams requestParams = new RequestParams();
		requestParams.setContentEncoding("UTF-8");
		requestParams.put("token", getToken());
		requestParams.put("page", page);
		requestParams.put("pagesize", pagesize);
		
		Tools.print(requestParams);
		HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress("正在获取数据");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// page still holds the requested value here, since it is incremented below, so
				// only first-page loads stamp the refresh time.
				if (page == 1) {
					lv_system_msg.setRefreshTime(Tools.getRefresh());
				}
				String content = new String(responseBody);
				Tools.print(content);
				try {
					SystemMsgResult systemMsgResult = Tools.getGson().fromJson(content, SystemMsgResult.class);
					if (systemMsgResult.getCode() == 0) {
						// page advances even when data is null, and load-more keeps its previous
						// state in that case.
						page++;
						if (systemMsgResult.getData() != null) {
							list.addAll(systemMsgResult.getData());
							
							// With pagesize 10, a batch of 10 enables load-more as page becomes 2;
							// a batch of 7 turns it off.
							if (systemMsgResult.getData().size() >= pagesize) {
								lv_system_msg.setPullLoadEnable(true);
							} else {
								lv_system_msg.setPullLoadEnable(false);
							}
						}
						
						if (adapter == null) {
							adapter = new SystemMsgListViewAdapter(SystemMsgActivity.this, R.layout.msg_list_item, list, SystemMsgActivity.this);
							lv_system_msg.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					} else if(systemMsgResult.getCode() == 40001) {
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
				lv_system_msg.stopRefresh();
				lv_system_msg.stopLoadMore();
			}
		});
	}

	@Override
	public void readMessage(int position) {
		optionRead(position);		
	}
	
	/**
	 * 将消息设为已读
	 * @param position
	 */
	private void optionRead(final int position) {
		String url = "https://203.0.113.1:7959/api/notice/updateReadStatus";
		Tools.print(url);
		RequestParams requestParams = new RequestParams();
		requestParams.setContentEncoding("UTF-8");
		requestParams.put("token", getToken());
		// position must index an existing row, since the notice id is read from it here and the
		// same row is updated in onFinish.
		requestParams.put("noticeId", list.get(position).getNoticeId());
		Tools.print(requestParams);
		HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
			// Each request gets its own handler, so this flag belongs to a single mark-read call.
			private boolean flag = false;

			@Override
			public void onStart() {
				super.onStart();
				flag = false;
				showProgress("正在处理");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String content = new String(responseBody);
				Tools.print(content);
				try {
					BaseResult baseResult = Tools.getGson().fromJson(content, BaseResult.class);
					if (baseResult.getCode() == 0) {
						showMessage("操作成功");
						flag = true;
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
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				httpErrorMessage(error);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissProgress();
				// onFinish runs after success and failure alike, so the flag limits the local
				// update to a code 0 reply: readStatus becomes 1, the adapter redraws, and
				// noticeCount() runs on the Global GetNoticeCount if one is set.
				if (flag) {
					list.get(position).setReadStatus(1);
					adapter.notifyDataSetChanged();
					GetNoticeCount getNoticeCount = Global.getGetNoticeCount();
					if (getNoticeCount != null) {
						getNoticeCount.noticeCount();
					}
				}
			}
		});
	}
}
