/*
 * Screen with a back button and a recharge button; back closes it and recharge opens
 * RechargeActivity.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.my_medicine_coin)
public class MyMedicineCoinActivity extends BaseActivity {
    @ViewById
    TextView tv_back;
    @ViewById
    Button btn_recharge;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

    }

    /**
     * Nothing is set up after the views are bound; the screen shows only its layout and buttons.
     */
    @AfterViews
    void init() {

    }

    @Click({R.id.tv_back,R.id.btn_recharge})
    void click(View view){
        switch (view.getId()){
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_recharge:

                // Starts the recharge screen without extras and without waiting for a result, so
                // nothing here refreshes on return.
                RechargeActivity_.intent(this).start();
                break;
        }
    }
}
