/*
 * Builds the patient's "me" screen: a cached layout whose rows each open a separate activity
 * through one click handler, plus a logout path and a profile request. Each onResume reloads the
 * round avatar from the stored head URL and shows or hides a notice badge from a stored flag.
 * Logout asks for confirmation, then clears the login flag in memory and in the shared
 * preferences, logs out of chat, opens the login screen, exits the main activity and clears
 * notifications. The preferences, editor, toast, progress and session-expiry helpers come from
 * BaseFragment, whose onCreate must run before any of them is used.
 */
package com.cyvevio.patient.views;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.ProfileResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.APPDownloadActivity_;
import com.cyvevio.patient.ui.LoginActivity_;
import com.cyvevio.patient.ui.MainActivity;
import com.cyvevio.patient.ui.MedicalCircleActivity_;
import com.cyvevio.patient.ui.MyContactActivity_;
import com.cyvevio.patient.ui.MyDoctorIconActivity_;
import com.cyvevio.patient.ui.MyQRCodeActivity_;
import com.cyvevio.patient.ui.MyScheduleActivity_;
import com.cyvevio.patient.ui.PersonInfoActivity_;
import com.cyvevio.patient.ui.SelectPopupWindowActivity_;
import com.cyvevio.patient.ui.SettingsActivity_;
import com.cyvevio.patient.utils.Global;
import com.cyvevio.patient.views.base.BaseFragment;
import com.easemob.chat.EMChatManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class MineFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Kept across onCreateView calls, so inflating, the view lookups and init run only the first
     * time for this fragment instance.
     */
    private View view = null;
    private TextView tv_back;
    private LinearLayout ll_person_info,ll_health_circle,ll_my_contact,ll_my_medicine_coin,ll_setting,ll_share,ll_out,ll_share_detail,ll_app_download,ll_my_schedule;
    private ImageView iv_headurl,iv_qr_code,iv_notices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every widget field below is set only inside this block, so later code relies on the
        // first onCreateView having run.
        if (view == null) {
            view = inflater.inflate(R.layout.mine_fragment, null);
            tv_back = (TextView) view.findViewById(R.id.tv_back);
            ll_person_info = (LinearLayout) view.findViewById(R.id.ll_person_info);
            ll_health_circle = (LinearLayout) view.findViewById(R.id.ll_health_circle);
            ll_my_contact = (LinearLayout) view.findViewById(R.id.ll_my_contact);
            ll_my_medicine_coin = (LinearLayout) view.findViewById(R.id.ll_my_medicine_coin);
            ll_setting = (LinearLayout) view.findViewById(R.id.ll_setting);
            ll_share = (LinearLayout) view.findViewById(R.id.ll_share);
            ll_out = (LinearLayout) view.findViewById(R.id.ll_out);
            ll_share_detail=(LinearLayout)view.findViewById(R.id.ll_share_detail);
            iv_headurl=(ImageView)view.findViewById(R.id.iv_headurl);
            iv_qr_code=(ImageView)view.findViewById(R.id.iv_qr_code);
            ll_app_download =(LinearLayout)view.findViewById(R.id.ll_app_download);
            ll_my_schedule =(LinearLayout)view.findViewById(R.id.ll_my_schedule);
            iv_notices = (ImageView) view.findViewById(R.id.iv_notices);
            // Must come after all lookups, because init dereferences each row field it wires.
            init();
        }
        // A reused cached view can still be attached to its old container; detaching it first lets
        // the fragment manager add it again without the "child already has a parent"
        // IllegalStateException.
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(view);
        }
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs again on returning from other screens, such as the person-info screen, so the
        // avatar follows whatever headUrl is now stored; an empty string is passed when none is
        // stored.
        Tools.setImageRound(getHeadUrl(), iv_headurl);
        refreshNotice();
    }

    /**
     * Every listener is this fragment, so the clicks all go through onClick, which dispatches on
     * the view id.
     */
    void init() {
        tv_back.setOnClickListener(this);
        ll_person_info.setOnClickListener(this);
        ll_health_circle.setOnClickListener(this);
        ll_my_medicine_coin.setOnClickListener(this);
        ll_my_contact.setOnClickListener(this);
        ll_setting.setOnClickListener(this);
        ll_share.setOnClickListener(this);
        ll_out.setOnClickListener(this);
        iv_qr_code.setOnClickListener(this);
        ll_app_download.setOnClickListener(this);
        ll_my_schedule.setOnClickListener(this);
    }

    /**
     * Posts the stored token as a form field and parses the reply into ProfileResult: code 0 loads
     * the returned head URL into the avatar, 40001 starts the base-class session-expiry flow, and
     * any other code shows the server's message as a toast.
     */
    private void getData() {
        String url = "https://203.0.113.1:7959/api/user/profile";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        // An empty string is sent when no token has been stored.
        params.put("token", getToken());
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Decodes the body with the platform default charset.
                String json = new String(bytes);
                Tools.print(json);
                ProfileResult profileResult = Tools.getGson().fromJson(json, ProfileResult.class);
                if (profileResult.getCode() == 0) {
                    Tools.setImageRound(profileResult.getData().getHeadUrl(),iv_headurl);
                } else if(profileResult.getCode()==40001){
                    showExit();
                } else {
                    showMessage(profileResult.getMsg());
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Shows a toast asking the user to retry; on this path the avatar keeps its
                // current image.
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish follows both success and failure, so the progress dialog is dismissed
                // either way; the call acts on the dialog held by BaseFragment.
                dismissProgress();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                showMessage("我");
                break;
            case R.id.ll_out:
                // Nothing is cleared until the positive button is pressed; the negative button
                // only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle("退出登录？")
                        .setPositiveButton(
                                "确认",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Clears the in-memory login flag and the stored "login"
                                        // preference before leaving; commit writes the preference
                                        // synchronously.
                                        Global.setIsLogin(false);
                                        editor.putBoolean("login",false);
                                        editor.commit();
                                        EMChatManager emChatManager = EMChatManager
                                                .getInstance();
                                        if (emChatManager != null) {
                                            emChatManager.logout();
                                        }
                                        // The login screen is started before the main activity is
                                        // told to exit.
                                        LoginActivity_.intent(getActivity()).start();
                                        // Assumes the host activity is MainActivity; any other
                                        // host makes this cast throw ClassCastException.
                                        MainActivity mainActivity = (MainActivity)getActivity();
                                        mainActivity.exit();
                                        NotificationManager nManager=(NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Removes every notification this app has posted.
                                        nManager.cancelAll();
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).show();
                break;
            case R.id.iv_qr_code:
                MyQRCodeActivity_.intent(getActivity()).start();
                break;
            case R.id.ll_person_info:
                PersonInfoActivity_.intent(getActivity()).start();
                break;
            case R.id.ll_health_circle:
                MedicalCircleActivity_.intent(getActivity()).start();
                break;
            case R.id.ll_my_schedule:
                MyScheduleActivity_.intent(getActivity()).start();
                break;
            case R.id.ll_my_contact:
                MyContactActivity_.intent(getActivity()).start();
                break;
            case R.id.ll_my_medicine_coin:
                MyDoctorIconActivity_.intent(getActivity()).start();
                break;
            case R.id.ll_setting:
                SettingsActivity_.intent(getActivity()).start();
                break;
            case R.id.ll_share:
                SelectPopupWindowActivity_.intent(getActivity()).start();
                break;
            case R.id.ll_app_download:
                // The intent is built from the fragment itself rather than from its host activity,
                // unlike the other cases.
                APPDownloadActivity_.intent(this).start();
                break;
            default:
                break;
        }
    }

    /**
     * Public and null-guarded, so it does nothing if called before onCreateView has found the
     * badge; a missing "has_new_notice" flag counts as false and hides it.
     */
    public void refreshNotice(){
        if(iv_notices != null){
            if(preferences.getBoolean("has_new_notice", false)){
                iv_notices.setVisibility(View.VISIBLE);
            }else{
                iv_notices.setVisibility(View.GONE);
            }
        }
    }

}
