/*
 * Lists the user's schedule entries from the server in pages of ten, with pull-to-refresh and
 * load-more. init() creates the list, configures both gestures and requests page 1 through
 * getMyScheduleLV(), which both gestures also call. Each successful reply appends to list and
 * advances page, so a refresh must first reset page to 1 and empty the list. The adapter is
 * created on the first success and wraps that same list afterwards.
 */
package com.cyvevio.patient.ui;

import android.view.View;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.MySchedule;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.MyScheduleResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.XListView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.MyScheduleLVAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

/**
 * 我的排班页面
 */
@EActivity(R.layout.my_schedule)
public class MyScheduleActivity extends BaseActivity {

    @ViewById
    TextView tv_back;

    @ViewById
    XListView lv_my_schedule;

    private MyScheduleLVAdapter adapter = null;
    /**
     * Shared by the adapter and the request callback; it is cleared in place rather than replaced,
     * so the adapter keeps seeing it.
     */
    private List<MySchedule> list = null;

    /**
     * page is the next page to ask for.
     */
    private int page = 1,pagesize = 10;


    @AfterViews
    void init(){
        list = new ArrayList<>();
        initPullRefreshEnable();
        getMyScheduleLV();
    }

    @Click({R.id.tv_back})
    void click(View view){
        switch (view.getId()){
            case R.id.tv_back:

                finish();
                break;
        }
    }

    /**
     * 下拉刷新与加载更多
     */
    private void initPullRefreshEnable(){
        lv_my_schedule.setPullRefreshEnable(true);
        // Load-more starts off and is switched on only after a full page arrives.
        lv_my_schedule.setPullLoadEnable(false);
        lv_my_schedule.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                page = 1;
                list.clear();
                // Notifying right after clearing makes the list view drop the old rows before the
                // new page is requested.
                if(adapter != null) adapter.notifyDataSetChanged();
                getMyScheduleLV();
            }

            @Override
            public void onLoadMore() {
                // Requests the page the last success advanced to.
                getMyScheduleLV();
            }
        });
    }

    /**
     * 我的排班请求
     */
    private void  getMyScheduleLV(){
        String url = "https://203.0.113.10:7959/api/schedule/mylist";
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
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // This is stamped before the reply is parsed, so it is set on any successful HTTP
                // response for page 1, whatever its code.
                if(page == 1){
                    lv_my_schedule.setRefreshTime(Tools.getRefresh());
                }

                String json = new String(responseBody);
                Tools.print(json);
                try {
                    MyScheduleResult myScheduleResult = Tools.getGson().fromJson(json, MyScheduleResult.class);

                    if (myScheduleResult.getCode() == 0) {
                        // page advances on every code 0 reply, including one with no data.
                        page++;
                        if (myScheduleResult.getData() != null){
                            list.addAll(myScheduleResult.getData());

                            // With pagesize 10, a reply of 10 entries enables load-more and a
                            // shorter one disables it; a null data field leaves the setting
                            // unchanged.
                            if(myScheduleResult.getData().size() >= pagesize){
                                lv_my_schedule.setPullLoadEnable(true);
                            }else{
                                lv_my_schedule.setPullLoadEnable(false);
                            }
                        }
                        // The adapter is built once around list; later replies only notify it.
                        if(adapter == null){
                            adapter = new MyScheduleLVAdapter(MyScheduleActivity.this,R.layout.my_schedule_list_item,list);
                            lv_my_schedule.setAdapter(adapter);
                        }else{
                            adapter.notifyDataSetChanged();
                        }
                    } else if (myScheduleResult.getCode() == 40001) {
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
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Both headers are stopped after success or failure, whichever gesture started the
                // request.
                lv_my_schedule.stopRefresh();
                lv_my_schedule.stopLoadMore();
            }
        });
    }
}
