package com.cyvevio.patient.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevio.patient.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderActivity_
    extends OrderActivity
    implements HasViews, OnViewChangedListener
{

    public static final String DOCTOR_UID_EXTRA = "doctorUid";
    public static final String EXPERT_EXTRA = "expert";
    public static final String HEAD_URL_EXTRA = "headUrl";
    public static final String REALNAME_EXTRA = "realname";
    public static final String TYPE_EXTRA = "type";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.order_list);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OrderActivity_.IntentBuilder_ intent(Context context) {
        return new OrderActivity_.IntentBuilder_(context);
    }

    public static OrderActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new OrderActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        lv_order = ((ListView) hasViews.findViewById(R.id.lv_order));
        et_description = ((EditText) hasViews.findViewById(R.id.et_description));
        tv_back = ((TextView) hasViews.findViewById(R.id.tv_back));
        btn_add_time = ((Button) hasViews.findViewById(R.id.btn_add_time));
        tv_realname = ((TextView) hasViews.findViewById(R.id.tv_realname));
        btn_declined = ((Button) hasViews.findViewById(R.id.btn_declined));
        iv_headurl = ((ImageView) hasViews.findViewById(R.id.iv_headurl));
        tv_type = ((TextView) hasViews.findViewById(R.id.tv_type));
        tv_expert = ((TextView) hasViews.findViewById(R.id.tv_expert));
        btn_sure = ((Button) hasViews.findViewById(R.id.btn_sure));
        if (tv_back!= null) {
            tv_back.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderActivity_.this.click(view);
                }

            }
            );
        }
        if (btn_sure!= null) {
            btn_sure.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderActivity_.this.click(view);
                }

            }
            );
        }
        if (btn_declined!= null) {
            btn_declined.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderActivity_.this.click(view);
                }

            }
            );
        }
        if (btn_add_time!= null) {
            btn_add_time.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderActivity_.this.click(view);
                }

            }
            );
        }
        init();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("type")) {
                type = extras_.getString("type");
            }
            if (extras_.containsKey("realname")) {
                realname = extras_.getString("realname");
            }
            if (extras_.containsKey("doctorUid")) {
                doctorUid = extras_.getString("doctorUid");
            }
            if (extras_.containsKey("expert")) {
                expert = extras_.getString("expert");
            }
            if (extras_.containsKey("headUrl")) {
                headUrl = extras_.getString("headUrl");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<OrderActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OrderActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), OrderActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                super.startForResult(requestCode);
            }
        }

        public OrderActivity_.IntentBuilder_ type(String type) {
            return super.extra("type", type);
        }

        public OrderActivity_.IntentBuilder_ realname(String realname) {
            return super.extra("realname", realname);
        }

        public OrderActivity_.IntentBuilder_ doctorUid(String doctorUid) {
            return super.extra("doctorUid", doctorUid);
        }

        public OrderActivity_.IntentBuilder_ expert(String expert) {
            return super.extra("expert", expert);
        }

        public OrderActivity_.IntentBuilder_ headUrl(String headUrl) {
            return super.extra("headUrl", headUrl);
        }

    }

}
