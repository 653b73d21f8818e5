/*
 * Drives the patient app's chat features end to end under Robolectric. Each test logs the patient
 * in and starts MyService, which signs the chat client in as user 1001 and syncs contact 2001. It
 * then opens screens through their generated intents and injects incoming messages or system tips
 * through EMPeer. Delivered messages reach MyService's receiver only after the main looper is
 * idled, so most deliveries are followed by idle(). Screens from open() and the service are
 * recorded in fields and torn down after each test. Assertions read notification 1, the stored
 * Commnication and Contact rows for user 1001, and EMChatManager's conversations.
 */
package com.cyvevio.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cyvevio.patient.service.MyService;
import com.cyvevio.patient.ui.AddChatActivity;
import com.cyvevio.patient.ui.CommnicationActivity_;
import com.cyvevio.patient.ui.DoctorFilesActivity_;
import com.cyvevio.patient.ui.DoctorPlanActivity_;
import com.cyvevio.patient.ui.DoctorRequestActivity_;
import com.cyvevio.patient.ui.LoginActivity_;
import com.cyvevio.patient.ui.MainActivity_;
import com.cyvevio.patient.ui.MyContactActivity_;
import com.cyvevio.patient.ui.SettingActivity_;
import com.cyvevio.patient.ui.SystemMsgActivity_;
import com.cyvevio.patient.utils.Global;
import com.cyvevio.patient.utils.Settings;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMPeer;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.TextMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.madeapps.android.library.movingdoctor.entity.Commnication;
import cn.madeapps.android.library.movingdoctor.entity.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat with a doctor or a group, recent conversations, launch a session, my contacts, incoming messages. */
public class ChatTest extends AppTestCase {

    /**
     * Set by online(). It stays null in tests that never go online, which is why closeAll checks
     * it before destroying.
     */
    private ServiceController<MyService> service;
    /**
     * Every controller built by open(), kept in opening order so closeAll can tear them down
     * newest first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void resetChat() {
        // Runs before each test so chat state, the login flag and the message counters cannot leak
        // from one test into the next. systemTipsNotifyByType asserts exact counter values that
        // depend on starting from 0.
        EMPeer.reset();
        Global.setIsLogin(false);
        Global.setMainActivity(null);
        Global.msgCount = 0;
        Global.newCount = 0;
    }

    /** Screens subscribe to EventBus, which outlives a test: close them all. */
    @After
    public void closeAll() {
        // Walks backwards so a screen opened later, such as a chat started from the main screen,
        // is destroyed before the one that launched it. Each controller goes through pause and
        // stop before destroy.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Builds the screen with the given intent and runs setup() before returning it. The controller
     * is registered before setup, so closeAll still reaches it if setup throws.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    /**
     * Opens whatever screen an intent captured from nextStarted() or from a notification points
     * at, loading the class its component names. An intent without a component throws a
     * NullPointerException here.
     */
    private <T extends Activity> T open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return open(cls, intent);
    }

    /** The patient logged in as LoginActivity leaves him (MD5 password stored), MyService started as MainActivity does. */
    private String online() throws Exception {
        // loggedIn() must return an object with a token field; it is returned so tests can call
        // the server directly.
        String token = loggedIn().get("token").getAsString();
        Settings.setPwd("e10adc3949ba59abbe56e057f20f883e");
        // Creating the service and delivering a start command with start id 1 begins the chat
        // login. The forced-logout test later sends start id 2 to run it again.
        service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        // Polls until the chat client reports 1001 as its current user and contact 2001 has been
        // saved. Callers can then deliver messages and look up that contact at once.
        waitFor(() -> "1001".equals(EMChatManager.getInstance().getCurrentUser()) && contact("2001") != null);
        return token;
    }

    /** Doctor {@code uid} and the patient become friends on the server (idempotent). */
    private static void befriend(int uid) throws Exception {
        // The doctor's mobile number is derived from the uid: uid 2002 gives 1370000000 + "2",
        // that is 13700000002. Type "2" is sent for the doctor and "1" for the patient.
        String doctor = call("/api/user/login", "mobile", "1370000000" + (uid - 2000), "password", PASSWORD, "type", "2")
                .getAsJsonObject("data").get("token").getAsString();
        // The doctor applies to befriend 1001, then the patient accepts that uid with status 1.
        call("/api/relationship/applyFriend", "token", doctor, "friendUid", "1001");
        String me = call("/api/user/login", "mobile", PATIENT, "password", PASSWORD, "type", "1")
                .getAsJsonObject("data").get("token").getAsString();
        call("/api/relationship/checkFriend", "token", me, "uid", "" + uid, "status", "1");
    }

    private MainActivity_ main() {
        return open(MainActivity_.class, new Intent(app(), MainActivity_.class));
    }

    /** A text from {@code from}, received (MyService's receiver runs on the main looper). */
    private static void text(String from, String text) {
        // Passes null as the third argument, unlike the chat test, which supplies header
        // attributes this way.
        EMPeer.deliverText(from, text, null);
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, where deliveries, tips and connection events
        // are handled. Assertions made before this would see the state from before the event.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Contact contact(String uid) {
        // Contacts are stored per logged-in user, so the lookup is scoped to userid 1001.
        // executeSingle yields null when no row matches, and the waitFor loops rely on that.
        return new Select().from(Contact.class).where("uid = ? and userid = ?", uid, "1001").executeSingle();
    }

    private static List<Commnication> rows(String where, Object... args) {
        // Placeholders in the where clause are filled from args in order.
        return new Select().from(Commnication.class).where(where, args).execute();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** MyService shows every message under id 1. */
    private static Notification notification() {
        // Returns null when nothing is posted under id 1. The removed-friend check relies on this
        // after cancelAll.
        return shadowOf(notifications()).getNotification(1);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent target(Notification n) {
        // Reads the intent saved inside the notification's PendingIntent, which is the screen a
        // tap would open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static String screen(Intent intent) {
        // Tolerates null, so a tip whose tap target has no component matches a null expectation in
        // systemTipsNotifyByType.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private static void assertChat(String uid, Intent intent) {
        // Every chat, peer or group, opens CommnicationActivity_ with the peer or group id in the
        // uid extra.
        assertEquals(CommnicationActivity_.class.getName(), screen(intent));
        assertEquals(uid, intent.getStringExtra("uid"));
    }

    private static EMMessage last(String conversation) {
        return EMChatManager.getInstance().getConversation(conversation).getLastMessage();
    }

    private static String body(EMMessage message) {
        // Casts without checking, so it is used only on messages known to be text.
        return ((TextMessageBody) message.getBody()).getMessage();
    }

    private static Adapter items(ListView list) {
        Adapter adapter = list.getAdapter();
        // Lists with header views wrap their adapter. Unwrapping gives data positions from 0,
        // while the performItemClick calls elsewhere pass 1 for the first data row.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static String rowText(ListView list, int index, int id) {
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so it
        // works even when the list was never laid out.
        return ((TextView) items(list).getView(index, null, list).findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String shownText(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        // Casts every item to Contact, so it suits only lists whose adapter holds contacts.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < items(list).getCount(); i++) {
            names.add(((Contact) items(list).getItem(i)).realname);
        }
        return names;
    }

    private static void touch(View view, int action, float y) {
        // Synthesizes a single-pointer event at x = 5 and the given y, with zero times and no meta
        // state. The sequence DOWN at 10, MOVE to 300, MOVE to 600, UP at 600 forms a downward
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
    }

    private static File write(File file) throws Exception {
        // Writes three bytes so the file exists and is not empty when the picture and voice flows
        // read it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    @Test
    public void doctorsSendMessageOpensChatThatSendsWithEmoticonsAndShowsTheReply() throws Exception {
        online();
        DoctorFilesActivity_ files = open(DoctorFilesActivity_.class,
                DoctorFilesActivity_.intent(app()).get().putExtra("uid", "2001").putExtra("realname", "王建国"));
        // The send-message button must start the chat screen, which is opened from the captured
        // intent so it keeps the uid and realname extras.
        click(files, R.id.btn_send_msg);
        CommnicationActivity_ chat = open(nextStarted());
        assertEquals("王建国", shownText(chat, R.id.tv_patient_name));

        click(chat, R.id.iv_emo);
        assertEquals(View.VISIBLE, visibility(chat, R.id.rl_emo));
        ViewPager pages = (ViewPager) chat.findViewById(R.id.vp_emo);
        // Scans every emoticon page for the grid whose first item is the expected emoticon code,
        // then clicks that item. The code therefore lands in the input before the greeting is
        // appended.
        for (int i = 0; i < pages.getChildCount(); i++) {
            GridView grid = (GridView) pages.getChildAt(i).findViewById(R.id.gridview);
            if ("[兔子]".equals(grid.getItemAtPosition(0))) {
                grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            }
        }
        ((EditText) chat.findViewById(R.id.et_content)).append("医生好");
        click(chat, R.id.btn_send);
        // The emoticon code precedes the text because it was inserted before append. The message
        // goes out as a single chat addressed to 2001.
        assertEquals("[兔子]医生好", body(last("2001")));
        assertEquals(EMMessage.ChatType.Chat, last("2001").getChatType());
        assertEquals("2001", last("2001").getTo());

        // The reply carries attributes with an empty headUrl and a realName.
        EMPeer.deliverText("2001", "请按时吃药", EMPeer.attrs("headUrl", "", "realName", "王建国"));
        idle();
        ListView list = (ListView) chat.findViewById(R.id.lv_commnication);
        // Sent and received messages share one list: row 0 is the outgoing message, read through
        // tv_message2, and row 1 is the reply.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("请按时吃药", rowText(list, 1, R.id.tv_message));
        assertTrue(rowText(list, 0, R.id.tv_message2).endsWith("医生好"));
        // Only the incoming reply is stored for 1001 as from 2001 to 1001. It is read, and the
        // conversation's unread count is 0, because the chat was open when it arrived.
        List<Commnication> stored = rows("uid = ? and fromId = ? and toId = ?", "1001", "2001", "1001");
        assertEquals(1, stored.size());
        assertTrue("read while the chat is open", stored.get(0).isRead);
        assertEquals(0, EMChatManager.getInstance().getConversation("2001").getUnreadMsgCount());
    }

    @Test
    public void chatSendsGalleryAndCameraPicturesAndHeldVoice() throws Exception {
        online();
        CommnicationActivity_ chat = open(CommnicationActivity_.class,
                CommnicationActivity_.intent(app()).uid("2001").get());
        ShadowActivity shadow = shadowOf(chat);
        click(chat, R.id.iv_menu);
        assertEquals(View.VISIBLE, visibility(chat, R.id.ll_menu));
        click(chat, R.id.iv_pic);
        // The gallery pick is started for a result. Returning RESULT_OK with a file Uri sends that
        // file as an image whose local path matches.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        File picture = write(new File(app().getCacheDir(), "gallery.jpg"));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(picture.getAbsolutePath(), ((FileMessageBody) last("2001").getBody()).getLocalUrl());

        click(chat, R.id.iv_menu);
        click(chat, R.id.iv_takephoto);
        ShadowActivity.IntentForResult photo = shadow.getNextStartedActivityForResult();
        // The camera request names its output file through EXTRA_OUTPUT. The test writes that
        // file, then returns RESULT_OK with no data, so the picture must be found at the path the
        // app chose.
        Uri output = photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(output.getPath()));
        shadow.receiveResult(photo.intent, Activity.RESULT_OK, null);
        assertEquals(output.getPath(), ((FileMessageBody) last("2001").getBody()).getLocalUrl());
        // Both pictures are stored as type 2 rows to 2001, in sending order. The gallery row keeps
        // the file Uri string as bitmapUrl.
        List<Commnication> pictures = rows("toId = ? and type = ?", "2001", 2);
        assertEquals(2, pictures.size());
        assertEquals(Uri.fromFile(picture).toString(), pictures.get(0).bitmapUrl);

        click(chat, R.id.iv_voice);
        View speak = chat.findViewById(R.id.btn_press_to_speak);
        assertEquals(View.VISIBLE, speak.getVisibility());
        // Pressing shows the recording panel. Releasing at once gives the too-short toast and
        // sends nothing, so the last message is still the camera image.
        touch(speak, MotionEvent.ACTION_DOWN, 5);
        assertEquals(View.VISIBLE, visibility(chat, R.id.recording_container));
        touch(speak, MotionEvent.ACTION_UP, 5);
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        assertEquals(EMMessage.Type.IMAGE, last("2001").getType());
        touch(speak, MotionEvent.ACTION_DOWN, 5);
        // Holding for just over a second sends a voice message, bringing the chat list to three
        // rows.
        Thread.sleep(1100);
        touch(speak, MotionEvent.ACTION_UP, 5);
        assertEquals(EMMessage.Type.VOICE, last("2001").getType());
        assertEquals(3, ((ListView) chat.findViewById(R.id.lv_commnication)).getAdapter().getCount());
    }

    @Test
    public void tappingASecondVoiceMessageStopsAndReleasesTheFirst() throws Exception {
        online();
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records each MediaPlayer the app creates, in creation order, so the first and second
        // players can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String name : Arrays.asList("v1.amr", "v2.amr")) {
            String path = write(new File(app().getCacheDir(), name)).getAbsolutePath();
            // Gives each voice file a registered 5000 ms duration before it is delivered.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
            EMPeer.deliverVoice("2001", path, 5, null);
            idle();
        }
        CommnicationActivity_ chat = open(CommnicationActivity_.class, CommnicationActivity_.intent(app()).uid("2001").get());
        ListView list = (ListView) chat.findViewById(R.id.lv_commnication);
        // Tapping the first voice row, then the second, must leave the first player released (END)
        // and the second one playing.
        items(list).getView(0, null, list).findViewById(R.id.tv_voice).performClick();
        items(list).getView(1, null, list).findViewById(R.id.tv_voice).performClick();
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
    }

    @Test
    public void recentConversationsListDoctorsAndGroupsWithUnreadBadges() throws Exception {
        online();
        MainActivity_ main = main();
        // Opening MainActivity_ must also start MyService, checked through the application's queue
        // of started services.
        assertEquals(MyService.class.getName(), screen(shadowOf((android.app.Application) app()).getNextStartedService()));
        // Group g1 is created with 2001, 1001 and 2002 listed, so both a peer text and a group
        // text arrive.
        EMPeer.createGroup("g1", "高血压群", "2001", "1001", "2002");
        text("2001", "请按时吃药");
        EMPeer.deliverGroupText("g1", "2002", "大家好", null);
        idle();
        assertEquals(View.VISIBLE, visibility(main, R.id.iv_communication_point));

        click(main, R.id.fl_communication);
        ListView peers = (ListView) main.findViewById(R.id.lv_doctors);
        // The doctors tab lists only the peer conversation, with an unread count of 1 for its
        // single text; the group conversation shows under its own tab.
        assertEquals(1, items(peers).getCount());
        assertEquals("王建国", rowText(peers, 0, R.id.name));
        assertEquals("请按时吃药", rowText(peers, 0, R.id.message));
        assertEquals("1", rowText(peers, 0, R.id.unread_msg_number));
        assertEquals(View.VISIBLE, visibility(main, R.id.iv_peer));

        click(main, R.id.ll_group);
        ListView groups = (ListView) main.findViewById(R.id.lv_groupss);
        assertEquals("高血压群", rowText(groups, 0, R.id.name));
        assertEquals("大家好", rowText(groups, 0, R.id.message));
        assertEquals(View.VISIBLE, visibility(main, R.id.iv_group));

        // Position 1 is the first data row below the header. The isGroup extra tells the peer chat
        // apart from the group chat.
        peers.performItemClick(null, 1, 0);
        Intent chat = nextStarted();
        assertChat("2001", chat);
        assertFalse(chat.getBooleanExtra("isGroup", false));
        groups.performItemClick(null, 1, 0);
        chat = nextStarted();
        assertChat("g1", chat);
        assertTrue(chat.getBooleanExtra("isGroup", false));
    }

    @Test
    public void launchSessionListsDoctorContactsByPinyinAndOpensTheChat() throws Exception {
        befriend(2002);
        befriend(2004);
        online();
        // befriend ran before online(), so the contact sync at login must bring in both extra
        // doctors.
        waitFor(() -> contact("2002") != null && contact("2004") != null);
        MainActivity_ main = main();
        click(main, R.id.fl_communication);
        click(main, R.id.iv_add);
        // The add button opens a popup window, and its launch-session entry must start
        // AddChatActivity.
        shadowOf((android.app.Application) app()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_launch_sessionn).performClick();
        Intent next = nextStarted();
        assertEquals(AddChatActivity.class.getName(), screen(next));

        AddChatActivity add = open(next);
        ListView list = (ListView) add.findViewById(R.id.lv_peer);
        // Contacts are sorted by the pinyin of their names, and row 1 shows its section letter W.
        assertEquals(Arrays.asList("李秀英", "王建国", "赵丽"), names(list));
        assertEquals("W", rowText(list, 1, R.id.alpha));

        // With one header, position 2 picks the third data row, doctor 2004. The chooser finishes
        // after starting the chat.
        list.performItemClick(null, 2, 2);
        assertChat("2004", nextStarted());
        assertTrue(add.isFinishing());
    }

    @Test
    public void myContactsFromMineTabShowUnreadCountsRefreshFromServerAndOpenChats() throws Exception {
        befriend(2002);
        online();
        waitFor(() -> contact("2002") != null);
        text("2001", "一");
        text("2001", "二");
        MainActivity_ main = main();
        click(main, R.id.fl_mine);
        click(main, R.id.ll_my_contact);
        MyContactActivity_ contacts = open(nextStarted());
        ListView list = (ListView) contacts.findViewById(R.id.lv_doctor_request);
        // The contact list fills asynchronously, so the test waits for a non-empty adapter.
        waitFor(() -> items(list) != null && items(list).getCount() > 0);
        int wang = names(list).indexOf("王建国");
        // The row view is built before count is read, and the assertion relies on it then holding
        // 2 for the two texts from 2001.
        items(list).getView(wang, null, list);
        assertEquals("unread from him", 2, ((Contact) items(list).getItem(wang)).count);

        assertTrue(names(list).contains("李秀英"));
        // Removes the friendship on the server, then drags the list downward, which must reload it
        // without that doctor.
        call("/api/relationship/remove", "token", Settings.getUser().getToken(), "uid", "2002");
        touch(list, MotionEvent.ACTION_DOWN, 10);
        touch(list, MotionEvent.ACTION_MOVE, 300);
        touch(list, MotionEvent.ACTION_MOVE, 600);
        touch(list, MotionEvent.ACTION_UP, 600);
        waitFor(() -> !names(list).contains("李秀英"));
        // Adding one to indexOf skips the list's header row.
        list.performItemClick(null, names(list).indexOf("王建国") + 1, 0);
        assertChat("2001", nextStarted());
        // The doctor-request entry on the same screen must open DoctorRequestActivity_.
        click(contacts, R.id.ll_doctor_request);
        assertEquals(DoctorRequestActivity_.class.getName(), screen(nextStarted()));
    }

    @Test
    public void doctorsTextImageAndVoiceNotifyAndAreStoredUnread() throws Exception {
        online();
        // With no chat open, a text from 2001 posts notification 1, titled with the doctor's name,
        // whose tap opens the peer chat.
        text("2001", "请按时吃药");
        Notification n = notification();
        assertEquals("王建国", title(n));
        assertEquals("请按时吃药", text(n));
        assertChat("2001", target(n));
        assertFalse(target(n).getBooleanExtra("isGroup", false));

        // Image and voice messages replace the notification text with fixed labels instead of
        // their content.
        EMPeer.deliverImage("2001", "http://127.0.0.1/x.png", null);
        idle();
        assertEquals("[图片]", text(notification()));
        EMPeer.deliverVoice("2001", "/tmp/v.amr", 3, null);
        idle();
        assertEquals("[语音]", text(notification()));

        // All three messages arrive unread and are stored in delivery order, each with the field
        // that matches its type.
        List<Commnication> stored = rows("uid = ? and fromId = ? and toId = ? and isRead = ?", "1001", "2001", "1001", false);
        assertEquals(3, stored.size());
        assertEquals("请按时吃药", stored.get(0).messsage);
        assertEquals("http://127.0.0.1/x.png", stored.get(1).bitmapUrl);
        assertEquals("/tmp/v.amr", stored.get(2).voiceLocal);
    }

    @Test
    public void tipsRefreshMainTabsAndFriendTipsSyncContacts() throws Exception {
        String token = online();
        call("/api/notice/updateReadStatus", "token", token, "noticeId", "501"); // no notice unread at start
        // Contacts synced at login carry userType 2 for doctors.
        assertEquals(2, contact("2001").userType);
        MainActivity_ main = main();
        ListView requests = (ListView) main.findViewById(R.id.lv_new_doctor);
        // The main screen loads friend requests and the notice flag in the background, and both
        // must be in place before the notice dot is checked.
        waitFor(() -> requests.getAdapter() != null
                && app().getSharedPreferences(Settings.preferencesName, Context.MODE_PRIVATE).contains("has_new_notice"));
        click(main, R.id.fl_mine);
        assertEquals(View.GONE, visibility(main, R.id.iv_notices));
        // Tip type 14 is a system notice and turns the notice dot on.
        EMPeer.deliverSystemTip(14, EMPeer.attrs("title", "停机维护"));
        idle();
        assertEquals(View.VISIBLE, visibility(main, R.id.iv_notices));

        // Tip type 2 adds the named doctor to the contacts. Type 13 below deletes contact 2001 and
        // posts no notification.
        EMPeer.deliverSystemTip(2, EMPeer.attrs("uid", 2004, "userType", 2, "realname", "赵丽"));
        idle();
        waitFor(() -> contact("2004") != null);
        assertEquals("赵丽", contact("2004").realname);

        notifications().cancelAll();
        EMPeer.deliverSystemTip(13, EMPeer.attrs("uid", 2001));
        idle();
        assertNull(contact("2001"));
        assertNull("a removed friend is not announced", notification());

        // Doctor 2006 (mobile 13700000006) applies on the server. The pending count is then read
        // back, so the assertion holds however many requests already exist. Tip type 1 must
        // refresh the request list and show its dot.
        String doctor = call("/api/user/login", "mobile", "13700000006", "password", PASSWORD, "type", "2")
                .getAsJsonObject("data").get("token").getAsString();
        call("/api/relationship/applyFriend", "token", doctor, "friendUid", "1001");
        int pending = call("/api/relationship/getWaitToConfirmList", "token", token, "pagesize", "100").getAsJsonArray("data").size();
        EMPeer.deliverSystemTip(1, EMPeer.attrs("uid", 2006, "userType", 2, "realname", "周敏"));
        waitFor(() -> items(requests).getCount() == pending);
        assertEquals(View.VISIBLE, visibility(main, R.id.iv_new_doctor));
    }

    @Test
    public void ringAndVibrateSettingsApplyToChatOptionsAndNotifications() throws Exception {
        // Only logged in here: the ring checkbox is turned off before online(), so the chat
        // options set up at login already reflect it.
        loggedIn();
        SettingActivity_ settings = open(SettingActivity_.class, new Intent(app(), SettingActivity_.class));
        click(settings, R.id.cb_ring);
        assertFalse(((CheckBox) settings.findViewById(R.id.cb_ring)).isChecked());
        online();
        assertFalse(EMChatManager.getInstance().getChatOptions().getNoticedBySound());
        assertTrue(EMChatManager.getInstance().getChatOptions().getNoticedByVibrate());
        text("2001", "一");
        // With ring off and vibrate on, the notification defaults hold only DEFAULT_VIBRATE.
        // Turning vibrate off too leaves 0.
        assertEquals(Notification.DEFAULT_VIBRATE, notification().defaults);

        click(settings, R.id.cb_shake);
        text("2001", "二");
        assertEquals(0, notification().defaults);
    }

    @Test
    public void loggedInElsewhereAsksToLeaveAndReturnsToLogin() throws Exception {
        online();
        MainActivity_ main = main();
        // A plain lost connection only shows a toast and opens no dialog.
        EMPeer.dropConnection("connection lost");
        idle();
        assertEquals("连接不到聊天服务器", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Deleting the contacts and restarting the service with start id 2 lets the test wait for
        // a fresh sync, which shows the chat login ran again.
        new Delete().from(Contact.class).execute();
        service.startCommand(0, 2);
        waitFor(() -> contact("2001") != null);
        // A conflict shows the forced-logout dialog and clears the login flag. Confirming it
        // finishes the main screen, starts LoginActivity_ in a new task and leaves no current chat
        // user.
        EMPeer.dropConnection("conflict");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("账号在别处登录，被迫下线", shadowOf(dialog).getMessage().toString());
        assertFalse(Settings.getLogin());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        Intent login = nextStarted();
        assertEquals(LoginActivity_.class.getName(), screen(login));
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void openingAChatClearsOnlyItsUnreadCounts() throws Exception {
        befriend(2002);
        online();
        waitFor(() -> contact("2002") != null);
        text("2001", "一");
        text("2001", "二");
        text("2002", "三");
        // Two texts from 2001 and one from 2002 give unread counts of 2 and 1.
        EMConversation wang = EMChatManager.getInstance().getConversation("2001");
        assertEquals(2, wang.getUnreadMsgCount());

        // Opening the 2001 chat must zero its count and mark its stored rows read, while the 2002
        // conversation stays unread.
        open(CommnicationActivity_.class, CommnicationActivity_.intent(app()).uid("2001").get());
        assertEquals(0, wang.getUnreadMsgCount());
        assertEquals(1, EMChatManager.getInstance().getConversation("2002").getUnreadMsgCount());
        assertEquals(0, rows("fromId = ? and isRead = ?", "2001", false).size());
        assertEquals(1, rows("fromId = ? and isRead = ?", "2002", false).size());
    }

    @Test
    public void businessCardIsNamedOnlyWhenWellFormed() throws Exception {
        online();
        // A card prefix followed by JSON with fields is announced with the card label. An empty
        // object and truncated JSON are each shown verbatim.
        text("2001", "#*card*#:{\"uid\":2002,\"name\":\"李秀英\"}");
        assertEquals("[名片]", text(notification()));
        text("2001", "#*card*#:{}");
        assertEquals("too short for a card", "#*card*#:{}", text(notification()));
        text("2001", "#*card*#:{\"uid\":2002,\"name\"");
        assertEquals("#*card*#:{\"uid\":2002,\"name\"", text(notification()));
    }

    @Test
    public void groupMessagesGoToTheGroupNotThePeer() throws Exception {
        online();
        EMPeer.createGroup("g1", "高血压群", "2001", "1001");
        // A group text is titled as a group chat, and its notification opens g1 with isGroup set.
        EMPeer.deliverGroupText("g1", "2001", "群里好", null);
        idle();
        Notification n = notification();
        assertEquals("群聊", title(n));
        assertEquals("g1", target(n).getStringExtra("uid"));
        assertTrue(target(n).getBooleanExtra("isGroup", false));

        CommnicationActivity_ group = open(target(n));
        assertEquals("高血压群", shownText(group, R.id.tv_patient_name));
        // A peer text from 2001 that arrives while the group chat is open must stay out of its
        // list, which keeps only the group message.
        text("2001", "单聊");
        ListView list = (ListView) group.findViewById(R.id.lv_commnication);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("群里好", rowText(list, 0, R.id.tv_message));
        ((EditText) group.findViewById(R.id.et_content)).setText("收到");
        click(group, R.id.btn_send);
        assertEquals("收到", body(last("g1")));
        // A reply typed on the group screen goes out as GroupChat to g1.
        assertEquals(EMMessage.ChatType.GroupChat, last("g1").getChatType());

        // The peer chat with 2001 holds only the direct text, not the group message from the same
        // doctor.
        CommnicationActivity_ peer = open(CommnicationActivity_.class, CommnicationActivity_.intent(app()).uid("2001").get());
        ListView peerList = (ListView) peer.findViewById(R.id.lv_commnication);
        assertEquals(1, peerList.getAdapter().getCount());
        assertEquals("单聊", rowText(peerList, 0, R.id.tv_message));
    }

    @Test
    public void systemTipsNotifyByType() throws Exception {
        online();
        String plan = DoctorPlanActivity_.class.getName();
        // Each row holds the tip type, the expected title, the expected text and the class name
        // the tap opens, or null where screen() yields null.
        Object[][] expected = {
                {1, "李秀英", "李秀英(医生)想添加你为好友", MainActivity_.class.getName()},
                {3, "系统消息", "日程提醒", null},
                {5, "李秀英", "李秀英(医生)确认了你的预约", plan},
                {6, "李秀英", "李秀英(医生)婉拒了你的预约", plan},
                {8, "李秀英", "李秀英(医生)确认了你的会诊邀请", plan},
                {9, "李秀英(医生)婉拒了你的会诊邀请", "原因:忙", plan},
                {10, "李秀英(医生)提醒你", "备注:复诊", plan},
                {11, "李秀英(医生)提醒你", "按时吃药", plan},
                {12, "李秀英", "李秀英(医生)拒绝添加你为好友", null},
                {14, "系统通知", "停机维护", SystemMsgActivity_.class.getName()},
                {16, "确认会员", "李秀英确认了你的会员服务申请", plan},
                {17, "拒绝会员", "李秀英拒绝了你的会员服务申请", null},
                {18, "预约取消", "李秀英取消了预约", null},
        };
        for (Object[] tip : expected) {
            // Cancelling first makes each assertion read the notification raised by this tip
            // alone.
            notifications().cancelAll();
            // One attribute set fills every field any tip type reads, so the rows differ only by
            // type.
            EMPeer.deliverSystemTip((Integer) tip[0], EMPeer.attrs("uid", 2002, "userType", 2, "realname", "李秀英",
                    "doctor", "李秀英", "rejectNote", "忙", "remark", "复诊", "contents", "按时吃药",
                    "title", "停机维护", "msgTips", "李秀英取消了预约"));
            idle();
            Notification n = notification();
            String type = "type " + tip[0];
            assertEquals(type, tip[1], title(n));
            assertEquals(type, tip[2], text(n));
            assertEquals(type, tip[3], screen(target(n)));
        }
        // After the thirteen tips, each counter has risen by exactly one from the 0 set in
        // resetChat.
        assertEquals(1, Global.msgCount);
        assertEquals(1, Global.newCount);
    }
}
