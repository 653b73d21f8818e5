/*
 * Robolectric tests drive the patient app's doctor tab and the screens it opens against a stub
 * HTTP server, checking both what the UI shows and what the server then holds. Each test starts an
 * activity, clicks views found by id, idles the main looper and polls with waitFor until lists or
 * texts change. It then reads the latest toast, the dialog shown or the next started intent.
 * Server state is read back through call: mine lists the patient's relationships, data reads one
 * int field, and asked logs a doctor in as a second client to see pending requests. The token
 * field set in freshServer is shared by these helpers.
 */
package com.cyvevio.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Contact;

import com.activeandroid.query.Select;
import com.cyvevio.patient.service.MyService;
import com.cyvevio.patient.ui.*;
import com.google.gson.JsonElement;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The doctor tab (DoctorFragment in MainActivity) and the screens it opens. */
public class DoctorTest extends AppTestCase {

    /**
     * The patient's session token; mine and data send it, and one test expects it never to reach
     * the log.
     */
    private String token;

    /** Each test starts from the seed: the tests change follows, friends, requests and coins. */
    @Before
    public void freshServer() throws Exception {
        restartServer("stubs/seed.json");
        // The login follows the restart so helpers use a session on the server this test runs
        // against.
        token = loggedIn().get("token").getAsString();
    }

    @Test
    public void recommendedDoctorsFollowUnfollowAndApplyFriend() throws Exception {
        // The tests rely on seed order on the first page: row 0 王建国 is already followed, row 1 李秀英
        // is not, and row 3 赵丽 can be asked as a friend.
        ListView recommend = list(main(), R.id.lv_recommend_doctor);
        click(row(recommend, 1), R.id.btn_attention); // 李秀英, not followed
        waitFor(() -> "已关注".equals(text(row(recommend, 1), R.id.btn_attention)));
        assertEquals("关注成功", toast());
        click(row(recommend, 0), R.id.btn_attention); // 王建国, followed
        waitFor(() -> "关注".equals(text(row(recommend, 0), R.id.btn_attention)));
        assertEquals("取消关注成功", toast());
        // Following 李秀英 (2002) and unfollowing 王建国 (2001) leaves exactly one followed uid on the
        // server.
        assertEquals(Arrays.asList(2002), mine("getAttentionList"));

        click(row(recommend, 3), R.id.btn_apply_friend); // 赵丽
        waitFor(() -> "已申请".equals(text(row(recommend, 3), R.id.btn_apply_friend)));
        assertEquals("添加成功，请等待对方回复", toast());
        // 赵丽 logs in with mobile 13700000004, and her pending list should hold only the patient,
        // 1001.
        assertEquals(Arrays.asList(1001), asked("13700000004"));
    }

    @Test
    public void recommendedDoctorsLoadTenPerPage() throws Exception {
        ListView recommend = list(main(), R.id.lv_recommend_doctor);
        // items counts the wrapped adapter, so 10 is one full page without the XListView header
        // and footer.
        assertEquals(10, items(recommend));
        // The footer sits at the last position of the wrapping adapter; clicking it asks for the
        // next page.
        View footer = recommend.getAdapter().getView(recommend.getAdapter().getCount() - 1, null, recommend);
        // Before the second page loads, the footer shows its load-more content.
        assertTrue(shown(footer, R.id.xlistview_footer_content));
        footer.performClick();
        // Page two adds the last two seeded doctors, 12 in all, after which the footer content is
        // expected hidden.
        waitFor(() -> items(recommend) == 12);
        assertEquals("林娜", text(row(recommend, 11), R.id.tv_realname));
        assertFalse(shown(footer, R.id.xlistview_footer_content));
    }

    @Test
    public void recommendedRowOpensDoctorFileWhichFollowsAndOpensBannerVipAndChat() throws Exception {
        MainActivity_ main = main();
        ListView recommend = list(main, R.id.lv_recommend_doctor);
        // Item positions count the list's header, so data row 1 is position 2 (row 0 of the
        // my-doctor list below is position 1).
        recommend.performItemClick(row(recommend, 1), 2, 2);
        Intent intent = started(DoctorFilesActivity_.class, "uid", "2002");
        assertTrue(intent.getBooleanExtra("isModify", false));
        assertEquals(1, intent.getIntExtra("registerStatus", -1));
        DoctorFilesActivity_ file = start(DoctorFilesActivity_.class, intent);
        waitFor(() -> "李秀英".equals(text(file, R.id.tv_realname)));
        assertEquals("上海儿童医院", text(file, R.id.tv_hospital));
        // 李秀英 is not a friend, so the file hides the delete button; the friend case is in
        // doctorFileDeletesFriendAndContactAndMainRefreshes.
        assertFalse(shown(file, R.id.btn_delete));
        click(file, R.id.btn_attention);
        waitForToast("关注成功");
        assertEquals("取消关注", text(file, R.id.btn_attention));
        assertTrue(mine("getAttentionList").contains(2002));
        // Requests are expected under the tag movingdoctor with the token masked as ***.
        assertTrue(ShadowLog.getLogsForTag("movingdoctor").stream().anyMatch(l -> l.msg.contains("token=***")));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(token))); // the session token stays out of the log
        // Passing the file's result code and intent to MainActivity stands in for returning from
        // that screen; the tab reloads on this result.
        shadowOf(main).receiveResult(intent, shadowOf(file).getResultCode(), shadowOf(file).getResultIntent());
        // Waiting on both the count and the button text keeps the check from passing on the list
        // as it was before the reload.
        waitFor(() -> items(recommend) == 10 && "已关注".equals(text(row(recommend, 1), R.id.btn_attention))); // the tab reloads
        click(file, R.id.btn_attention);
        waitForToast("取消关注成功");
        assertFalse(mine("getAttentionList").contains(2002));
        shadowOf(main).receiveResult(intent, shadowOf(file).getResultCode(), shadowOf(file).getResultIntent());
        waitFor(() -> items(recommend) == 10 && "关注".equals(text(row(recommend, 1), R.id.btn_attention)));
        // The same file screen opens three more screens, each given the uid; the banner and VIP
        // screens also get the realname.
        click(file, R.id.btn_send_banner);
        started(SendBannerActivity_.class, "uid", "2002", "realname", "李秀英");
        click(file, R.id.btn_apply_vip);
        started(VipApplyActivity_.class, "uid", "2002", "realname", "李秀英");
        click(file, R.id.btn_send_msg);
        started(CommnicationActivity_.class, "uid", "2002");
    }

    @Test
    public void doctorFileDeletesFriendAndContactAndMainRefreshes() throws Exception {
        MainActivity_ main = main();
        ListView my = list(main, R.id.lv_my_doctor);
        // The friend is saved locally first, so the test can check that deleting the friend also
        // removes the Contact row.
        Contact contact = new Contact(); // as MyService keeps the friends
        contact.uid = "2001";
        contact.userid = "1001";
        contact.save();
        my.performItemClick(row(my, 0), 1, 1);
        Intent intent = started(DoctorFilesActivity_.class, "uid", "2001", "realname", "王建国");
        DoctorFilesActivity_ file = start(DoctorFilesActivity_.class, intent);
        waitFor(() -> "取消关注".equals(text(file, R.id.btn_attention)));
        click(file, R.id.btn_delete);
        // The delete asks for confirmation; confirm presses its positive button.
        confirm();
        waitFor(file::isFinishing);
        assertEquals("删除好友成功", toast());
        assertEquals(0, mine("getFriends").size());
        assertNull(new Select().from(Contact.class).where("uid=?", "2001").executeSingle());
        // The my-doctor list on the main screen empties, showing MainActivity refreshed after the
        // file screen finished.
        waitFor(() -> items(my) == 0);
    }

    @Test
    public void myDoctorRowsOpenChatAndAppointment() throws Exception {
        MainActivity_ main = main();
        // Switching to the my-doctor sub-tab shows that list and hides the recommendations.
        click(main, R.id.ll_my_doctor);
        ListView my = list(main, R.id.lv_my_doctor);
        assertTrue(shown(main, R.id.lv_my_doctor));
        assertFalse(shown(main, R.id.lv_recommend_doctor));
        click(row(my, 0), R.id.btn_send_msg);
        started(CommnicationActivity_.class, "uid", "2001");
        click(row(my, 0), R.id.btn_order);
        // The appointment intent carries uid, name and department as strings.
        Intent order = started(OrderActivity_.class, "doctorUid", "2001", "realname", "王建国", "type", "心血管内科");
        // headUrl is checked by suffix alone, as its host part comes from the server address.
        assertTrue(order.getStringExtra("headUrl").endsWith("/upload/avatar/2001.png"));
    }

    @Test
    public void appointmentSendsPurposeAndSlot() throws Exception {
        OrderActivity_ order = order();
        type(order, R.id.et_description, "复查血压");
        // Two days ahead in the afternoon is a valid slot; the row shows 下午 for rb_pm.
        addSlot(order, 2, R.id.rb_pm);
        ListView slots = list(order, R.id.lv_order);
        assertEquals(1, items(slots));
        assertEquals("下午", text(row(slots, 0), R.id.tv_sectionTime));
        click(order, R.id.btn_sure);
        waitFor(order::isFinishing);
        assertEquals("预约发送成功,请等待医生回复", toast());
    }

    @Test
    public void appointmentNeedsPurposeAndOneToThreeFreshSlots() throws Exception {
        OrderActivity_ order = order();
        click(order, R.id.btn_sure);
        assertEquals("请填写预约目的", toast());
        type(order, R.id.et_description, "复查血压");
        click(order, R.id.btn_sure);
        assertEquals("至少选择一个时间段", toast());
        // Offset -1 is yesterday, refused before any slot is added.
        addSlot(order, -1, R.id.rb_pm);
        assertEquals("选择预约的日期不能早于今天", toast());
        addSlot(order, 1, R.id.rb_am);
        addSlot(order, 1, R.id.rb_am);
        assertEquals("这个时间段已经选择，请选择另一个时间段", toast());
        // Three distinct slots reach the cap: day 1 morning, day 2 morning, day 3 afternoon, so
        // the add button hides.
        addSlot(order, 2, R.id.rb_am);
        addSlot(order, 3, R.id.rb_pm);
        ListView slots = list(order, R.id.lv_order);
        assertEquals(3, items(slots));
        assertFalse(shown(order, R.id.btn_add_time));
        click(row(slots, 0), R.id.btn_delete);
        assertEquals(2, items(slots));
        assertTrue(shown(order, R.id.btn_add_time));
        assertFalse(order.isFinishing());
    }

    @Test
    public void newRequestsPassAndIgnoreAndTheTabBadgeFollows() throws Exception {
        MainActivity_ main = main();
        click(main, R.id.ll_new_doctor);
        ListView requests = list(main, R.id.lv_new_doctor);
        assertEquals(2, items(requests));
        // iv_new_doctor marks pending requests; iv_doctor_point marks anything new on the doctor
        // tab.
        assertTrue(shown(main, R.id.iv_new_doctor));
        assertTrue(shown(main, R.id.iv_doctor_point));
        click(row(requests, 0), R.id.btn_pass); // 孙伟
        waitFor(() -> items(requests) == 1);
        assertEquals("操作成功", toast());
        // Passing 孙伟 makes uid 2005 a friend on the server; after the tab reloads he is a second
        // my-doctor row and a local Contact row.
        assertTrue(mine("getFriends").contains(2005));
        ListView my = list(main, R.id.lv_my_doctor);
        waitFor(() -> items(my) == 2 && new Select().from(Contact.class).where("uid=?", "2005").executeSingle() != null);
        // With the first request gone, 李秀英 has moved up to row 0.
        click(row(requests, 0), R.id.btn_ignore); // 李秀英
        waitFor(() -> items(requests) == 0);
        assertFalse(shown(main, R.id.iv_new_doctor));
        assertEquals(0, mine("getWaitToConfirmList").size());
        // no request left, but a doctor message and a notice are still new
        assertTrue(shown(main, R.id.iv_doctor_point));
    }

    @Test
    public void newRequestsLoadTheNextPageBelowTheFirst() throws Exception {
        // The loop uses long because these mobile numbers exceed the int range (13700000003 >
        // 2147483647).
        for (long mobile = 13700000003L; mobile <= 13700000012L; mobile++) { // 9 more doctors ask: 11 requests
            // Each doctor logs in as a separate client and asks the patient 1001 to be friends.
            if (mobile != 13700000005L) call("/api/relationship/applyFriend", "token", doctorToken("" + mobile), "friendUid", "1001");
        }
        MainActivity_ main = main();
        click(main, R.id.ll_new_doctor);
        ListView requests = list(main, R.id.lv_new_doctor);
        assertEquals(10, items(requests));
        requests.getAdapter().getView(requests.getAdapter().getCount() - 1, null, requests).performClick(); // the footer
        waitFor(() -> items(requests) == 11);
        // The nine new requests fill the first page ahead of the seed's two, so the seeded 孙伟 and
        // 李秀英 appear at rows 9 and 10.
        assertEquals("孙伟", text(row(requests, 9), R.id.tv_realname));
        assertEquals("李秀英", text(row(requests, 10), R.id.tv_realname));
    }

    @Test
    public void emptyAnswersToFollowApplyAndPassChangeNothing() throws Exception {
        MainActivity_ main = main();
        ListView recommend = list(main, R.id.lv_recommend_doctor);
        // Port 0 lets the system pick a free loopback port; backlog 0 takes the default.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A length of -1 in sendResponseHeaders means no body, so every call gets a 200 with
        // nothing to parse.
        empty.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); }); // 200, no body
        empty.start();
        // The client is sent to this server through the system property; main() already loaded the
        // three lists from the stub server.
        System.setProperty("movingdoctor.server", "http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            click(row(recommend, 1), R.id.btn_attention);
            waitForToast("获取数据失败，请重试");
            // The failed follow leaves the button text unchanged.
            assertEquals("关注", text(row(recommend, 1), R.id.btn_attention));
            // Resetting toasts makes the next waitForToast need a new toast rather than the one
            // still recorded.
            ShadowToast.reset();
            click(row(recommend, 3), R.id.btn_apply_friend);
            waitForToast("获取数据失败，请重试");
            assertEquals("申请好友", text(row(recommend, 3), R.id.btn_apply_friend));
            ShadowToast.reset();
            click(row(list(main, R.id.lv_new_doctor), 0), R.id.btn_pass);
            waitForToast("获取数据失败，请重试");
        } finally {
            // stop(0) closes at once, and finally frees the port even when an assertion fails.
            empty.stop(0);
        }
    }

    @Test
    public void doctorRequestScreenPassesAndIgnoresRequests() throws Exception {
        MainActivity_ main = main();
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create(); // as MainActivity starts it
        DoctorRequestActivity_ screen = start(DoctorRequestActivity_.class);
        ListView requests = list(screen, R.id.lv_doctor_request);
        waitFor(() -> items(requests) == 2);
        // The request screen lists 孙伟 at row 0 and 李秀英 at row 1.
        assertEquals("李秀英", text(row(requests, 1), R.id.tv_title));
        click(row(requests, 1), R.id.btn_pass);
        waitForToast("操作成功");
        assertEquals(1, items(requests));
        assertTrue(mine("getFriends").contains(2002));
        ListView my = list(main, R.id.lv_my_doctor);
        // The pass reaches the main screen too: a second my-doctor row and a local Contact for
        // 2002.
        waitFor(() -> items(my) == 2 && new Select().from(Contact.class).where("uid=?", "2002").executeSingle() != null);
        ShadowToast.reset();
        click(row(requests, 0), R.id.btn_ignore); // 孙伟
        waitForToast("操作成功");
        assertEquals(0, items(requests));
        assertEquals(0, mine("getWaitToConfirmList").size());
        service.destroy();
    }

    @Test
    public void doctorMessagesAreReadAndTheRemindCountClears() throws Exception {
        MainActivity_ main = main();
        ImageView remind = (ImageView) main.findViewById(R.id.iv_remind);
        // counted is true while the remind icon shows a drawn count; opening the plan screen
        // should clear it.
        waitFor(() -> counted(remind));
        click(main, R.id.iv_remind);
        // started returns the intent MainActivity sent, and the screen under test is started from
        // that same intent.
        DoctorPlanActivity_ plan = start(DoctorPlanActivity_.class, started(DoctorPlanActivity_.class));
        waitFor(() -> !counted(remind));
        ListView messages = list(plan, R.id.lv_doctor_plan);
        waitFor(() -> items(messages) == 2);
        assertEquals("预约回复/确认", text(row(messages, 0), R.id.tv_msgType));
        // Row 0 is unread and shows a flag and a read button; row 1 is already read and has no
        // read button.
        assertTrue(shown(row(messages, 0), R.id.iv_flag));
        assertFalse(shown(row(messages, 1), R.id.btn_read));
        click(row(messages, 0), R.id.btn_read);
        waitFor(() -> !shown(row(messages, 0), R.id.btn_read));
        assertEquals("操作成功", toast());
        // After reading the only new message, the server's new-message count is zero.
        assertEquals(0, data("/api/message/getNewMessageCount", "msgCount"));
    }

    @Test
    public void systemNoticesAreReadAndTheirPointClears() throws Exception {
        MainActivity_ main = main();
        // iv_point marks unread notices, and opening the notice list clears it.
        waitFor(() -> shown(main, R.id.iv_point));
        click(main, R.id.iv_msg);
        SystemMsgActivity_ notices = start(SystemMsgActivity_.class, started(SystemMsgActivity_.class));
        waitFor(() -> !shown(main, R.id.iv_point));
        ListView list = list(notices, R.id.lv_system_msg);
        waitFor(() -> items(list) == 1);
        assertEquals("系统公告", text(row(list, 0), R.id.tv_title));
        click(row(list, 0), R.id.btn_read);
        waitFor(() -> !shown(row(list, 0), R.id.btn_read));
        assertEquals("操作成功", toast());
        assertEquals(0, data("/api/notice/newCount", "newCount"));
    }

    @Test
    public void vipServiceIsPaidWithCoins() throws Exception {
        VipApplyActivity_ vip = vip();
        // The heading names the doctor from the realname extra.
        assertEquals("申请成为王建国医生的会员，请选择如下套餐时长：", text(vip, R.id.tv_doctor));
        ListView deals = list(vip, R.id.lv_select_month);
        // Deal row 1 is three months for 80 coins, as the dialog message confirms.
        deals.performItemClick(row(deals, 1), 1, 1);
        click(vip, R.id.btn_pay);
        assertEquals("确认使用80医币购买3个月会员服务？", confirm());
        waitFor(vip::isFinishing);
        assertEquals("支付成功", toast());
        // 120 left after paying 80 puts the starting balance at 200.
        assertEquals(120, data("/api/purse/getMyHcoinLeft", "hcoin"));
    }

    @Test
    public void vipServiceTellsAMemberAndRefusesTooFewCoins() throws Exception {
        // Buying one month first makes the patient a member; 200 − 170 = 30 coins for that month.
        call("/api/user/vip/applyVipService", "token", token, "doctorUid", "2001", "month", "1");
        VipApplyActivity_ vip = vip();
        ListView deals = list(vip, R.id.lv_select_month);
        deals.performItemClick(row(deals, 2), 2, 2);
        click(vip, R.id.btn_pay);
        // Being a member already changes the prompt; 12 months cost 300, more than the 170 left,
        // so the purchase is refused and no coins go.
        assertEquals("已购买过该医生的会员，是否继续使用300医币购买12个月会员服务？", confirm());
        waitForToast("医币余额不足，请先充值");
        assertFalse(vip.isFinishing());
        assertEquals(170, data("/api/purse/getMyHcoinLeft", "hcoin"));
        click(vip, R.id.btn_service_state);
        started(ServiceStateActivity_.class);
    }

    @Test
    public void bannersAreSentForCoins() throws Exception {
        SendBannerActivity_ send = start(SendBannerActivity_.class, doctor(SendBannerActivity_.class));
        assertEquals("王建国", text(send, R.id.tv_realname));
        ((RadioButton) send.findViewById(R.id.rb_two_face)).setChecked(true);
        click(send, R.id.btn_give);
        Intent intent = started(PennantActivity_.class, "uid", "2001", "realname", "王建国");
        assertEquals(2, intent.getIntExtra("count", 0));
        PennantActivity_ pay = pennant(intent);
        assertEquals("2面", text(pay, R.id.tv_number));
        // Two banners show 96, and the balance falls from 200 to 104, so one banner costs 48
        // coins.
        assertEquals("96元", text(pay, R.id.tv_yuan));
        click(pay, R.id.btn_pay);
        confirm();
        waitFor(pay::isFinishing);
        assertEquals("赠送锦旗成功", toast());
        assertEquals(104, data("/api/purse/getMyHcoinLeft", "hcoin"));
        assertEquals(2, data("/api/user/info", "banners", "uid", "2001"));
    }

    @Test
    public void bannersWithTooFewCoinsShowTheRechargeHint() throws Exception {
        // Four banners to 2002 cost 4 × 48 = 192, leaving 8, less than the price of one.
        call("/api/purse/giveBannerToDoctor", "token", token, "doctorUid", "2002", "amount", "4"); // 8 coins left
        PennantActivity_ pay = pennant(doctor(PennantActivity_.class).putExtra("count", 1));
        click(pay, R.id.btn_pay);
        // With too few coins the pay click shows a popup whose recharge row opens the recharge
        // screen; nothing is charged and 2001 gets no banner.
        click(popup(), R.id.btn_recharge);
        started(RechargeDoctorIconActivity_.class);
        assertEquals(8, data("/api/purse/getMyHcoinLeft", "hcoin"));
        assertEquals(0, data("/api/user/info", "banners", "uid", "2001"));
    }

    @Test
    public void addDoctorByIdSendsAFriendRequest() throws Exception {
        AddDoctorActivity_ add = start(AddDoctorActivity_.class, fromPopup(main(), R.id.ll_add_doctor, AddDoctorActivity_.class));
        type(add, R.id.et_doctorUid, "2004");
        click(add, R.id.btn_sure);
        waitFor(add::isFinishing);
        assertEquals("已发送好友申请", toast());
        // Uid 2004 is 赵丽, whose mobile is 13700000004.
        assertEquals(Arrays.asList(1001), asked("13700000004"));
    }

    @Test
    public void addDoctorRefusesAnEmptyIdAndShowsTheServersReason() throws Exception {
        AddDoctorActivity_ add = start(AddDoctorActivity_.class);
        click(add, R.id.btn_sure);
        // An empty id is caught on the client before any call.
        assertEquals("请输入医生ID", toast());
        type(add, R.id.et_doctorUid, "2003");
        click(add, R.id.btn_sure);
        // For 2003 the server's refusal reason becomes the toast and the screen stays open.
        waitForToast("该医生暂不接受好友申请");
        assertFalse(add.isFinishing());
    }

    @Test
    public void scanningSkipsFramesUntilADoctorsQrCodeThenShowsTheCardAndAddsTheFriend() throws Exception {
        BarCodeActivity_ scan = start(BarCodeActivity_.class, fromPopup(main(), R.id.ll_sweep, BarCodeActivity_.class));
        // openCamera runs the surface callbacks, so the activity has its camera before frames are
        // fed.
        Camera camera = openCamera(scan);
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        // Neither a blank frame nor a code whose text is not a doctor id opens the card, and the
        // preview keeps running.
        shadowOf(camera).invokePreviewCallback(frame(camera, "http://example.org/2004")); // no doctor id
        assertFalse(shown(scan, R.id.ll_card));
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(frame(camera, "2004"));
        waitFor(() -> "赵丽".equals(text(scan, R.id.tv_realname)));
        assertTrue(shown(scan, R.id.ll_card));
        assertEquals("四川大学华西医院", text(scan, R.id.tv_hospital));
        // Once a doctor is found the camera is released.
        assertTrue(shadowOf(camera).isReleased());
        click(scan, R.id.btn_add_friend);
        waitFor(scan::isFinishing);
        assertEquals("已发送好友申请", toast());
        assertEquals(Arrays.asList(1001), asked("13700000004"));
    }

    @Test
    public void myQrCodeHoldsMyId() throws Exception {
        MainActivity_ main = main();
        click(main, R.id.fl_mine);
        click(main, R.id.iv_qr_code);
        MyQRCodeActivity_ qr = start(MyQRCodeActivity_.class, started(MyQRCodeActivity_.class));
        assertEquals("1001", text(qr, R.id.tv_id));
        // The QR image is read back from the ImageView's bitmap; 1001 is the patient's own id.
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        // RGBLuminanceSource turns ARGB pixels into luminance, and HybridBinarizer thresholds them
        // for the reader.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        assertEquals("1001", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void popupRowsAndSearchOpenTheirScreens() throws Exception {
        MainActivity_ main = main();
        fromPopup(main, R.id.ll_launch_sessionn, AddChatActivity.class);
        assertTrue(fromPopup(main, R.id.ll_user_response, HelpAndFeedbackActivity_.class).getBooleanExtra("isFlag", false));
        click(main, R.id.iv_search);
        SearchActivity_ search = start(SearchActivity_.class, started(SearchActivity_.class));
        click(search, R.id.btn_search);
        // Search with no input only shows a toast reading 搜索.
        assertEquals("搜索", toast());
    }

    @Test
    public void helpListsFaqsAndFeedbackRefusesEmptyText() throws Exception {
        Intent intent = new Intent(app(), HelpAndFeedbackActivity_.class).putExtra("isFlag", true);
        HelpAndFeedbackActivity_ help = start(HelpAndFeedbackActivity_.class, intent);
        // isFlag true makes the feedback area visible.
        assertTrue(shown(help, R.id.ll_send));
        ListView faqs = list(help, R.id.lv_help);
        waitFor(() -> items(faqs) == 3);
        click(help, R.id.btn_send);
        assertEquals("请填写反馈内容", toast());
        assertFalse(help.isFinishing());
        // Two spaces get past the client's empty check, so the server's reply 请输入反馈内容 shows
        // instead of the client's 请填写反馈内容.
        type(help, R.id.et_feedback, "  "); // the server refuses blank feedback
        click(help, R.id.btn_send);
        waitFor(() -> "请输入反馈内容".equals(toast()));
        assertFalse(help.isFinishing());
        type(help, R.id.et_feedback, "希望增加夜间问诊");
        click(help, R.id.btn_send);
        waitFor(help::isFinishing);
        assertEquals("感谢您的反馈！", toast());
    }

    /** The main screen with the doctor tab's three lists loaded. */
    private MainActivity_ main() throws Exception {
        MainActivity_ main = start(MainActivity_.class);
        // All three lists must have rows, so tests can click rows at once; a list with no adapter
        // yet counts -1 and keeps the wait going.
        waitFor(() -> items(list(main, R.id.lv_recommend_doctor)) > 0 && items(list(main, R.id.lv_my_doctor)) > 0
                && items(list(main, R.id.lv_new_doctor)) > 0);
        return main;
    }

    private static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /** Rows of the list's own adapter (an XListView adds a header and a footer). */
    private static int items(ListView lv) {
        // -1 for a list with no adapter yet, so a wait for 0 rows cannot pass before the data
        // arrives.
        if (lv.getAdapter() == null) return -1;
        return lv.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount() : lv.getAdapter().getCount();
    }

    /** Row {@code i} as the list draws it now. */
    private static View row(ListView lv, int i) {
        // A null convertView makes getView build a new row from the current data, so a row read
        // after a change reflects it; adding the header count maps a data index to an adapter
        // position.
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    /** The view {@code id} in an activity or a row. */
    private static View view(Object in, int id) {
        // Rows are searched like activities, so the helpers below take either.
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    private static String text(Object in, int id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    private static boolean shown(Object in, int id) {
        return view(in, id).getVisibility() == View.VISIBLE;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, so toasts and list updates it
        // queues are visible when click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen started is {@code cls}, with these string extras. */
    private static Intent started(Class<?> cls, String... extras) {
        Intent intent = nextStarted();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Extras come as key/value pairs: each key's string extra must equal the value after it,
        // and an odd count would index past the end.
        for (int i = 0; i < extras.length; i += 2) assertEquals(extras[i + 1], intent.getStringExtra(extras[i]));
        return intent;
    }

    private static View popup() {
        // The popup window shown last, such as the "+" menu, the add_time picker or the recharge
        // hint.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Opens the "+" menu, clicks one of its rows and returns the screen it starts. */
    private static Intent fromPopup(MainActivity_ main, int row, Class<?> cls) {
        click(main, R.id.iv_add);
        click(popup(), row);
        return started(cls);
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog or a dismissed dialog counts as none, so confirm waits for a real
        // prompt rather than a loading spinner.
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
    }

    /** Presses the positive button of the dialog shown and returns its message. */
    private static String confirm() throws Exception {
        waitFor(() -> dialog() != null);
        AlertDialog dialog = dialog();
        // The message is read before the click, which may dismiss the dialog.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    /** The extras DoctorFilesActivity gives the screens it opens. */
    private static Intent doctor(Class<?> cls) {
        // 王建国 is uid 2001 in the seed.
        return new Intent(app(), cls).putExtra("uid", "2001").putExtra("realname", "王建国");
    }

    private VipApplyActivity_ vip() throws Exception {
        VipApplyActivity_ vip = start(VipApplyActivity_.class, doctor(VipApplyActivity_.class));
        // The three deals must load before tests click row 1 or 2.
        waitFor(() -> items(list(vip, R.id.lv_select_month)) == 3);
        return vip;
    }

    /** The banner payment screen with the balance loaded. */
    private PennantActivity_ pennant(Intent intent) throws Exception {
        PennantActivity_ pay = start(PennantActivity_.class, intent);
        // A single recharge-type row appears once the balance has loaded.
        waitFor(() -> items(list(pay, R.id.lv_recharge_type)) == 1);
        return pay;
    }

    /** OrderActivity with the extras DoctorFragment.order gives it. */
    private OrderActivity_ order() {
        return start(OrderActivity_.class, new Intent(app(), OrderActivity_.class).putExtra("doctorUid", "2001")
                .putExtra("realname", "王建国").putExtra("type", "心血管内科").putExtra("expert", "感冒").putExtra("headUrl", ""));
    }

    /** Adds a slot in the add_time popup: {@code offset} days from today, morning or afternoon. */
    private static void addSlot(OrderActivity_ order, int offset, int half) {
        click(order, R.id.btn_add_time);
        View popup = popup();
        Calendar c = Calendar.getInstance();
        // add rolls over month and year ends, so offset 1 on 31 January gives 1 February.
        c.add(Calendar.DAY_OF_MONTH, offset);
        ((DatePicker) popup.findViewById(R.id.datepicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((RadioButton) popup.findViewById(half)).setChecked(true);
        click(popup, R.id.btn_sure);
    }

    /** The remind icon shows a copy of the clock with the count drawn on it, not the plain resource. */
    private static boolean counted(ImageView remind) {
        Bitmap b = ((BitmapDrawable) remind.getDrawable()).getBitmap();
        // A Robolectric shadow bitmap's description records how it was made, so one still naming
        // drawable/clock has no count drawn on it.
        return !shadowOf(b).getDescription().contains("drawable/clock");
    }

    /** The system creates the preview surface, which opens the camera. */
    private static Camera openCamera(BarCodeActivity_ scan) throws Exception {
        SurfaceView preview = (SurfaceView) scan.findViewById(R.id.cameraPreview);
        // The callbacks are copied before iterating, as a callback may change the holder's list
        // while it runs.
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(preview.getHolder());
        }
        // The camera field is declared on BarCodeActivity rather than the subclass started, so
        // getDeclaredField must look there; setAccessible opens the private field.
        Field f = BarCodeActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(scan);
    }

    /** An NV21 preview frame showing a QR code of {@code text}, or nothing. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code square is three quarters of the shorter side, centred; a 640×480 preview gives
        // side 360 and a buffer of 640·480·3/2 = 460800 bytes.
        int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 4;
        byte[] yuv = new byte[w * h * 3 / 2];
        // 0x80 is neutral chroma for the interleaved V/U half of NV21.
        Arrays.fill(yuv, (byte) 0x80);
        // The first w·h bytes are luma, all white.
        Arrays.fill(yuv, 0, w * h, (byte) 0xff);
        // A null text gives an empty side×side matrix, so the frame stays plain white.
        BitMatrix m = text == null ? new BitMatrix(side) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            // Dark modules become luma 0; the index shifts the square down (h − side)/2 rows and
            // right (w − side)/2 columns.
            for (int x = 0; x < side; x++) if (m.get(x, y)) yuv[((h - side) / 2 + y) * w + (w - side) / 2 + x] = 0;
        }
        return yuv;
    }

    /** The uids in one of the patient's relationship lists on the server. */
    private List<Integer> mine(String list) throws Exception {
        // pagesize 100 lets the whole list come back in one call instead of a first page.
        return uids(call("/api/relationship/" + list, "token", token, "pagesize", "100").getAsJsonArray("data"));
    }

    private static List<Integer> uids(Iterable<JsonElement> rows) {
        List<Integer> out = new ArrayList<>();
        // Each row must hold an int uid field, or getAsInt throws.
        for (JsonElement e : rows) out.add(e.getAsJsonObject().get("uid").getAsInt());
        return out;
    }

    /** An int in the server's answer to the patient. */
    private int data(String path, String key, String... params) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(params));
        // The token goes after the caller's pairs, so params must be key/value pairs too.
        all.addAll(Arrays.asList("token", token));
        return call(path, all.toArray(new String[0])).getAsJsonObject("data").get(key).getAsInt();
    }

    /** A doctor logs in as a second client (type 2) and plays the other side. */
    private static String doctorToken(String mobile) throws Exception {
        return call("/api/user/login", "mobile", mobile, "password", PASSWORD, "type", "2").getAsJsonObject("data").get("token").getAsString();
    }

    /** Who waits for this doctor's answer to a friend request. */
    private static List<Integer> asked(String doctorMobile) throws Exception {
        // The doctor's own token selects whose pending list is read.
        return uids(call("/api/relationship/getWaitToConfirmList", "token", doctorToken(doctorMobile)).getAsJsonArray("data"));
    }
}
