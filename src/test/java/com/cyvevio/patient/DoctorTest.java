package com.cyvevio.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Contact;

import com.activeandroid.query.Select;
import com.cyvevio.patient.ui.AddChatActivity;
import com.cyvevio.patient.ui.AddDoctorActivity_;
import com.cyvevio.patient.ui.BarCodeActivity;
import com.cyvevio.patient.ui.BarCodeActivity_;
import com.cyvevio.patient.ui.CommnicationActivity_;
import com.cyvevio.patient.ui.DoctorFilesActivity_;
import com.cyvevio.patient.ui.DoctorPlanActivity_;
import com.cyvevio.patient.ui.DoctorRequestActivity_;
import com.cyvevio.patient.ui.HelpAndFeedbackActivity_;
import com.cyvevio.patient.ui.MainActivity_;
import com.cyvevio.patient.ui.MyQRCodeActivity_;
import com.cyvevio.patient.ui.OrderActivity_;
import com.cyvevio.patient.ui.PennantActivity_;
import com.cyvevio.patient.ui.RechargeDoctorIconActivity_;
import com.cyvevio.patient.ui.SearchActivity_;
import com.cyvevio.patient.ui.SendBannerActivity_;
import com.cyvevio.patient.ui.ServiceStateActivity_;
import com.cyvevio.patient.ui.SystemMsgActivity_;
import com.cyvevio.patient.ui.VipApplyActivity_;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the doctor tab (DoctorFragment in MainActivity) and the screens it opens. */
public class DoctorTest extends AppTestCase {

    private String token;

    /** Each test starts from the seed: the jobs change follows, friends, requests and coins. */
    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = BackendServer.start(0, "stubs/seed.json");
        System.setProperty("movingdoctor.server", server.url());
        token = loggedIn().get("token").getAsString();
    }

    // ---- recommended doctors ----

    @Test
    public void recommendedDoctorsFollowUnfollowAndApplyFriend() throws Exception {
        MainActivity_ main = main();
        ListView recommend = list(main, R.id.lv_recommend_doctor);
        assertEquals("王建国", text(row(recommend, 0), R.id.tv_realname));
        click(row(recommend, 1), R.id.btn_attention); // 李秀英, not followed
        waitForToast("关注成功");
        assertEquals("已关注", text(row(recommend, 1), R.id.btn_attention));
        click(row(recommend, 0), R.id.btn_attention); // 王建国, followed
        waitForToast("取消关注成功");
        assertEquals("关注", text(row(recommend, 0), R.id.btn_attention));
        assertEquals(Arrays.asList(2002), uids(mine("/api/relationship/getAttentionList")));

        click(row(recommend, 3), R.id.btn_apply_friend); // 赵丽
        waitForToast("添加成功，请等待对方回复");
        assertEquals("已申请", text(row(recommend, 3), R.id.btn_apply_friend));
        String doctor = doctorToken("13700000004");
        assertEquals(Arrays.asList(1001), uids(call("/api/relationship/getWaitToConfirmList", "token", doctor)));
        call("/api/relationship/checkFriend", "token", doctor, "uid", "1001", "status", "1");
        main.refreshDoctor(); // as MyService does on the "friend added" tip
        ListView my = list(main, R.id.lv_my_doctor);
        waitFor(() -> items(my) == 2);
        assertEquals("赵丽", text(row(my, 1), R.id.tv_realname));
    }

    @Test
    public void recommendedDoctorsLoadTenPerPage() throws Exception {
        ListView recommend = list(main(), R.id.lv_recommend_doctor);
        assertEquals(10, items(recommend));
        View footer = footer(recommend);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.xlistview_footer_content).getVisibility());
        footer.performClick();
        waitFor(() -> items(recommend) == 12);
        assertEquals("林娜", text(row(recommend, 11), R.id.tv_realname));
        assertEquals(View.GONE, footer.findViewById(R.id.xlistview_footer_content).getVisibility());
    }

    @Test
    public void recommendedRowOpensDoctorFileWhichFollows() throws Exception {
        ListView recommend = list(main(), R.id.lv_recommend_doctor);
        recommend.performItemClick(row(recommend, 1), 2, 2);
        Intent intent = started(DoctorFilesActivity_.class);
        assertEquals("2002", intent.getStringExtra("uid"));
        assertTrue(intent.getBooleanExtra("isModify", false));
        assertEquals(1, intent.getIntExtra("registerStatus", -1));
        DoctorFilesActivity_ file = start(DoctorFilesActivity_.class, intent);
        waitFor(() -> "李秀英".equals(text(file, R.id.tv_realname)));
        assertEquals("上海儿童医院", text(file, R.id.tv_hospital));
        assertEquals(View.GONE, file.findViewById(R.id.btn_delete).getVisibility());
        click(file, R.id.btn_attention);
        waitForToast("关注成功");
        assertEquals("取消关注", text(file, R.id.btn_attention));
        assertTrue(uids(mine("/api/relationship/getAttentionList")).contains(2002));
        click(file, R.id.btn_attention);
        waitForToast("取消关注成功");
        assertFalse(uids(mine("/api/relationship/getAttentionList")).contains(2002));
    }

    // ---- the doctor's file and my doctors ----

    @Test
    public void doctorFileDeletesFriendAndContactAndMainRefreshes() throws Exception {
        MainActivity_ main = main();
        ListView my = list(main, R.id.lv_my_doctor);
        Contact contact = new Contact(); // as MyService keeps the friends
        contact.uid = "2001";
        contact.userid = "1001";
        contact.realname = "王建国";
        contact.userType = 2;
        contact.save();
        my.performItemClick(row(my, 0), 1, 1);
        Intent intent = started(DoctorFilesActivity_.class);
        assertEquals("2001", intent.getStringExtra("uid"));
        assertEquals("王建国", intent.getStringExtra("realname"));
        DoctorFilesActivity_ file = start(DoctorFilesActivity_.class, intent);
        waitFor(() -> "王建国".equals(text(file, R.id.tv_realname)));
        assertEquals("取消关注", text(file, R.id.btn_attention));
        click(file, R.id.btn_delete);
        confirm();
        waitFor(file::isFinishing);
        assertEquals("删除好友成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mine("/api/relationship/getFriends").size());
        assertNull(new Select().from(Contact.class).where("uid=?", "2001").executeSingle());
        waitFor(() -> items(my) == 0);
    }

    @Test
    public void doctorFileOpensChatVipApplicationAndBanner() throws Exception {
        Intent intent = new Intent(app(), DoctorFilesActivity_.class).putExtra("uid", "2001").putExtra("realname", "王建国");
        DoctorFilesActivity_ file = start(DoctorFilesActivity_.class, intent);
        click(file, R.id.btn_send_banner);
        Intent banner = started(SendBannerActivity_.class);
        assertEquals("2001", banner.getStringExtra("uid"));
        assertEquals("王建国", banner.getStringExtra("realname"));
        click(file, R.id.btn_apply_vip);
        Intent vip = started(VipApplyActivity_.class);
        assertEquals("2001", vip.getStringExtra("uid"));
        assertEquals("王建国", vip.getStringExtra("realname"));
        click(file, R.id.btn_send_msg);
        assertEquals("2001", started(CommnicationActivity_.class).getStringExtra("uid"));
    }

    @Test
    public void myDoctorRowsOpenChatAndAppointment() throws Exception {
        MainActivity_ main = main();
        click(main, R.id.ll_my_doctor);
        ListView my = list(main, R.id.lv_my_doctor);
        assertEquals(View.VISIBLE, my.getVisibility());
        assertEquals(View.GONE, list(main, R.id.lv_recommend_doctor).getVisibility());
        click(row(my, 0), R.id.btn_send_msg);
        assertEquals("2001", started(CommnicationActivity_.class).getStringExtra("uid"));
        click(row(my, 0), R.id.btn_order);
        Intent order = started(OrderActivity_.class);
        assertEquals("2001", order.getStringExtra("doctorUid"));
        assertEquals("王建国", order.getStringExtra("realname"));
        assertEquals("心血管内科", order.getStringExtra("type"));
        assertTrue(order.getStringExtra("headUrl").endsWith("/upload/avatar/2001.png"));
    }

    // ---- appointments ----

    @Test
    public void appointmentSendsPurposeAndSlot() throws Exception {
        OrderActivity_ order = order();
        ((EditText) order.findViewById(R.id.et_description)).setText("复查血压");
        addSlot(order, 2, R.id.rb_pm);
        ListView slots = (ListView) order.findViewById(R.id.lv_order);
        assertEquals(1, slots.getAdapter().getCount());
        View slot = slots.getAdapter().getView(0, null, slots);
        assertEquals(day(2), text(slot, R.id.tv_dateTime));
        assertEquals("下午", text(slot, R.id.tv_sectionTime));
        click(order, R.id.btn_sure);
        waitFor(order::isFinishing);
        assertEquals("预约发送成功,请等待医生回复", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appointmentNeedsPurposeAndOneToThreeFreshSlots() throws Exception {
        OrderActivity_ order = order();
        click(order, R.id.btn_sure);
        assertEquals("请填写预约目的", ShadowToast.getTextOfLatestToast());
        ((EditText) order.findViewById(R.id.et_description)).setText("复查血压");
        click(order, R.id.btn_sure);
        assertEquals("至少选择一个时间段", ShadowToast.getTextOfLatestToast());
        addSlot(order, -1, R.id.rb_pm);
        assertEquals("选择预约的日期不能早于今天", ShadowToast.getTextOfLatestToast());
        addSlot(order, 1, R.id.rb_am);
        addSlot(order, 1, R.id.rb_am);
        assertEquals("这个时间段已经选择，请选择另一个时间段", ShadowToast.getTextOfLatestToast());
        addSlot(order, 2, R.id.rb_am);
        addSlot(order, 3, R.id.rb_pm);
        ListView slots = (ListView) order.findViewById(R.id.lv_order);
        assertEquals(3, slots.getAdapter().getCount());
        assertEquals(View.GONE, order.findViewById(R.id.btn_add_time).getVisibility());
        click(slots.getAdapter().getView(0, null, slots), R.id.btn_delete);
        assertEquals(2, slots.getAdapter().getCount());
        assertEquals(View.VISIBLE, order.findViewById(R.id.btn_add_time).getVisibility());
        assertFalse(order.isFinishing());
    }

    // ---- new requests ----

    @Test
    public void newRequestsPassAndIgnoreAndTheTabBadgeFollows() throws Exception {
        MainActivity_ main = main();
        click(main, R.id.ll_new_doctor);
        ListView requests = list(main, R.id.lv_new_doctor);
        assertEquals(2, items(requests));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_new_doctor).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_doctor_point).getVisibility());
        assertEquals("孙伟", text(row(requests, 0), R.id.tv_realname));
        click(row(requests, 0), R.id.btn_pass);
        waitForToast("操作成功");
        assertEquals(1, items(requests));
        assertTrue(uids(mine("/api/relationship/getFriends")).contains(2005));
        ListView my = list(main, R.id.lv_my_doctor);
        waitFor(() -> items(my) == 2 && new Select().from(Contact.class).where("uid=?", "2005").executeSingle() != null);
        ShadowToast.reset();
        click(row(requests, 0), R.id.btn_ignore); // 李秀英
        waitForToast("操作成功");
        assertEquals(0, items(requests));
        assertEquals(View.GONE, main.findViewById(R.id.iv_new_doctor).getVisibility());
        assertEquals(0, mine("/api/relationship/getWaitToConfirmList").size());
        assertEquals(2, items(my));
        // no request left, but a doctor message and a notice are still new
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_doctor_point).getVisibility());
    }

    @Test
    public void doctorRequestScreenPassesAndIgnores() throws Exception {
        DoctorRequestActivity_ screen = start(DoctorRequestActivity_.class);
        ListView requests = (ListView) screen.findViewById(R.id.lv_doctor_request);
        waitFor(() -> items(requests) == 2);
        assertEquals("李秀英", text(row(requests, 1), R.id.tv_title));
        click(row(requests, 1), R.id.btn_pass);
        waitForToast("操作成功");
        assertTrue(uids(mine("/api/relationship/getFriends")).contains(2002));
        ShadowToast.reset();
        click(row(requests, 0), R.id.btn_ignore);
        waitForToast("操作成功");
        assertEquals(0, mine("/api/relationship/getWaitToConfirmList").size());
        assertFalse(uids(mine("/api/relationship/getFriends")).contains(2005));
    }

    // ---- doctor messages and system notices ----

    @Test
    public void doctorMessagesAreReadAndTheRemindCountClears() throws Exception {
        MainActivity_ main = main();
        ImageView remind = (ImageView) main.findViewById(R.id.iv_remind);
        waitFor(() -> counted(remind));
        click(main, R.id.iv_remind);
        DoctorPlanActivity_ plan = start(DoctorPlanActivity_.class, started(DoctorPlanActivity_.class));
        waitFor(() -> !counted(remind));
        ListView messages = (ListView) plan.findViewById(R.id.lv_doctor_plan);
        waitFor(() -> items(messages) == 2);
        View row = row(messages, 0);
        assertEquals("预约回复/确认", text(row, R.id.tv_msgType));
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_flag).getVisibility());
        assertEquals(View.GONE, row(messages, 1).findViewById(R.id.btn_read).getVisibility());
        click(row, R.id.btn_read);
        waitForToast("操作成功");
        assertEquals(View.GONE, row(messages, 0).findViewById(R.id.btn_read).getVisibility());
        assertEquals(0, call("/api/message/getNewMessageCount", "token", token).getAsJsonObject("data").get("msgCount").getAsInt());
    }

    @Test
    public void systemNoticesAreReadAndTheirPointClears() throws Exception {
        MainActivity_ main = main();
        View point = main.findViewById(R.id.iv_point);
        waitFor(() -> point.getVisibility() == View.VISIBLE);
        click(main, R.id.iv_msg);
        SystemMsgActivity_ notices = start(SystemMsgActivity_.class, started(SystemMsgActivity_.class));
        waitFor(() -> point.getVisibility() == View.GONE);
        ListView list = (ListView) notices.findViewById(R.id.lv_system_msg);
        waitFor(() -> items(list) == 1);
        assertEquals("系统公告", text(row(list, 0), R.id.tv_title));
        click(row(list, 0), R.id.btn_read);
        waitForToast("操作成功");
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_read).getVisibility());
        assertEquals(0, call("/api/notice/newCount", "token", token).getAsJsonObject("data").get("newCount").getAsInt());
    }

    // ---- VIP service ----

    @Test
    public void vipServiceIsPaidWithCoins() throws Exception {
        VipApplyActivity_ vip = vip();
        assertEquals("申请成为王建国医生的会员，请选择如下套餐时长：", text(vip, R.id.tv_doctor));
        ListView deals = (ListView) vip.findViewById(R.id.lv_select_month);
        deals.performItemClick(deals.getAdapter().getView(1, null, deals), 1, 1);
        assertEquals("3个月", text(deals.getAdapter().getView(1, null, deals), R.id.tv_month));
        click(vip, R.id.btn_pay);
        assertEquals("确认使用80医币购买3个月会员服务？", confirm());
        waitFor(vip::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(120, coins());
    }

    @Test
    public void vipServiceTellsAMemberAndRefusesTooFewCoins() throws Exception {
        call("/api/user/vip/applyVipService", "token", token, "doctorUid", "2001", "month", "1");
        VipApplyActivity_ vip = vip();
        ListView deals = (ListView) vip.findViewById(R.id.lv_select_month);
        deals.performItemClick(deals.getAdapter().getView(2, null, deals), 2, 2);
        click(vip, R.id.btn_pay);
        assertEquals("已购买过该医生的会员，是否继续使用300医币购买12个月会员服务？", confirm());
        waitForToast("医币余额不足，请先充值");
        assertFalse(vip.isFinishing());
        assertEquals(170, coins());
        click(vip, R.id.btn_service_state);
        started(ServiceStateActivity_.class);
    }

    // ---- banners ----

    @Test
    public void bannersAreSentForCoins() throws Exception {
        SendBannerActivity_ send = start(SendBannerActivity_.class, doctorExtras(SendBannerActivity_.class));
        assertEquals("王建国", text(send, R.id.tv_realname));
        ((RadioButton) send.findViewById(R.id.rb_two_face)).setChecked(true);
        click(send, R.id.btn_give);
        Intent intent = started(PennantActivity_.class);
        assertEquals(2, intent.getIntExtra("count", 0));
        assertEquals("2001", intent.getStringExtra("uid"));
        PennantActivity_ pay = start(PennantActivity_.class, intent);
        assertEquals("王建国", text(pay, R.id.tv_doctor_name));
        assertEquals("2面", text(pay, R.id.tv_number));
        assertEquals("96元", text(pay, R.id.tv_yuan));
        ListView methods = (ListView) pay.findViewById(R.id.lv_recharge_type);
        waitFor(() -> methods.getAdapter() != null);
        click(pay, R.id.btn_pay);
        assertEquals("确认赠送锦旗？", confirmTitle());
        waitFor(pay::isFinishing);
        assertEquals("赠送锦旗成功", ShadowToast.getTextOfLatestToast());
        assertEquals(104, coins());
        assertEquals(2, call("/api/user/info", "token", token, "uid", "2001").getAsJsonObject("data").get("banners").getAsInt());
    }

    @Test
    public void bannersWithTooFewCoinsShowTheRechargeHint() throws Exception {
        call("/api/purse/giveBannerToDoctor", "token", token, "doctorUid", "2002", "amount", "4"); // 8 coins left
        Intent intent = new Intent(app(), PennantActivity_.class).putExtra("uid", "2001").putExtra("realname", "王建国").putExtra("count", 1);
        PennantActivity_ pay = start(PennantActivity_.class, intent);
        ListView methods = (ListView) pay.findViewById(R.id.lv_recharge_type);
        waitFor(() -> methods.getAdapter() != null);
        click(pay, R.id.btn_pay);
        View hint = popup();
        click(hint, R.id.btn_recharge);
        started(RechargeDoctorIconActivity_.class);
        assertEquals(8, coins());
        assertEquals(0, call("/api/user/info", "token", token, "uid", "2001").getAsJsonObject("data").get("banners").getAsInt());
    }

    // ---- add a doctor: by id, by scanning, my QR code ----

    @Test
    public void addDoctorByIdSendsAFriendRequest() throws Exception {
        MainActivity_ main = main();
        AddDoctorActivity_ add = start(AddDoctorActivity_.class, fromPopup(main, R.id.ll_add_doctor, AddDoctorActivity_.class));
        ((EditText) add.findViewById(R.id.et_doctorUid)).setText("2004");
        click(add, R.id.btn_sure);
        waitFor(add::isFinishing);
        assertEquals("已发送好友申请", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(1001), uids(call("/api/relationship/getWaitToConfirmList", "token", doctorToken("13700000004"))));
    }

    @Test
    public void addDoctorRefusesEmptyIdAndTellsTheServersReason() throws Exception {
        AddDoctorActivity_ add = start(AddDoctorActivity_.class);
        click(add, R.id.btn_sure);
        assertEquals("请输入医生ID", ShadowToast.getTextOfLatestToast());
        EditText id = (EditText) add.findViewById(R.id.et_doctorUid);
        id.setText("2003");
        click(add, R.id.btn_sure);
        waitForToast("该医生暂不接受好友申请");
        id.setText("2001");
        click(add, R.id.btn_sure);
        waitForToast("你们已经是好友了");
        assertFalse(add.isFinishing());
    }

    @Test
    public void scanningADoctorsQrCodeShowsTheCardAndAddsTheFriend() throws Exception {
        MainActivity_ main = main();
        BarCodeActivity_ scan = start(BarCodeActivity_.class, fromPopup(main, R.id.ll_sweep, BarCodeActivity_.class));
        Camera camera = openCamera(scan);
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(frame(camera, "2004"));
        waitFor(() -> "赵丽".equals(text(scan, R.id.tv_realname)));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.ll_card).getVisibility());
        assertEquals("四川大学华西医院", text(scan, R.id.tv_hospital));
        assertTrue(shadowOf(camera).isReleased());
        click(scan, R.id.btn_add_friend);
        waitFor(scan::isFinishing);
        assertEquals("已发送好友申请", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(1001), uids(call("/api/relationship/getWaitToConfirmList", "token", doctorToken("13700000004"))));
    }

    @Test
    public void scanningSkipsFramesWithoutADoctorId() throws Exception {
        BarCodeActivity_ scan = start(BarCodeActivity_.class);
        Camera camera = openCamera(scan);
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        shadowOf(camera).invokePreviewCallback(frame(camera, "http://example.org/2004"));
        assertEquals(View.GONE, scan.findViewById(R.id.ll_card).getVisibility());
        assertTrue(shadowOf(camera).isPreviewing());
        assertFalse(shadowOf(camera).isReleased());
    }

    @Test
    public void myQrCodeHoldsMyId() throws Exception {
        MainActivity_ main = main();
        click(main, R.id.fl_mine);
        click(main, R.id.iv_qr_code);
        MyQRCodeActivity_ qr = start(MyQRCodeActivity_.class, started(MyQRCodeActivity_.class));
        assertEquals("1001", text(qr, R.id.tv_id));
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals("1001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    // ---- option popup, search, help and feedback ----

    @Test
    public void popupRowsAndSearchOpenTheirScreens() throws Exception {
        MainActivity_ main = main();
        fromPopup(main, R.id.ll_launch_sessionn, AddChatActivity.class);
        Intent feedback = fromPopup(main, R.id.ll_user_response, HelpAndFeedbackActivity_.class);
        assertTrue(feedback.getBooleanExtra("isFlag", false));
        click(main, R.id.iv_search);
        SearchActivity_ search = start(SearchActivity_.class, started(SearchActivity_.class));
        click(search, R.id.btn_search);
        assertEquals("搜索", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpListsFaqsAndFeedbackRefusesEmptyText() throws Exception {
        Intent intent = new Intent(app(), HelpAndFeedbackActivity_.class).putExtra("isFlag", true);
        HelpAndFeedbackActivity_ help = start(HelpAndFeedbackActivity_.class, intent);
        assertEquals(View.VISIBLE, help.findViewById(R.id.ll_send).getVisibility());
        ListView faqs = (ListView) help.findViewById(R.id.lv_help);
        waitFor(() -> faqs.getAdapter() != null && faqs.getAdapter().getCount() == 3);
        click(help, R.id.btn_send);
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(help.isFinishing());
        ((EditText) help.findViewById(R.id.et_feedback)).setText("希望增加夜间问诊");
        click(help, R.id.btn_send);
        waitFor(help::isFinishing);
        assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** The main screen with the doctor tab's three lists and both counts loaded. */
    private MainActivity_ main() throws Exception {
        MainActivity_ main = start(MainActivity_.class);
        waitFor(() -> items(list(main, R.id.lv_recommend_doctor)) > 0 && items(list(main, R.id.lv_my_doctor)) > 0
                && items(list(main, R.id.lv_new_doctor)) > 0);
        return main;
    }

    private static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /** Rows of an XListView's (or ListView's) own adapter. */
    private static int items(ListView lv) {
        if (lv.getAdapter() == null) return -1;
        return lv.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount() : lv.getAdapter().getCount();
    }

    /** Row {@code i} as the list draws it now (after an XListView's header). */
    private static View row(ListView lv, int i) {
        int header = lv.getAdapter() instanceof HeaderViewListAdapter ? lv.getHeaderViewsCount() : 0;
        return lv.getAdapter().getView(i + header, null, lv);
    }

    private static View footer(ListView lv) {
        return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Intent started(Class<?> cls) {
        Intent intent = nextStarted();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the "+" menu, clicks one of its rows and returns the screen it starts. */
    private static Intent fromPopup(MainActivity_ main, int row, Class<?> cls) {
        click(main, R.id.iv_add);
        click(popup(), row);
        return started(cls);
    }

    /** Presses the positive button of the latest dialog and returns its message. */
    private static String confirm() throws Exception {
        waitFor(() -> dialog() != null);
        AlertDialog dialog = dialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    private static String confirmTitle() throws Exception {
        waitFor(() -> dialog() != null);
        String title = String.valueOf(shadowOf(dialog()).getTitle());
        confirm();
        return title;
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static Intent doctorExtras(Class<?> cls) {
        return new Intent(app(), cls).putExtra("uid", "2001").putExtra("realname", "王建国");
    }

    private VipApplyActivity_ vip() throws Exception {
        VipApplyActivity_ vip = start(VipApplyActivity_.class, doctorExtras(VipApplyActivity_.class));
        ListView deals = (ListView) vip.findViewById(R.id.lv_select_month);
        waitFor(() -> deals.getAdapter() != null && deals.getAdapter().getCount() == 3);
        return vip;
    }

    /** OrderActivity with the extras DoctorFragment.order gives it. */
    private OrderActivity_ order() {
        Intent intent = new Intent(app(), OrderActivity_.class).putExtra("doctorUid", "2001").putExtra("realname", "王建国")
                .putExtra("type", "心血管内科").putExtra("expert", "感冒、咳嗽、恶心、发烧、头痛").putExtra("headUrl", "");
        return start(OrderActivity_.class, intent);
    }

    /** Adds a slot through the add_time popup: the day {@code offset} days from today, morning or afternoon. */
    private static void addSlot(OrderActivity_ order, int offset, int half) {
        click(order, R.id.btn_add_time);
        View popup = popup();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        ((DatePicker) popup.findViewById(R.id.datepicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((RadioButton) popup.findViewById(half)).setChecked(true);
        click(popup, R.id.btn_sure);
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** The remind icon shows a copy of the clock with the count drawn on it, not the plain resource. */
    private static boolean counted(ImageView remind) {
        Bitmap b = ((BitmapDrawable) remind.getDrawable()).getBitmap();
        return !shadowOf(b).getDescription().contains("drawable/clock");
    }

    /** Lets the system create the preview surface, which opens the camera; returns it. */
    private static Camera openCamera(BarCodeActivity_ scan) throws Exception {
        SurfaceView preview = (SurfaceView) scan.findViewById(R.id.cameraPreview);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(holder);
        }
        Field f = BarCodeActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(scan);
    }

    /** A preview frame (NV21) of the camera's size showing a QR code of {@code text}, or an empty view. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] yuv = new byte[w * h * 3 / 2];
        Arrays.fill(yuv, (byte) 0x80);
        Arrays.fill(yuv, 0, w * h, (byte) 0xff);
        if (text != null) {
            int side = Math.min(w, h) * 3 / 4;
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int x0 = (w - side) / 2, y0 = (h - side) / 2;
            for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) if (m.get(x, y)) yuv[(y0 + y) * w + x0 + x] = 0;
        }
        return yuv;
    }

    /** The data rows of one of the patient's lists on the server. */
    private JsonArray mine(String path) throws Exception {
        return call(path, "token", token, "pagesize", "100").getAsJsonArray("data");
    }

    private static List<Integer> uids(JsonObject answer) {
        return uids(answer.getAsJsonArray("data"));
    }

    private static List<Integer> uids(JsonArray rows) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : rows) out.add(e.getAsJsonObject().get("uid").getAsInt());
        return out;
    }

    private int coins() throws Exception {
        return call("/api/purse/getMyHcoinLeft", "token", token).getAsJsonObject("data").get("hcoin").getAsInt();
    }

    /** A doctor logs in as a second client (type 2) and plays the other side. */
    private static String doctorToken(String mobile) throws Exception {
        return call("/api/user/login", "mobile", mobile, "password", PASSWORD, "type", "2").getAsJsonObject("data").get("token").getAsString();
    }
}
