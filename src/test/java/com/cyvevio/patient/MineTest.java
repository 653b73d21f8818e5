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
        server.stop();
        server = BackendServer.start(0, "stubs/seed.json");
        System.setProperty("movingdoctor.server", server.url());
        token = loggedIn().get("token").getAsString();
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

    // ---- helpers ----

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
        shadowOf(Looper.getMainLooper()).idle();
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
