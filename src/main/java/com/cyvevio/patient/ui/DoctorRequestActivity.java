/*
 * Lists pending relationship requests in a paged pull-to-refresh list and lets the user accept or
 * ignore each one. init() sets up the list view and loads page 1, and getData() adds each page
 * returned into the list that the adapter shows. The adapter's pass() and ignore() callbacks send
 * status 1 or 2 to checkFriend() for a row's uid. When the server confirms, that row is removed
 * locally, and an accepted request also saves the user's info and refreshes the main screen's
 * doctor list.
 */
package com.cyvevio.patient.ui;

import android.view.View;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Request;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.RequestsResult;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.XListView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.DoctorRequestListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.utils.Global;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.doctor_request_list)
public class DoctorRequestActivity extends BaseActivity implements DoctorRequestListViewAdapter.Option {

    @ViewById
    TextView tv_back;
    @ViewById
    XListView lv_doctor_request;

    /**
     * Next page to request; it starts at 1 and only goes up after a reply with code 0.
     */
    private int page = 1;
    /**
     * Sent as the page size, and also used to decide whether load-more is turned on.
     */
    private int pagesize = 10;
    private List<Request> list = null;

    /**
     * Stays null until the first successful load, which builds it around the list.
     */
    private DoctorRequestListViewAdapter adapter = null;

    @AfterViews
    void init() {
        list = new ArrayList<Request>();
        // Load-more is off at first and is only turned on after a full page arrives.
        lv_doctor_request.setPullRefreshEnable(true);
        lv_doctor_request.setPullLoadEnable(false);
        lv_doctor_request.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // The page is reset and the rows are cleared and shown as gone before fetching, so
                // the refresh starts again from the first page.
                page = 1;
                list.clear();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                getData();
            }

            @Override
            public void onLoadMore() {
                // page already points past the last page that loaded.
                getData();
            }
        });

        // The first load is sent only after the listener is in place.
        getData();
    }

    @Click(R.id.tv_back)
    void click(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    //获取请求
    private void getData() {
        String url = "https://203.0.113.10:7959/api/relationship/getWaitToConfirmList";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());
        // ftype and userType are sent as fixed values with every list request.
        params.put("ftype", 1);
        params.put("userType", 2);
        params.put("page", page);
        params.put("pagesize", pagesize);
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // No progress dialog is shown for list loads; the pull header is the only loading
                // sign.
                super.onStart();
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The refresh time is only set for a first-page load.
                if (page == 1) {
                    lv_doctor_request.setRefreshTime(Tools.getRefresh());
                }
                String json = new String(bytes);
                Tools.print(json);
                try {
                RequestsResult r = Tools.getGson().fromJson(json, RequestsResult.class);
                if (r.getCode() == 0) {
                    page++;
                    if (null != r.getData()) {
                        list.addAll(r.getData());
                        // With pagesize 10, 10 rows mean another page may exist and 9 mean it does
                        // not; null data leaves load-more as it was.
                        if (r.getData().size() >= pagesize) {
                            lv_doctor_request.setPullLoadEnable(true);
                        } else {
                            lv_doctor_request.setPullLoadEnable(false);
                        }
                    }
                    // The adapter holds this list object, so later pages only need
                    // notifyDataSetChanged().
                    if (null == adapter) {
                        adapter = new DoctorRequestListViewAdapter(DoctorRequestActivity.this, R.layout.doctor_request_list_item, list, DoctorRequestActivity.this);
                        lv_doctor_request.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else if (r.getCode() == 40001) {
                    showExit();
                } else {
                    showMessage("\u83b7\u53d6\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage("\u83b7\u53d6\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showMessage("\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
            }

            @Override
            public void onFinish() {
                // This runs after success or failure and stops both pull animations.
                super.onFinish();
                lv_doctor_request.stopRefresh();
                lv_doctor_request.stopLoadMore();
            }
        });
    }

    @Override
    public void pass(int position) {
        // Accepting sends status 1 for the row's uid.
        checkFriend(list.get(position).getUid(), 1, position);
    }

    @Override
    public void ignore(int position) {
        // Ignoring sends status 2 for the same kind of request.
        checkFriend(list.get(position).getUid(), 2, position);
    }

    //点击忽略和同意传送
    private void checkFriend(final int uid, final int status, final int position) {
        String url = "https://203.0.113.10:7959/api/relationship/checkFriend";
        Tools.print(url);

        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());
        // The request names the user by uid, while position is only kept to find the local row
        // after the reply.
        params.put("uid", uid);
        params.put("status", status);
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            boolean flag = false; // the server took this answer

            @Override
            public void onStart() {
                super.onStart();
                showProgress("\u6b63\u5728\u5904\u7406");
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                Tools.print(json);
                try {
                BaseResult r = Tools.getGson().fromJson(json, BaseResult.class);
                if (r.getCode() == 0) {
                    showMessage("\u64cd\u4f5c\u6210\u529f");
                    flag = true;
                    // Extra work is done only for an accepted request; an ignored one just leaves
                    // the list.
                    if (1 == status) {
                        Global.getMyService().saveUserInfo(uid);
                        // The main activity can be null, so its doctor list is only refreshed if
                        // it exists.
                        MainActivity main = Global.getMainActivity();
                        if (main != null) {
                            main.refreshDoctor();
                        }
                    }
                } else if (r.getCode() == 40001) {
                    showExit();
                } else {
                    showMessage("\u83b7\u53d6\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage("\u83b7\u53d6\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showMessage("\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                // A failed or rejected request leaves the list as it was.
                if (!flag) {
                    return;
                }
                // If 5 rows are shown and the one at position 2 is accepted, it is removed here
                // and the two rows after it move up.
                list.remove(position);
                adapter.notifyDataSetChanged();
            }
        });
    }

}
