/*
 * Shows the signed-in user's contacts from a local ActiveAndroid table and refreshes that table
 * from the server. init() wires up the list and calls getData(false). getData reads Contact rows
 * with userType 2 for the current uid, and asks the server only when none are cached or a
 * pull-to-refresh forces it. A successful reply deletes this user's cached contacts, saves the
 * returned ones in one transaction, re-reads them into listDB and hands them to the adapter, so
 * the list shows database rows rather than the raw response. The field listDB is shared with the
 * item click handler, which opens CommnicationActivity with the tapped contact's uid.
 */
package com.cyvevio.patient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Contact;
import cn.madeapps.android.library.movingdoctor.entity.Request;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.RequestsResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.MyPop;
import cn.madeapps.android.library.movingdoctor.widget.XListView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.MyContactListViewAdapter;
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
 * 联系人列表
 */
@EActivity(R.layout.my_contact_list)
public class MyContactActivity extends BaseActivity {

    @ViewById
    ImageView iv_add,iv_search;
    @ViewById
    LinearLayout ll_doctor_request;
    @ViewById
    TextView tv_back;
    @ViewById
    XListView lv_doctor_request;

    /**
     * Created on the first data load and reused; later network loads refill it instead of
     * replacing it.
     */
    private MyContactListViewAdapter adapter = null;
    /**
     * Popup for the add button, built on the first tap and reused afterwards.
     */
    private MyPop myPop = null;
    /**
     * Holds the last server response. onRefresh clears it before a forced fetch, and a reply
     * without data leaves it as it was (empty after a refresh), so nothing is saved.
     */
    private List<Request> list = null;
    /**
     * A pagesize of 1000 with load-more disabled means the whole contact list is requested as page
     * 1 in one call; page is only ever set to 1.
     */
    private int page = 1,pagesize = 1000;
    /**
     * Cached Contact rows for this user, replaced on every database read; the item click handler
     * indexes into it.
     */
    private List<Contact> listDB = null;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @AfterViews
    void init() {
        list = new ArrayList<>();
        lv_doctor_request.setPullRefreshEnable(true);
        // Load-more stays off because onLoadMore does nothing.
        lv_doctor_request.setPullLoadEnable(false);
        lv_doctor_request.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh resets paging and bypasses the cache by passing true.
                page = 1;
                list.clear();
                getData(true);
            }

            @Override
            public void onLoadMore() {
            }
        });
        lv_doctor_request.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The clicked position is reduced by one to index listDB, so position 1 opens
                // listDB.get(0); that contact's uid goes to the next screen.
                bundle.putString("uid",listDB.get(position-1).uid);
                Intent intent = CommnicationActivity_.intent(MyContactActivity.this).get().putExtras(bundle);
                startActivity(intent);
            }
        });

        // The first load prefers cached rows and only hits the network when the cache is empty.
        getData(false);

    }

    @Click({R.id.tv_back,R.id.iv_add,R.id.iv_search, R.id.ll_doctor_request})
    void click(View view){
        switch (view.getId()){
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_add:

                // The popup view and its three option handlers are built once; later taps just
                // show the same popup again.
                if(myPop == null){
                    View v = LayoutInflater.from(this).inflate(R.layout.option, null);
                    LinearLayout ll_launch_sessionn = (LinearLayout)v.findViewById(R.id.ll_launch_sessionn);
                    LinearLayout ll_sweep = (LinearLayout) v.findViewById(R.id.ll_sweep);

                    LinearLayout ll_add_doctor = (LinearLayout) v.findViewById(R.id.ll_add_doctor);

                    // Each option starts its screen and then dismisses the popup.
                    ll_launch_sessionn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DoctorPlanActivity_.intent(MyContactActivity.this).start();
                            myPop.dismiss();
                        }
                    });
                    ll_sweep.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BarCodeActivity_.intent(MyContactActivity.this).start();
                            myPop.dismiss();
                        }
                    });
                    ll_add_doctor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AddDoctorActivity_.intent(MyContactActivity.this).start();
                            myPop.dismiss();
                        }
                    });
                    myPop = new MyPop(v, this, iv_add);
                }
                myPop.show();

                break;
            case R.id.iv_search:
                SearchActivity_.intent(this).start();
                break;

            case R.id.ll_doctor_request:   //跳转到医生请求状态
                DoctorRequestActivity_.intent(this).start();
                break;
        }
    }

    /**
     * 获取数据
     */
    private void getData(final boolean forceRefresh){

        // Reads cached contacts filtered by userType 2 and the current uid, so rows saved under
        // another signed-in user are not shown.
        listDB = new Select().from(Contact.class).where("userType = ? and userid = ?", 2,getUid()).execute();
        // A cache hit skips the network unless forceRefresh is set; an empty table or a pull-down
        // refresh both lead to the POST below.
        if(listDB.size() == 0 || forceRefresh){

            String url = "https://203.0.113.10:7959/api/relationship/getFriends";
            Tools.print(url);
            RequestParams params = new RequestParams();
            params.setContentEncoding("UTF-8");
            params.put("token", getToken());
            // Requests userType 2, matching the filter used when reading the cache.
            params.put("userType",2);
            params.put("page",page );
            params.put("pagesize", pagesize);
            Tools.print(params);
            HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    showProgress("正在获取数据");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The refresh time is stamped only for the first page, which is the only page
                    // this screen requests.
                    if(page == 1) {
                        lv_doctor_request.setRefreshTime(Tools.getRefresh());
                    }

                    String json = new String(responseBody);
                    Tools.print(json);
                    try {
                    RequestsResult requestResult = Tools.getGson().fromJson(json, RequestsResult.class);
                    if (requestResult.getCode() == 0) {
                        if (requestResult.getData() != null) {
                            list = requestResult.getData();
                        }

                        // Old rows for this uid are removed before inserting, so the table mirrors
                        // the latest reply instead of piling up duplicates; this delete matches on
                        // userid only.
                        new Delete().from(Contact.class).where("userid = ?",getUid()).execute();

                        if(list != null){
                            // All inserts share one transaction, marked successful only after
                            // every save completes; endTransaction in finally closes it even when
                            // a save throws.
                            ActiveAndroid.beginTransaction();
                            try {
                                for(Request request : list){
                                    Contact contact = new Contact();

                                    // The numeric uid is stored as text by appending an empty
                                    // string.
                                    contact.uid = request.getUid() + "";
                                    contact.token = request.getToken();
                                    contact.mobile = request.getMobile();
                                    contact.nickname = request.getNickname();
                                    contact.sex = request.getSex();
                                    contact.userType = request.getUserType();
                                    contact.realname = request.getRealname();
                                    contact.headUrl = request.getHeadUrl();
                                    // Each row is tagged with the signed-in user's uid, which the
                                    // cache queries and the delete filter on.
                                    contact.userid = getUid() + "";
                                    contact.save();
                                }
                                ActiveAndroid.setTransactionSuccessful();
                            }finally {
                                ActiveAndroid.endTransaction();
                            }
                        }


                        // Re-reading from the database means the adapter only shows persisted rows
                        // with userType 2, even if the reply held other types.
                        listDB = new Select().from(Contact.class).where("userType = ? and userid = ?", 2,getUid()).execute();
                        if (adapter == null) {
                            adapter = new MyContactListViewAdapter(MyContactActivity.this, R.layout.my_contact_list_item, listDB);
                            lv_doctor_request.setAdapter(adapter);
                        } else {
                            // Clearing and re-adding keeps the adapter instance that is already
                            // attached to the list view.
                            adapter.clear();
                            adapter.addAll(listDB);
                        }
                    } else if(requestResult.getCode() == 40001){
                        showExit();
                    } else{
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
                    // Runs after both success and failure, so the progress dialog and the refresh
                    // header are cleared either way.
                    super.onFinish();
                    dismissProgress();
                    lv_doctor_request.stopRefresh();
                }
            });
        } else {
            // Cache path: binds listDB directly without any request.
            if (adapter == null) {
                adapter = new MyContactListViewAdapter(this, R.layout.my_contact_list_item, listDB);
                lv_doctor_request.setAdapter(adapter);

            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
