/*
 * Shows the current user's ID both as text and as a QR code, and closes on the back button. init
 * turns the ID into a string once, so the text shown and the content encoded are identical.
 * createQRCode encodes the string with zxing and converts the resulting bit matrix into a
 * black-and-white bitmap. When encoding fails, createQRCode returns null and a message is shown
 * instead of an image.
 */
package com.cyvevio.patient.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 我的二维码（内容为用户ID）
 */
@EActivity(R.layout.my_qr_code)
public class MyQRCodeActivity extends BaseActivity {

    /**
     * Requested width and height in pixels. The same value is passed for both, so the code comes
     * out square.
     */
    private static final int QR_SIZE = 400;

    @ViewById
    TextView tv_back, tv_id;
    @ViewById
    ImageView iv_qr_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void init() {
        // getUid comes from BaseActivity and is converted to a string.
        String uid = String.valueOf(getUid());
        tv_id.setText(uid);
        // A null result means encoding failed, so the else branch shows an error message instead.
        Bitmap bitmap = createQRCode(uid, QR_SIZE);
        if (bitmap != null) {
            iv_qr_code.setImageBitmap(bitmap);
        } else {
            showMessage("生成二维码失败");
        }
    }

    @Click(R.id.tv_back)
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    /**
     * 生成二维码图片
     */
    private Bitmap createQRCode(String content, int size) {
        // Encodes as UTF-8 with a 1-module quiet zone, then writes one ARGB pixel per matrix cell
        // in row-major order. Any WriterException gives null.
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // Reads the size from the matrix rather than from size, so the pixel array always
            // matches what was encoded.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major index. For example, with width 400, cell (x=3, y=2) lands at
                    // 2*400+3 = 803. Set cells are black and unset cells white.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Copies the whole array with stride equal to width, starting at the top-left corner.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
