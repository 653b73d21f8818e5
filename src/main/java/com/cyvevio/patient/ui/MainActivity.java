/*
 * Hosts the four main tabs (doctor, communication, case history, mine) as fragments in one
 * container and keeps exactly one of them visible. init registers the activity with the screen
 * stack, Global and EventBus, starts MyService, and shows the doctor tab. The other three
 * fragments are created on the first tap of their tab and then kept, so switching tabs hides and
 * shows them instead of rebuilding them. Events delivered on the main thread refresh the
 * unread-chat dot, the doctor counts, the stored notice flag and the case history list. onDestroy
 * undoes each registration made in init.
 */
package com.cyvevio.patient.ui;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.DoctorOpinion;
import cn.madeapps.android.library.movingdoctor.entity.PatientBookList;
import cn.madeapps.android.library.movingdoctor.eventbus.entity.Chat;
import cn.madeapps.android.library.movingdoctor.utils.ScreenManager;

import com.cyvevio.patient.R;
import com.cyvevio.patient.service.MyService;
import com.cyvevio.patient.utils.Global;
import com.cyvevio.patient.utils.Settings;
import com.cyvevio.patient.views.CaseHistoryFragment;
import com.cyvevio.patient.views.CommunicationFragment;
import com.cyvevio.patient.views.DoctorFragment;
import com.cyvevio.patient.views.MineFragment;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import de.greenrobot.event.EventBus;

/**
 * 主界面：医生、交流、病历、我 四个标签
 */
@EActivity(R.layout.main)
public class MainActivity extends FragmentActivity implements Option {

    /**
     * Red dots in tab order. chageStatus indexes them as tab number minus one, so this order must
     * match the order of the tab labels.
     */
    @ViewById
    ImageView iv_doctor_point, iv_communication_point, iv_case_history_point, iv_mine_point;
    /**
     * Tab labels. show paints the selected one in the theme title color and the other three black.
     */
    @ViewById
    TextView tv_doctor, tv_communication, tv_history, tv_mine;

    /**
     * Created in init and never set back to null. refreshNew, refreshDoctor and the DoctorOpinion
     * handler use it without a null check, so they rely on init having run first.
     */
    private DoctorFragment doctorFragment;
    /**
     * The three fragments below stay null until their tab is first tapped, so every use outside
     * click checks for null.
     */
    private CommunicationFragment communicationFragment;
    private CaseHistoryFragment caseHistoryFragment;
    private MineFragment mineFragment;
    /**
     * The fragment shown last, which the next show hides. It is null only before the first show in
     * init.
     */
    private Fragment current;

    @AfterViews
    void init() {
        // Adds this activity to the shared screen stack, so clearAllActivity can pop the others
        // and onDestroy can pop this one.
        ScreenManager.getScreenManager().pushActivity(this);
        Settings.redSetting(getApplicationContext());
        // Publishes this instance globally. onDestroy clears the reference only while it still
        // points here, so a newer instance's registration is not wiped.
        Global.setMainActivity(this);
        Global.setOption(this);
        // Required for the onEventMainThread handlers to receive events. It is balanced by
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
        startService(new Intent(this, MyService.class));
        // The doctor tab is built up front because it is the first one shown.
        doctorFragment = new DoctorFragment();
        show(doctorFragment, tv_doctor);
    }

    @Click({R.id.fl_doctor, R.id.fl_communication, R.id.fl_case_history, R.id.fl_mine})
    void click(View v) {
        switch (v.getId()) {
            case R.id.fl_doctor:
                show(doctorFragment, tv_doctor);
                break;
            case R.id.fl_communication:
                // Lazy creation. The instance is then reused, so the tab keeps its state between
                // visits.
                if (communicationFragment == null) {
                    communicationFragment = new CommunicationFragment();
                }
                show(communicationFragment, tv_communication);
                break;
            case R.id.fl_case_history:
                if (caseHistoryFragment == null) {
                    caseHistoryFragment = new CaseHistoryFragment();
                }
                show(caseHistoryFragment, tv_history);
                break;
            case R.id.fl_mine:
                if (mineFragment == null) {
                    mineFragment = new MineFragment();
                }
                show(mineFragment, tv_mine);
                break;
        }
    }

    /**
     * Hides the current fragment, then either shows the target if it is already in the manager or
     * adds it to frame_content. Every fragment stays added once shown, which is why later visits
     * take the show branch.
     */
    private void show(Fragment fragment, TextView tab) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current != null) {
            transaction.hide(current);
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.frame_content, fragment);
        }
        transaction.commit();
        // Recorded after commit, so the next call hides this fragment.
        current = fragment;
        // Recolors all four labels on every call, so no earlier selection color is left behind.
        for (TextView tv : new TextView[]{tv_doctor, tv_communication, tv_history, tv_mine}) {
            tv.setTextColor(tv == tab ? getResources().getColor(R.color.theme_title_bg) : Color.BLACK);
        }
    }

    /**
     * 标签上的新消息红点，tab从1开始：1医生 2交流 3病历 4我
     */
    public void chageStatus(int tab, int count) {
        // Tab 1 to 4 maps to index 0 to 3. For example, getUnMsg passes 2, which selects
        // iv_communication_point.
        ImageView[] points = {iv_doctor_point, iv_communication_point, iv_case_history_point, iv_mine_point};
        ImageView point = points[tab - 1];
        // Skips the change if that dot view is not bound.
        if (point != null) {
            // Any positive count shows the dot. Zero or a negative count removes it from layout
            // with GONE.
            point.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void refreshNew() {
        doctorFragment.refreshNew();
    }

    public void refreshDoctor() {
        doctorFragment.refreshMydoctor();
    }

    /**
     * Adds up the unread counts of every chat conversation and drives the communication dot. For
     * example, conversations with 3 and 0 unread give 3, so the dot shows; all zero hides it.
     */
    public void getUnMsg() {
        int count = 0;
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        chageStatus(2, count);
    }

    /**
     * Recounts on every return to the screen, so messages read on another screen clear the dot.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getUnMsg();
    }

    /**
     * A chat event refreshes the dot. The communication list is refreshed only once that tab's
     * fragment exists and is added.
     */
    public void onEventMainThread(Chat chat) {
        getUnMsg();
        if (communicationFragment != null && communicationFragment.isAdded()) {
            communicationFragment.refresh();
        }
    }

    /**
     * Persists has_new_notice from Global.newCount as it stands after the doctor fragment's
     * refreshCount. The mine tab is told to refresh only if it has been opened.
     */
    public void onEventMainThread(DoctorOpinion doctorOpinion) {
        doctorFragment.refreshCount();
        getSharedPreferences(Settings.preferencesName, MODE_PRIVATE).edit()
                .putBoolean("has_new_notice", Global.newCount > 0).commit();
        if (mineFragment != null) {
            mineFragment.refreshNotice();
        }
    }

    /**
     * Passes the new list to the case history tab. If that tab was never opened, the event is
     * ignored.
     */
    public void onEventMainThread(PatientBookList patientBookList) {
        if (caseHistoryFragment != null) {
            caseHistoryFragment.updateList(patientBookList);
        }
    }

    /**
     * Pops every activity on the screen stack except those of the given class.
     */
    public void clearAllActivity(Class cls) {
        ScreenManager.getScreenManager().popAllActivityExceptOne(cls);
    }

    /**
     * Clears the global reference before finishing, so nothing reaches this activity through
     * Global while it closes.
     */
    @Override
    public void exit() {
        Global.setMainActivity(null);
        finish();
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Unregisters from EventBus and pops the screen stack, undoing init.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (Global.getMainActivity() == this) {
            Global.setMainActivity(null);
        }
        ScreenManager.getScreenManager().popActivity(this);
    }
}
