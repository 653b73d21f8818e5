/*
 * Robolectric tests that drive the patient app's Mine tab and the screens it opens: profile
 * editing, health-circle articles and followed doctors, the schedule, coins and recharge, reminder
 * settings, sharing, app download, the notice dot, the city picker and two sample screens. Tests
 * check both what the views show and what the stub server holds, reading server state through call
 * with the logged-in token. Before each test, freshServer restarts the server from the seed file;
 * a test that needs other data uses seed, which restarts from an edited copy. Screens opened for a
 * result are started by child and answered by returnTo, so chains of screens must be unwound
 * innermost first. Payment success is forced with PayService.setPaidForTest, and every
 * MainActivity controller made by main is recorded so it can be destroyed after the test.
 */
package com.cyvevio.patient;

import android.app.*;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import cn.madeapps.android.library.movingdoctor.entity.*;
import cn.sharesdk.framework.*;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.activeandroid.query.Select;
import com.cyvevio.patient.service.MyService;
import com.cyvevio.patient.ui.*;
import com.cyvevio.patient.utils.Settings;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMPeer;
import com.google.gson.*;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Consumer;

import payment.PayService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tab (fourth tab of the main screen) and what it opens. */
public class MineTest extends AppTestCase {

    /**
     * Fill colour for the fake cropped avatar bitmap; only used to give the upload a non-empty
     * image.
     */
    private static final int GREEN = Color.rgb(0, 160, 80);
    /**
     * Session token of the seeded patient, renewed by every restart and sent with each direct
     * server call that checks results.
     */
    private String token;
    /**
     * Recharge screen opened by toPayment, kept so payment tests can return the payment result to
     * it and then return its own result to the coins screen.
     */
    private RechargeDoctorIconActivity_ recharge;
    /**
     * Every controller made by main(), so the teardown can destroy each one, however many a test
     * created.
     */
    private final List<ActivityController<MainActivity_>> mains = new ArrayList<>();

    @Before
    public void freshServer() throws Exception {
        // Restarting from the unedited seed means likes, comments, profile edits and coin changes
        // made by one test are not seen by the next.
        restart("stubs/seed.json");
        EMPeer.reset();
    }

    @After
    public void unpaidAndMainClosed() {
        // Payment is forced back to unpaid so a test that set it to paid cannot make a later
        // recharge succeed; rechargeUnpaidAddsNoCoins depends on the unpaid default.
        PayService.setPaidForTest(false);
        mains.forEach(ActivityController::destroy); // off the EventBus
    }

    @Test
    public void profileEditWithAvatarIsSavedAndShownOnMineTab() throws Exception {
        ActivityController<MainActivity_> mainCtl = main();
        MainActivity_ main = mainCtl.get();
        // The Mine tab must be shown before its person-info row is clicked; the click only records
        // a start, so the test starts PersonInfoActivity_ itself from that intent.
        click(main, R.id.fl_mine);
        click(main, R.id.ll_person_info);
        PersonInfoActivity_ info = start(PersonInfoActivity_.class, nextStarted());
        // Editing starts only once the seeded name has loaded into the field, so the typed values
        // are the last ones written to the fields.
        waitFor(() -> "张三".equals(text(info, R.id.et_realname)));
        ((EditText) view(info, R.id.et_realname)).setText("张三丰");
        click(info, R.id.et_sex);
        // Dialog item 1 is picked, yet the saved profile reads sex 0 below, so the list index and
        // the stored value are not the same number.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // 女
        ((EditText) view(info, R.id.et_age)).setText("40");
        click(info, R.id.et_birthday);
        AlertDialog dates = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dates.findViewById(R.id.datepicker)).updateDate(1996, 2, 14);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Birthplace is a two-level chain: province is opened for a result by the profile, city by
        // the province screen.
        click(info, R.id.ll_birthplace);
        ChooseProvinceActivity_ province = child(info, ChooseProvinceActivity_.class);
        clickRow(province, R.id.lv_province, 3); // 浙江省
        ChooseCityActivity_ city = child(province, ChooseCityActivity_.class);
        clickRow(city, R.id.lv_city, 0); // 杭州市
        // Results are handed back innermost first; returnTo asserts the caller is finishing, and
        // the province screen only finishes after receiving the city's result.
        returnTo(province, city);
        returnTo(info, province);

        ((EditText) view(info, R.id.et_idcardno)).setText("330106199603140022");
        // Each row reads {field to click, row in the top office list, expected number of
        // sub-offices, row in the sub list}; the saved office joins both choices with a comma.
        for (int[] office : new int[][]{{R.id.et_office, 1, 2, 0}, {R.id.et_office_two, 0, 3, 1}}) { // 外科 → 骨科, 内科 → 呼吸内科
            click(info, office[0]);
            ChooseOfficesActivity_ offices = child(info, ChooseOfficesActivity_.class);
            // The top-level list comes from the server, so its 4 rows must arrive before a row can
            // be tapped.
            waitFor(() -> ((ListView) view(offices, R.id.lv_office)).getCount() == 4);
            clickRow(offices, R.id.lv_office, office[1]);
            // Tapping a top-level office opens a second ChooseOfficesActivity_ for a result,
            // listing that office's sub-offices.
            ChooseOfficesActivity_ sub = child(offices, ChooseOfficesActivity_.class);
            waitFor(() -> ((ListView) view(sub, R.id.lv_office)).getCount() == office[2]);
            clickRow(sub, R.id.lv_office, office[3]);
            returnTo(offices, sub);
            returnTo(info, offices);
        }

        click(info, R.id.iv_headurl);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // 从相册选择
        // Choosing the album item starts a gallery pick for a result; the test answers it with a
        // content URI, and the screen then asks for a crop.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent; // the gallery
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap face = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        face.eraseColor(GREEN);
        // The crop result carries the bitmap under the "data" extra; the screen then shows an
        // upload dialog, and waiting for it to hide keeps the save from running before the image
        // has a server URL.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", face));
        Dialog uploading = ShadowDialog.getLatestDialog();
        waitFor(() -> !uploading.isShowing());

        // Saving finishes the screen, so waiting for isFinishing means the server has answered.
        click(info, R.id.btn_verify);
        waitFor(info::isFinishing);
        JsonObject p = call("/api/user/profile", "token", token).getAsJsonObject("data");
        // All fields are joined into one string so a mismatch shows every value at once; sex and
        // age go through get() without getAsString, so they print as bare JSON numbers and would
        // show quotes if the server stored strings.
        assertEquals("张三丰 0 40 1996-03-14 浙江省 杭州市 骨科,呼吸内科 330106199603140022", p.get("realname").getAsString() + " " + p.get("sex") + " " + p.get("age") + " "
                + p.get("birthday").getAsString() + " " + p.get("province").getAsString() + " " + p.get("city").getAsString() + " " + p.get("office").getAsString()
                + " " + p.get("idcardNo").getAsString());
        String headUrl = p.get("headUrl").getAsString();
        assertTrue(headUrl.contains("/upload/img/"));
        // Pausing and resuming the main screen makes the Mine tab show the profile again; the
        // image loader's memory-cache keys start with the image URI followed by "_" and a size, so
        // a key with that prefix means the new avatar was loaded.
        mainCtl.pause().resume();
        waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(headUrl + "_")));
    }

    @Test
    public void profileNeedsAShortName() throws Exception {
        PersonInfoActivity_ info = start(PersonInfoActivity_.class);
        EditText name = view(info, R.id.et_realname);
        waitFor(() -> "张三".equals(name.getText().toString()));
        name.setText("");
        click(info, R.id.btn_verify);
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        // Nine characters, one over the limit of 8 named in the refusal message.
        name.setText("一二三四五六七八九");
        click(info, R.id.btn_verify);
        assertEquals("用户名的长度不能大于8", ShadowToast.getTextOfLatestToast());
        // Both refusals are local: the screen stays open and the server still holds the seeded
        // name.
        assertFalse(info.isFinishing());
        assertEquals("张三", call("/api/user/profile", "token", token).getAsJsonObject("data").get("realname").getAsString());
    }

    @Test
    public void healthCircleArticleLikeOnceAndComment() throws Exception {
        MedicalCircleActivity_ circle = start(MedicalCircleActivity_.class, fromMineTab(R.id.ll_health_circle));
        waitFor(() -> rows(view(circle, R.id.lv_health_circle)) == 3);
        clickRow(circle, R.id.lv_health_circle, 2); // header, 303, 302
        Intent i = nextStarted();
        // The article id travels as the intent extra healthArticleId; 0 is the default if the
        // extra is missing.
        assertEquals(302, i.getIntExtra("healthArticleId", 0));
        MedicalCircleDetailActivity_ detail = start(MedicalCircleDetailActivity_.class, i);
        waitFor(() -> "孩子发烧怎么办".equals(text(detail, R.id.tv_title)));
        click(detail, R.id.tv_praise);
        waitForToast("点赞成功");
        // The second tap is refused by the server, and the stored like count stays at 1.
        click(detail, R.id.tv_praise);
        waitForToast("您已点赞过，不可重复点击");
        assertEquals(1, article(302).get("upCount").getAsInt());

        click(detail, R.id.tv_comment);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_publish).getVisibility());
        // An empty comment is refused before any request, which the server's empty comment list
        // then confirms.
        click(detail, R.id.btn_publish);
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast()); // nothing sent
        assertEquals(0, article(302).getAsJsonArray("comments").size());
        ((EditText) view(detail, R.id.et_comment)).setText("谢谢医生");
        click(detail, R.id.btn_publish);
        // A published comment closes the detail screen, so the server is read only after it has
        // answered.
        waitFor(detail::isFinishing);
        JsonObject c = article(302).getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("张三：谢谢医生", c.get("realname").getAsString() + "：" + c.get("contents").getAsString());
    }

    @Test
    public void healthCirclePagesByTen() throws Exception {
        // Twelve older articles are added to the 3 seeded ones; minutes 10 to 21 give them
        // distinct times, with n = 0 the oldest.
        seed(s -> {
            JsonArray a = s.getAsJsonArray("articles");
            for (int n = 0; n < 12; n++) {
                a.add(JsonParser.parseString("{authorUid:2001,createTime:'2015-05-01 08:" + (10 + n) + "',title:'旧文" + n + "'}"));
            }
        });
        MedicalCircleActivity_ circle = start(MedicalCircleActivity_.class);
        ListView lv = view(circle, R.id.lv_health_circle);
        // The first page holds 10 rows; after the footer click all 15 articles (3 + 12) are
        // listed.
        waitFor(() -> rows(lv) == 10);
        footer(lv).performClick();
        waitFor(() -> rows(lv) == 15);
        // Position 0 is the header, so position 15 is the fifteenth article, the last and oldest
        // one, which is the article added with n = 0.
        assertEquals("旧文0", ((HealthList) lv.getItemAtPosition(15)).getTitle());
        assertFalse(footer(lv).hasOnClickListeners()); // the last page turns "load more" off
    }

    @Test
    public void unfollowInFollowedDoctorsReloadsTheFeed() throws Exception {
        MedicalCircleActivity_ circle = start(MedicalCircleActivity_.class);
        // The followed-doctors screen is opened for a result from the health circle and lists one
        // doctor.
        ListView lv = followedFrom(circle);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("王建国", rowText(row, R.id.tv_realname));
        row.findViewById(R.id.btn_cancel).performClick();
        waitForToast("取消关注成功");
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(0, call("/api/relationship/getAttentionList", "token", token).getAsJsonArray("data").size());

        Activity followed = (Activity) lv.getContext();
        click(followed, R.id.tv_back);
        // Leaving after a successful unfollow answers with ISFRESH and isFlag true, which makes
        // the feed clear itself and load again.
        assertEquals(MedicalCircleActivity.ISFRESH, shadowOf(followed).getResultCode());
        assertTrue(shadowOf(followed).getResultIntent().getBooleanExtra("isFlag", false));
        returnTo(circle, followed);
        // The feed is empty at once on return, before its reload brings back 3 rows.
        assertEquals(0, rows(view(circle, R.id.lv_health_circle))); // cleared: the feed asks again
        waitFor(() -> rows(view(circle, R.id.lv_health_circle)) == 3);
    }

    @Test
    public void unfollowRefusedKeepsRowAndFeed() throws Exception {
        MedicalCircleActivity_ circle = start(MedicalCircleActivity_.class);
        ListView lv = followedFrom(circle);
        // The follow is removed directly on the server first, so the app's own removal is refused
        // with the server's message.
        call("/api/relationship/removeAttention", "token", token, "uid", "2001"); // from another device
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_cancel).performClick();
        waitForToast("您还没有关注该医生");
        assertEquals(1, lv.getAdapter().getCount());
        Activity followed = (Activity) lv.getContext();
        followed.onBackPressed();
        // getBooleanExtra defaults to true here, so reading false proves the screen set isFlag to
        // false explicitly.
        assertFalse(shadowOf(followed).getResultIntent().getBooleanExtra("isFlag", true));
        returnTo(circle, followed);
        assertEquals(3, rows(view(circle, R.id.lv_health_circle))); // not reloaded
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pullToRefreshEmptiesTheListAtOnceAndReloadsIt() throws Exception {
        // Each entry is {screen, list id, row count after loading}; the same pull-to-refresh rule
        // is checked on all four lists.
        Object[][] screens = {{MedicalCircleActivity_.class, R.id.lv_health_circle, 3}, {MyScheduleActivity_.class, R.id.lv_my_schedule, 1},
                {SystemMsgActivity_.class, R.id.lv_system_msg, 1}, {DoctorPlanActivity_.class, R.id.lv_doctor_plan, 2}};
        for (Object[] s : screens) {
            ListView lv = view(start((Class<Activity>) s[0]), (Integer) s[1]);
            waitFor(() -> rows(lv) == (Integer) s[2]);
            pull(lv);
            assertEquals(0, rows(lv));
            assertEquals(lv.getAdapter().getCount(), lv.getCount()); // told before the answer: no stale rows to lay out or tap
            waitFor(() -> rows(lv) == (Integer) s[2]);
        }
    }

    @Test
    public void vipTermsReachThePageAsText() throws Exception {
        // The terms hold HTML plus "%", "#" and "?", characters that have meaning in URLs, so the
        // check shows they reach the WebView unchanged as data with UTF-8 encoding.
        String terms = "<p>医生拒绝时100%退回 #3 可以吗?</p>";
        seed(s -> s.getAsJsonObject("agreements").addProperty("3", terms));
        WebView web = view(start(ServiceStateActivity_.class), R.id.wv_service_state);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals(terms + " UTF-8", shadowOf(web).getLastLoadDataWithBaseURL().data + " " + shadowOf(web).getLastLoadDataWithBaseURL().encoding);
    }

    @Test
    public void myScheduleShowsDatesHalfDaysAndToday() throws Exception {
        // Adds one future entry at 14:00 for the seeded patient, which should show as an afternoon
        // row.
        seed(s -> s.getAsJsonArray("schedules").add(JsonParser.parseString("{uid:1001,dateTime:'2030-01-07',partTime:'14:00'}")));
        MyScheduleActivity_ schedule = start(MyScheduleActivity_.class, fromMineTab(R.id.ll_my_schedule));
        ListView lv = view(schedule, R.id.lv_my_schedule);
        waitFor(() -> rows(lv) == 2);
        // Position 0 is the header; row 1 is the seeded entry for today and row 2 the added future
        // one.
        View today = lv.getAdapter().getView(1, null, lv), later = lv.getAdapter().getView(2, null, lv);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), rowText(today, R.id.tv_date));
        assertEquals("上午 09:30 复诊：王建国医生（心血管内科）", rowText(today, R.id.tv_noon) + " " + rowText(today, R.id.tv_time)
                + " " + rowText(today, R.id.tv_content));
        assertEquals("2030-01-07 周一 下午", rowText(later, R.id.tv_date) + " " + rowText(later, R.id.tv_week) + " " + rowText(later, R.id.tv_noon));
        // centre reads the middle pixel of each marker's bitmap background; two non-bitmap
        // backgrounds both give 0 and would make this check fail.
        assertNotEquals(centre(today.findViewById(R.id.iv_point).getBackground()),
                centre(later.findViewById(R.id.iv_point).getBackground())); // today's marker differs
    }

    @Test
    public void myCoinsAndARecordsDetail() throws Exception {
        MyDoctorIconActivity_ coins = start(MyDoctorIconActivity_.class, fromMineTab(R.id.ll_my_medicine_coin));
        waitFor(() -> "200".equals(text(coins, R.id.tv_now_integral)) && rows(view(coins, R.id.lv_recharge)) == 1);
        // Row 0 is the header, so row 1 is the single seeded recharge record.
        clickRow(coins, R.id.lv_recharge, 1);
        DealDetailActivity_ deal = start(DealDetailActivity_.class, nextStarted());
        assertEquals("+200医币", text(deal, R.id.tv_money));
        assertEquals("医币充值 充值成功 2015-06-01 12:00",
                text(deal, R.id.tv_note) + " " + text(deal, R.id.tv_now_state) + " " + text(deal, R.id.tv_deal_time));
    }

    @Test
    public void rechargeUnpaidAddsNoCoins() throws Exception {
        MyDoctorIconActivity_ coins = start(MyDoctorIconActivity_.class);
        waitFor(() -> "200".equals(text(coins, R.id.tv_now_integral)));
        PennantActivity_ pay = toPayment(coins, "50");
        assertEquals("医币充值 50元", text(pay, R.id.tv_doctor_name) + " " + text(pay, R.id.tv_yuan));
        // The payment screen offers 3 payment types.
        assertEquals(3, rows(view(pay, R.id.lv_recharge_type)));
        click(pay, R.id.btn_pay);
        // With payment left unpaid the screen stays open and the server balance is still 200.
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertEquals("200", call("/api/purse/getMyHcoinLeft", "token", token).getAsJsonObject("data").get("hcoin").getAsString());
        // The payment screen is closed by hand, and its result, returned to the recharge screen,
        // closes that too without result code 1.
        pay.finish();
        returnTo(recharge, pay);
        assertTrue(recharge.isFinishing());
        assertNotEquals(1, shadowOf(recharge).getResultCode());
    }

    @Test
    public void rechargePaidReloadsBalanceAndRecords() throws Exception {
        MyDoctorIconActivity_ coins = start(MyDoctorIconActivity_.class);
        waitFor(() -> "200".equals(text(coins, R.id.tv_now_integral)) && rows(view(coins, R.id.lv_recharge)) == 1);
        PennantActivity_ pay = toPayment(coins, "50");
        clickRow(pay, R.id.lv_recharge_type, 1); // 微信支付
        // Payment is forced to succeed only after the payment type is picked, so the click on
        // btn_pay completes it.
        PayService.setPaidForTest(true);
        click(pay, R.id.btn_pay);
        returnTo(recharge, pay);
        assertEquals(1, shadowOf(recharge).getResultCode());
        // The balance changes on the server between paying and returning, so the value 152 shows
        // the coins screen reloads its balance from the server instead of adding the paid amount
        // itself.
        call("/api/purse/giveBannerToDoctor", "token", token, "doctorUid", "2001", "amount", "1"); // the balance moves meanwhile
        returnTo(coins, recharge);
        waitFor(() -> "152".equals(text(coins, R.id.tv_now_integral)) && rows(view(coins, R.id.lv_recharge)) == 2);
        // Row 0 is the header, so row 1 is the newest record.
        clickRow(coins, R.id.lv_recharge, 1); // newest first, a spending: no "+"
        assertEquals("-48医币", text(start(DealDetailActivity_.class, nextStarted()), R.id.tv_money));
    }

    @Test
    public void messageReminderPrefsReachTheChatService() throws Exception {
        SettingsActivity_ settings = start(SettingsActivity_.class, fromMineTab(R.id.ll_setting));
        click(settings, R.id.ll_message_reminder);
        SettingActivity_ reminder = start(SettingActivity_.class, nextStarted());
        assertTrue(((CheckBox) view(reminder, R.id.cb_ring)).isChecked() && ((CheckBox) view(reminder, R.id.cb_shake)).isChecked());
        // Ring is turned off, and shake is clicked twice so it ends checked again; the chat
        // service must read these saved choices when it starts.
        click(reminder, R.id.cb_ring);
        click(reminder, R.id.cb_shake);
        click(reminder, R.id.cb_shake);
        startChatService();
        assertFalse(EMChatManager.getInstance().getChatOptions().getNoticedBySound());
        assertTrue(EMChatManager.getInstance().getChatOptions().getNoticedByVibrate());
    }

    @Test
    public void shareToWechatMomentsAndQQ() throws Exception {
        Intent popup = fromMineTab(R.id.ll_share);
        // Each entry is {button on the share popup, platform name}; one popup intent is reused to
        // open a fresh popup per platform.
        Object[][] ways = {{R.id.ll_wechat, Wechat.NAME}, {R.id.ll_friend, WechatMoments.NAME}, {R.id.ll_qq, QQ.NAME}};
        for (Object[] way : ways) {
            Platform platform = ShareSDK.getPlatform((String) way[1]);
            // The platform's previous share params are kept so the check below proves this click
            // made a new share.
            Platform.ShareParams before = platform.getLastShareParams();
            SelectPopupWindowActivity_ share = start(SelectPopupWindowActivity_.class, popup);
            // Toasts are cleared per platform, so the count of 1 below is the toasts of this share
            // only.
            ShadowToast.reset();
            click(share, (Integer) way[0]);
            assertNotSame(before, platform.getLastShareParams());
            assertEquals(app().getString(R.string.share_content), platform.getLastShareParams().getText());
            waitForToast("分享成功");
            assertEquals(1, ShadowToast.shownToastCount()); // once
        }
    }

    @Test
    public void appDownloadShowsBothQrCodes() throws Exception {
        APPDownloadActivity_ download = start(APPDownloadActivity_.class, fromMineTab(R.id.ll_app_download));
        String texts = "";
        List<Bitmap> codes = new ArrayList<>();
        // Walks every view of the window, joining all texts with "|" and collecting each image
        // view's bitmap.
        for (View v : allViews(download.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof TextView) texts += ((TextView) v).getText() + "|";
            if (v instanceof ImageView) codes.add(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap());
        }
        assertTrue(texts, texts.contains(app().getString(R.string.android_sweep)) && texts.contains(app().getString(R.string.ios_sweep)));
        assertEquals(2, codes.size());
        // The two QR bitmaps must differ, one for each platform named in the texts.
        assertFalse(codes.get(0).sameAs(codes.get(1)));
    }

    @Test
    public void noticeDotFollowsNewAndReadNotices() throws Exception {
        MainActivity_ main = main().get(); // the seeded patient has one unread notice
        // The unread notice is only known once the saved flag has_new_notice turns true.
        waitFor(() -> app().getSharedPreferences(Settings.preferencesName, Context.MODE_PRIVATE).getBoolean("has_new_notice", false));
        click(main, R.id.fl_mine);
        View dot = mineTab(main).findViewById(R.id.iv_notices);
        assertEquals(View.VISIBLE, dot.getVisibility());

        click(main, R.id.fl_doctor);
        click(main, R.id.iv_msg);
        // Reading the notices hides the Mine tab's dot even though the doctor tab is showing.
        start(SystemMsgActivity_.class, nextStarted()); // the notices are read
        assertEquals(View.GONE, dot.getVisibility());

        startChatService();
        // A system tip delivered through the chat service turns the dot on again.
        EMPeer.deliverSystemTip(14, EMPeer.attrs("title", "新版本上线")); // while the doctor tab shows
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
    }

    @Test
    public void citySelectIndexesByLetterAndReturnsTheTappedCity() {
        // The current city is passed in the "city" extra and is drawn in red in the list.
        CitySelectActivity city = start(CitySelectActivity.class, new Intent(app(), CitySelectActivity.class).putExtra("city", "杭州市"));
        ListView lv = view(city, R.id.lv_city);
        // Cities are sorted by the first letter of their pinyin: B, G, H, N, S, S, X, Z.
        String[] sorted = {"北京市", "广州市", "杭州市", "宁波市", "上海市", "深圳市", "香港特别行政区", "珠海市"};
        for (int n = 0; n < sorted.length; n++) assertEquals(sorted[n], ((City) lv.getItemAtPosition(n)).getCityName());
        View hangzhou = lv.getAdapter().getView(2, null, lv), shenzhen = lv.getAdapter().getView(5, null, lv);
        assertEquals(Color.RED, ((TextView) hangzhou.findViewById(R.id.name)).getCurrentTextColor());
        assertEquals("H", rowText(hangzhou, R.id.alpha));
        // A letter heading shows only on the first city of each letter; 深圳市 follows 上海市 under S,
        // so its heading is hidden.
        assertEquals(View.GONE, shenzhen.findViewById(R.id.alpha).getVisibility()); // same letter as 上海市
        // The letter overlay is the last TextView added to the window manager.
        TextView overlay = (TextView) ((ShadowWindowManagerImpl) Shadow.extract(city.getSystemService(Context.WINDOW_SERVICE)))
                .getViews().stream().filter(v -> v instanceof TextView).reduce((a, b) -> b).get();
        // On the bar, index 0 is "#" and index n is the nth letter, so 1 is A, for which no city
        // exists, and 19 is S.
        touchLetter(city.findViewById(R.id.mlv_city), 1); // A: no city
        assertNotEquals(View.VISIBLE, overlay.getVisibility());
        touchLetter(city.findViewById(R.id.mlv_city), 19); // S: 上海市, 深圳市
        assertEquals("S", overlay.getVisibility() == View.VISIBLE ? overlay.getText().toString() : null);
        // Tapping position 3 returns that city as the result.
        lv.performItemClick(null, 3, 3);
        assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
        assertEquals("宁波市", shadowOf(city).getResultIntent().getStringExtra("city"));
    }

    @Test
    public void communicationDetailShowsSampleChatAndMenu() {
        CommunicationDetailActivity_ chat = start(CommunicationDetailActivity_.class);
        ListView lv = view(chat, R.id.lv_communication_detail);
        // The chat list shows 8 sample rows without any server call.
        assertEquals(8, lv.getCount());
        assertEquals("您好，上次拍的片子怎么样？", rowText(lv.getAdapter().getView(0, null, lv), R.id.tv_message2));
        assertEquals(View.VISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_pic).getVisibility());
        View menu = chat.findViewById(R.id.ll_menu);
        int shown = menu.getVisibility();
        click(chat, R.id.iv_menu);
        // The menu button toggles the menu, whichever state it started in.
        assertNotEquals(shown == View.VISIBLE, menu.getVisibility() == View.VISIBLE);
    }

    @Test
    public void myMedicineCoinOpensRecharge() {
        MyMedicineCoinActivity_ coins = start(MyMedicineCoinActivity_.class);
        click(coins, R.id.btn_recharge);
        RechargeActivity_ r = start(RechargeActivity_.class, nextStarted());
        click(r, R.id.btn_payment);
        // The payment button only shows a toast.
        assertEquals("支付", ShadowToast.getTextOfLatestToast());
        click(r, R.id.tv_back);
        assertTrue(r.isFinishing());
    }

    // ---- helpers ----

    private void restart(String seed) throws Exception {
        // Restarting the server invalidates the old session, so a new token is read from a fresh
        // login.
        restartServer(seed);
        token = loggedIn().get("token").getAsString();
    }

    /** Restarts the server from the seed with a change. */
    private void seed(Consumer<JsonObject> change) throws Exception {
        // Gson's parseString is lenient, so callers can write the unquoted keys and single quotes
        // used in the changes; the edited seed goes to a temp file, leaving the shared seed file
        // unchanged.
        JsonObject s = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(s);
        Path f = Files.createTempFile("seed", ".json");
        Files.write(f, s.toString().getBytes(StandardCharsets.UTF_8));
        restart(f.toString());
    }

    /** Opens the Mine tab of the main screen, clicks a row and gives the screen it starts. */
    private Intent fromMineTab(int row) {
        // Each call builds a new main screen, recorded by main() for teardown.
        MainActivity_ main = main().get();
        click(main, R.id.fl_mine);
        click(main, row);
        return nextStarted();
    }

    private ActivityController<MainActivity_> main() {
        // setup() takes the activity through create, start and resume to a visible state before
        // the controller is recorded.
        mains.add(Robolectric.buildActivity(MainActivity_.class).setup());
        return mains.get(mains.size() - 1);
    }

    /** The Mine tab's own view (its ids repeat in the other tabs). */
    private static View mineTab(MainActivity_ main) {
        // Climbs from a view only the Mine tab holds to the ancestor sitting directly under
        // frame_content, which is that tab's root.
        View v = main.findViewById(R.id.ll_person_info);
        while (((View) v.getParent()).getId() != R.id.frame_content) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Health circle → followed doctors, loaded; gives their list. */
    private static ListView followedFrom(MedicalCircleActivity_ circle) throws Exception {
        // The feed must finish loading before the followed-doctors row is clicked.
        waitFor(() -> rows(view(circle, R.id.lv_health_circle)) == 3);
        click(circle, R.id.ll_attention);
        ListView lv = view(child(circle, AttentionDoctorActivity_.class), R.id.lv_attention);
        waitFor(() -> lv.getCount() == 1);
        return lv;
    }

    /** My coins → recharge (amount) → the payment screen. */
    private PennantActivity_ toPayment(MyDoctorIconActivity_ coins, String amount) {
        // The recharge screen must show the same balance as the coins screen.
        click(coins, R.id.btn_recharge);
        recharge = child(coins, RechargeDoctorIconActivity_.class);
        assertEquals(text(coins, R.id.tv_now_integral), text(recharge, R.id.tv_doctor_icon));
        click(recharge, R.id.btn_now_recharge);
        // An empty amount is refused with a toast and starts no payment screen.
        assertEquals("充值数量不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(recharge).getNextStartedActivityForResult());
        ((EditText) view(recharge, R.id.et_recharge_count)).setText(amount);
        click(recharge, R.id.btn_now_recharge);
        PennantActivity_ pay = child(recharge, PennantActivity_.class);
        // The payment screen gets isModify true and the typed amount as the money extra.
        assertTrue(pay.getIntent().getBooleanExtra("isModify", false));
        assertEquals(amount, pay.getIntent().getStringExtra("money"));
        return pay;
    }

    /** Starts MyService (as MainActivity does) and waits for its chat login and contact sync. */
    private static void startChatService() throws Exception {
        // Sets the same stored password value that StartTest expects after a real login, which the
        // service uses for its chat login.
        Settings.setPwd("e10adc3949ba59abbe56e057f20f883e");
        // startCommand uses flags 0 and start id 1; the wait ends when contact 2001 has been saved
        // to the local database by the contact sync.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        waitFor(() -> new Select().from(Contact.class).where("uid=?", "2001").executeSingle() != null);
    }

    private JsonObject article(int id) throws Exception {
        return call("/api/health/getArticleDetail", "token", token, "healthArticleId", "" + id).getAsJsonObject("data");
    }

    /** Starts the screen the caller started for a result. */
    private static <T extends Activity> T child(Activity caller, Class<T> cls) {
        // Takes the next for-result start of the caller, checks it targets the expected screen and
        // starts that screen from the same intent.
        ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        return start(cls, r.intent);
    }

    /** Hands the finished child's result back to the caller, as the system does. */
    private static void returnTo(Activity caller, Activity child) {
        assertTrue(child.isFinishing());
        // The child's own intent is passed as the request, which lets Robolectric match it to the
        // request code the caller used.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Pulls the list down past its header and lets go: a pull-to-refresh. */
    private static void pull(ListView lv) {
        // Down at the top, a move 600 px lower and a release there: far enough past the header to
        // trigger a refresh.
        lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
        lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 600, 0));
        lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 600, 0));
    }

    /** Touches the letter bar "#", "A".."Z" at letter {@code n}. */
    private static void touchLetter(View bar, int n) {
        // The bar is split into 27 equal slots and y is the middle of slot n; with a height of
        // 540, n = 19 gives 540 × 19.5 / 27 = 390.
        float y = bar.getHeight() * (n + 0.5f) / 27;
        // A zero-height bar would give y = 0 and touch only the first slot, so the bar must have
        // been laid out.
        assertTrue(y > 0);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
    }

    private static List<View> allViews(View v, List<View> out) {
        out.add(v);
        // Depth-first, parent before children; views that are not ViewGroups add only themselves.
        for (int n = 0; v instanceof ViewGroup && n < ((ViewGroup) v).getChildCount(); n++) {
            allViews(((ViewGroup) v).getChildAt(n), out);
        }
        return out;
    }

    private static void clickRow(Activity a, int listId, int position) {
        ((ListView) view(a, listId)).performItemClick(null, position, position);
        // Idling the main looper runs whatever the click posted, such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rows of a list without its header and footer. */
    private static int rows(ListView lv) {
        // Headers and footers wrap the adapter in a HeaderViewListAdapter, so the wrapped
        // adapter's count is only the data rows; no adapter gives 0.
        if (lv.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter h = (HeaderViewListAdapter) lv.getAdapter();
            return h.getWrappedAdapter() == null ? 0 : h.getWrappedAdapter().getCount();
        }
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    private static View footer(ListView lv) {
        // The last adapter position is the footer when the list has one.
        return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
    }

    private static <V extends View> V view(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int centre(Drawable d) {
        if (!(d instanceof BitmapDrawable)) {
            // A non-bitmap background has no pixels to read, so it counts as 0.
            return 0;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
