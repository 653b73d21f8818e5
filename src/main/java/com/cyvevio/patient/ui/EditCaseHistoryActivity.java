/*
 * Lets the user attach an image and write text for an entry in the patient record given by the
 * patientBookId extra, then saves the entry on the server. Tapping the image offers the camera or
 * the gallery. The chosen picture goes through the system crop activity, and the cropped file is
 * uploaded in an AsyncTask whose parsed result is kept in uploadFile. Pressing complete calls
 * check(), which needs an uploaded image or non-empty text, and then posts the entry with today's
 * date. The fields fileName and uriFile carry the camera and crop output paths from the step that
 * launches each activity to onActivityResult.
 */
package com.cyvevio.patient.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.UploadFile;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.UploadFileResult;
import cn.madeapps.android.library.movingdoctor.result.UserResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.MyPop;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.utils.Global;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.edit_case_history)
public class EditCaseHistoryActivity extends BaseActivity{

    // 相册请求码
    private static final int ALBUM_REQUEST_CODE = 1;
    // 拍照请求代码
    private static final int PHOTOGRAPH_REQUEST_CODE = 2;
    // 裁剪请求代码
    private static final int PHOTO_CROP = 3;

    /**
     * Target Uri of the crop output. It is set in startPhotoZoom and read when the PHOTO_CROP
     * result arrives, and it stays null until a crop has been started.
     */
    private Uri uriFile = null;

    /**
     * Record id that the annotation framework injects from the launching Intent; it is sent as
     * patientBookId when saving.
     */
    @Extra
    int patientBookId;

    @ViewById
    ImageView iv_picUrl;
    @ViewById
    Button btn_complete;
    @ViewById
    TextView tv_jiuzhenTime;
    @ViewById
    TextView tv_back;
    @ViewById
    TextView tv_week;
    @ViewById
    EditText et_contents;

    private String jiuzhenTime = "";
    private String contents = "";

    private MyPop myPop = null;
    /**
     * Path of the file handed to the camera as its output. onActivityResult rebuilds a Uri from
     * it, so it must still hold the same value when the camera result arrives.
     */
    private String fileName = "";
    /**
     * Parsed result of the last successful upload. upload() resets it to null first, and its
     * picUrl is sent with the entry only when it is non-null.
     */
    private UploadFile uploadFile = null;
    private boolean imageFlag = false;
    private Bitmap photo = null;
    /**
     * Set by a successful save response and read in onFinish to decide whether to return a result
     * and close the screen.
     */
    boolean tag = false;
    /**
     * Formats the save time as year, month and day only, with no time of day.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    @AfterViews
    void init() {
    }


    @Click({R.id.btn_complete, R.id.tv_back, R.id.iv_picUrl})
    void click(View view) {
        switch (view.getId()) {

            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_complete:
                // The entry date is the device's current day at the moment complete is pressed;
                // tv_jiuzhenTime is not read here.
                final String dateTime = simpleDateFormat.format(new Date());
                if (check()) {
                    upCaseHistory(dateTime);
                }
                break;

            case R.id.iv_picUrl:

                new AlertDialog.Builder(this)
                        .setTitle("请选择")
                        .setItems(getResources().getStringArray(R.array.my_info_pic), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index of the tapped item in the my_info_pic string
                                // array: 0 starts the camera, 1 the gallery, and any other index
                                // does nothing.
                                switch (which) {
                                    case 0://拍照
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // 下面这句指定调用相机拍照后的照片存储的路径
                                        File dir = new File(Global.photoPath);
                                        // mkdirs also creates missing parent directories; its
                                        // return value is not checked.
                                        if (!dir.exists()) {
                                            dir.mkdirs();
                                        }

                                        // A millisecond timestamp gives each capture its own file
                                        // name under Global.photoPath.
                                        fileName = Global.photoPath + System.currentTimeMillis() + ".jpg";
                                        File pic = new File(fileName);
                                        if (!pic.exists()) {
                                            try {
                                                // An empty file is created in advance. A failure
                                                // here is only printed, and the camera is still
                                                // launched with this path.
                                                pic.createNewFile();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        Uri mOutPutFileUri = Uri.fromFile(pic);
                                        // With EXTRA_OUTPUT the camera writes the full image to
                                        // this file instead of returning it in the result Intent,
                                        // which is why onActivityResult uses fileName rather than
                                        // data.
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);

                                        startActivityForResult(intent, PHOTOGRAPH_REQUEST_CODE);
                                        break;
                                    case 1://从系统相册中选择
                                        Intent picture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(picture, ALBUM_REQUEST_CODE);
                                        break;
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tools.print("resultCode:" + requestCode);
        // Cancelled or failed results of every request code are ignored; only RESULT_OK goes on to
        // the switch.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ALBUM_REQUEST_CODE: // 相册
                    // The gallery returns the Uri of the chosen image, which goes straight to
                    // cropping.
                    Uri uri = data.getData();
                    startPhotoZoom(uri);
                    break;
                case PHOTOGRAPH_REQUEST_CODE: // 拍照
                    Uri uriCamera = Uri.fromFile(new File(fileName));
                    startPhotoZoom(uriCamera);
                    break;

                case PHOTO_CROP: //裁剪照片

                    try {

                        String filePath;
                        // A content Uri is resolved to a file path through the DATA column of the
                        // first cursor row, while any other scheme, such as the file Uri built in
                        // startPhotoZoom, uses its path directly. Any exception, for example from
                        // a missing row, is caught and shown as a retry message.
                        if (uriFile != null && "content".equals(uriFile.getScheme())) {
                            Cursor cursor = this.getContentResolver().query(uriFile, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                            cursor.moveToFirst();

                            filePath = cursor.getString(0);
                            cursor.close();
                        } else {
                            filePath = uriFile.getPath();
                        }
                        setPic(filePath);

                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage("获取图片失败，请重试");
                    }
                    break;

                default:
                    break;

            }
        }


        // The superclass receives every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Compresses the bitmap with Tools.compressImage, shows it, writes it to a new timestamped
     * file under photoPath and uploads that file.
     */
    private void setPic(Bitmap bitmap) {
        bitmap = Tools.compressImage(bitmap);
        iv_picUrl.setImageBitmap(bitmap);
        String filePath = Global.photoPath + System.currentTimeMillis() + ".jpg";
        Tools.bitmapToFile(this, filePath, bitmap);
        upload(filePath);

    }

    /**
     * Hands the cropped file's path to upload(), which sends that file to the server.
     */
    private void setPic(String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        upload(filePath);

    }

    /**
     * 跳转到相应的系统程序裁剪照片
     */
    public void startPhotoZoom(Uri uri) {
        // The aspect ratio 480:800 and the output size 240x400 are both 3:5 (240/480 = 400/800 =
        // 0.5), so the cropped image is scaled without being stretched.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 480);
        intent.putExtra("aspectY", 800);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 240);
        intent.putExtra("outputY", 400);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        // Any existing file at the new path is deleted so the crop writes a fresh file. Its Uri is
        // kept in uriFile because the crop result is found through that field, not through the
        // returned Intent.
        String filePath = Global.photoPath + "/" + System.currentTimeMillis() + ".jpg";
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        uriFile = Uri.fromFile(file);

        intent.putExtra("output", uriFile);
        // return-data false asks the crop activity to write to the output Uri instead of returning
        // the bitmap in the Intent extras.
        intent.putExtra("return-data", false);

        startActivityForResult(intent, PHOTO_CROP);

    }

    /**
     * Uploads one file in the background and reports success only when the response parses with
     * code 0, which leaves uploadFile non-null.
     */
    public void upload(final String filePath) {
        final String url = "https://203.0.113.1:7959/api/image/uploadImage";
        Tools.print(url);

        // Clearing uploadFile first means a failed upload leaves no earlier image to be attached
        // to the next save.
        uploadFile = null;
        new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                showProgress("上传图片");
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    File[] files = new File[1];
                    files[0] = new File(filePath);

                    HttpUtil httpUtil = new HttpUtil();
                    // uploadFiles runs synchronously on the background thread and sends the
                    // session token with the file; its response text is parsed as UploadFileResult
                    // JSON.
                    String result = httpUtil.uploadFiles(url, files, getToken());
                    UploadFileResult uploadFileResult = Tools.getGson().fromJson(result, UploadFileResult.class);
                    if (uploadFileResult.getCode() == 0) {
                        uploadFile = uploadFileResult.getData();
                        Tools.print(uploadFile.getPicUrl());
                        Tools.setImage(uploadFile.getPicUrl(), iv_picUrl);

                    }
                } catch (Exception e) {
                    // Any exception during the upload or the parsing leaves uploadFile null, so
                    // the task returns false.
                    e.printStackTrace();
                }
                return uploadFile != null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dismissProgress();
                // Only failure shows a message; on success the progress dialog is simply
                // dismissed.
                if (!result) showMessage("上传图片失败，请重试");
            }

        }.execute();
    }


    /**
     * 保存病例
     */
    private void upCaseHistory(String dateTime) {

        String url = "https://203.0.113.1:7959/api/patientbook/savePatientBookItem";
        Tools.print(url);


        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("token", getToken());
        // An empty itemId is sent with every save from this screen.
        requestParams.put("patientBookId", patientBookId);
        requestParams.put("itemId", "");
        // contents holds the trimmed text that check() captured, so check() must run before this
        // method.
        requestParams.put("contents", contents);
        requestParams.put("jiuzhenTime", dateTime);
        // picUrl is sent only after a successful upload; otherwise the entry carries text only.
        if (uploadFile != null)
            requestParams.put("picUrl", uploadFile.getPicUrl());

        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在保存");
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                String result = new String(bytes);

                Tools.print(result);
                UserResult userResult = Tools.getGson().fromJson(result,
                        UserResult.class);
                // Code 0 means success: the keyboard is hidden and tag is set so that onFinish
                // closes the screen. Code 40001 calls showExit(), and any other code shows the
                // server's message.
                if (userResult.getCode() == 0) {
                    // 收起软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_contents.getWindowToken(), 0);
                    tag = true;
                    showMessage("保存成功");
                } else if (userResult.getCode() == 40001) {
                    showExit();

                } else {
                    showMessage(userResult.getMsg());
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                // onFinish runs after both success and failure, so closing depends on tag. On a
                // successful save the caller receives BrowseRecordActivity.REFRESH with isRefresh
                // set to true.
                if (tag) {
                    Intent intent = new Intent();
                    intent.putExtra("isRefresh", true);
                    setResult(BrowseRecordActivity.REFRESH, intent);

                    finish();
                }
            }
        });
    }


    private boolean check() {

        boolean flag = true;
        contents = et_contents.getText().toString().trim();
        // At least one of an image or some text is required. With no upload, text made only of
        // spaces trims to empty and is rejected, while an uploaded image with empty text passes.
        if (uploadFile == null && TextUtils.isEmpty(contents)) {
            showMessage("请选择就诊照片或填写就诊内容");
            flag = false;
            return flag;
        }

        return flag;
    }



}
