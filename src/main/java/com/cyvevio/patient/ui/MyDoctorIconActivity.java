/*
 * Shows the user's coin balance and a paged list of coin records, each loaded by its own POST.
 * init() calls getMyIcon() for the balance and getRecordList() for the first page, and the list's
 * refresh and load-more gestures call getRecordList() again. The shared page counter advances
 * after each successful page and is reset to 1 for a refresh. The balance string is kept in icon
 * and passed to the recharge screen. That screen is started for a result, so a matching result
 * code reloads both the balance and the first record page.
 */
package com.cyvevio.patient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.MyDoctorIcon;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.IconResult;
import cn.madeapps.android.library.movingdoctor.result.MyDoctorIconResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.XListView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.MyDoctorIconListViewAdapter;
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
 * 我的医币
 */
@EActivity(R.layout.my_doctor_icon_list)
public class MyDoctorIconActivity extends BaseActivity{
    @ViewById
    TextView tv_back,tv_now_integral;
    @ViewById
    Button btn_recharge;
    @ViewById
    XListView lv_recharge;


    /**
     * Last balance text from the server; it stays "0" until getMyIcon() succeeds and is forwarded
     * to the recharge screen.
     */
    private String icon = "0";

    /**
     * page is the next page to request; pagesize also decides whether load-more is offered.
     */
    private int page = 1,pagesize = 10;
    private List<MyDoctorIcon> list = null;
    private MyDoctorIconListViewAdapter adapter = null;
    /**
     * Used both as the request code and as the result code the recharge screen must return to
     * trigger a reload.
     */
    public static final int ICON_REFRESH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The record list is created here so every response appends into the same instance the
        // adapter holds.
        list = new ArrayList<>();
    }

    @AfterViews
    void init() {
        getMyIcon();
        getRecordList();
        lv_recharge.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Refresh only rewinds page; the old rows are cleared when the first page actually
                // arrives, so they stay visible in the meantime.
                page = 1;
                getRecordList();
            }

            @Override
            public void onLoadMore() {
                // Load-more requests whatever page the last success advanced to.
                getRecordList();
            }
        });
    }

    @Click({R.id.tv_back,R.id.btn_recharge})
    void click(View v){
        switch (v.getId()){
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_recharge:
                Bundle bundle = new Bundle();
                // The current balance string travels to the recharge screen under the key icon.
                bundle.putString("icon", icon);
                Intent intent = RechargeDoctorIconActivity_.intent(this).get().putExtras(bundle);
                startActivityForResult(intent, ICON_REFRESH);
                break;
        }
    }

    private void getMyIcon(){
        String url = "https://203.0.113.10:7959/api/purse/getMyHcoinLeft";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token",getToken());
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                Tools.print(json);
                IconResult iconResult = Tools.getGson().fromJson(json, IconResult.class);

                if (iconResult.getCode() == 0) {
                    // The balance is shown as the raw string from the reply.
                    icon = iconResult.getData().getHcoin();
                    tv_now_integral.setText(icon);
                } else if(iconResult.getCode() == 40001){
                    showExit();
                } else{
                    showMessage(iconResult.getMsg());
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
            }
        });
    }

    private void getRecordList(){
        String url = "https://203.0.113.10:7959/api/purse/hcoinRecordList";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token",getToken());
        params.put("page",page);
        params.put("pagesize",pagesize);
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                Tools.print(json);
                MyDoctorIconResult mydoctorIconResult = Tools.getGson().fromJson(json, MyDoctorIconResult.class);

                if (mydoctorIconResult.getCode() == 0) {
                    // The first page replaces the list; later pages append to it.
                    if(page == 1){
                        list.clear();
                        lv_recharge.setRefreshTime(Tools.getRefresh());
                    }
                    // Advancing page after every success makes the next load-more ask for the
                    // following page.
                    page++;
                    List<MyDoctorIcon> tempList = mydoctorIconResult.getData();
                    if(tempList.size()>0){
                        list.addAll(tempList);
                    }
                    // A full page suggests more may follow: with pagesize 10, a reply of 10
                    // records enables load-more, while a reply of 7 disables it.
                    if(tempList.size() >= pagesize){
                        lv_recharge.setPullLoadEnable(true);
                    } else{
                        lv_recharge.setPullLoadEnable(false);
                    }

                    // The adapter and the click listener are attached once, on the first
                    // successful load; later loads only notify the adapter.
                    if (adapter == null) {
                        adapter = new MyDoctorIconListViewAdapter(MyDoctorIconActivity.this, R.layout.my_doctor_icon_list_item, list);
                        lv_recharge.setAdapter(adapter);

                        lv_recharge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Bundle bundle = new Bundle();
                                // The position is reduced by one to index list, so position 1
                                // opens the first record; amount, note, status and time go to the
                                // detail screen.
                                bundle.putInt("money",list.get(position-1).getHcoin());
                                bundle.putString("note",list.get(position-1).getNote());
                                bundle.putString("state",list.get(position-1).getStatusDesc());
                                bundle.putString("time",list.get(position-1).getDateTime());
                                Intent intent = DealDetailActivity_.intent(MyDoctorIconActivity.this).get().putExtras(bundle);
                                startActivity(intent);
                            }
                        });

                    } else {
                        adapter.notifyDataSetChanged();
                    }

                } else if(mydoctorIconResult.getCode() == 40001){
                    showExit();
                } else{
                    showMessage(mydoctorIconResult.getMsg());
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
                // Both headers are stopped, whichever gesture started the request.
                lv_recharge.stopRefresh();
                lv_recharge.stopLoadMore();
            }
        });
    }


    /**
     *重新获取数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return whose request and result codes both equal ICON_REFRESH reloads; cancelling
        // or any other result leaves the screen as it is.
        if(requestCode == ICON_REFRESH && resultCode == ICON_REFRESH){
            getMyIcon();
            // Resetting page before the call makes the reply replace the list rather than append
            // to it.
            page = 1;
            getRecordList();
        }

    }
}
