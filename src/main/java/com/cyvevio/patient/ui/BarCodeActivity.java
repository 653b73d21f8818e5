/*
 * Scans camera preview frames for a QR code and, when its text is all digits, treats it as a
 * doctor uid, fetches that user's profile and shows it as a card with an add-friend button. The
 * camera's lifetime follows both the surface and the activity: surfaceCreated and onResume open it
 * only while a surface exists and nothing has been found yet, and onPause and surfaceDestroyed
 * release it. Each frame goes from onPreviewFrame into decode; the first numeric result sets
 * found, stops the camera and calls getData, whose success fills the card through showCard. found
 * is not reset anywhere here, so one instance of the screen acts on at most one code.
 */
package com.cyvevio.patient.ui;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.UserInfo;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.UserInfoResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.EnumMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

/**
 * 扫一扫：相机预览帧 → 二维码（医生ID）→ 医生名片 → 加为好友
 */
@EActivity(R.layout.barcode)
public class BarCodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    @ViewById
    TextView tv_back;
    @ViewById
    SurfaceView cameraPreview;

    /**
     * 名片（after_barcode）
     */
    @ViewById
    LinearLayout ll_card;
    @ViewById
    ImageView iv_headurl;
    @ViewById
    TextView tv_realname, tv_sex, tv_checkstatus, tv_uid, tv_hospital, tv_office, tv_job;
    @ViewById
    Button btn_add_friend;

    /**
     * Non-null exactly while a camera is open; startCamera and stopCamera use it as their guard,
     * so a second start or stop does nothing.
     */
    private Camera camera = null;
    private SurfaceHolder holder = null;
    /**
     * Tracks the surface callbacks so onResume opens the camera only when there is a surface to
     * attach the preview to.
     */
    private boolean hasSurface = false;
    /**
     * 已扫到二维码（不再解码后面的帧）
     */
    private boolean found = false;
    /**
     * Null until a code is scanned; the add-friend click is ignored until then.
     */
    private String doctorUid = null;
    /**
     * One reader is reused for every frame and reset after each attempt in decode.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TRY_HARDER makes the ZXing reader spend more effort per frame in exchange for finding
        // codes more reliably.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @AfterViews
    void init() {
        ll_card.setVisibility(View.GONE);
        holder = cameraPreview.getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces are what the camera preview needs on older Android versions; newer
        // versions ignore this setting.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Click({R.id.tv_back, R.id.btn_add_friend})
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_add_friend:
                if (doctorUid != null) {
                    applyFriend(doctorUid);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the surface survived the pause, surfaceCreated does not fire again, so onResume
        // must reopen the camera itself; after a successful scan it stays closed.
        if (hasSurface && !found) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause frees the camera for other apps; a later surfaceDestroyed then finds
        // camera null and does nothing.
        stopCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (!found) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
        stopCamera();
    }

    private void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Camera.open() returns null when the device has no back-facing camera, so that case
            // gets the same message as an exception.
            if (camera == null) {
                showMessage("无法打开摄像头");
                return;
            }
            // Rotates only the on-screen preview for portrait display; the frame bytes passed to
            // onPreviewFrame keep the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("无法打开摄像头");
            // Releases a half-opened camera so the field is null again and a later startCamera can
            // retry instead of returning early.
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            try {
                // The callback is cleared before stopping so no frame is delivered to a camera
                // that is about to be released.
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // release() sits outside the try so the camera is freed even when stopping the preview
            // throws.
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // found also drops frames that were already queued when a code was accepted.
        if (found || data == null || cam == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        decode(data, size.width, size.height);
    }

    /**
     * 解码一帧预览（YUV，前 width*height 字节为亮度）。扫到医生ID（数字）时停止预览并加载名片。
     *
     * @return 是否扫到医生ID
     */
    boolean decode(byte[] data, int width, int height) {
        // Only the luminance plane is read, so at least width*height bytes are needed; a 640x480
        // NV21 frame has 460800 bytes, of which the first 307200 are used.
        if (found || data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return false;
        }
        String text;
        try {
            // The crop covers the whole frame (left 0, top 0, full width and height) and the image
            // is not mirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                    width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result result = reader.decode(bitmap, hints);
            text = result.getText();
        } catch (ReaderException e) {
            return false;
        } finally {
            reader.reset();
        }
        Tools.print("barcode: " + text);
        // Only trimmed all-digit text counts: " 10086\n" becomes "10086" and is accepted, while
        // "abc123" is ignored and scanning goes on.
        if (text == null || !text.trim().matches("\\d+")) {
            return false;
        }
        // found is set before stopping the camera so any frame delivered in between is dropped by
        // the checks above.
        found = true;
        doctorUid = text.trim();
        stopCamera();
        getData(doctorUid);
        return true;
    }

    /**
     * 获取扫到的医生资料
     */
    private void getData(String uid) {
        String url = "https://203.0.113.10:7959/api/user/info";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("uid", uid);
        params.put("token", getToken());
        Tools.print(params);
        HttpUtil.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在获取数据");
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
                String str = new String(bytes);
                Tools.print(str);
                try {
                    UserInfoResult result = Tools.getGson().fromJson(str, UserInfoResult.class);
                    // Success needs code 0 and non-null data; code 0 without data falls through to
                    // showing the server message.
                    if (result.getCode() == 0 && result.getData() != null) {
                        showCard(result.getData());
                    } else if (result.getCode() == 40001) {
                        showExit();
                    } else {
                        showMessage(result.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] bytes, Throwable throwable) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
            }
        });
    }

    private void showCard(UserInfo userInfo) {
        // The preview is hidden and the card takes its place.
        cameraPreview.setVisibility(View.GONE);
        ll_card.setVisibility(View.VISIBLE);
        Tools.setImageRound(userInfo.getHeadUrl(), iv_headurl);
        tv_realname.setText(userInfo.getRealname());
        // Sex 1 shows 男; any other value shows 女.
        tv_sex.setText(userInfo.getSex() == 1 ? "男" : "女");
        // Check status 1 shows the verified label in mine_sure; any other value shows the
        // unverified label in red.
        tv_checkstatus.setText(userInfo.getCheckStatus() == 1 ? "（已认证）" : "（未认证）");
        tv_checkstatus.setTextColor(userInfo.getCheckStatus() == 1 ? getResources().getColor(R.color
                .mine_sure) : getResources().getColor(R.color.red));
        // Shows the uid read from the QR code rather than a field of the response.
        tv_uid.setText(doctorUid);
        tv_hospital.setText(userInfo.getHospital());
        tv_office.setText(userInfo.getOffice());
        tv_job.setText(userInfo.getJobTitle());
    }
}
