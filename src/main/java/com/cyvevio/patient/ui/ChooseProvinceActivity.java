/*
 * Loads the province list from the bundled "ProJson.json" file and shows it in a list. Tapping a
 * row opens the city chooser with that province's id, its name and a flag for municipalities and
 * special administrative regions. When the city chooser comes back with result code 1 for request
 * 1, the province name is added to its result intent, which is handed to this screen's caller with
 * result code 9, and this screen closes. proID and proName are kept in fields from the tap until
 * the result arrives.
 */
package com.cyvevio.patient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Province;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.ChooseProvinceListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

/**
 * 选择所属省份
 */
@EActivity(R.layout.choose_province)
public class ChooseProvinceActivity extends BaseActivity {
    @ViewById
    TextView tv_back;
    @ViewById
    ListView lv_province;

    private int proID = -1;
    private String proName = "";
    private ChooseProvinceListViewAdapter adapter = null;
    private List<Province> list = null;

    @AfterViews
    void init() {
        getData();
    }

    @Click({R.id.tv_back})
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    private void getData() {
        String proJson = Tools.getFileContext("ProJson.json", this);
        // The anonymous TypeToken subclass keeps the element type List<Province> at runtime, so
        // Gson builds Province objects rather than generic maps.
        list = Tools.getGson().fromJson(proJson, new TypeToken<List<Province>>() {
        }.getType());
        adapter = new ChooseProvinceListViewAdapter(this, R.layout.choose_province_list_item, list);
        lv_province.setAdapter(adapter);
    }

    @ItemClick(R.id.lv_province)
    void itemClick(int pos) {
        // These are stored in fields because onActivityResult needs proName after the city screen
        // returns, long after this call has ended.
        proID = list.get(pos).getProID();
        proName = list.get(pos).getProName();
        Bundle bundle = new Bundle();
        bundle.putInt("ProID", proID);
        bundle.putString("ProName", proName);
        //直辖市或特别行政区标记为 isDirectly
        if (proName.equals("北京市") || proName.equals("上海市") || proName.equals("天津市") || proName.equals("重庆市") || proName.equals("澳门特别行政区") || proName.equals("香港特别行政区"))
            bundle.putBoolean("isDirectly", true);
        else
            bundle.putBoolean("isDirectly", false);
        // Request code 1 here must match the requestCode check in onActivityResult, or the
        // returned city is ignored.
        Intent intent = ChooseCityActivity_.intent(this).get().putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 with a non-null intent counts. Any other return, such as backing out
        // of the city screen, leaves this screen open and sets no result.
        if (resultCode == 1 && requestCode == 1 && data != null) {
            // proName is the name from the most recent tap, so the caller gets the province and
            // the city chosen under it in one intent.
            data.putExtra("ProName", proName);
            setResult(9, data);
            finish();
        }
    }
}
