package com.cyvevio.patient.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevio.patient.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DoctorFilesActivity_
        extends DoctorFilesActivity
        implements HasViews, OnViewChangedListener {

    public final static String UID_EXTRA = "uid";
    public final static String REALNAME_EXTRA = "realname";
    public final static String REGISTER_STATUS_EXTRA = "registerStatus";
    public final static String IS_MODIFY_EXTRA = "isModify";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.doctor_files);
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

    public static DoctorFilesActivity_.IntentBuilder_ intent(Context context) {
        return new DoctorFilesActivity_.IntentBuilder_(context);
    }

    public static DoctorFilesActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new DoctorFilesActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tv_job = (TextView) hasViews.findViewById(R.id.tv_job);
        tv_publish = (TextView) hasViews.findViewById(R.id.tv_publish);
        tv_checkstatus = (TextView) hasViews.findViewById(R.id.tv_checkstatus);
        btn_send_msg = (Button) hasViews.findViewById(R.id.btn_send_msg);
        ll_attention = (LinearLayout) hasViews.findViewById(R.id.ll_attention);
        tv_realname = (TextView) hasViews.findViewById(R.id.tv_realname);
        tv_back = (TextView) hasViews.findViewById(R.id.tv_back);
        tv_hospital = (TextView) hasViews.findViewById(R.id.tv_hospital);
        btn_remark = (Button) hasViews.findViewById(R.id.btn_remark);
        tv_honor = (TextView) hasViews.findViewById(R.id.tv_honor);
        tv_ability = (TextView) hasViews.findViewById(R.id.tv_ability);
        btn_apply_vip = (Button) hasViews.findViewById(R.id.btn_apply_vip);
        btn_attention = (Button) hasViews.findViewById(R.id.btn_attention);
        iv_headurl = (ImageView) hasViews.findViewById(R.id.iv_headurl);
        btn_send_banner = (Button) hasViews.findViewById(R.id.btn_send_banner);
        tv_fans = (TextView) hasViews.findViewById(R.id.tv_fans);
        btn_delete = (Button) hasViews.findViewById(R.id.btn_delete);
        ll_detail = (LinearLayout) hasViews.findViewById(R.id.ll_detail);
        tv_uid = (TextView) hasViews.findViewById(R.id.tv_uid);
        tv_office = (TextView) hasViews.findViewById(R.id.tv_office);
        if (tv_back!= null) {
            tv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click(view);
                }
            });
        }
        if (btn_send_msg!= null) {
            btn_send_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click(view);
                }
            });
        }
        if (btn_apply_vip!= null) {
            btn_apply_vip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click(view);
                }
            });
        }
        if (btn_attention!= null) {
            btn_attention.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click(view);
                }
            });
        }
        if (btn_delete!= null) {
            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click(view);
                }
            });
        }
        if (btn_send_banner!= null) {
            btn_send_banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    click(view);
                }
            });
        }
        init();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(UID_EXTRA)) {
                uid = extras_.getString(UID_EXTRA);
            }
            if (extras_.containsKey(REALNAME_EXTRA)) {
                realname = extras_.getString(REALNAME_EXTRA);
            }
            if (extras_.containsKey(REGISTER_STATUS_EXTRA)) {
                registerStatus = extras_.getInt(REGISTER_STATUS_EXTRA);
            }
            if (extras_.containsKey(IS_MODIFY_EXTRA)) {
                isModify = extras_.getBoolean(IS_MODIFY_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<DoctorFilesActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DoctorFilesActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), DoctorFilesActivity_.class);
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

        public DoctorFilesActivity_.IntentBuilder_ uid(String uid) {
            return super.extra(UID_EXTRA, uid);
        }

        public DoctorFilesActivity_.IntentBuilder_ realname(String realname) {
            return super.extra(REALNAME_EXTRA, realname);
        }

        public DoctorFilesActivity_.IntentBuilder_ registerStatus(int registerStatus) {
            return super.extra(REGISTER_STATUS_EXTRA, registerStatus);
        }

        public DoctorFilesActivity_.IntentBuilder_ isModify(boolean isModify) {
            return super.extra(IS_MODIFY_EXTRA, isModify);
        }

    }

}
