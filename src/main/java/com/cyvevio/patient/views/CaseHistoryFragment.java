package com.cyvevio.patient.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.PatientBookList;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.PatientBookListResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.MyPop;
import cn.madeapps.android.library.movingdoctor.widget.XListView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.CaseHistoryListViewAdapter;
import com.cyvevio.patient.ui.AddCaseHistoryActivity_;
import com.cyvevio.patient.ui.BrowseRecordActivity_;
import com.cyvevio.patient.views.base.BaseFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 病历
 */
public class CaseHistoryFragment extends BaseFragment implements View.OnClickListener
{

	public static int REFRESH = 1;
	public static int MODIFY = 2;

	// 头部
	private TextView tv_back;

	private ImageView iv_add;
	// 列表
	private XListView lv_patientbook;
	private CaseHistoryListViewAdapter adapter = null;
	private List<PatientBookList> list = null;

	//搜索
	private EditText et_search;
	private ImageView iv_search;

	private MyPop myPop = null;
	private View view = null;

	private int page = 1;
	private int pagesize = 10;

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
			return false;
		}
	});

	@Override
	public void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		if (view == null)
		{
			view = inflater.inflate(R.layout.case_history_fragment, null);

			//头部
			tv_back = (TextView) view.findViewById(R.id.tv_back);
			iv_add = (ImageView) view.findViewById(R.id.iv_add);
			//列表
			lv_patientbook = (XListView) view.findViewById(R.id.lv_patientbook);
			//搜索
			et_search = (EditText) view.findViewById(R.id.et_search);
			iv_search = (ImageView) view.findViewById(R.id.iv_search);
			init();
		}
		//缓存的rootview需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null)
		{
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	void init()
	{
		list = new ArrayList<>();
		lv_patientbook.setPullRefreshEnable(true);
		lv_patientbook.setPullLoadEnable(false);
		lv_patientbook.setXListViewListener(new XListView.IXListViewListener()
		{
			@Override
			public void onRefresh() {

				page = 1;
				list.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				getData();
			}

			@Override
			public void onLoadMore() {
				getData();
			}
		});
		getData();
		tv_back.setOnClickListener(this);
		iv_add.setOnClickListener(this);
		iv_search.setOnClickListener(this);
	}

	private void initEmptyList()
	{
		View view=LayoutInflater.from(getActivity()).inflate(R.layout.empty_list,null);
		TextView emptyText = (TextView) view.findViewById(R.id.tv_empty);
		emptyText.setText("当前没有病历");
		ViewGroup group = (ViewGroup) lv_patientbook.getParent();
		group.addView(view);
		lv_patientbook.setEmptyView(view);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
			case R.id.tv_back:
				showMessage("病历");
				break;
			case R.id.iv_add:
			{
				Intent intent=new Intent(getActivity(),AddCaseHistoryActivity_.class);
				startActivityForResult(intent,REFRESH);
			}
			break;
			case R.id.iv_search:
				String keywords = et_search.getText().toString().trim();
				if (TextUtils.isEmpty(keywords))
				{
					showMessage("请输入关键字");
				}
				else
				{
					list.clear();
					if (adapter != null) adapter.notifyDataSetChanged();
					page=1;
					getData();
				}
				break;
		}
	}

	private void getData()
	{
		String url = "https://203.0.113.10:7959/api/patientbook/list";
		Tools.print(url);
		RequestParams params = new RequestParams();
		params.setContentEncoding("UTF-8");
		params.put("token", getToken());
		params.put("page",page);
		params.put("pagesize",pagesize);
		String keywords = et_search.getText().toString().trim();
		if(!TextUtils.isEmpty(keywords)){
			params.put("keywords",keywords);
		}
		Tools.print(params);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler()
		{

			@Override
			public void onStart() {
				super.onStart();
				showProgress("正在加载");
			}

			@Override
			public void onSuccess(int code, Header[] headers, byte[] body)
			{
				if(page == 1)
				{
					lv_patientbook.setRefreshTime(Tools.getRefresh());
				}
				String data = new String(body);
				Tools.print(data);
				try
				{
					PatientBookListResult result = Tools.getGson().fromJson(data, PatientBookListResult.class);
					if (result.getCode() == 0)
					{
						page ++;
						if(result.getData() != null)
						{
							list.addAll(result.getData());
							if(result.getData().size()>=pagesize){
								lv_patientbook.setPullLoadEnable(true);
							}else{
								lv_patientbook.setPullLoadEnable(false);
							}
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0); //强制隐藏键盘
							imm.hideSoftInputFromWindow(iv_search.getWindowToken(), 0); //强制隐藏键盘
						}
						if(adapter == null)
						{
							adapter = new CaseHistoryListViewAdapter(getActivity(), R.layout.case_history_fragment_item, list);
							lv_patientbook.setAdapter(adapter);
							lv_patientbook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id)
								{
									Intent intent = new Intent(getActivity(), BrowseRecordActivity_.class);
									Bundle bundle=new Bundle();
									bundle.putInt("patientBookId",list.get(position-1).getPatientBookId());
									intent.putExtras(bundle);
									startActivityForResult(intent,MODIFY);
								}
							});
						}
						else
						{
							adapter.notifyDataSetChanged();
						}
					}
					else if (result.getCode() == 40001)
					{
						showExit();
					}
					else {
						showMessage("获取数据失败，请重试");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int code, Header[] headers, byte[] body, Throwable error) {
				showMessage("请求失败，请重试");
			}

			@Override
			public void onFinish()
			{
				super.onFinish();
				dismissProgress();
				lv_patientbook.stopRefresh();
				lv_patientbook.stopLoadMore();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null && resultCode == REFRESH)
		{
			if(data.getExtras().getBoolean("isRefresh"))
			{
				page = 1;
				list.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				getData();
			}
		}
		if(data != null && resultCode == MODIFY)
		{
			if(data.getExtras().getBoolean("isModify"))
			{
				page = 1;
				list.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				getData();
			}
		}
	}

	/**
	 * 修改项
	 */
	public void updateList(PatientBookList patientBookList)
	{
		for(PatientBookList p : list)
		{
			if(patientBookList.getPatientBookId() == p.getPatientBookId())
			{
				p.setTitle(patientBookList.getTitle());
				p.setContent(patientBookList.getContent());
				handler.sendEmptyMessage(0);
			}
		}
	}
}
