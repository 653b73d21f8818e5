/*
 * Tests the case-history flow end to end. This covers the book list on the main screen's third tab
 * (paging, search, add), the browse screen with its read-only and edit modes and its visit list,
 * adding visits with a gallery or camera picture through a crop step, and the zoomable photo
 * viewer. Before each test, the backend restarts from the seed and logs in; each test then drives
 * the UI and checks the server directly through books() and details(). Robolectric only records
 * started activities, so each child screen is built from the recorded intent, and its result is
 * passed back with receiveResult. Network failure is played by pointing the app at a throwaway
 * server that answers 503.
 */
package com.cyvevio.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevio.patient.ui.AddCaseHistoryActivity_;
import com.cyvevio.patient.ui.BrowseRecordActivity_;
import com.cyvevio.patient.ui.EditCaseHistoryActivity_;
import com.cyvevio.patient.ui.MainActivity_;
import com.cyvevio.patient.ui.PhotoViewActivity_;
import com.cyvevio.patient.views.CaseHistoryFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.widget.XListView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Case histories, from the main screen's third tab. The seed gives the patient book 701 (高血压) with visit 702. */
public class CaseHistoryTest extends AppTestCase {
    /**
     * Session token from the login in freshServerAndLogin; every direct request to the server in
     * this class sends it.
     */
    private String token;

    /** Each test starts from the seed, so the books it counts are its own. */
    @Before
    public void freshServerAndLogin() throws Exception {
        // The restart comes before loggedIn, so the token is issued by the server the test then
        // talks to.
        restartServer("stubs/seed.json");
        token = loggedIn().get("token").getAsString();
    }

    @Test
    public void tabListsBooksPagesSearchesAndOpensOne() throws Exception {
        // Ten new books plus the seeded one make eleven; the assertions expect a first page of
        // ten, newest first, so the seeded book only appears once the second page arrives.
        for (int i = 1; i <= 10; i++) {
            call("/api/patientbook/savePatientBook", "token", token, "title", "复诊" + i, "contents", "第" + i + "次");
        }
        MainActivity_ main = caseTab();
        assertEquals(10, titles(main).size());
        assertEquals("复诊10", titles(main).get(0));

        XListView lv = (XListView) main.findViewById(R.id.lv_patientbook);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) lv.getAdapter();
        // The footer is the last position of the header-wrapping adapter, so it is built from the
        // adapter rather than found among laid-out children.
        rows.getView(rows.getCount() - 1, null, lv).performClick(); // the footer loads the next page
        waitFor(() -> titles(main).size() == 11);
        assertEquals("高血压", titles(main).get(10));

        ((EditText) tabView(main, R.id.et_search)).setText("血压");
        tabView(main, R.id.iv_search).performClick();
        assertEquals("the list view learns of the emptied list at once", lv.getAdapter().getCount(), lv.getCount());
        // Searching first empties the list and then refills it from the server, so the test waits
        // for the single matching title.
        waitFor(() -> titles(main).equals(Arrays.asList("高血压")));

        IntentForResult opened = openBook(main, "高血压");
        assertEquals(BrowseRecordActivity_.class.getName(), opened.intent.getComponent().getClassName());
        // 701 is the seeded book's id; the browse screen is told which book to load through this
        // extra.
        assertEquals(701, opened.intent.getIntExtra("patientBookId", 0));
    }

    @Test
    public void addBookSavesItAndTheTabShowsIt() throws Exception {
        MainActivity_ main = caseTab();
        tabClick(main, R.id.iv_add);
        // The add screen is started for a result, so the recorded intent is kept for handing the
        // result back to main later.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        AddCaseHistoryActivity_ add = start(AddCaseHistoryActivity_.class, started.intent);
        ((EditText) add.findViewById(R.id.et_title)).setText("糖尿病");
        ((EditText) add.findViewById(R.id.et_contents)).setText("空腹血糖7.8");
        click(add, R.id.btn_complete);
        // Saving is asynchronous and the screen finishes only after a successful answer, so
        // finishing marks the save as done.
        waitFor(add::isFinishing);
        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());

        // The new book comes first in the server's list, ahead of the seeded one, and its text is
        // stored under content, not contents.
        JsonArray books = books();
        assertEquals(2, books.size());
        assertEquals("糖尿病", books.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("空腹血糖7.8", books.get(0).getAsJsonObject().get("content").getAsString());

        returnResult(main, started, add);
        // Main reloads its list once it gets the result, and the new book is shown above the
        // seeded one.
        waitFor(() -> titles(main).equals(Arrays.asList("糖尿病", "高血压")));
    }

    @Test
    public void browseShowsBookAndItsTitleAndContentsCanBeEdited() throws Exception {
        MainActivity_ main = caseTab();
        IntentForResult opened = openBook(main, "高血压");
        BrowseRecordActivity_ book = browse(opened);
        EditText title = (EditText) book.findViewById(R.id.et_title);
        EditText contents = (EditText) book.findViewById(R.id.et_contents);
        assertEquals("头晕两周，血压150/95mmHg。", contents.getText().toString());
        assertEquals(1, visits(book).getCount());
        assertEquals("开具氨氯地平，每日一次。", text(visitRow(book, 0), R.id.tv_contents));
        assertEquals("2015-06-02", text(visitRow(book, 0), R.id.tv_jiuzhenTime));

        // A tap before edit mode must not give the title focus; after 编辑 is pressed, the same tap
        // must.
        tap(title);
        assertFalse("read-only until 编辑", title.isFocused());
        // One button toggles between modes: its first press enters edit mode and shows 完成, and the
        // next press validates and saves.
        click(book, R.id.btn_edit);
        assertEquals("完成", ((TextView) book.findViewById(R.id.btn_edit)).getText().toString());
        tap(title);
        assertTrue("the title takes a touch in edit mode", title.isFocused());
        assertTrue(contents.isEnabled());
        title.setText("高血压二期");
        contents.setText("血压160/100mmHg");
        click(book, R.id.btn_edit);
        waitForToast("保存成功!");
        assertEquals("编辑", ((TextView) book.findViewById(R.id.btn_edit)).getText().toString());
        assertFalse(title.isEnabled());
        // A third press re-enters edit mode, to check the title takes focus again after a save.
        click(book, R.id.btn_edit);
        tap(title);
        assertTrue("and again after a save", title.isFocused());

        JsonObject saved = details(701);
        assertEquals("高血压二期", saved.get("title").getAsString());
        assertEquals("血压160/100mmHg", saved.get("contents").getAsString());
        // The visit list still holds one item, so editing the book leaves its visits alone.
        assertEquals(1, saved.getAsJsonArray("itemList").size());

        book.finish();
        returnResult(main, opened, book);
        waitFor(() -> titles(main).equals(Arrays.asList("高血压二期")));
    }

    @Test
    public void deleteLastVisitShowsEmptyView() throws Exception {
        BrowseRecordActivity_ book = browse(openBook(caseTab(), "高血压"));
        View empty = visits(book).getEmptyView();
        // While a visit exists, the list's empty view is hidden; it should only appear once the
        // last row is gone.
        assertEquals(View.GONE, empty.getVisibility());

        visitRow(book, 0).findViewById(R.id.btn_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The delete button only opens a confirmation dialog; the positive button sends the
        // request.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除成功");
        assertEquals(0, visits(book).getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("该患者没病历详情", text(empty, R.id.tv_empty));
        // The server confirms that the visit was removed, not just the row on screen.
        assertEquals(0, details(701).getAsJsonArray("itemList").size());
    }

    @Test
    public void addVisitWithGalleryPhotoAndTheBookShowsIt() throws Exception {
        BrowseRecordActivity_ book = browse(openBook(caseTab(), "高血压"));
        click(book, R.id.tv_add);
        IntentForResult started = shadowOf(book).getNextStartedActivityForResult();
        // The visit screen receives the book id so the saved visit is attached to book 701.
        assertEquals(701, started.intent.getIntExtra("patientBookId", 0));
        EditCaseHistoryActivity_ visit = start(EditCaseHistoryActivity_.class, started.intent);
        ((EditText) visit.findViewById(R.id.et_contents)).setText("复查，血压下降");

        click(visit, R.id.iv_picUrl);
        // Item 1 of the picture dialog leads to the gallery pick; item 0 leads to the camera, as
        // in the camera test below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult pick = shadowOf(visit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A made-up content URI is enough, since the crop step is played by cropTo and the
        // gallery's file is never read.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(visit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        File photo = cropTo(visit, picked, 60, 40);
        // The test waits for the latest dialog to close, which it takes to mean the picture's
        // upload has been answered.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        click(visit, R.id.btn_complete);
        waitFor(visit::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Index 1 is the new visit; the seeded visit 702 stays at index 0.
        JsonObject item = details(701).getAsJsonArray("itemList").get(1).getAsJsonObject();
        assertEquals("复查，血压下降", item.get("contents").getAsString());
        // With no date entered, the visit's jiuzhenTime is expected to be today in yyyy-MM-dd, as
        // formatted in the JVM's default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), item.get("jiuzhenTime").getAsString());
        // The server must return the uploaded bytes unchanged, so the fetched picture matches the
        // cropped file byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(item.get("picUrl").getAsString()));

        // The result is handed back by hand; the browse screen then empties its list at once and
        // refills it from the server.
        shadowOf(book).receiveResult(started.intent, shadowOf(visit).getResultCode(), shadowOf(visit).getResultIntent());
        assertEquals("the list view learns of the emptied list at once", 0, visits(book).getCount());
        waitFor(() -> visits(book).getAdapter().getCount() == 2);
        assertEquals("复查，血压下降", text(visitRow(book, 1), R.id.tv_contents));
        assertEquals(View.VISIBLE, visitRow(book, 1).findViewById(R.id.iv_picUrl).getVisibility());
        // The seeded visit has no picture, so its image view stays hidden while the new visit's is
        // shown.
        assertEquals(View.GONE, visitRow(book, 0).findViewById(R.id.iv_picUrl).getVisibility());
        assertEquals("浏览病历", ((TextView) book.findViewById(R.id.tv_back)).getText().toString());
    }

    @Test
    public void visitPhotoOpensZoomable() throws Exception {
        File jpeg = new File(app().getCacheDir(), "xray.jpg");
        writeJpeg(jpeg, 80, 40);
        String picUrl = upload(jpeg);
        // An empty itemId makes this a new visit, the book's second, so its row is at position 1.
        call("/api/patientbook/savePatientBookItem", "token", token, "patientBookId", "701", "itemId", "", "picUrl", picUrl);

        BrowseRecordActivity_ book = browse(openBook(caseTab(), "高血压"));
        visitRow(book, 1).findViewById(R.id.iv_picUrl).performClick();
        Intent shown = nextStarted();
        assertEquals(PhotoViewActivity_.class.getName(), shown.getComponent().getClassName());
        assertEquals(picUrl, shown.getStringExtra("url"));

        PhotoViewActivity_ viewer = start(PhotoViewActivity_.class, shown);
        ImageView pic = (ImageView) viewer.findViewById(R.id.iv_pic);
        // The picture loads asynchronously, so the test waits for the drawable; its intrinsic size
        // must be the 80×40 upload.
        waitFor(() -> pic.getDrawable() != null);
        assertEquals(80, pic.getDrawable().getIntrinsicWidth());
        assertEquals(40, pic.getDrawable().getIntrinsicHeight());
        assertEquals(ImageView.ScaleType.MATRIX, pic.getScaleType());
        // scale() reads the matrix set when the picture is fitted to the view; a double tap
        // doubles it, and a second one restores the fitted value.
        float fitted = scale(pic);
        assertTrue(fitted > 0);
        doubleTap(pic);
        assertEquals(2 * fitted, scale(pic), 0.001f);
        doubleTap(pic);
        assertEquals(fitted, scale(pic), 0.001f);
    }

    @Test
    public void searchNeedsKeyword() throws Exception {
        MainActivity_ main = caseTab();
        tabClick(main, R.id.iv_search);
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        // A refused search leaves the already loaded list untouched.
        assertEquals(Arrays.asList("高血压"), titles(main));
    }

    @Test
    public void addBookRefusesEmptyTitleLongTitleAndEmptyContents() throws Exception {
        MainActivity_ main = caseTab();
        tabClick(main, R.id.iv_add);
        AddCaseHistoryActivity_ add = start(AddCaseHistoryActivity_.class, shadowOf(main).getNextStartedActivityForResult().intent);
        EditText title = (EditText) add.findViewById(R.id.et_title);
        click(add, R.id.btn_complete);
        assertEquals("请输入疾病诊断", ShadowToast.getTextOfLatestToast());
        // Twenty-one characters are refused and twenty are accepted, so the limit is inclusive at
        // 20.
        title.setText("一二三四五六七八九十一二三四五六七八九十一");
        ((EditText) add.findViewById(R.id.et_contents)).setText("记录");
        click(add, R.id.btn_complete);
        assertEquals("疾病诊断不能超过20个字", ShadowToast.getTextOfLatestToast());
        title.setText("一二三四五六七八九十一二三四五六七八九十");
        ((EditText) add.findViewById(R.id.et_contents)).setText("  ");
        click(add, R.id.btn_complete);
        assertEquals("请输入看病记录", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.et_contents)).setText("记录");
        // With every request answered by 503, the save must show the failure toast instead of
        // finishing.
        withFailingServer(() -> {
            click(add, R.id.btn_complete);
            waitForToast("保存失败，请重试");
        });
        // The looper is drained after the real server is back, so any late failure handling runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(add.isFinishing());
        // The real server still holds only the seeded book.
        assertEquals(1, books().size());
    }

    @Test
    public void browseEditRefusedTitleCanBeFixedAndSaved() throws Exception {
        BrowseRecordActivity_ book = browse(openBook(caseTab(), "高血压"));
        EditText title = (EditText) book.findViewById(R.id.et_title);
        click(book, R.id.btn_edit);
        title.setText("");
        click(book, R.id.btn_edit);
        assertEquals("请输入疾病诊断", ShadowToast.getTextOfLatestToast());
        title.setText("一二三四五六七八九十一二三四五六七八九十一");
        click(book, R.id.btn_edit);
        assertEquals("疾病诊断不能超过20个字", ShadowToast.getTextOfLatestToast());
        assertEquals("高血压", details(701).get("title").getAsString());
        title.setText("高血压三期");
        click(book, R.id.btn_edit);
        waitForToast("保存成功!");
        assertEquals("高血压三期", details(701).get("title").getAsString());
        // After a successful save, the browse screen's result code is set to MODIFY, which tells
        // the list to reload.
        assertEquals(CaseHistoryFragment.MODIFY, shadowOf(book).getResultCode());
    }

    @Test
    public void failedCameraUploadSavesNoPictureAndNeedsText() throws Exception {
        BrowseRecordActivity_ book = browse(openBook(caseTab(), "高血压"));
        click(book, R.id.tv_add);
        EditCaseHistoryActivity_ visit = start(EditCaseHistoryActivity_.class, shadowOf(book).getNextStartedActivityForResult().intent);
        click(visit, R.id.btn_complete);
        // A visit with neither picture nor text is refused.
        assertEquals("请选择就诊照片或填写就诊内容", ShadowToast.getTextOfLatestToast());

        click(visit, R.id.iv_picUrl);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult camera = shadowOf(visit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the file URI given in EXTRA_OUTPUT, so the test puts a JPEG there
        // and returns no data intent.
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(shot.getPath()), 60, 40);
        shadowOf(visit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The crop and the upload run against the failing server, so no picture URL is attached to
        // the visit.
        withFailingServer(() -> {
            cropTo(visit, shot, 60, 40);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });

        click(visit, R.id.btn_complete);
        // A failed upload leaves the visit as empty as before, so the same refusal follows.
        assertEquals("请选择就诊照片或填写就诊内容", ShadowToast.getTextOfLatestToast());
        assertFalse(visit.isFinishing());
        ((EditText) visit.findViewById(R.id.et_contents)).setText("只有文字");
        click(visit, R.id.btn_complete);
        waitFor(visit::isFinishing);
        JsonObject item = details(701).getAsJsonArray("itemList").get(1).getAsJsonObject();
        assertEquals("只有文字", item.get("contents").getAsString());
        // The server may omit picUrl or send it as JSON null; either means no picture was saved.
        assertTrue(item.get("picUrl") == null || item.get("picUrl").isJsonNull());
    }

    // ---- helpers ----

    /** The main screen on its third tab, its first page loaded. */
    private MainActivity_ caseTab() throws Exception {
        // Clicking fl_case_history switches to the tab; its adapter is only set once the first
        // page has arrived.
        MainActivity_ main = start(MainActivity_.class);
        click(main, R.id.fl_case_history);
        XListView lv = (XListView) main.findViewById(R.id.lv_patientbook);
        waitFor(() -> lv.getAdapter() != null);
        return main;
    }

    /** A view of the case-history tab (the doctor tab's hidden views share some ids). */
    private static View tabView(MainActivity_ main, int id) {
        // The search goes up from the list to the direct child of frame_content, then looks up the
        // id inside that subtree only, so a same-id view on the hidden doctor tab is never found;
        // lv_patientbook must sit somewhere under frame_content.
        View v = main.findViewById(R.id.lv_patientbook);
        while (((View) v.getParent()).getId() != R.id.frame_content) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    private static void tabClick(MainActivity_ main, int id) {
        tabView(main, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(MainActivity_ main) {
        XListView lv = (XListView) main.findViewById(R.id.lv_patientbook);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) lv.getAdapter();
        List<String> titles = new ArrayList<>();
        // Only rows between headers and footers are read; for example, with one header and one
        // footer around ten books, getCount is 12 and positions 1 to 10 are used.
        for (int p = rows.getHeadersCount(); p < rows.getCount() - rows.getFootersCount(); p++) {
            titles.add(text(rows.getView(p, null, lv), R.id.tv_title));
        }
        return titles;
    }

    /** Taps the tab's row with this title; returns what it started. */
    private static IntentForResult openBook(MainActivity_ main, String title) {
        XListView lv = (XListView) main.findViewById(R.id.lv_patientbook);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) lv.getAdapter();
        for (int p = rows.getHeadersCount(); p < rows.getCount() - rows.getFootersCount(); p++) {
            View row = rows.getView(p, null, lv);
            if (title.equals(text(row, R.id.tv_title))) {
                // performItemClick takes the adapter position, headers included, the same position
                // the loop uses.
                lv.performItemClick(row, p, rows.getItemId(p));
                return shadowOf(main).getNextStartedActivityForResult();
            }
        }
        // fail throws, so null is never returned.
        fail("no row " + title);
        return null;
    }

    private static BrowseRecordActivity_ browse(IntentForResult opened) throws Exception {
        BrowseRecordActivity_ book = start(BrowseRecordActivity_.class, opened.intent);
        // A non-empty title field shows the book's details have been loaded and bound.
        waitFor(() -> ((EditText) book.findViewById(R.id.et_title)).length() > 0);
        return book;
    }

    private static ListView visits(Activity book) {
        // The browse screen's visit list reuses the id lv_patientbook.
        return (ListView) book.findViewById(R.id.lv_patientbook);
    }

    private static View visitRow(Activity book, int position) {
        ListView lv = visits(book);
        // The row is built from the adapter rather than taken from laid-out children, so rows are
        // available without a layout pass.
        return lv.getAdapter().getView(position, null, lv);
    }

    /** Hands the finished child's result back to the screen that started it. */
    private static void returnResult(Activity caller, IntentForResult started, Activity child) {
        shadowOf(caller).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Idling lets the caller act on the result, for example start its list reload.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the crop screen: it writes the cropped picture where asked and answers OK. */
    private static File cropTo(Activity visit, Uri source, int w, int h) throws Exception {
        IntentForResult crop = shadowOf(visit).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(source, crop.intent.getData());
        // The crop request names the output file in its "output" extra; the test writes the
        // cropped JPEG there, as a real crop screen would.
        File out = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
        writeJpeg(out, w, h);
        shadowOf(visit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        return out;
    }

    private JsonArray books() throws Exception {
        // A page size of 100 fetches every book in one request.
        return call("/api/patientbook/list", "token", token, "page", "1", "pagesize", "100").getAsJsonArray("data");
    }

    private JsonObject details(int id) throws Exception {
        return call("/api/patientbook/getPatientBookDetails", "token", token, "patientBookId", "" + id).getAsJsonObject("data");
    }

    /** Uploads a picture as a second client would; returns its URL. */
    private String upload(File file) throws Exception {
        // The upload goes through the app's own HttpUtil, and the picture URL is read from
        // data.picUrl of the answer.
        String answer = new HttpUtil().uploadFiles(server.url() + "/api/image/uploadImage", new File[]{file}, token);
        return com.google.gson.JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("data").get("picUrl").getAsString();
    }

    /** Points the app at a server that answers every request with 503 while {@code step} runs. */
    private static void withFailingServer(Step step) throws Exception {
        // Port 0 picks a free port; a response length of -1 sends the 503 with no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        String live = server.url();
        System.setProperty("movingdoctor.server", "http://127.0.0.1:" + failing.getAddress().getPort());
        // The finally block restores the live server URL and stops the failing server even when
        // the step throws.
        try {
            step.run();
        } finally {
            System.setProperty("movingdoctor.server", live);
            failing.stop(0);
        }
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, which waitFor and cropTo need.
     */
    private interface Step {
        void run() throws Exception;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void writeJpeg(File file, int w, int h) throws Exception {
        // mkdirs creates missing folders, such as the camera output's directory.
        file.getParentFile().mkdirs();
        // A solid orange picture of the given size; only its size and bytes are checked.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(img, "jpg", file);
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static void tap(View v) {
        // The down and up events are 50 ms apart at (5, 5) inside the view, so focus on touch can
        // be checked without performClick.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // Two taps at the centre, with their down events 130 ms apart, within GestureDetector's
        // default double-tap timeout of 300 ms; the matrix is read right after, with no looper
        // idle in between.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t + 130, t + 130, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t + 130, t + 160, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // Only the X scale is read, so the tests rely on the zoom scaling both axes alike.
        return m[Matrix.MSCALE_X];
    }
}
