/*
 * Shows a paged list of health articles and lets the user pull to refresh, load more, open one
 * article's detail, or open the attention screen. init sets up the list and loads the first page.
 * getData posts the token, page and pagesize, appends the returned items to the shared list, and
 * switches load-more on only when a full page comes back. Refresh, load-more, the response handler
 * and onActivityResult all share page and list, so any reset has to set page back to 1 and clear
 * the list before calling getData again.
 */
package com.cyvevio.patient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.HealthList;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.HealthListResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.XListView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.HealthCircleListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

/**
 * 朋友圈
 */
@EActivity(R.layout.medical_circle_list)
public class MedicalCircleActivity extends BaseActivity {
	@ViewById
	TextView tv_back;
	@ViewById
	XListView lv_health_circle;
	@ViewById
	LinearLayout ll_attention;
	
	/**
	 * Used as the request code for the attention screen, but onActivityResult compares it against
	 * resultCode, so that screen must return result code 1 for a reload to happen.
	 */
	public static final int ISFRESH = 1;
	/**
	 * Next page to request; it moves forward only after a response with code 0.
	 */
	private int page = 1;//加载页
	private int pagesize = 10;//一页的个数
	private HealthCircleListViewAdapter adapter = null;
	/**
	 * The same list instance is handed to the adapter, so it is cleared and filled in place and
	 * then announced with notifyDataSetChanged.
	 */
	private List<HealthList> list = null;
	
	@Override
	protected void onCreate(Bundle saveInstanceSate) {
		super.onCreate(saveInstanceSate);
	}
	
	@AfterViews
	void init(){
		list = new ArrayList<>();
		lv_health_circle.setPullRefreshEnable(true);
		// Load-more stays off until a response returns a full page.
		lv_health_circle.setPullLoadEnable(false);
		lv_health_circle.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// Resetting to page 1 and clearing first makes the refreshed results replace the
				// old rows instead of being appended after them.
				page = 1;
				list.clear();
				if(adapter != null) adapter.notifyDataSetChanged();
				getData();
			}
			
			@Override
			public void onLoadMore() {
				getData();
			}
		});
		getData();
	}
	
	@Click({R.id.tv_back, R.id.iv_add, R.id.ll_attention})
	void click(View view){
		Intent intent = null;
		switch (view.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.ll_attention:
			intent = new Intent(this, AttentionDoctorActivity_.class);
			startActivityForResult(intent, ISFRESH);
			break;
		default:
			break;
		}
	}
	
	@ItemClick(R.id.lv_health_circle)
	void itemclick(int position){
		Intent intent = null;
		Bundle bundle = new Bundle();
		// The tapped position is shifted down by one, so position 1 maps to list index 0 and the
		// first data row is expected one slot below the top of the list.
		bundle.putInt("healthArticleId", list.get(position-1).getHealthArticleId());
	    intent = MedicalCircleDetailActivity_.intent(this).get().putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * 获取数据
	 */
	private void getData() {
		String url = "https://203.0.113.10:7959/api/health/getArticleList";
		Tools.print(url);
		RequestParams requestParams = new RequestParams();
		requestParams.setContentEncoding("UTF-8");
		requestParams.put("token", getToken());
		requestParams.put("page", page);
		requestParams.put("pagesize", pagesize);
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
				// The refresh timestamp is updated only for first-page loads, not for load-more.
				if(page==1){
					lv_health_circle.setRefreshTime(Tools.getRefresh());
				}
				Tools.print(json);
				try {
					HealthListResult result = Tools.getGson().fromJson(json,
							HealthListResult.class);
					if (result.getCode() == 0) {
						// The page advances on every code-0 response, even when data is null.
						page++;
						if(result.getData() != null){
							list.addAll(result.getData());
							// With pagesize 10, a reply of 10 items keeps load-more on and the
							// next request asks for page 2; a reply of 7 items marks the last page
							// and turns it off.
							if (result.getData().size() >= pagesize) {
								lv_health_circle.setPullLoadEnable(true);
							} else {
								lv_health_circle.setPullLoadEnable(false);
							}
						}
						// The adapter is created on the first successful load; later loads only
						// notify it.
						if(adapter == null){
							adapter = new HealthCircleListViewAdapter(MedicalCircleActivity.this, R.layout.health_circle_list_item, list);
							lv_health_circle.setAdapter(adapter);
						}else {
							adapter.notifyDataSetChanged();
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
				lv_health_circle.stopRefresh();
				lv_health_circle.stopLoadMore();
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result intent does nothing; otherwise its extras are read without a null check.
		if (data != null) {
			switch (resultCode) {
			case ISFRESH:
				boolean isFlag = data.getExtras().getBoolean("isFlag");
				if(isFlag)
				{
					page=1;
					list.clear();
					if(adapter != null) adapter.notifyDataSetChanged();
					getData();
				}
				break;
			}
		}
	}
}
