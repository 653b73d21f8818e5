package cn.madeapps.android.library.movingdoctor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.cyvevio.patient.utils.Global;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Helpers shared by the screens: JSON, logging, image loading and bitmap work, assets, dates. */
public final class Tools {
    private static final String TAG = "movingdoctor";
    private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    /** Largest size of a compressed image, in KB. */
    private static final int MAX_IMAGE_KB = 100;

    private static Gson gson = null;
    private static Handler mainHandler = null;

    private Tools() {
    }

    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /** Debug log of any value, null included; token and password values in parameters are masked. */
    public static void print(Object msg) {
        Log.i(TAG, String.valueOf(msg).replaceAll("(token|password)=[^&\\s]*", "$1=***"));
    }

    /** The non-empty parts joined by the separator, e.g. the offices picked in a profile's three office fields. */
    public static String join(String separator, CharSequence... parts) {
        StringBuilder joined = new StringBuilder();
        for (CharSequence part : parts) {
            if (part != null && part.length() > 0) {
                joined.append(joined.length() > 0 ? separator : "").append(part);
            }
        }
        return joined.toString();
    }

    /** "Last refreshed" label for XListView.setRefreshTime: the current time. */
    public static String getRefresh() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    public static int getSDKVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    /** The weekday of {@code date} (in {@code pattern}) as 周日..周六. */
    public static String getWeekDayString(String date, String pattern) throws ParseException {
        Date d = new SimpleDateFormat(pattern, Locale.CHINA).parse(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return WEEK_DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** The whole text (UTF-8) of an asset file, or "" when it cannot be read. */
    public static String getFileContext(String fileName, Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            print("cannot read asset " + fileName + ": " + e.getMessage());
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    // ------------------------------------------------------------------ images from URLs

    /** Loads {@code url} into {@code iv}; any thread. A null or empty url clears the view. */
    public static void setImage(final String url, final ImageView iv) {
        display(url, iv, null, null);
    }

    /** Loads {@code url} into {@code iv} as a round avatar; any thread. */
    public static void setImageRound(final String url, final ImageView iv) {
        setImageRound(url, iv, 0);
    }

    /** Loads {@code url} into {@code iv} as a round avatar with a red badge of {@code count} (none when 0). */
    public static void setImageRound(final String url, final ImageView iv, final int count) {
        if (iv == null) {
            return;
        }
        display(url, iv, new RoundDisplayer(count), roundPlaceholder(iv.getResources(), count));
    }

    private static void display(final String url, final ImageView iv, final BitmapDisplayer displayer,
            final Drawable empty) {
        if (iv == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    display(url, iv, displayer, empty);
                }
            });
            return;
        }
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(iv.getContext().getApplicationContext()));
        }
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .showImageForEmptyUri(empty).showImageOnFail(empty);
        if (displayer != null) {
            options.displayer(displayer);
        }
        loader.displayImage(url == null || url.length() == 0 ? null : url, iv, options.build());
    }

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** Shown instead of an avatar when there is no URL or it cannot be loaded: a grey disc. */
    private static Drawable roundPlaceholder(Resources res, int count) {
        Bitmap disc = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0xCC, 0xCC, 0xCC));
        new Canvas(disc).drawCircle(48, 48, 48, paint);
        if (count > 0) {
            disc = drawBadge(disc, count);
        }
        return new BitmapDrawable(res, disc);
    }

    /** Shows the loaded bitmap cut to a circle, with the unread badge when count > 0. */
    private static final class RoundDisplayer implements BitmapDisplayer {
        private final int count;

        RoundDisplayer(int count) {
            this.count = count;
        }

        @Override
        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
            Bitmap round = toCircle(bitmap);
            if (count > 0) {
                round = drawBadge(round, count);
            }
            imageAware.setImageBitmap(round);
        }
    }

    private static Bitmap toCircle(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    // ------------------------------------------------------------------ bitmaps

    /** A copy of {@code bitmap} with its corners rounded by {@code roundPx} pixels. */
    public static Bitmap toRoundCorner(Bitmap bitmap, float roundPx) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** Re-encodes {@code image} as JPEG, lowering the quality until it is at most 100 KB. */
    public static Bitmap compressImage(Bitmap image) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() / 1024 > MAX_IMAGE_KB && quality > 10) {
            baos.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        Bitmap compressed = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
        return compressed != null ? compressed : image;
    }

    /** Writes {@code bitmap} as a JPEG to the file {@code path} (its folders are made). */
    public static void bitmapToFile(Context context, String path, Bitmap bitmap) {
        if (bitmap == null || path == null) {
            return;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            print("cannot write " + path + ": " + e.getMessage());
        } finally {
            closeQuietly(out);
        }
    }

    /** A copy of {@code bitmap} with the count of unread doctor messages ({@code Global.msgCount}) as a badge. */
    public static Bitmap addCount(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return drawBadge(bitmap, Global.msgCount);
    }

    /** A copy of {@code bitmap} with a red disc at its top right holding {@code count} (99+ above 99). */
    private static Bitmap drawBadge(Bitmap bitmap, int count) {
        Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        int w = output.getWidth();
        float radius = Math.max(6f, Math.min(w, output.getHeight()) / 4f);
        float cx = w - radius;
        float cy = radius;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawCircle(cx, cy, radius, paint);
        String text = count > 99 ? "99+" : String.valueOf(count);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(radius * (text.length() > 2 ? 0.9f : 1.3f));
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, paint);
        return output;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
