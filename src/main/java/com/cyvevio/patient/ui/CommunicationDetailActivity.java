/*
 * Shows a conversation screen filled with a fixed list of eight messages built in init and handed
 * to CommunicationDetailListViewAdapter. Each message has its text, a flag for whether it is the
 * user's own, and a type value of 1 or 2. The back button closes the screen, and the menu icon
 * shows or hides the menu panel.
 */
package com.cyvevio.patient.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.CommunicationDetail;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.CommunicationDetailListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 沟通详情界面
 */
@EActivity(R.layout.communication_detail)
public class CommunicationDetailActivity extends BaseActivity {
    @ViewById
    TextView tv_back;
    @ViewById
    ListView lv_communication_detail;

    @ViewById
    ImageView iv_menu;
    @ViewById
    LinearLayout ll_menu;

    private CommunicationDetailListViewAdapter adapter = null;
    private List<CommunicationDetail> list = null;

    /**
     * Runs after the views are bound, so lv_communication_detail is ready to receive the adapter.
     */
    @AfterViews
    void init() {
        // Messages are added in display order and alternate between the user's own (setMine(true))
        // and the other side's (setMine(false)), starting with the user's own.
        list = new ArrayList<CommunicationDetail>();
        CommunicationDetail communicationDetail = new CommunicationDetail();
        communicationDetail.setMesssage("您好，上次拍的片子怎么样？");
        communicationDetail.setMine(true);
        communicationDetail.setType(1);
        list.add(communicationDetail);

        // The same variable is reused for each message, but a new object is created every time, so
        // every list entry is distinct.
        communicationDetail = new CommunicationDetail();
        communicationDetail.setMesssage("医生你看看");
        communicationDetail.setMine(false);
        communicationDetail.setType(2);
        list.add(communicationDetail);

        communicationDetail = new CommunicationDetail();
        communicationDetail.setMesssage("哦，问题不是很大");
        communicationDetail.setMine(true);
        communicationDetail.setType(1);
        list.add(communicationDetail);

        communicationDetail = new CommunicationDetail();
        communicationDetail.setMesssage("还有其他片子，要看吗？");
        communicationDetail.setMine(false);
        communicationDetail.setType(1);
        list.add(communicationDetail);

        communicationDetail = new CommunicationDetail();
        communicationDetail.setMesssage("嗯，发过了一起看看");
        communicationDetail.setMine(true);
        communicationDetail.setType(1);
        list.add(communicationDetail);

        communicationDetail = new CommunicationDetail();
        communicationDetail.setMesssage("请你看看");
        communicationDetail.setMine(false);
        communicationDetail.setType(2);
        list.add(communicationDetail);

        communicationDetail = new CommunicationDetail();
        communicationDetail.setMesssage("身体没多大问题，要注意休息");
        communicationDetail.setMine(true);
        communicationDetail.setType(1);
        list.add(communicationDetail);

        communicationDetail = new CommunicationDetail();
        communicationDetail.setMesssage("哦，好的");
        communicationDetail.setMine(false);
        communicationDetail.setType(1);
        list.add(communicationDetail);



        // The adapter gets the row layout and the finished list. Changes to the list after this
        // point are not shown unless the adapter is told about them.
        adapter = new CommunicationDetailListViewAdapter(this, R.layout.communication_detail_item, list);
        lv_communication_detail.setAdapter(adapter);
    }

    @Click({R.id.tv_back, R.id.iv_menu})
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_menu:
                // Only VISIBLE switches to GONE. Any other state, GONE or INVISIBLE, switches to
                // VISIBLE.
                if (ll_menu.getVisibility() == View.VISIBLE)
                    ll_menu.setVisibility(View.GONE);
                else
                    ll_menu.setVisibility(View.VISIBLE);
                break;

        }
    }
}
