/*
 * Subclass of CommnicationActivity that fills in its views, click handlers and intent extras.
 * onCreate installs this instance's OnViewChangedNotifier, registers itself and reads extras, runs
 * the parent's onCreate, restores the previous notifier and then sets the layout. Every
 * setContentView variant notifies listeners, so onViewChanged binds each view field, attaches
 * listeners that forward to click(View), and finally calls init(). IntentBuilder_ writes the uid,
 * isGroup and groupName extras under the keys defined here. When built from a support Fragment, it
 * starts the screen for a result through that fragment.
 */
package com.cyvevio.patient.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevio.patient.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CommnicationActivity_ extends CommnicationActivity
        implements HasViews, OnViewChangedListener {

    /**
     * These keys must match both the IntentBuilder_ setters and injectExtras_, which use the same
     * constants.
     */
    public static final String UID_EXTRA = "uid";

    public static final String IS_GROUP_EXTRA = "isGroup";

    public static final String GROUP_NAME_EXTRA = "groupName";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier as the current one, so the registration in init_ lands
        // on it. The previous notifier is restored once the parent's onCreate has run, leaving
        // other instances unaffected. init_ runs before super.onCreate so the extras are already
        // in place when the parent starts.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the notifier is restored. It triggers onViewChanged, so view binding and
        // init() happen here, at the end of onCreate.
        setContentView(R.layout.communicate_patient);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * All three setContentView variants notify listeners, so any later layout change rebinds the
     * view fields and runs init() again.
     */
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * The builder takes its context from fragment.getActivity(), so the fragment must be attached
     * when this is called.
     */
    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by id in the current layout. An id the layout lacks leaves its
        // field null, which is why listeners are attached only after a null check.
        et_content = ((EditText) hasViews.findViewById(R.id.et_content));
        mic_image = ((ImageView) hasViews.findViewById(R.id.mic_image));
        iv_voice = ((ImageView) hasViews.findViewById(R.id.iv_voice));
        rl_emo = ((RelativeLayout) hasViews.findViewById(R.id.rl_emo));
        btn_press_to_speak = ((LinearLayout) hasViews.findViewById(R.id.btn_press_to_speak));
        ll_emo_point = ((LinearLayout) hasViews.findViewById(R.id.ll_emo_point));
        iv_menu = ((ImageView) hasViews.findViewById(R.id.iv_menu));
        iv_quick_reply = ((ImageView) hasViews.findViewById(R.id.iv_quick_reply));
        lv_commnication = ((ListView) hasViews.findViewById(R.id.lv_commnication));
        iv_pic = ((ImageView) hasViews.findViewById(R.id.iv_pic));
        vp_emo = ((ViewPager) hasViews.findViewById(R.id.vp_emo));
        btn_send = ((Button) hasViews.findViewById(R.id.btn_send));
        recordingContainer = ((RelativeLayout) hasViews.findViewById(R.id.recording_container));
        tv_patient_name = ((TextView) hasViews.findViewById(R.id.tv_patient_name));
        iv_takephoto = ((ImageView) hasViews.findViewById(R.id.iv_takephoto));
        ll_menu = ((LinearLayout) hasViews.findViewById(R.id.ll_menu));
        tv_back = ((TextView) hasViews.findViewById(R.id.tv_back));
        // The emoji button is not kept in a field. It only receives a click listener.
        View view_iv_emo = hasViews.findViewById(R.id.iv_emo);
        if (iv_menu != null) {
            // Every listener forwards to the parent's single click(View), which tells the buttons
            // apart by view id.
            iv_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommnicationActivity_.this.click(view);
                }
            });
        }
        if (tv_back != null) {
            tv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommnicationActivity_.this.click(view);
                }
            });
        }
        if (iv_quick_reply != null) {
            iv_quick_reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommnicationActivity_.this.click(view);
                }
            });
        }
        if (iv_pic != null) {
            iv_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommnicationActivity_.this.click(view);
                }
            });
        }
        if (iv_takephoto != null) {
            iv_takephoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommnicationActivity_.this.click(view);
                }
            });
        }
        if (btn_send != null) {
            btn_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommnicationActivity_.this.click(view);
                }
            });
        }
        if (view_iv_emo != null) {
            view_iv_emo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommnicationActivity_.this.click(view);
                }
            });
        }
        if (iv_voice != null) {
            iv_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommnicationActivity_.this.click(view);
                }
            });
        }
        // Called last so init() sees every view field already bound.
        init();
    }

    /**
     * Only keys present in the extras overwrite their fields. Missing keys, or no extras at all,
     * leave the current values in place.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(UID_EXTRA)) {
                uid = extras_.getString(UID_EXTRA);
            }
            if (extras_.containsKey(IS_GROUP_EXTRA)) {
                isGroup = extras_.getBoolean(IS_GROUP_EXTRA);
            }
            if (extras_.containsKey(GROUP_NAME_EXTRA)) {
                groupName = extras_.getString(GROUP_NAME_EXTRA);
            }
        }
    }

    /**
     * A new intent set on the screen is read again, so any of the three extras it carries replace
     * the old values.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CommnicationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CommnicationActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * With a fragment, the result is delivered to the fragment's onActivityResult. Otherwise
         * the base builder starts the screen from its context.
         */
        @Override
        public void startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                super.startForResult(requestCode);
            }
        }

        /**
         * Each setter returns the builder so calls can be chained.
         */
        public CommnicationActivity_.IntentBuilder_ uid(String uid) {
            return super.extra(UID_EXTRA, uid);
        }

        public CommnicationActivity_.IntentBuilder_ isGroup(boolean isGroup) {
            return super.extra(IS_GROUP_EXTRA, isGroup);
        }

        public CommnicationActivity_.IntentBuilder_ groupName(String groupName) {
            return super.extra(GROUP_NAME_EXTRA, groupName);
        }

    }

}
