/*
 * Lets the user pick a city or district for a province passed in extras, reading bundled JSON
 * files rather than the network, and returns the chosen name with result code 1. getData() handles
 * three cases. An ordinary province lists its cities, a municipality lists the districts of its
 * city entries, and the two special administrative regions list the one city whose name equals the
 * province name. isDirectly chooses the case and later decides which list itemClick reads.
 */
package com.cyvevio.patient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.City;
import cn.madeapps.android.library.movingdoctor.entity.District;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.ChooseCityListViewAdapter;
import com.cyvevio.patient.adapter.ChooseDistrictListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.choose_city)
public class ChooseCityActivity extends BaseActivity {

    @ViewById
    TextView tv_back;
    @ViewById
    TextView tv_title;
    @ViewById
    ListView lv_city;

    @Extra
    int ProID;
    @Extra
    String ProName;
    /**
     * True for a municipality or special administrative region. getData() sets it false in the
     * region case so itemClick reads from list.
     */
    @Extra
    boolean isDirectly;

    private ChooseCityListViewAdapter adapter = null;
    private List<City> list = null;
    private ChooseDistrictListViewAdapter adapterDistrict = null;
    /**
     * Districts shown in the municipality case; itemClick reads names from here while isDirectly
     * stays true.
     */
    private List<District> listDistrict = null;
    private int cityId = -1;
    private String cityName = "";

    @AfterViews
    void init() {
        tv_title.setText(ProName);
        list = new ArrayList<>();
        listDistrict = new ArrayList<>();
        getData();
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
        String fileName;
        String strFile;
        // Both lists are filled once during init and never reloaded.
        if(isDirectly){//选择直辖市或特别行政区
            fileName="CityJson.json";
            strFile = Tools.getFileContext(fileName, this);
            List<City> listCity = Tools.getGson().fromJson(strFile, new TypeToken<List<City>>() {}.getType());
            for (City city:listCity)
            {
                // Every city whose ProID matches contributes its districts. The adapter is
                // recreated for each match but always wraps listDistrict, so districts added
                // afterwards still appear.
                if(!ProName.equals("澳门特别行政区") && !ProName.equals("香港特别行政区"))
                {//选择直辖市

                    if(city.getProID()==ProID){
                        fileName="DistrictJson.json";
                        strFile=Tools.getFileContext(fileName, this);
                        // DistrictJson.json is read and parsed again for each matching city.
                        List<District> listDistrict1 = Tools.getGson().fromJson(strFile, new TypeToken<List<District>>() {}.getType());
                        for (District district:listDistrict1)
                        {
                            if(district.getCityID()==city.getCityID()){

                                cityId=city.getCityID();
                                cityName=city.getCityName();

                                adapterDistrict = new ChooseDistrictListViewAdapter(this, R.layout.choose_district_list_item, listDistrict);
                                lv_city.setAdapter(adapterDistrict);
                                listDistrict.add(district);
                            }
                        }
                    }
                }else{
                    // Matched by name rather than by ProID, and the return stops at the first
                    // match, so the list holds one entry.
                    if(city.getCityName().equals(ProName)){
                        list.add(city);
                        adapter = new ChooseCityListViewAdapter(this, R.layout.choose_city_list_item, list);
                        lv_city.setAdapter(adapter);
                        // Switched off so itemClick reads the single-entry list instead of
                        // listDistrict.
                        isDirectly=false;
                        return;
                    }
                }
            }
        }else{//选择不是直辖市的省份，获取市区地址
            fileName="CityJson.json";
            strFile = Tools.getFileContext(fileName, this);
            List<City> listCity = Tools.getGson().fromJson(strFile, new TypeToken<List<City>>() {}.getType());
            for (City city:listCity){
                if(city.getProID()==ProID)
                    list.add(city);
            }
            adapter = new ChooseCityListViewAdapter(this, R.layout.choose_city_list_item, list);
            lv_city.setAdapter(adapter);

        }
    }

    @ItemClick(R.id.lv_city)
    void itemClick(int position) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            if(isDirectly){
                bundle.putString("CityName",listDistrict.get(position).getDisName());
            }else
                bundle.putString("CityName",list.get(position).getCityName());

            intent.putExtras(bundle);
            setResult(1, intent);
            finish();
    }
}
