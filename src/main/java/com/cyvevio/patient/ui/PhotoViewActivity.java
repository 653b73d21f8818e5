/*
 * Shows one image fetched from the `url` extra and makes it zoomable. Once views are bound, init
 * starts DownloadImageTask. The task shows a progress message and downloads and decodes the image
 * on a background thread through loadImageFromNetwork. Back on the main thread, it puts the result
 * into iv_pic, wraps iv_pic in a PhotoViewAttacher and dismisses the progress. A failed load gives
 * null, which is reported with a message and still set on the view.
 */
package com.cyvevio.patient.ui;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.utils.photoview.PhotoViewAttacher;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.photo_view)
public class PhotoViewActivity extends BaseActivity {

    @ViewById
    ImageView iv_pic;

    @Extra
    String url;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void init() {
        // This runs after view injection, so iv_pic is bound by the time onPostExecute uses it.
        new DownloadImageTask().execute(url);
    }

    /**
     * Assigned in onPostExecute; each load replaces it with a new attacher on iv_pic.
     */
    private PhotoViewAttacher photoViewAttacher = null;

    /**
     * 从网络加载图片
     */
    private Drawable loadImageFromNetwork(String url) {
        Drawable drawable = null;
        // Try-with-resources closes the stream whether decoding succeeds or throws; a malformed or
        // null url throws MalformedURLException, an IOException, so it is caught too.
        try (InputStream in = new URL(url).openStream()) {
            // createFromStream returns null when the bytes cannot be decoded, which the caller
            // treats as failure.
            drawable = Drawable.createFromStream(in, "image.jpg");
        } catch (IOException e) {
            Tools.print(e.getMessage());
        }

        if (drawable == null) {
            Tools.print("加载图片失败");
        } else {
            Tools.print("没有图片");
        }

        return drawable;
    }


    private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("正在加载图片");
        }

        @Override
        protected Drawable doInBackground(String... urls) {
            // Only the first argument is used, and it runs off the main thread so the network read
            // does not block the UI.
            return loadImageFromNetwork(urls[0]);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result == null) showMessage("加载图片失败");
            iv_pic.setImageDrawable(result);
            // The attacher is created after the drawable is set, so it works on the loaded image.
            photoViewAttacher = new PhotoViewAttacher(iv_pic);
            dismissProgress();
        }


    }

}
