package com.cyvevio.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevio.patient.ui.ChooseCityActivity_;
import com.cyvevio.patient.ui.ChooseOfficesActivity_;
import com.cyvevio.patient.ui.ChooseProvinceActivity_;
import com.cyvevio.patient.ui.MainActivity_;
import com.cyvevio.patient.ui.PersonInfoActivity_;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import cn.madeapps.android.library.movingdoctor.entity.Contact;
import com.activeandroid.query.Select;
import android.content.Context;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import cn.madeapps.android.library.movingdoctor.entity.City;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import com.cyvevio.patient.service.MyService;
import com.cyvevio.patient.ui.APPDownloadActivity_;
import com.cyvevio.patient.ui.CitySelectActivity;
import com.cyvevio.patient.ui.CommunicationDetailActivity_;
import com.cyvevio.patient.ui.MyMedicineCoinActivity_;
import com.cyvevio.patient.ui.RechargeActivity_;
import com.cyvevio.patient.ui.SelectPopupWindowActivity_;
import com.cyvevio.patient.ui.SettingActivity_;
import com.cyvevio.patient.ui.SettingsActivity_;
import com.cyvevio.patient.ui.SystemMsgActivity_;
import com.cyvevio.patient.utils.Settings;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMPeer;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import com.cyvevio.patient.ui.DealDetailActivity_;
import com.cyvevio.patient.ui.MyDoctorIconActivity_;
import com.cyvevio.patient.ui.PennantActivity_;
import com.cyvevio.patient.ui.RechargeDoctorIconActivity_;
import org.junit.After;
import payment.PayService;
import static org.junit.Assert.assertNull;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import cn.madeapps.android.library.movingdoctor.entity.HealthList;
import cn.madeapps.android.library.movingdoctor.widget.XListView;
import com.cyvevio.patient.ui.AttentionDoctorActivity_;
import com.cyvevio.patient.ui.MedicalCircleActivity_;
import com.cyvevio.patient.ui.MedicalCircleDetailActivity_;
import com.cyvevio.patient.ui.MyScheduleActivity_;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import org.robolectric.shadows.ShadowToast;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Consumer;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the Mine tab and what it opens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest extends AppTestCase {

    private String token;

    /** Each test starts from the seed. */
    @Before
    public void freshServer() throws Exception {
        restart("stubs/seed.json");
        EMPeer.reset();
    }

    @After
    public void unpaid() {
        PayService.setPaidForTest(false);
    }

    @Test
    public void profileEditWithAvatarIsSavedAndShownOnMineTab() throws Exception {
        ActivityController<MainActivity_> mainCtl = Robolectric.buildActivity(MainActivity_.class).setup();
        MainActivity_ main = mainCtl.get();
        click(main, R.id.fl_mine);
        click(main, R.id.ll_person_info);
        PersonInfoActivity_ info = start(PersonInfoActivity_.class, nextStarted());
        EditText name = view(info, R.id.et_realname);
        waitFor(() -> "张三".equals(name.getText().toString()));
        assertEquals("13800000000", text(info, R.id.et_mobile));
        assertEquals("北京市", text(info, R.id.tv_city));

        name.setText("张三丰");
        click(info, R.id.et_sex);
        shadowOf(latestAlert()).clickOnItem(1);
        ((EditText) info.findViewById(R.id.et_age)).setText("40");

        click(info, R.id.ll_birthplace);
        ChooseProvinceActivity_ province = child(info, ChooseProvinceActivity_.class);
        clickRow(province, R.id.lv_province, 3); // 浙江省
        ChooseCityActivity_ city = child(province, ChooseCityActivity_.class);
        clickRow(city, R.id.lv_city, 0); // 杭州市
        returnTo(province, city);
        returnTo(info, province);
        assertEquals("浙江省", text(info, R.id.tv_province));
        assertEquals("杭州市", text(info, R.id.tv_city));

        click(info, R.id.et_office);
        ChooseOfficesActivity_ offices = child(info, ChooseOfficesActivity_.class);
        waitFor(() -> ((ListView) offices.findViewById(R.id.lv_office)).getCount() == 4);
        clickRow(offices, R.id.lv_office, 1); // 外科
        ChooseOfficesActivity_ sub = child(offices, ChooseOfficesActivity_.class);
        waitFor(() -> ((ListView) sub.findViewById(R.id.lv_office)).getCount() == 2);
        clickRow(sub, R.id.lv_office, 0); // 骨科
        returnTo(offices, sub);
        returnTo(info, offices);
        assertEquals("骨科", text(info, R.id.et_office));

        click(info, R.id.iv_headurl);
        shadowOf(latestAlert()).clickOnItem(1); // 从相册选择
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Bitmap face = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(0, 160, 80));
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", face));
        Dialog uploading = ShadowDialog.getLatestDialog();
        waitFor(() -> !uploading.isShowing());

        click(info, R.id.btn_verify);
        waitFor(info::isFinishing);
        JsonObject p = call("/api/user/profile", "token", token).getAsJsonObject("data");
        assertEquals("张三丰", p.get("realname").getAsString());
        assertEquals(0, p.get("sex").getAsInt());
        assertEquals(40, p.get("age").getAsInt());
        assertEquals("浙江省", p.get("province").getAsString());
        assertEquals("杭州市", p.get("city").getAsString());
        assertEquals("骨科", p.get("office").getAsString());
        String head = p.get("headUrl").getAsString();
        assertTrue(head, head.contains("/upload/img/"));

        mainCtl.pause().resume();
        ImageView mineHead = (ImageView) mineTab(main).findViewById(R.id.iv_headurl);
        waitFor(() -> near(centre(mineHead.getDrawable()), Color.rgb(0, 160, 80)));
    }

    @Test
    public void healthCircleArticleLikeOnceAndComment() throws Exception {
        MedicalCircleActivity_ circle = start(MedicalCircleActivity_.class, fromMineTab(R.id.ll_health_circle));
        waitFor(() -> rows(view(circle, R.id.lv_health_circle)) == 3);
        clickRow(circle, R.id.lv_health_circle, 2); // header + 302 孩子发烧怎么办
        Intent i = nextStarted();
        assertEquals(MedicalCircleDetailActivity_.class.getName(), i.getComponent().getClassName());
        assertEquals(302, i.getIntExtra("healthArticleId", 0));
        MedicalCircleDetailActivity_ detail = start(MedicalCircleDetailActivity_.class, i);
        waitFor(() -> "孩子发烧怎么办".equals(text(detail, R.id.tv_title)));
        assertEquals("李秀英", text(detail, R.id.tv_realname));

        click(detail, R.id.tv_praise);
        waitForToast("点赞成功");
        click(detail, R.id.tv_praise);
        waitForToast("您已点赞过，不可重复点击");
        assertEquals(1, article(302).get("upCount").getAsInt());

        click(detail, R.id.tv_comment);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_publish).getVisibility());
        ((EditText) view(detail, R.id.et_comment)).setText("谢谢医生");
        click(detail, R.id.btn_publish);
        waitFor(detail::isFinishing);
        JsonObject c = article(302).getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("谢谢医生", c.get("contents").getAsString());
        assertEquals("张三", c.get("realname").getAsString());
    }

    @Test
    public void emptyCommentIsRefusedWithoutRequest() throws Exception {
        MedicalCircleDetailActivity_ detail = start(MedicalCircleDetailActivity_.class,
                new Intent(app(), MedicalCircleDetailActivity_.class).putExtra("healthArticleId", 301));
        click(detail, R.id.tv_comment);
        click(detail, R.id.btn_publish);
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        assertEquals(0, article(301).getAsJsonArray("comments").size());
    }

    @Test
    public void healthCirclePagesByTen() throws Exception {
        seed(s -> {
            JsonArray a = s.getAsJsonArray("articles");
            for (int n = 0; n < 12; n++) {
                JsonObject o = new JsonObject();
                o.addProperty("authorUid", 2001);
                o.addProperty("createTime", "2015-05-01 08:" + (10 + n));
                o.addProperty("title", "旧文" + n);
                o.addProperty("contents", "内容" + n);
                a.add(o);
            }
        });
        MedicalCircleActivity_ circle = start(MedicalCircleActivity_.class);
        XListView lv = view(circle, R.id.lv_health_circle);
        waitFor(() -> rows(lv) == 10);
        footer(lv).performClick();
        waitFor(() -> rows(lv) == 15);
        assertEquals("旧文0", ((HealthList) lv.getItemAtPosition(15)).getTitle());
        assertFalse(footer(lv).hasOnClickListeners()); // the last page turns "load more" off
    }

    @Test
    public void unfollowInFollowedDoctorsReloadsTheFeed() throws Exception {
        MedicalCircleActivity_ circle = start(MedicalCircleActivity_.class);
        waitFor(() -> rows(view(circle, R.id.lv_health_circle)) == 3);
        click(circle, R.id.ll_attention);
        AttentionDoctorActivity_ followed = child(circle, AttentionDoctorActivity_.class);
        ListView lv = view(followed, R.id.lv_attention);
        waitFor(() -> lv.getCount() == 1);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("王建国", ((TextView) row.findViewById(R.id.tv_realname)).getText().toString());
        row.findViewById(R.id.btn_cancel).performClick();
        waitForToast("取消关注成功");
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(0, call("/api/relationship/getAttentionList", "token", token).getAsJsonArray("data").size());

        click(followed, R.id.tv_back);
        assertEquals(1, shadowOf(followed).getResultCode());
        assertTrue(shadowOf(followed).getResultIntent().getBooleanExtra("isFlag", false));
        returnTo(circle, followed);
        assertEquals(0, rows(view(circle, R.id.lv_health_circle))); // cleared: the feed asks again
        waitFor(() -> rows(view(circle, R.id.lv_health_circle)) == 3);
    }

    @Test
    public void followedDoctorsBackWithoutChangeKeepsFeed() throws Exception {
        MedicalCircleActivity_ circle = start(MedicalCircleActivity_.class);
        waitFor(() -> rows(view(circle, R.id.lv_health_circle)) == 3);
        click(circle, R.id.ll_attention);
        AttentionDoctorActivity_ followed = child(circle, AttentionDoctorActivity_.class);
        waitFor(() -> ((ListView) view(followed, R.id.lv_attention)).getCount() == 1);
        followed.onBackPressed();
        assertFalse(shadowOf(followed).getResultIntent().getBooleanExtra("isFlag", true));
        returnTo(circle, followed);
        assertEquals(3, rows(view(circle, R.id.lv_health_circle)));
    }

    @Test
    public void unfollowRefusedByServerKeepsRow() throws Exception {
        AttentionDoctorActivity_ followed = start(AttentionDoctorActivity_.class);
        ListView lv = view(followed, R.id.lv_attention);
        waitFor(() -> lv.getCount() == 1);
        call("/api/relationship/removeAttention", "token", token, "uid", "2001"); // from another device
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_cancel).performClick();
        waitForToast("您还没有关注该医生");
        assertEquals(1, lv.getAdapter().getCount());
        click(followed, R.id.tv_back);
        assertFalse(shadowOf(followed).getResultIntent().getBooleanExtra("isFlag", true));
    }

    @Test
    public void myScheduleShowsTodaysMorningEntry() throws Exception {
        MyScheduleActivity_ schedule = start(MyScheduleActivity_.class, fromMineTab(R.id.ll_my_schedule));
        XListView lv = view(schedule, R.id.lv_my_schedule);
        waitFor(() -> rows(lv) == 1);
        View row = lv.getAdapter().getView(1, null, lv);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, rowText(row, R.id.tv_date));
        assertEquals(new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1],
                rowText(row, R.id.tv_week));
        assertEquals("上午", rowText(row, R.id.tv_noon));
        assertEquals("09:30", rowText(row, R.id.tv_time));
        assertEquals("复诊：王建国医生（心血管内科）", rowText(row, R.id.tv_content));
    }

    @Test
    public void scheduleAfternoonAndOtherDays() throws Exception {
        seed(s -> {
            JsonObject o = new JsonObject();
            o.addProperty("uid", 1001);
            o.addProperty("dateTime", "2030-01-07");
            o.addProperty("partTime", "14:00");
            o.addProperty("remark", "复查");
            s.getAsJsonArray("schedules").add(o);
        });
        MyScheduleActivity_ schedule = start(MyScheduleActivity_.class);
        XListView lv = view(schedule, R.id.lv_my_schedule);
        waitFor(() -> rows(lv) == 2);
        View today = lv.getAdapter().getView(1, null, lv), later = lv.getAdapter().getView(2, null, lv);
        assertEquals("2030-01-07", rowText(later, R.id.tv_date));
        assertEquals("周一", rowText(later, R.id.tv_week));
        assertEquals("下午", rowText(later, R.id.tv_noon));
        assertNotEquals(centre(today.findViewById(R.id.iv_point).getBackground()),
                centre(later.findViewById(R.id.iv_point).getBackground())); // today's marker differs
    }

    @Test
    public void myCoinsAndARecordsDetail() throws Exception {
        MyDoctorIconActivity_ coins = start(MyDoctorIconActivity_.class, fromMineTab(R.id.ll_my_medicine_coin));
        waitFor(() -> "200".equals(text(coins, R.id.tv_now_integral)) && rows(view(coins, R.id.lv_recharge)) == 1);
        clickRow(coins, R.id.lv_recharge, 1);
        Intent i = nextStarted();
        assertEquals(DealDetailActivity_.class.getName(), i.getComponent().getClassName());
        DealDetailActivity_ deal = start(DealDetailActivity_.class, i);
        assertEquals("+200医币", text(deal, R.id.tv_money));
        assertEquals("医币充值", text(deal, R.id.tv_note));
        assertEquals("充值成功", text(deal, R.id.tv_now_state));
        assertEquals("2015-06-01 12:00", text(deal, R.id.tv_deal_time));
    }

    @Test
    public void spentCoinsShowWithoutPlus() throws Exception {
        call("/api/purse/giveBannerToDoctor", "token", token, "doctorUid", "2001", "amount", "1");
        MyDoctorIconActivity_ coins = start(MyDoctorIconActivity_.class);
        waitFor(() -> "152".equals(text(coins, R.id.tv_now_integral)) && rows(view(coins, R.id.lv_recharge)) == 2);
        clickRow(coins, R.id.lv_recharge, 1); // newest first
        DealDetailActivity_ deal = start(DealDetailActivity_.class, nextStarted());
        assertEquals("-48医币", text(deal, R.id.tv_money));
    }

    @Test
    public void rechargeUnpaidAddsNoCoins() throws Exception {
        MyDoctorIconActivity_ coins = start(MyDoctorIconActivity_.class);
        waitFor(() -> "200".equals(text(coins, R.id.tv_now_integral)));
        PennantActivity_ pay = toPayment(coins, "50");
        assertEquals("医币充值", text(pay, R.id.tv_doctor_name));
        assertEquals("50元", text(pay, R.id.tv_yuan));
        assertEquals(3, rows(view(pay, R.id.lv_recharge_type)));
        click(pay, R.id.btn_pay);
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertEquals("200", call("/api/purse/getMyHcoinLeft", "token", token).getAsJsonObject("data").get("hcoin").getAsString());
        pay.finish();
        returnTo(lastRecharge, pay);
        assertTrue(lastRecharge.isFinishing());
        assertNotEquals(1, shadowOf(lastRecharge).getResultCode());
    }

    @Test
    public void rechargePaidReloadsBalanceAndRecords() throws Exception {
        MyDoctorIconActivity_ coins = start(MyDoctorIconActivity_.class);
        waitFor(() -> "200".equals(text(coins, R.id.tv_now_integral)) && rows(view(coins, R.id.lv_recharge)) == 1);
        PennantActivity_ pay = toPayment(coins, "50");
        clickRow(pay, R.id.lv_recharge_type, 1); // 微信支付
        PayService.setPaidForTest(true);
        click(pay, R.id.btn_pay);
        assertTrue(pay.isFinishing());
        assertEquals(1, shadowOf(pay).getResultCode());
        returnTo(lastRecharge, pay);
        assertEquals(1, shadowOf(lastRecharge).getResultCode());
        call("/api/purse/giveBannerToDoctor", "token", token, "doctorUid", "2001", "amount", "1"); // the balance moves meanwhile
        returnTo(coins, lastRecharge);
        waitFor(() -> "152".equals(text(coins, R.id.tv_now_integral)) && rows(view(coins, R.id.lv_recharge)) == 2);
    }

    @Test
    public void rechargeNeedsAnAmount() throws Exception {
        RechargeDoctorIconActivity_ recharge = start(RechargeDoctorIconActivity_.class,
                new Intent(app(), RechargeDoctorIconActivity_.class).putExtra("icon", "200"));
        click(recharge, R.id.btn_now_recharge);
        assertEquals("充值数量不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(recharge).getNextStartedActivityForResult());
    }

    @Test
    public void messageReminderPrefsReachTheChatService() throws Exception {
        SettingsActivity_ settings = start(SettingsActivity_.class, fromMineTab(R.id.ll_setting));
        click(settings, R.id.ll_message_reminder);
        Intent i = nextStarted();
        assertEquals(SettingActivity_.class.getName(), i.getComponent().getClassName());
        SettingActivity_ reminder = start(SettingActivity_.class, i);
        CheckBox ring = view(reminder, R.id.cb_ring), shake = view(reminder, R.id.cb_shake);
        assertTrue(ring.isChecked() && shake.isChecked());
        click(reminder, R.id.cb_ring);
        click(reminder, R.id.cb_shake);
        click(reminder, R.id.cb_shake);

        SettingActivity_ again = start(SettingActivity_.class);
        assertFalse(((CheckBox) view(again, R.id.cb_ring)).isChecked());
        assertTrue(((CheckBox) view(again, R.id.cb_shake)).isChecked());
        startChatService();
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        assertFalse(options.getNoticedBySound());
        assertTrue(options.getNoticedByVibrate());
    }

    @Test
    public void shareToWechatMomentsAndQQ() throws Exception {
        Intent popup = fromMineTab(R.id.ll_share);
        assertEquals(SelectPopupWindowActivity_.class.getName(), popup.getComponent().getClassName());
        Object[][] ways = {{R.id.ll_wechat, Wechat.NAME}, {R.id.ll_friend, WechatMoments.NAME}, {R.id.ll_qq, QQ.NAME}};
        for (Object[] way : ways) {
            Platform platform = ShareSDK.getPlatform((String) way[1]);
            Platform.ShareParams before = platform.getLastShareParams();
            SelectPopupWindowActivity_ share = start(SelectPopupWindowActivity_.class, popup);
            ShadowToast.reset();
            click(share, (Integer) way[0]);
            assertTrue(share.isFinishing());
            assertNotSame(before, platform.getLastShareParams());
            assertEquals(app().getString(R.string.share_content), platform.getLastShareParams().getText());
            waitForToast("分享成功");
        }
    }

    @Test
    public void cancelSharesNothing() {
        Platform.ShareParams before = ShareSDK.getPlatform(Wechat.NAME).getLastShareParams();
        SelectPopupWindowActivity_ share = start(SelectPopupWindowActivity_.class);
        click(share, R.id.btn_cancel);
        assertTrue(share.isFinishing());
        assertSame(before, ShareSDK.getPlatform(Wechat.NAME).getLastShareParams());
    }

    @Test
    public void appDownloadShowsBothQrCodes() throws Exception {
        Intent i = fromMineTab(R.id.ll_app_download);
        assertEquals(APPDownloadActivity_.class.getName(), i.getComponent().getClassName());
        APPDownloadActivity_ download = start(APPDownloadActivity_.class, i);
        List<String> texts = new ArrayList<>();
        List<ImageView> codes = new ArrayList<>();
        collect(download.getWindow().getDecorView(), texts, codes);
        assertTrue(texts.contains(app().getString(R.string.android_sweep)));
        assertTrue(texts.contains(app().getString(R.string.ios_sweep)));
        assertEquals(2, codes.size());
        assertFalse(((BitmapDrawable) codes.get(0).getDrawable()).getBitmap().sameAs(((BitmapDrawable) codes.get(1).getDrawable()).getBitmap()));
        click(download, R.id.tv_back);
        assertTrue(download.isFinishing());
    }

    @Test
    public void noticeDotFollowsNewAndReadNotices() throws Exception {
        MainActivity_ main = start(MainActivity_.class);
        click(main, R.id.fl_mine);
        View dot = mineTab(main).findViewById(R.id.iv_notices);
        assertEquals(View.GONE, dot.getVisibility());
        startChatService();
        EMPeer.deliverSystemTip(14, EMPeer.attrs("title", "新版本上线"));
        waitFor(() -> dot.getVisibility() == View.VISIBLE);

        click(main, R.id.fl_doctor);
        click(main, R.id.iv_msg);
        Intent i = nextStarted();
        assertEquals(SystemMsgActivity_.class.getName(), i.getComponent().getClassName());
        start(SystemMsgActivity_.class, i);
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void citySelectReturnsTheTappedCity() {
        CitySelectActivity city = start(CitySelectActivity.class,
                new Intent(app(), CitySelectActivity.class).putExtra("city", "杭州市"));
        ListView lv = view(city, R.id.lv_city);
        String[] sorted = {"北京市", "广州市", "杭州市", "宁波市", "上海市", "深圳市", "香港特别行政区", "珠海市"};
        for (int n = 0; n < sorted.length; n++) {
            assertEquals(sorted[n], ((City) lv.getItemAtPosition(n)).getCityName());
        }
        View hangzhou = lv.getAdapter().getView(2, null, lv), shenzhen = lv.getAdapter().getView(5, null, lv);
        assertEquals(Color.RED, ((TextView) hangzhou.findViewById(R.id.name)).getCurrentTextColor());
        assertEquals("H", rowText(hangzhou, R.id.alpha));
        assertEquals(View.GONE, shenzhen.findViewById(R.id.alpha).getVisibility()); // same letter as 上海市
        lv.performItemClick(null, 3, 3);
        assertTrue(city.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
        assertEquals("宁波市", shadowOf(city).getResultIntent().getStringExtra("city"));
    }

    @Test
    public void citySelectLetterBarShowsTouchedLetter() {
        CitySelectActivity city = start(CitySelectActivity.class,
                new Intent(app(), CitySelectActivity.class).putExtra("city", ""));
        View bar = city.findViewById(R.id.mlv_city);
        TextView overlay = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(city.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof TextView) {
                overlay = (TextView) v;
            }
        }
        touchLetter(bar, 1); // A: no city
        assertNotEquals(View.VISIBLE, overlay.getVisibility());
        touchLetter(bar, 19); // S: 上海市, 深圳市
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("S", overlay.getText().toString());
    }

    @Test
    public void communicationDetailShowsSampleChatAndMenu() {
        CommunicationDetailActivity_ chat = start(CommunicationDetailActivity_.class);
        ListView lv = view(chat, R.id.lv_communication_detail);
        assertEquals(8, lv.getCount());
        View first = lv.getAdapter().getView(0, null, lv), second = lv.getAdapter().getView(1, null, lv);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_me).getVisibility());
        assertEquals("您好，上次拍的片子怎么样？", rowText(first, R.id.tv_message2));
        assertEquals(View.VISIBLE, second.findViewById(R.id.ll_you).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.iv_pic).getVisibility());
        View menu = chat.findViewById(R.id.ll_menu);
        int shown = menu.getVisibility();
        click(chat, R.id.iv_menu);
        assertNotEquals(shown == View.VISIBLE, menu.getVisibility() == View.VISIBLE);
        click(chat, R.id.iv_menu);
        assertEquals(shown, menu.getVisibility());
    }

    @Test
    public void myMedicineCoinOpensRecharge() {
        MyMedicineCoinActivity_ coins = start(MyMedicineCoinActivity_.class);
        click(coins, R.id.btn_recharge);
        Intent i = nextStarted();
        assertEquals(RechargeActivity_.class.getName(), i.getComponent().getClassName());
        RechargeActivity_ recharge = start(RechargeActivity_.class, i);
        click(recharge, R.id.btn_payment);
        assertEquals("支付", ShadowToast.getTextOfLatestToast());
        click(recharge, R.id.btn_cancel);
        assertEquals("取消", ShadowToast.getTextOfLatestToast());
        click(recharge, R.id.tv_back);
        assertTrue(recharge.isFinishing());
    }

    // ---- helpers ----

    private void restart(String seed) throws Exception {
        server.stop();
        server = BackendServer.start(0, seed);
        System.setProperty("movingdoctor.server", server.url());
        token = loggedIn().get("token").getAsString();
    }

    /** Restarts the server from the seed with a change. */
    private void seed(Consumer<JsonObject> change) throws Exception {
        JsonObject s = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(s);
        Path f = Files.createTempFile("seed", ".json");
        Files.write(f, s.toString().getBytes(StandardCharsets.UTF_8));
        restart(f.toString());
    }

    /** Opens the Mine tab of the main screen, clicks a row and gives the screen it starts. */
    private static Intent fromMineTab(int row) {
        MainActivity_ main = start(MainActivity_.class);
        click(main, R.id.fl_mine);
        click(main, row);
        return nextStarted();
    }

    private JsonObject article(int id) throws Exception {
        return call("/api/health/getArticleDetail", "token", token, "healthArticleId", "" + id).getAsJsonObject("data");
    }

    /** Rows of a list without its header and footer. */
    private static int rows(ListView lv) {
        ListAdapter a = lv.getAdapter();
        if (a instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter h = (HeaderViewListAdapter) a;
            return h.getWrappedAdapter() == null ? 0 : h.getWrappedAdapter().getCount();
        }
        return a == null ? 0 : a.getCount();
    }

    private static View footer(ListView lv) {
        return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private RechargeDoctorIconActivity_ lastRecharge;

    /** My coins → recharge (amount) → the payment screen. */
    private PennantActivity_ toPayment(MyDoctorIconActivity_ coins, String amount) {
        click(coins, R.id.btn_recharge);
        lastRecharge = child(coins, RechargeDoctorIconActivity_.class);
        assertEquals(text(coins, R.id.tv_now_integral), text(lastRecharge, R.id.tv_doctor_icon));
        ((EditText) view(lastRecharge, R.id.et_recharge_count)).setText(amount);
        click(lastRecharge, R.id.btn_now_recharge);
        PennantActivity_ pay = child(lastRecharge, PennantActivity_.class);
        assertTrue(pay.getIntent().getBooleanExtra("isModify", false));
        assertEquals(amount, pay.getIntent().getStringExtra("money"));
        return pay;
    }

    /** Starts MyService (as MainActivity does) and waits for its chat login and contact sync. */
    private static void startChatService() throws Exception {
        Settings.setPwd("e10adc3949ba59abbe56e057f20f883e");
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        waitFor(() -> new Select().from(Contact.class).where("uid=?", "2001").executeSingle() != null);
    }

    /** Touches the letter bar "#", "A".."Z" at letter {@code n}. */
    private static void touchLetter(View bar, int n) {
        assertTrue(bar.getHeight() > 0);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * (n + 0.5f) / 27, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, bar.getHeight() * (n + 0.5f) / 27, 0));
    }

    private static void collect(View v, List<String> texts, List<ImageView> images) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ImageView) {
            images.add((ImageView) v);
        } else if (v instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
                collect(((ViewGroup) v).getChildAt(n), texts, images);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V view(Activity a, int id) {
        return (V) a.findViewById(id);
    }

    /** The Mine tab's own view (its ids repeat in the other tabs). */
    private static View mineTab(MainActivity_ main) {
        View v = main.findViewById(R.id.ll_person_info);
        while (((View) v.getParent()).getId() != R.id.frame_content) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickRow(Activity a, int listId, int position) {
        ListView lv = a.findViewById(listId);
        lv.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen the caller started for a result. */
    private static <T extends Activity> T child(Activity caller, Class<T> cls) {
        ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        return start(cls, r.intent);
    }

    /** Hands the finished child's result back to the caller, as the system does. */
    private static void returnTo(Activity caller, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Colours equal but for JPEG's rounding. */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 12;
    }

    private static int centre(Drawable d) {
        if (!(d instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
