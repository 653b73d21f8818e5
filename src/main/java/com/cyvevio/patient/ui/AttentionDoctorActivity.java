/*
 * Lists the doctors the user follows and lets any of them be unfollowed. init creates an empty
 * list shared with AttentionDoctorListViewAdapter and calls getData, which posts the token and
 * replaces the list contents when the server answers with code 0. The adapter reports an unfollow
 * tap through the Option callback cancle(position), which posts a removal and, on success, drops
 * that doctor from the same list. isFlag remembers whether any unfollow succeeded, and back(),
 * reached from both the back view and the system back key, returns it to the caller as result
 * data.
 */
package com.cyvevio.patient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.RecommendDoctor;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.RecommendDoctorResult;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.AttentionDoctorListViewAdapter;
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
 * 关注的医生
 */
@EActivity(R.layout.attention_doctor)
public class AttentionDoctorActivity extends BaseActivity implements AttentionDoctorListViewAdapter.Option {

    @ViewById
    TextView tv_back;
    @ViewById
    ListView lv_attention;

    /**
     * page is never advanced here and pagesize is 1000, so one request for page 1 of up to 1000
     * entries is the whole list this screen shows.
     */
    private int page = 1;
    private int pagesize = 1000;
    /**
     * Backing list of the adapter; it is only changed in place (clear, addAll, remove) and
     * followed by notifyDataSetChanged, so it must not be swapped for a new list after init.
     */
    private List<RecommendDoctor> list = null;
    private AttentionDoctorListViewAdapter adapter = null;
    /**
     * 关注列表是否有改动（返回给 MedicalCircleActivity）
     */
    private boolean isFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void init() {
        list = new ArrayList<RecommendDoctor>();
        // Passing this as the Option is how the adapter's unfollow action reaches
        // cancle(position).
        adapter = new AttentionDoctorListViewAdapter(this, R.layout.attention_doctor_list_item, list, this);
        lv_attention.setAdapter(adapter);
        getData();
    }

    @Click(R.id.tv_back)
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                back();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Routed through back() so the result carries isFlag; the default handling would finish
        // without that extra.
        back();
    }

    private void back() {
        Intent intent = new Intent();
        intent.putExtra("isFlag", isFlag);
        // The result code is MedicalCircleActivity.ISFRESH rather than RESULT_OK, so the caller
        // has to match on that constant.
        setResult(MedicalCircleActivity.ISFRESH, intent);
        finish();
    }

    /**
     * 获取关注的医生
     */
    private void getData() {
        String url = "https://203.0.113.10:7959/api/relationship/getAttentionList";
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
                showProgress("正在加载");
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                Tools.print(json);
                try {
                    RecommendDoctorResult result = Tools.getGson().fromJson(json, RecommendDoctorResult.class);
                    if (result.getCode() == 0) {
                        // Clearing first makes a reload replace the rows instead of appending;
                        // when data is null the list stays empty and the empty-list message below
                        // is shown.
                        list.clear();
                        if (result.getData() != null) {
                            list.addAll(result.getData());
                        }
                        adapter.notifyDataSetChanged();
                        if (list.isEmpty()) {
                            showMessage("还没有关注的医生");
                        }
                    } else if (result.getCode() == 40001) {
                        // Code 40001 is handled apart from other failures and goes to showExit();
                        // any other nonzero code gets the generic failure message.
                        showExit();
                    } else {
                        showMessage("获取数据失败，请重试");
                    }
                } catch (Exception e) {
                    // A body that does not parse is only printed; the progress dialog is still
                    // closed because onFinish runs anyway.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish follows both success and failure, so the dialog opened in onStart is
                // always dismissed.
                dismissProgress();
            }
        });
    }

    /**
     * 取消关注
     */
    @Override
    public void cancle(int position) {
        // Rejects a position that no longer fits the list, so an out-of-range tap sends nothing.
        if (position < 0 || position >= list.size()) {
            return;
        }
        // The doctor object is kept rather than the position because the list may change while the
        // request is in flight.
        final RecommendDoctor doctor = list.get(position);
        String url = "https://203.0.113.10:7959/api/relationship/removeAttention";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());
        params.put("uid", doctor.getUid());
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在取消关注");
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                Tools.print(json);
                try {
                    BaseResult result = Tools.getGson().fromJson(json, BaseResult.class);
                    if (result.getCode() == 0) {
                        showMessage("取消关注成功");
                        // Removing by object instead of by the earlier position means a row shift
                        // in the meantime does not remove the wrong doctor.
                        list.remove(doctor);
                        adapter.notifyDataSetChanged();
                        // Set only after the server confirms, so the caller is told to refresh
                        // only when the list really changed.
                        isFlag = true;
                    } else if (result.getCode() == 40001) {
                        showExit();
                    } else {
                        // The server's own message is shown for any other error code.
                        showMessage(result.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
            }
        });
    }
}
