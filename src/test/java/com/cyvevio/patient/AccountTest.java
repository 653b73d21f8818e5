/*
 * Robolectric tests that drive the account screens against a test server. Each test types into
 * fields, clicks views and answers dialogs, then checks toasts, the next started intent, the
 * values stored in Settings, and server state read through direct API calls or the login result
 * code (0 means success). Verification codes are taken from server.lastCode after the app or a
 * direct call requests them. Helpers at the end start follow-up screens, run two-level pickers,
 * register patients directly on the server and store a session the way the login screens do.
 */
package com.cyvevio.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevio.patient.ui.AboutActivity_;
import com.cyvevio.patient.ui.AlterPwdActivity_;
import com.cyvevio.patient.ui.ChooseCityActivity_;
import com.cyvevio.patient.ui.ChooseOfficesActivity_;
import com.cyvevio.patient.ui.ChooseProvinceActivity_;
import com.cyvevio.patient.ui.ForgetPwdActivity_;
import com.cyvevio.patient.ui.HelpAndFeedbackActivity_;
import com.cyvevio.patient.ui.IntroduceActivity_;
import com.cyvevio.patient.ui.LoginActivity_;
import com.cyvevio.patient.ui.MainActivity_;
import com.cyvevio.patient.ui.ProtocolActivity_;
import com.cyvevio.patient.ui.RegisterActivity_;
import com.cyvevio.patient.ui.RegisterDetailActivity_;
import com.cyvevio.patient.ui.ServiceStateActivity_;
import com.cyvevio.patient.ui.SettingsActivity_;
import com.cyvevio.patient.utils.Global;
import com.cyvevio.patient.utils.Settings;
import com.easemob.chat.EMChatManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import cn.madeapps.android.library.movingdoctor.utils.MD5Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, complete the profile, reset and change the password, log out, session expiry, text screens. */
public class AccountTest extends AppTestCase {

    /**
     * Full registration path: toggles password visibility, opens the protocol screen, requests a
     * code, registers, and expects the profile step. It then checks the extras passed to that
     * step, that the saved draft was cleared, that a token was stored, and that the server accepts
     * the credentials.
     */
    @Test
    public void registerWithTextCodeLeadsToProfileStep() throws Exception {
        LoginActivity_ login = start(LoginActivity_.class);
        click(login, R.id.btn_register);
        RegisterActivity_ reg = startNext(RegisterActivity_.class);
        type(reg, R.id.et_account, "13900000001", R.id.et_password, "abc123", R.id.et_re_password, "abc123");
        // The first tap on the eye icon removes the password mask and the second tap restores it.
        click(reg, R.id.iv_look);
        assertFalse(((EditText) reg.findViewById(R.id.et_password)).getTransformationMethod() instanceof PasswordTransformationMethod);
        click(reg, R.id.iv_look);
        assertTrue(((EditText) reg.findViewById(R.id.et_password)).getTransformationMethod() instanceof PasswordTransformationMethod);
        click(reg, R.id.tv_protocol);
        // Opening the protocol does not finish the register screen, so the test goes on to use
        // reg.
        assertEquals(ProtocolActivity_.class.getName(), nextStarted().getComponent().getClassName());

        click(reg, R.id.btn_code);
        waitForToast("获取验证码成功");
        type(reg, R.id.et_code, server.lastCode("13900000001"));
        click(reg, R.id.btn_register);
        waitFor(reg::isFinishing);

        Intent detail = nextStarted();
        assertEquals(RegisterDetailActivity_.class.getName(), detail.getComponent().getClassName());
        assertEquals("13900000001", detail.getStringExtra("account"));
        assertEquals("abc123", detail.getStringExtra("password"));
        // After a successful registration, the saved draft's account is empty. Compare
        // registerDraftSurvivesLeavingTheScreen, where leaving without registering keeps it.
        assertEquals("", Settings.getRegInfo().getAcount());
        assertFalse(Settings.getUser().getToken().isEmpty());
        assertEquals(0, login("13900000001", "abc123"));
    }

    /**
     * Fills every profile field and uploads an avatar through gallery and crop. It then expects
     * MainActivity with a stored login and the MD5 of the password. The server profile must hold
     * the entered values, and its headUrl must serve the same bytes as the single new file written
     * to Global.photoPath.
     */
    @Test
    public void completeProfileUploadsAvatarAndReachesMain() throws Exception {
        RegisterDetailActivity_ detail = profileStep("13900000002");

        type(detail, R.id.et_realname, "李四");
        click(detail, R.id.et_sex);
        // Sex item 1 is stored on the server as "0", as the profile check below shows. Item 0 is
        // stored as "1" in profileNeedsNameSexAndPlaceAndTakesDistrictsOfMunicipality.
        shadowOf(dialog()).clickOnItem(1);
        type(detail, R.id.et_age, "30");
        click(detail, R.id.et_birthday);
        AlertDialog dates = dialog();
        ((DatePicker) dates.findViewById(R.id.datepicker)).updateDate(1995, 4, 20);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1995-05-20", text(detail, R.id.et_birthday));

        click(detail, R.id.ll_birthplace);
        pick(detail, ChooseProvinceActivity_.class, 2, ChooseCityActivity_.class, 1); // 广东省 → 深圳市
        assertEquals("广东省", text(detail, R.id.tv_province));
        assertEquals("深圳市", text(detail, R.id.tv_city));

        click(detail, R.id.et_office);
        // Both levels of the office picker use the same activity. A second office pick is
        // appended, which gives "心血管内科,骨科" in the profile.
        pick(detail, ChooseOfficesActivity_.class, 0, ChooseOfficesActivity_.class, 0); // 内科 → 心血管内科
        assertEquals("心血管内科", text(detail, R.id.et_office));
        click(detail, R.id.et_office_three);
        pick(detail, ChooseOfficesActivity_.class, 1, ChooseOfficesActivity_.class, 0); // 外科 → 骨科
        type(detail, R.id.et_idcardno, "440301199505200011");

        click(detail, R.id.iv_headurl);
        // Item 1 of the avatar dialog is the gallery. A picked image leads to a crop intent on
        // that Uri, and the cropped bitmap comes back in the "data" extra.
        shadowOf(dialog()).clickOnItem(1); // gallery
        ShadowActivity.IntentForResult gallery = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(detail).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        Bitmap face = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.RED);
        ShadowToast.reset();
        // Snapshot of the photo folder taken before the crop result, so the file written by the
        // upload can be isolated afterwards.
        File[] before = photos();
        shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", face));
        waitForToast("头像上传成功");

        click(detail, R.id.btn_verify);
        waitFor(detail::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(Settings.getLogin());
        assertEquals(MD5Utils.GetMD5Code("abc123"), Settings.getPwd());

        JsonObject profile = call("/api/user/profile", "token", Settings.getUser().getToken()).getAsJsonObject("data");
        assertEquals("李四 0 30 1995-05-20 广东省 深圳市 心血管内科,骨科 440301199505200011",
                fields(profile, "realname", "sex", "age", "birthday", "province", "city", "office", "idcardNo"));
        // Keeps only files absent from the snapshot. Exactly one must exist, and its bytes must
        // equal those served from headUrl.
        File[] written = Arrays.stream(photos()).filter(f -> !Arrays.asList(before).contains(f)).toArray(File[]::new);
        assertEquals(1, written.length);
        assertArrayEquals(Files.readAllBytes(written[0].toPath()), fetch(profile.get("headUrl").getAsString()));
    }

    /**
     * A patient registered directly on the server resets the password through the forgot-password
     * screen. The new password then logs in with code 0, and the old one is refused with code 1.
     */
    @Test
    public void forgottenPasswordIsResetWithTextCode() throws Exception {
        newPatient("13900000003", "old123");
        LoginActivity_ login = start(LoginActivity_.class);
        click(login, R.id.tv_forget_pwd);
        ForgetPwdActivity_ forget = startNext(ForgetPwdActivity_.class);
        type(forget, R.id.et_mobile, "13900000003");
        click(forget, R.id.btn_code);
        waitForToast("获取验证码成功,验证码已经通过短信发送到你的手机");
        type(forget, R.id.et_code, server.lastCode("13900000003"), R.id.et_new_password, "new456", R.id.et_re_password, "new456");
        click(forget, R.id.btn_verify);
        waitFor(forget::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, login("13900000003", "new456"));
        assertEquals(1, login("13900000003", "old123"));
    }

    /**
     * Changing the password from settings must update both the server and the stored MD5 of the
     * password.
     */
    @Test
    public void passwordIsChangedFromSettings() throws Exception {
        session(newPatient("13900000004", "old123"));
        SettingsActivity_ settings = start(SettingsActivity_.class);
        click(settings, R.id.ll_account_pwd);
        AlterPwdActivity_ alter = startNext(AlterPwdActivity_.class);
        type(alter, R.id.et_oldPassword, "old123", R.id.et_newPassword, "new456", R.id.et_rePassword, "new456");
        click(alter, R.id.btn_sure);
        waitFor(alter::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MD5Utils.GetMD5Code("new456"), Settings.getPwd());
        assertEquals(0, login("13900000004", "new456"));
        assertEquals(1, login("13900000004", "old123"));
    }

    /**
     * Before logging out, the test logs into chat and posts a notification, so it can check that
     * logout clears both. Confirming the dialog must clear the login flag, leave no chat user and
     * no notifications, start LoginActivity and finish MainActivity.
     */
    @Test
    public void logoutFromMineTabEndsSessionAndShowsLogin() throws Exception {
        JsonObject user = loggedIn();
        EMChatManager.getInstance().login(user.get("uid").getAsString(), MD5Utils.GetMD5Code(PASSWORD), null);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification.Builder(app(), "chat").setContentTitle("新消息").build());
        MainActivity_ main = start(MainActivity_.class);
        click(main, R.id.fl_mine);
        click(main, R.id.ll_out);
        AlertDialog confirm = dialog();
        assertEquals("退出登录？", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(Settings.getLogin());
        assertNull(EMChatManager.getInstance().getCurrentUser());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(LoginActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * A server login issues a new token, so the app's next request, a password change, is refused
     * as expired. Confirming the dialog opens LoginActivity with FLAG_ACTIVITY_NEW_TASK and clears
     * the login flag. The new password was never applied, so logging in with it returns 1.
     */
    @Test
    public void expiredSessionOnScreenShowsDialogLeadingToLogin() throws Exception {
        session(newPatient("13900000005", "old123"));
        assertEquals(0, login("13900000005", "old123")); // logged in elsewhere: the app's token is gone
        SettingsActivity_ settings = start(SettingsActivity_.class);
        click(settings, R.id.ll_account_pwd);
        AlterPwdActivity_ alter = startNext(AlterPwdActivity_.class);
        type(alter, R.id.et_oldPassword, "old123", R.id.et_newPassword, "new456", R.id.et_rePassword, "new456");
        click(alter, R.id.btn_sure);
        AlertDialog expired = waitForExitDialog();
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent next = nextStarted();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(Settings.getLogin());
        assertEquals(1, login("13900000005", "new456"));
    }

    /**
     * Replaces the stored token so that the case history tab's first request is refused. The
     * expiry dialog must then finish MainActivity and open LoginActivity.
     */
    @Test
    public void expiredSessionInTabShowsDialogAndEndsMain() throws Exception {
        loggedIn();
        MainActivity_ main = start(MainActivity_.class);
        idle();
        Settings.put("token", "0123456789abcdef"); // the server no longer knows the stored session
        click(main, R.id.fl_case_history);
        AlertDialog expired = waitForExitDialog();
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(main.isFinishing());
        assertEquals(LoginActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(Settings.getLogin());
    }

    /**
     * All three links are clicked on the same About instance, which stays open while each
     * follow-up screen is checked.
     */
    @Test
    public void aboutLeadsToIntroduceHelpAndTerms() throws Exception {
        loggedIn();
        SettingsActivity_ settings = start(SettingsActivity_.class);
        click(settings, R.id.ll_about);
        AboutActivity_ about = startNext(AboutActivity_.class);

        click(about, R.id.ll_function_intro);
        IntroduceActivity_ intro = startNext(IntroduceActivity_.class);
        assertWebText(intro, R.id.wv_introduce, "移动医聊是连接医生与患者的移动医疗平台");

        click(about, R.id.ll_help_feedback);
        HelpAndFeedbackActivity_ help = startNext(HelpAndFeedbackActivity_.class);
        // The help list is filled asynchronously, so the test waits for an adapter before counting
        // rows.
        waitFor(() -> ((ListView) help.findViewById(R.id.lv_help)).getAdapter() != null);
        assertTrue(((ListView) help.findViewById(R.id.lv_help)).getAdapter().getCount() > 0);

        click(about, R.id.tv_protocol);
        ProtocolActivity_ protocol = startNext(ProtocolActivity_.class);
        assertWebText(protocol, R.id.wv_protocol, "移动医聊患者端服务协议");
    }

    @Test
    public void serviceStateShowsVipTerms() throws Exception {
        // The terms are loaded with loadDataWithBaseURL, so the test inspects the data of the last
        // such call.
        WebView web = (WebView) start(ServiceStateActivity_.class).findViewById(R.id.wv_service_state);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("会员服务条款"));
    }

    /**
     * Input checks made before any request: a code with no number, an invalid number, and
     * mismatched passwords. Each shows its own toast. No code exists on the server for the valid
     * number, so no request was sent.
     */
    @Test
    public void registerRefusesBadPhoneAndMismatchedPasswordsWithoutAsking() {
        RegisterActivity_ reg = start(RegisterActivity_.class);
        click(reg, R.id.btn_code);
        assertEquals("请先填写手机号", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_account, "12345678901", R.id.et_password, "abc123", R.id.et_re_password, "abc123", R.id.et_code, "123456");
        click(reg, R.id.btn_register);
        assertEquals("请正确填写手机号", ShadowToast.getTextOfLatestToast());
        // Only the account and confirmation fields are retyped. The password still holds abc123
        // from before, so the mismatch check is the one that fires.
        type(reg, R.id.et_account, "13900000010", R.id.et_re_password, "abc124");
        click(reg, R.id.btn_register);
        assertEquals("两次输入的密码不一致,请重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(reg.isFinishing());
        assertNull(server.lastCode("13900000010"));
    }

    /**
     * A number already registered (PATIENT) is refused when a code is requested. A code that was
     * replaced by a newer one is refused at registration, and no account is created (login returns
     * 1).
     */
    @Test
    public void registerShowsServerRefusalsForTakenNumberAndWrongOrStaleCode() throws Exception {
        RegisterActivity_ reg = start(RegisterActivity_.class);
        type(reg, R.id.et_account, PATIENT);
        click(reg, R.id.btn_code);
        waitForToast("该手机号已注册");

        type(reg, R.id.et_account, "13900000011", R.id.et_password, "abc123", R.id.et_re_password, "abc123");
        click(reg, R.id.btn_code);
        waitForToast("获取验证码成功");
        String stale = server.lastCode("13900000011");
        String fresh = stale;
        // Requests codes directly until the server issues one different from the first, since a
        // new code could equal the old one by chance.
        while (fresh.equals(stale)) { // a second code replaces the first
            call("/api/user/getValidateCode", "mobile", "13900000011", "type", "1");
            fresh = server.lastCode("13900000011");
        }
        type(reg, R.id.et_code, stale);
        click(reg, R.id.btn_register);
        waitForToast("验证码错误");
        assertFalse(reg.isFinishing());
        assertEquals(1, login("13900000011", "abc123"));
    }

    /**
     * After leaving with back, a new register screen is pre-filled with the account and both
     * password fields.
     */
    @Test
    public void registerDraftSurvivesLeavingTheScreen() throws Exception {
        RegisterActivity_ reg = start(RegisterActivity_.class);
        type(reg, R.id.et_account, "13900000012", R.id.et_password, "abc123", R.id.et_re_password, "abc123");
        click(reg, R.id.btn_code);
        waitForToast("获取验证码成功");
        click(reg, R.id.tv_back);
        assertTrue(reg.isFinishing());

        RegisterActivity_ again = start(RegisterActivity_.class);
        assertEquals("13900000012", text(again, R.id.et_account));
        assertEquals("abc123", text(again, R.id.et_password));
        assertEquals("abc123", text(again, R.id.et_re_password));
    }

    /**
     * Pressing verify reports the missing fields in order: name, then sex, then place. It also
     * runs the camera-and-crop flow with the crop cancelled. A municipality's district is accepted
     * as the city.
     */
    @Test
    public void profileNeedsNameSexAndPlaceAndTakesDistrictsOfMunicipality() throws Exception {
        RegisterDetailActivity_ detail = profileStep("13900000013");
        click(detail, R.id.btn_verify);
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        type(detail, R.id.et_realname, "王五");
        click(detail, R.id.btn_verify);
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        click(detail, R.id.et_sex);
        shadowOf(dialog()).clickOnItem(0);
        click(detail, R.id.btn_verify);
        assertEquals("请选择所在地", ShadowToast.getTextOfLatestToast());

        click(detail, R.id.iv_headurl);
        shadowOf(dialog()).clickOnItem(0); // camera, into a file of its own
        ShadowActivity.IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        // The camera is given an output Uri whose file already exists before the camera returns.
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(new File(shot.getPath()).exists());
        // The camera result carries no data, so the crop has to be started on the output file's
        // Uri.
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(shot, crop.intent.getData());
        // A cancelled crop uploads nothing, and the form can still be submitted.
        shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);

        click(detail, R.id.ll_birthplace);
        pick(detail, ChooseProvinceActivity_.class, 0, ChooseCityActivity_.class, 2); // 北京市 → 海淀区
        assertEquals("北京市", text(detail, R.id.tv_province));
        assertEquals("海淀区", text(detail, R.id.tv_city));
        click(detail, R.id.btn_verify);
        waitFor(detail::isFinishing);
        JsonObject profile = call("/api/user/profile", "token", Settings.getUser().getToken()).getAsJsonObject("data");
        assertEquals("王五 1 北京市 海淀区", fields(profile, "realname", "sex", "province", "city"));
    }

    /**
     * Three refusals: a number with no account, passwords that differ (caught locally, so no
     * wait), and a wrong code. The old password still logs in afterwards.
     */
    @Test
    public void resetRefusesUnknownNumberMismatchAndWrongCode() throws Exception {
        newPatient("13900000014", "old123");
        ForgetPwdActivity_ forget = start(ForgetPwdActivity_.class);
        type(forget, R.id.et_mobile, "13900000099");
        click(forget, R.id.btn_code);
        waitForToast("该手机号未注册");

        type(forget, R.id.et_mobile, "13900000014");
        click(forget, R.id.btn_code);
        waitForToast("获取验证码成功,验证码已经通过短信发送到你的手机");
        String code = server.lastCode("13900000014");
        type(forget, R.id.et_code, code, R.id.et_new_password, "new456", R.id.et_re_password, "new457");
        click(forget, R.id.btn_verify);
        assertEquals("两次输入的密码不一致,请重新输入", ShadowToast.getTextOfLatestToast());

        // Chooses "000000" unless that happens to be the real code, in which case "111111", so the
        // code is always wrong.
        type(forget, R.id.et_re_password, "new456", R.id.et_code, code.equals("000000") ? "111111" : "000000");
        click(forget, R.id.btn_verify);
        waitForToast("验证码错误");
        assertFalse(forget.isFinishing());
        assertEquals(0, login("13900000014", "old123"));
    }

    /**
     * Mismatched new passwords are refused locally. A wrong old password is refused with a toast
     * that the test waits for. The stored MD5 and the server password must stay unchanged.
     */
    @Test
    public void changeRefusesMismatchAndWrongOldPassword() throws Exception {
        session(newPatient("13900000015", "old123"));
        // Seeds the stored password hash, so the test can check after the refusals that it was not
        // replaced.
        Settings.setPwd(MD5Utils.GetMD5Code("old123"));
        AlterPwdActivity_ alter = start(AlterPwdActivity_.class);
        type(alter, R.id.et_oldPassword, "old123", R.id.et_newPassword, "new456", R.id.et_rePassword, "new457");
        click(alter, R.id.btn_sure);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

        type(alter, R.id.et_oldPassword, "wrong1", R.id.et_rePassword, "new456");
        click(alter, R.id.btn_sure);
        waitForToast("原密码错误");
        assertFalse(alter.isFinishing());
        assertEquals(MD5Utils.GetMD5Code("old123"), Settings.getPwd());
        assertEquals(0, login("13900000015", "old123"));
    }

    // ---------------------------------------------------------------- helpers

    private static <T extends Activity> T startNext(Class<T> cls) {
        // Takes the intent the previous screen just started, checks that it targets cls, and
        // starts that activity from the same intent so its extras carry over.
        Intent next = nextStarted();
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    /** Runs a two-level picker started for result by {@code caller}, taps a row on each level and hands the result back. */
    private static <A extends Activity, B extends Activity> void pick(Activity caller, Class<A> first, int firstRow,
                                                                    Class<B> second, int secondRow) throws Exception {
        // The result flows upward. The second level finishes and its result is delivered to the
        // first level, which finishes in turn and passes its own result to the caller. idle then
        // lets the caller apply the result.
        ShadowActivity.IntentForResult toFirst = shadowOf(caller).getNextStartedActivityForResult();
        A a = start(first, toFirst.intent);
        tapRow(a, firstRow);
        ShadowActivity.IntentForResult toSecond = shadowOf(a).getNextStartedActivityForResult();
        B b = start(second, toSecond.intent);
        tapRow(b, secondRow);
        assertTrue(b.isFinishing());
        shadowOf(a).receiveResult(toSecond.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        assertTrue(a.isFinishing());
        shadowOf(caller).receiveResult(toFirst.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idle();
    }

    private static void tapRow(Activity activity, int row) throws Exception {
        ListView list = findList(activity.getWindow().getDecorView());
        // Rows load asynchronously, so the test waits until the adapter holds more than row items
        // before tapping.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        // Simulates a tap by passing the row's view, position and id, as a real click would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        idle();
    }

    /**
     * Depth-first search of the view tree. Returns the first ListView found, or null if there is
     * none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A new patient just registered (session stored as RegisterActivity leaves it) on the step RegisterActivity starts. */
    private static RegisterDetailActivity_ profileStep(String mobile) throws Exception {
        // Registers on the server and stores the session, then opens the profile step with the
        // account and password extras that RegisterActivity passes.
        session(newPatient(mobile, "abc123"));
        return start(RegisterDetailActivity_.class, RegisterDetailActivity_.intent(app()).get()
                .putExtra("account", mobile).putExtra("password", "abc123"));
    }

    private static AlertDialog dialog() {
        // The most recently shown AlertDialog, whichever activity opened it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String fields(JsonObject o, String... keys) {
        StringBuilder b = new StringBuilder();
        // Joins the values with single spaces. For example, realname "王五" and sex "1" give "王五 1".
        for (String k : keys) b.append(b.length() == 0 ? "" : " ").append(o.get(k).getAsString());
        return b.toString();
    }

    private static void type(Activity activity, Object... idsAndTexts) {
        // Arguments alternate an Integer view id and the String to type into that EditText.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs pending main-looper tasks, such as posted UI updates and dialog callbacks, before
        // the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void assertWebText(Activity activity, int id, String part) throws Exception {
        WebView web = activity.findViewById(id);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(part));
    }

    private static AlertDialog waitForExitDialog() throws Exception {
        // Waits until the latest dialog exists and carries the session-expired message.
        waitFor(() -> dialog() != null && "登录过期，请重新登录".equals(shadowOf(dialog()).getMessage()));
        return dialog();
    }

    /** Registers a patient on the server as a second client would, with the code the SMS stand-in printed. */
    private static JsonObject newPatient(String mobile, String password) throws Exception {
        // Requests a type-1 code, then registers as userType 1 with it. The full server answer is
        // the assertion message, and the returned data object supplies uid, token and mobile to
        // session.
        call("/api/user/getValidateCode", "mobile", mobile, "type", "1");
        JsonObject answer = call("/api/user/register", "mobile", mobile, "password", password,
                "code", server.lastCode(mobile), "userType", "1");
        assertEquals(answer.toString(), 0, answer.get("code").getAsInt());
        return answer.getAsJsonObject("data");
    }

    /** Stores the session as RegisterActivity/LoginActivity leave it. */
    private static void session(JsonObject user) {
        // Loads Settings for the application context before the session values are written into
        // it.
        Settings.redSetting(app());
        Settings.put("uid", user.get("uid").getAsInt());
        Settings.put("token", user.get("token").getAsString());
        Settings.put("mobile", user.get("mobile").getAsString());
        Settings.setLogin(true);
    }

    /** The code of a login on the server (0 = logged in). */
    private static int login(String mobile, String password) throws Exception {
        // Result codes used by the tests: 0 means logged in, and 1 is what wrong or unset
        // credentials return.
        return call("/api/user/login", "mobile", mobile, "password", password, "type", "1").get("code").getAsInt();
    }

    private static File[] photos() {
        // listFiles returns null when the folder is missing, so an empty array is returned
        // instead.
        File[] files = new File(Global.photoPath).listFiles();
        return files == null ? new File[0] : files;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads the whole response body in 8 KB chunks until read reports the end.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
