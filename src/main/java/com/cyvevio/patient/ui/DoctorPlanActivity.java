/*
 * Shows the signed-in user's messages as a paged list that can be pulled down to refresh and
 * pulled up to load more, and lets a message be marked as read on the server. After the views are
 * bound, init() creates the shared list, sets up the pull listener and sends the first page
 * request. getData() adds each page the server returns to that list, and the adapter is built on
 * the first good reply. The adapter calls back into readMessage() with a row position, and
 * optionRead() updates that row only after the server accepts the change.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.DoctorOpinion;
import cn.madeapps.android.library.movingdoctor.entity.MessageList;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.MessageListResult;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.XListView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.DoctorPlanListViewAdapter;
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

@EActivity(R.layout.doctor_plan_list)
public class DoctorPlanActivity extends BaseActivity implements DoctorPlanListViewAdapter.Option {

    @ViewById
    TextView tv_back;
    @ViewById
    ImageView iv_search;
    @ViewById
    XListView lv_doctor_plan;

    /**
     * Number of the next page to ask for; it starts at 1 and only goes up after a successful
     * reply.
     */
    private int page = 1;
    /**
     * Page size sent to the server, and also the test for whether another page may exist.
     */
    private int pagesize = 10;

    /**
     * Created on the first successful load, so it is null until then and the null checks below
     * rely on that.
     */
    private DoctorPlanListViewAdapter adapter = null;
    private List<MessageList> list = null;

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
        // The list must exist before the pull listener and getData() can use it.
        list = new ArrayList<MessageList>();
        initEmptyList();
        getData();
        // This runs as soon as the request is sent, without waiting for the reply, then posts a
        // DoctorOpinion event on the default bus.
        Global.msgCount = 0;
        EventBus.getDefault().post(new DoctorOpinion());
    }

    //初始化下拉列表
    private void initEmptyList() {
        lv_doctor_plan.setPullRefreshEnable(true);
        // Load-more stays off until a full page has arrived.
        lv_doctor_plan.setPullLoadEnable(false);
        lv_doctor_plan.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Stale rows are cleared and shown as gone before page goes back to 1, so the
                // refresh rebuilds the list from the first page.
                list.clear();
                if (null != adapter) adapter.notifyDataSetChanged();
                page = 1;
                getData();
            }

            @Override
            public void onLoadMore() {
                // No page change is needed here, because page was already moved on after the last
                // successful load.
                getData();
            }
        });
    }

    @Click({R.id.tv_back, R.id.iv_search})
    void click(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_search:
                SearchActivity_.intent(this).start();
                break;
        }
    }

    private void getData() {
        String url = "https://203.0.113.10:7959/api/message/list";
        Tools.print(url);

        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());
        params.put("page", page);
        params.put("pagesize", pagesize);
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("\u6b63\u5728\u83b7\u53d6\u6570\u636e");
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The refresh time is only updated for a first-page load, meaning the initial load
                // or a pull-down refresh.
                if (page == 1) {
                    lv_doctor_plan.setRefreshTime(Tools.getRefresh());
                }
                String json = new String(bytes);
                Tools.print(json);
                try {
                    MessageListResult r = Tools.getGson().fromJson(json, MessageListResult.class);
                    if (r.getCode() == 0) {
                        // If the code is not 0, page stays the same, so the next pull asks for the
                        // same page again.
                        page++;
                        if (null != r.getData()) {
                            list.addAll(r.getData());
                            // With pagesize 10, a reply of 10 rows turns load-more on and a reply
                            // of 7 turns it off; null data leaves the setting unchanged.
                            if (r.getData().size() >= pagesize) {
                                lv_doctor_plan.setPullLoadEnable(true);
                            } else {
                                lv_doctor_plan.setPullLoadEnable(false);
                            }
                        }
                        // The adapter wraps this same list object, so later pages only need a
                        // notify after addAll.
                        if (null == adapter) {
                            adapter = new DoctorPlanListViewAdapter(DoctorPlanActivity.this, R.layout.doctor_plan_list_item, list, DoctorPlanActivity.this);
                            lv_doctor_plan.setAdapter(adapter);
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
                super.onFinish();
                dismissProgress();
                lv_doctor_plan.stopRefresh();
                lv_doctor_plan.stopLoadMore();
            }
        });
    }


    @Override
    public void agreeRemind(int position) {

    }

    @Override
    public void rejectRemind(int position) {

    }

    @Override
    public void readMessage(int position) {
        optionRead(position);
    }

    /**
     * position is final because the callbacks use it later to find the same row.
     */
    private void optionRead(final int position) {
        String url = "https://203.0.113.10:7959/api/message/updateReadStatus";
        Tools.print(url);

        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());
        // The msgId is read from the row at position when the request is built.
        params.put("msgId", list.get(position).getMsgId());
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            // Set only on code 0; onStart clears it so each request begins with it false.
            private boolean flag = false;

            @Override
            public void onStart() {
                super.onStart();
                flag = false;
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
                    } else if (r.getCode() == 40001) {
                        showExit();
                    } else {
                        // For other codes, the server's own message is shown.
                        showMessage(r.getMsg());
                    }
                } catch (Exception e) {
                    // A parse error only prints the stack trace, and flag stays false, so the row
                    // is not changed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                httpErrorMessage(throwable);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                // The local row is given read status 2 only after the server confirmed it, and
                // this happens after the progress dialog is gone.
                if (flag) {
                    list.get(position).setReadStatus(2);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

}
