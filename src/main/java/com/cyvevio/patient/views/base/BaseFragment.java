/*
 * Gives fragments shared-preference access, a progress dialog, short toasts and a session-expiry
 * flow. onCreate must run first: it loads the private "MOVINGPATIENT" preferences into static
 * fields and creates the initial progress dialog. The getters read those preferences with empty
 * defaults. showExit clears the login state, logs out of chat, and shows a non-cancelable
 * system-level alert whose button tears down the activity stack and opens the login screen in a
 * new task, while Global.exitShowing keeps it to one alert at a time.
 */
package com.cyvevio.patient.views.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.ui.LoginActivity_;
import com.cyvevio.patient.ui.MainActivity;
import com.cyvevio.patient.ui.MainActivity_;
import com.cyvevio.patient.utils.Global;
import com.easemob.chat.EMChatManager;

public class BaseFragment extends Fragment {
    /**
     * Static, so every fragment instance shares them; each onCreate reassigns both to the same
     * preferences file.
     */
    protected static SharedPreferences preferences = null;
    protected static SharedPreferences.Editor editor = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences("MOVINGPATIENT", Context.MODE_PRIVATE);
        editor = preferences.edit();
        initView();
    }

    /**
     * initView creates an unshown dialog here, so dismissProgress has a non-null target even
     * before any showProgress call.
     */
    private ProgressDialog progressDialog = null;

    private void initView() {
        progressDialog = new ProgressDialog(getActivity());
    }

    protected void showProgress(String content) {
        showProgress("", content);
    }

    protected void showProgress(String title, String content) {
        // Dismisses the old dialog before replacing the reference; otherwise it would stay on
        // screen with nothing left to dismiss it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(), title, content);
    }

    protected void dismissProgress() {
        progressDialog.dismiss();
    }

    protected void showMessage(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 0 when no uid is stored; the string getters below return "" when the key is absent.
     */
    protected int getUid() {
        return preferences.getInt("uid", 0);
    }

    protected String getToken() {
        return preferences.getString("token", "");
    }

    protected String getHeadUrl() {
        return preferences.getString("headUrl", "");
    }

    protected String getRealname() {
        return preferences.getString("realname", "");
    }

    protected void showExit() {
        // While one expiry alert is up, further calls (for example from several failed requests)
        // do nothing.
        if (!Global.exitShowing) {
            Global.exitShowing = true;
            Tools.print("登录过期，请重新登录");
            //clear account relative data
            Global.setIsLogin(false);
            editor.putBoolean("login",false);
            editor.commit();
            EMChatManager emChatManager = EMChatManager
                    .getInstance();
            if (emChatManager != null) {
                emChatManager.logout();
            }
            // Built on the application context rather than the activity, which is why the window
            // type is set to a system alert below; that type needs the overlay permission on
            // Android.
            AlertDialog alertDialog = new AlertDialog.Builder(
                    getActivity().getApplicationContext())
                    .setMessage("登录过期，请重新登录")
                    .setOnKeyListener(keylistener)
                    .setCancelable(false)
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reset first so a later expiry can show the alert again.
                                    Global.exitShowing = false;
                                    MainActivity mainActivity = Global.getMainActivity();
                                    if (mainActivity != null) {
                                        mainActivity.clearAllActivity(MainActivity_.class);
                                        mainActivity.exit();
                                    }
                                    Intent intent = LoginActivity_.intent(getActivity().getApplicationContext()).get();
                                    // Starts the login screen in a new task and keeps that task
                                    // out of the recent-apps list.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                }
                            }).create();
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            alertDialog.show();
        }
    }

    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {

            // Reports the first press of BACK as handled so the alert stays open; repeats and
            // other keys get default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                return true;
            } else {
                return false;
            }
        }
    };
}
