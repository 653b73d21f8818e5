/*
 * Collects a new patient's profile and submits it to complete registration. Taps open pickers for
 * sex, birthday, birthplace and up to three offices. A photo flow runs camera or gallery, then
 * crop, then a background upload whose outcome comes back through the handler and leaves the
 * picture URL in uploadFile. onActivityResult routes child results back into fields and views. The
 * verify button runs check, which copies view texts into fields, then upload posts them with the
 * token; on result code 0 the user and the account and password extras are saved to Settings and
 * Global and MainActivity opens.
 */
package com.cyvevio.patient.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.UploadFile;
import cn.madeapps.android.library.movingdoctor.entity.User;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.UploadFileResult;
import cn.madeapps.android.library.movingdoctor.result.UserResult;
import cn.madeapps.android.library.movingdoctor.utils.MD5Utils;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.DateTimePickDialogUtil;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.utils.Global;
import com.cyvevio.patient.utils.Settings;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.register_detail)
public class RegisterDetailActivity extends BaseActivity {

    @ViewById
    TextView tv_back;
    @ViewById
    ImageView iv_headurl;
    @ViewById
    EditText et_realname;
    @ViewById
    EditText et_sex, et_age;
    @ViewById
    EditText et_birthday, et_idcardno;
    @ViewById
    LinearLayout ll_birthplace;
    @ViewById
    TextView tv_city, tv_province;
    @ViewById
    TextView et_office,et_office_two;
    @Extra
    String account, password;

    /**
     * Success flag for the profile post: onStart clears it, onSuccess sets it only on code 0, and
     * onFinish reads it to decide whether to leave this screen.
     */
    boolean tag = false;
    @ViewById
    Button btn_verify;
    @ViewById
    TextView et_office_three;
    /**
     * Request codes for startActivityForResult; onActivityResult matches them when the child
     * returns RESULT_OK.
     */
    private static final int ALBUM_REQUEST_CODE = 1;
    private static final int PHOTOGRAPH_REQUEST_CODE = 2;
    private static final int PHOTO_CROP = 3;
    private static final int CHOOSE_CITY = 4;

    /**
     * Also compared against resultCode in onActivityResult, so a picker that finishes with one of
     * these values as its result code is handled there.
     */
    public static final int OFFICE_CODE_THREE = 6;
    public static final int OFFICE_CODE_TWO = 7;
    public static final int OFFICE_CODE = 8;
    public static final int CHOOSE_BIRTHPLACE = 9;
    /**
     * Message.what values sent from the image upload task to handler; they share numbers with
     * request codes but travel on a separate channel.
     */
    public static final int UPDATE_SUCCESS = 1;
    public static final int UPDATE_FALSE = 2;
    /**
     * Path of the camera output file, kept so the camera result can rebuild its Uri from it.
     */
    private String fileName = "";
    private String city, realname, idcardno, province, headurl;
    private String birthday;
    /**
     * Overwritten by every office pick, so it holds only the most recent one.
     */
    private int officeId = -1;
    /**
     * Holds the last picked office name until check replaces it with the joined text of all three
     * office views.
     */
    private String officeStr = "";
    /**
     * Labels shown in the sex dialog; the dialog index selects from this array.
     */
    private String[] sex = null;
    private String[] sexId = null;
    private String sexy = null;
    /**
     * Stays null until an image upload returns code 0; upload(String) resets it first, so headUrl
     * is sent only for a picture that uploaded.
     */
    private UploadFile uploadFile = null;
    private boolean imageFlag = false;
    /**
     * Cropped bitmap, shown in iv_headurl only after the server accepts it.
     */
    private Bitmap photo = null;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        Settings.redSetting(getApplicationContext());
    }

    @AfterViews
    void init() {
        // Loaded after views are bound, so the sex dialog must not open before init has run.
        sex = getResources().getStringArray(R.array.sex);
        sexId = getResources().getStringArray(R.array.sex_code);
    }

    @Click({
            R.id.tv_back, R.id.btn_verify, R.id.et_sex, R.id.et_birthday, R.id.ll_birthplace,
            R.id.iv_headurl, R.id.et_office, R.id.et_office_two, R.id.et_office_three
    })
    void click(View view) {
        // One handler for every view listed in the annotation, dispatched by view id.
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_headurl:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Item 0 starts the camera path and item 1 the gallery path; both results come
                // back to onActivityResult.
                builder.setTitle("请选择").setItems(getResources().getStringArray(R.array.my_info_pic), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // 打开手机拍照
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // 创建存放照片的文件夹
                                File path = new File(Global.photoPath);
                                // Creates the folder first, since createNewFile fails when the
                                // parent directory is missing.
                                if (!path.exists()) {
                                    path.mkdirs();
                                }
                                // 创建存放照片的文件
                                fileName = Global.photoPath + System.currentTimeMillis() + ".jpg";
                                File file = new File(fileName);
                                if (!file.exists()) {
                                    try {
                                        // A failure here is only printed; the camera is still
                                        // started with the same output Uri.
                                        file.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Uri mOutPutFileUri = Uri.fromFile(file);
                                // 设置好输出路径,照片命名规则一般为:时间.jpg
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);
                                // The camera writes to the EXTRA_OUTPUT file, and onActivityResult
                                // rebuilds the Uri from fileName.
                                startActivityForResult(intent, PHOTOGRAPH_REQUEST_CODE);
                                break;
                            case 1:
                                // 打开手机相册
                                Intent picture = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(picture, ALBUM_REQUEST_CODE);
                                break;

                            default:
                                break;
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
            case R.id.btn_verify:
                // check must run first because it fills the fields that upload reads.
                if (check()) {
                    upload();
                }
                break;
            case R.id.et_sex:
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setTitle("请选择性别").setItems(sex, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shows the chosen label; upload later sends "1" when this text equals "男"
                        // and "0" otherwise.
                        et_sex.setText(sex[which]);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
            case R.id.et_birthday:
                // Seeds the picker with the current text and writes the chosen date back into
                // et_birthday.
                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
                        RegisterDetailActivity.this, et_birthday.getText()
                        .toString());
                dateTimePicKDialog.dateTimePicKDialog(et_birthday);
                break;
            case R.id.ll_birthplace:
                // The chosen city and province come back to onActivityResult under
                // CHOOSE_BIRTHPLACE.
                Intent intent = ChooseProvinceActivity_.intent(this).get();
                startActivityForResult(intent, CHOOSE_BIRTHPLACE);
                break;
            case R.id.et_office:
                Bundle mbundle1 = new Bundle();
                // The three office pickers differ only in title, type and request code; each
                // starts with pid -1.
                mbundle1.putString("title", "科室");
                mbundle1.putInt("pid", -1);
                mbundle1.putInt("type", OFFICE_CODE);
                Intent officeIntent = ChooseOfficesActivity_.intent(RegisterDetailActivity.this).get().putExtras(mbundle1);
                startActivityForResult(officeIntent, OFFICE_CODE);
                break;
            case R.id.et_office_two:
                Bundle mbundle2 = new Bundle();
                mbundle2.putString("title", "科室2");
                mbundle2.putInt("pid", -1);
                mbundle2.putInt("type", OFFICE_CODE_TWO);
                Intent officeIntent2 = ChooseOfficesActivity_.intent(RegisterDetailActivity.this).get().putExtras(mbundle2);
                startActivityForResult(officeIntent2, OFFICE_CODE_TWO);
                break;
            case R.id.et_office_three:
                Bundle mbundle3 = new Bundle();
                mbundle3.putString("title", "科室3");
                mbundle3.putInt("pid", -1);
                mbundle3.putInt("type", OFFICE_CODE_THREE);
                Intent officeIntent3 = ChooseOfficesActivity_.intent(RegisterDetailActivity.this).get().putExtras(mbundle3);
                startActivityForResult(officeIntent3, OFFICE_CODE_THREE);
                break;
            default:
                break;
        }
    }

    /**
     * 上传数据到服务器
     */
    private void upload() {
        String url = "https://203.0.113.10:7959/api/user/completePatientInfo";
        Tools.print(url);
        // Most values come from fields that check just filled; sex and age are read straight from
        // their views.
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("realname", realname);
        requestParams.put("sex",
                et_sex.getText().toString().equals("男") ? "1" : "0");
        requestParams.put("city", city);
        requestParams.put("age", et_age.getText().toString());
        requestParams.put("birthday", birthday);
        requestParams.put("idcardNo", idcardno);
        // Adds headUrl only after a successful image upload.
        if (uploadFile != null)
            requestParams.put("headUrl", uploadFile.getPicUrl());
        requestParams.put("token", getToken());
        requestParams.put("office", officeStr);
        requestParams.put("province", province);
        Tools.print(requestParams);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Cleared at start so an earlier success cannot make onFinish close the screen.
                tag = false;
                showProgress("正在注册");
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                Tools.print(json);
                // Parses the body with Gson; code 0 means success, 40001 calls showExit, and any
                // other code shows the server message.
                UserResult userResult = Tools.getGson().fromJson(json,
                        UserResult.class);
                if (userResult.getCode() == 0) {
                    showMessage("注册成功");
                    MobclickAgent.onEvent(RegisterDetailActivity.this,"register");
                    User user = userResult.getData();
                    Settings.setUser(user);
                    Settings.setAccount(account);
                    Settings.setPassword(password);
                    // Stores the password both as given and as its MD5 digest.
                    Settings.setPwd(MD5Utils.GetMD5Code(password));
                    Settings.setLogin(true);
                    Global.setIsLogin(true);
                    // Registers the account in Global under the uid as a string together with the
                    // password digest.
                    Global.setAccount(user.getUid() + "", MD5Utils.GetMD5Code(password));
                    tag = true;
                } else if (userResult.getCode() == 40001) {
                    showExit();
                } else {
                    showMessage(userResult.getMsg());
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] bytes,
                                  Throwable throwable) {
                // On an HTTP or network failure tag stays false, so the user stays on this screen.
                showMessage("注册失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                // onFinish follows both success and failure; only when tag is set does it close
                // this screen and then open MainActivity.
                if (tag) {
                    finish();
                    MainActivity_.intent(RegisterDetailActivity.this).start();
                }
            }
        });
    }

    /**
     * 检查是否输入正确
     */
    private boolean check() {
        // Fields are tested in order and only the first missing one is reported; birthday, ID
        // number, age and offices are optional.
        boolean flag = false;
        realname = et_realname.getText().toString().trim();
        sexy = et_sex.getText().toString().trim();
        birthday = et_birthday.getText().toString().trim();
        city = tv_city.getText().toString().trim();
        idcardno = et_idcardno.getText().toString().trim();
        if (TextUtils.isEmpty(realname)) {
            showMessage("请填写姓名");
        } else if (TextUtils.isEmpty(sexy)) {
            showMessage("请选择性别");
        } else if (TextUtils.isEmpty(city)) {
            showMessage("请选择所在地");
        } else {
            flag = true;
            // Rebuilds officeStr from all three office views with a comma separator, replacing the
            // single name stored by the last pick.
            officeStr = Tools.join(",", et_office.getText(), et_office_two.getText(), et_office_three.getText());
        }
        return flag;
    }

    // 处理头像上传结果
    private Handler handler = new Handler(new Handler.Callback() {

        // The handler was created with the activity on the main thread, so these view updates run
        // there even though the messages come from the upload task.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_SUCCESS:
                    // The picture appears only once the server has accepted it.
                    iv_headurl.setImageBitmap(photo);
                    showMessage("头像上传成功");
                    break;
                case UPDATE_FALSE:
                    showMessage("头像上传失败，请重试");
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tools.print("resultCode:" + requestCode);
        // Results that are not RESULT_OK are switched on resultCode itself, so a picker that
        // finishes with CHOOSE_BIRTHPLACE or an office code delivers its extras here: "CityName"
        // and "ProName", or "officeId" and "name".
        if (resultCode != RESULT_OK) {
            switch (resultCode) {
                case CHOOSE_BIRTHPLACE: {
                    Bundle bundle = data.getExtras();
                    city = bundle.getString("CityName");
                    province = bundle.getString("ProName");
                    tv_city.setText(city);
                    tv_city.setTextColor(getResources().getColor(R.color.black));
                    tv_province.setText(province);
                }
                break;
                case OFFICE_CODE: {
                    Bundle bundle = data.getExtras();
                    officeId = bundle.getInt("officeId");
                    officeStr = bundle.getString("name");
                    et_office.setText(officeStr);
                }
                break;
                case OFFICE_CODE_TWO: {
                    Bundle bundle = data.getExtras();
                    officeId = bundle.getInt("officeId");
                    officeStr = bundle.getString("name");
                    et_office_two.setText(officeStr);
                }
                break;
                case OFFICE_CODE_THREE: {
                    Bundle bundle = data.getExtras();
                    officeId = bundle.getInt("officeId");
                    officeStr = bundle.getString("name");
                    et_office_three.setText(officeStr);
                }
                break;
                default:
                    break;
            }
        } else {
            // RESULT_OK results are dispatched by the request code used to start the child.
            switch (requestCode) {
                case PHOTOGRAPH_REQUEST_CODE:
                    // 照相之后做相关的操作
                    Uri uri = Uri.fromFile(new File(fileName));
                    startPhotoZoom(uri);
                    break;
                case ALBUM_REQUEST_CODE:
                    // 相册之后做相关的操作
                    Uri mUri = data.getData();
                    startPhotoZoom(mUri);
                    break;
                case PHOTO_CROP:
                    // The crop was started with return-data, so the bitmap comes back under the
                    // "data" extra.
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            photo = extras.getParcelable("data");
                            setPic();
                        }
                    }
                    break;
                // This RESULT_OK birthplace path reads the "city" and "province" keys, unlike the
                // "CityName" and "ProName" keys above.
                case CHOOSE_BIRTHPLACE: {
                    city = data.getExtras().getString("city");
                    province = data.getExtras().getString("province");
                    tv_city.setText(city);
                    tv_province.setText(province);
                }
                break;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setPic() {
        // Writes the cropped bitmap to a new timestamped file, then uploads that file in the
        // background.
        String updateFilePath = Global.photoPath + System.currentTimeMillis() + ".jpg";
        Tools.bitmapToFile(this, updateFilePath, photo);
        upload(updateFilePath);
    }

    public void startPhotoZoom(Uri uri) {
        // Asks for a square crop (aspect 500:500, i.e. 1:1), scaled to 100 by 100 pixels and
        // returned inline as a bitmap; the result comes back under PHOTO_CROP.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 500);
        intent.putExtra("aspectY", 500);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_CROP);
    }

    public void upload(final String file) {
        Tools.print("https://203.0.113.10:7959/api/image/uploadImage");
        // Cleared first so a failed upload leaves no earlier picture URL for the profile post.
        uploadFile = null;
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                RegisterDetailActivity.this.showProgress("上传图片");
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                try {
                    File[] files = {
                            new File(file)
                    };
                    HttpUtil httpUtil = new HttpUtil();
                    String uploadJson = httpUtil.uploadFiles(
                            "https://203.0.113.10:7959/api/image/uploadImage", files,
                            RegisterDetailActivity.this.getToken());

                    UploadFileResult uploadFileResult = Tools.getGson()
                            .fromJson(uploadJson, UploadFileResult.class);
                    Message msg = new Message();
                    if (uploadFileResult.getCode() == 0) {
                        // Set here on the worker thread and read later by upload() when the user
                        // taps verify.
                        uploadFile = uploadFileResult.getData();
                        msg.what = UPDATE_SUCCESS;
                    } else {
                        msg.what = UPDATE_FALSE;
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(UPDATE_FALSE);
                }

                // Returns true whatever happened; the outcome travels only through the handler
                // message.
                return true;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {

            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Dismisses the progress dialog after every attempt, successful or not.
                RegisterDetailActivity.this.dismissProgress();
            }

        }.execute();

    }

}
