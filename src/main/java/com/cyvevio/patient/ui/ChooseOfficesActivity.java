/*
 * Two-level office picker backed by a server list. The first instance, with pid -1, fetches the
 * top-level offices. Tapping one opens a second instance with that office's id as pid and its name
 * as title, which fetches the offices under it. Tapping there returns officeId and name with
 * result code 1. The first instance then forwards the same data to its own caller with the result
 * code from its type extra and closes, so the caller gets one result covering both steps.
 */
package com.cyvevio.patient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Office;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.OfficeResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.ChooseOfficeListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.choose_offices)
public class ChooseOfficesActivity extends BaseActivity {
    @ViewById
    TextView tv_back;
    @ViewById
    TextView tv_title;
    @ViewById
    ListView lv_office;
    @Extra
    String title;
    /**
     * -1 marks the top level: no pid is sent, and a tap opens the next level instead of returning.
     */
    @Extra
    int pid;
    /**
     * Result code this screen uses when forwarding the child's pick; the child itself always
     * answers with 1.
     */
    @Extra
    int type;

    private ChooseOfficeListViewAdapter adapter = null;
    private List<Office> list = null;

    @AfterViews
    void init() {
        getData();
        tv_title.setText(title);
    }

    @Click(R.id.tv_back)
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    private void getData() {
        String url = "https://203.0.113.10:7959/api/data/getOfficeList";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        // Without pid the server is asked for the top level.
        if (pid != -1)
            params.put("pid", pid);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在获取数据");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String content = new String(responseBody);
                Tools.print(content);
                try {
                    OfficeResult result = Tools.getGson().fromJson(content, OfficeResult.class);
                    if (result.getCode() == 0) {
                        // A null data field leaves list unchanged; the adapter is still rebuilt
                        // with it.
                        if (result.getData() != null)
                            list = result.getData();
                        adapter = new ChooseOfficeListViewAdapter(ChooseOfficesActivity.this, R.layout.choose_office_list_item, list);
                        lv_office.setAdapter(adapter);
                    } else if (result.getCode() == 40001) {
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

    @ItemClick(R.id.lv_office)
    void itemClick(int position) {
        if (pid == -1) {
            Bundle bundle = new Bundle();
            bundle.putString("title", list.get(position).getName());
            bundle.putInt("pid", list.get(position).getOfficeId());
            // Request code 1 here matches the check in onActivityResult.
            Intent intent = ChooseOfficesActivity_.intent(this).get().putExtras(bundle);
            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("officeId",list.get(position).getOfficeId());
            bundle.putString("name",list.get(position).getName());
            intent.putExtras(bundle);
            setResult(1, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a pick from the child, with result code 1, is forwarded; backing out of the child
        // leaves this screen open.
        if (requestCode == 1 && resultCode == 1) {
            if (data != null) {
                setResult(type, data);
                finish();
            }
        }
    }
}
