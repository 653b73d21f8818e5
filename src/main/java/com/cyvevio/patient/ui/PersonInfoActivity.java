/*
 * Loads the signed-in user's profile from the server into an editable form, lets the user change
 * fields through dialogs and picker screens, and posts the edited profile back. init runs once the
 * views are injected: it starts the profile fetch in getData and sets which fields can be edited.
 * Clicks open a sex chooser, a date picker, the birthplace and office pickers, or the avatar flow.
 * Their results come back through onActivityResult, which writes them into the views and into the
 * city, province and officeStr fields. The avatar flow goes from camera or album to crop to
 * setPic, which saves and uploads the image in the background and keeps the result in uploadFile.
 * A later save through btn_verify then includes headUrl, after check has copied the form text into
 * the fields that upload sends.
 */
package com.cyvevio.patient.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Profile;
import cn.madeapps.android.library.movingdoctor.entity.UploadFile;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.ProfileResult;
import cn.madeapps.android.library.movingdoctor.result.UploadFileResult;
import cn.madeapps.android.library.movingdoctor.result.UserResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.DateTimePickDialogUtil;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.utils.Global;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.person_info)
public class PersonInfoActivity extends BaseActivity {

    @ViewById
    ImageView iv_headurl;
    @ViewById
     TextView tv_back;
    @ViewById
    Button btn_verify;
    /**
     * et_id shows the uid from the fetched profile, and et_age shows the age with values of zero
     * or below left blank.
     */
    @ViewById
    EditText et_realname, et_sex, et_age, et_idcardno, et_birthday,et_id;
    @ViewById
    EditText et_mobile;// 手机号
    @ViewById
    TextView et_office,et_office_two,et_office_three ;
    @ViewById
    TextView tv_city, tv_province;
    @ViewById
    LinearLayout ll_birthplace;

    /**
     * officeId and officeStr hold the most recent office pick; check later replaces officeStr with
     * the joined text of all three office views.
     */
    private int officeId = -1;
    private String officeStr="";

    /*
     * 相机
     */
    private static final int PHOTOGRAPH_REQUEST_CODE = 2;
    /*
     * 相册
     */
    private static final int ALBUM_REQUEST_CODE = 1;
    /*
     * 图片裁剪
     */
    private static final int PHOTO_CROP = 3;
    /**
     * Path the camera was told to write to, kept in a field because onActivityResult reads it back
     * for PHOTOGRAPH_REQUEST_CODE after the camera app returns.
     */
    private String fileName = "";
    /**
     * Filled from resources in init; the sex labels feed the chooser dialog, which stores only the
     * label text.
     */
    private String[] sex = null;
    private String[] sexId = null;
    private String sexy = null;

    @Extra
    String CityName;
    /*** 选择城市 **/
    public static final int CHOOSE_CITY = 4;
    /** 选择省 */
    public static final int CHOOSE_PROVINCE = 5;
    /** 选择科室id */
    public static final int OFFICE_CODE_THREE = 6;
    /**
     * onActivityResult matches OFFICE_CODE, OFFICE_CODE_TWO, OFFICE_CODE_THREE and
     * CHOOSE_BIRTHPLACE against the result code as well as the request code.
     */
    public static final int OFFICE_CODE_TWO = 7;
    public static final int OFFICE_CODE = 8;
    public static final int CHOOSE_BIRTHPLACE = 9;
    /**
     * Snapshot of the trimmed form text, written by check just before upload reads it.
     */
    private String realname, idcardno, mobile, birthday;
    private String city;
    private String province;
    /**
     * Stays null until an avatar upload returns code 0, and is reset to null at the start of each
     * upload, so a failed upload leaves no stale picture URL.
     */
    private UploadFile uploadFile = null;
    private boolean imageFlag = false;
    private String headurl;
    private Bitmap photo = null;
    /**
     * Set from a successful profile fetch in getData.
     */
    private Profile profile = null;
    private int uid;


    /**
     * Set true only by a successful save; onFinish reads it to decide whether to store the head
     * URL and close the screen.
     */
    boolean tag = false;
    private boolean flag = false;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    @AfterViews
    void init() {
        sex = getResources().getStringArray(R.array.sex);
        sexId = getResources().getStringArray(R.array.sex_code);
        getData();
        iv_headurl.setClickable(true);
        btn_verify.setVisibility(View.VISIBLE);
        et_realname.setEnabled(true);
        et_sex.setEnabled(true);
        et_birthday.setEnabled(true);
        ll_birthplace.setClickable(true);
        // The mobile number comes only from the fetched profile, and check requires it to be
        // non-empty, so saving is blocked when the profile has none.
        et_mobile.setEnabled(false);
        et_idcardno.setEnabled(true);
    }

    @Click({R.id.tv_back, R.id.btn_verify, R.id.et_sex, R.id.et_birthday, R.id.ll_birthplace,  R.id.iv_headurl,R.id.et_office,R.id.et_office_two,R.id.et_office_three})
    void click(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_headurl:
                // Items 0 and 1 of my_info_pic start the camera and the album; any other index
                // does nothing.
                new AlertDialog.Builder(this).setTitle("请选择")
                        .setItems(getResources().getStringArray(R.array.my_info_pic), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0:// 照相获取图片
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // 确保文件夹路径存在
                                        File path = new File(Global.photoPath);
                                        if (!path.exists()) {
                                            path.mkdirs();
                                        }
                                        // Naming each capture after the current millisecond count
                                        // gives every capture a new file under photoPath.
                                        fileName = Global.photoPath + System.currentTimeMillis()
                                                + ".jpg";
                                        File file = new File(fileName);
                                        if (!file.exists()) {
                                            try {
                                                // A failure to create the file is only printed, and
                                                // the camera is still launched.
                                                file.createNewFile();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The file URI passed as EXTRA_OUTPUT makes the camera
                                        // write the full image to fileName instead of returning it
                                        // in the result intent.
                                        Uri mOutPutFileUri = Uri.fromFile(file);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                mOutPutFileUri);
                                        startActivityForResult(intent, PHOTOGRAPH_REQUEST_CODE);
                                        break;
                                    case 1:// 从相册获取图片
                                        Intent picture = new Intent(
                                                Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(picture,
                                                ALBUM_REQUEST_CODE);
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
                // upload runs only when check passes, because check also fills realname, birthday,
                // city, province, idcardno and officeStr, which upload reads.
                if (check()) {
                    upload();
                }
                break;
            case R.id.et_sex:
                new AlertDialog.Builder(PersonInfoActivity.this)
                        .setTitle("请选择性别").setItems(sex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the label is shown; upload turns it back into "1" or "0" when
                        // sending.
                        et_sex.setText(sex[which]);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
            case R.id.et_birthday:
                // The picker starts from the current birthday text and writes the chosen date back
                // into et_birthday.
                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
                        PersonInfoActivity.this, et_birthday.getText().toString());
                dateTimePicKDialog.dateTimePicKDialog(et_birthday);
                break;
            case R.id.ll_birthplace:
                // The province picker's answer arrives in onActivityResult under
                // CHOOSE_BIRTHPLACE.
                Intent intent = ChooseProvinceActivity_.intent(PersonInfoActivity.this).get();
                startActivityForResult(intent, CHOOSE_BIRTHPLACE);
                break;

            case R.id.et_office:
                // The three office branches differ only in title, type and request code; each
                // sends pid -1.
                Bundle bundle = new Bundle();
                bundle.putString("title", "科室");
                bundle.putInt("pid", -1);
                bundle.putInt("type", OFFICE_CODE);
                Intent intent4 = ChooseOfficesActivity_.intent(PersonInfoActivity.this).get().putExtras(bundle);
                startActivityForResult(intent4, OFFICE_CODE);
                break;
            case R.id.et_office_two:
                Bundle bundle2 = new Bundle();
                bundle2.putString("title", "科室2");
                bundle2.putInt("pid", -1);
                bundle2.putInt("type", OFFICE_CODE_TWO);
                Intent intent5 = ChooseOfficesActivity_.intent(PersonInfoActivity.this).get().putExtras(bundle2);
                startActivityForResult(intent5, OFFICE_CODE_TWO);
                break;
            case R.id.et_office_three:
                Bundle bundle3 = new Bundle();
                bundle3.putString("title", "科室3");
                bundle3.putInt("pid", -1);
                bundle3.putInt("type", OFFICE_CODE_THREE);
                Intent intent6 = ChooseOfficesActivity_.intent(PersonInfoActivity.this).get().putExtras(bundle3);
                startActivityForResult(intent6, OFFICE_CODE_THREE);
                break;
            default:

                break;
        }

    }

    private void upload() {
        // Posts the snapshot made by check, together with age and sex read straight from the
        // views, to the profile-completion endpoint.
        String url = "https://203.0.113.10:7959/api/user/completePatientInfo";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());

        params.put("realname", realname);
        // The label "男" becomes "1", and any other text, including empty, becomes "0".
        params.put("sex", et_sex.getText().toString().equals("男") ? "1" : "0");
        params.put("city", city);
        params.put("age",et_age.getText().toString());
        params.put("birthday", birthday);
        params.put("idcardNo", idcardno);
        // Holds the comma-joined office labels that check built just before this call.
        params.put("office",officeStr);
        params.put("province", province);
        // headUrl is added only after an avatar upload has succeeded on this screen.
        if (uploadFile != null && uploadFile.getPicUrl() != null) {
            params.put("headUrl", uploadFile.getPicUrl());
        }// 新增头像

        params.put("token", getToken());

        HttpUtil.post(url, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgress("正在修改");

                    }

                    @Override
                    public void onSuccess(int arg0, Header[] arg1,
                                          byte[] arg2) {
                        // The response bytes are decoded with the platform default charset before
                        // Gson parses them.
                        String result = new String(arg2);
                        Tools.print(result);
                        UserResult userResult = Tools.getGson().fromJson(
                                result, UserResult.class);
                        // Code 0 means the save worked, 40001 triggers showExit, and any other
                        // code shows the server's message.
                        if (userResult.getCode() == 0) {
                            showMessage("修改成功!");
                            tag = true;
                        } else if (userResult.getCode() == 40001) {
                            showExit();
                        } else {
                            showMessage(userResult.getMsg());
                        }
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1,
                                          byte[] arg2, Throwable arg3) {
                        showMessage("请求失败，请重试");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismissProgress();
                        // The head URL is committed to the inherited preferences editor and the
                        // screen closes only after a successful save; otherwise the screen stays
                        // open for a retry.
                        if (tag) {
                            if (uploadFile != null && uploadFile.getPicUrl() != null) {
                                editor.putString("headUrl", uploadFile.getPicUrl());
                                editor.commit();
                            }
                            finish();
                        }
                    }
                });
    }

    private boolean check() {
        // Checks run in a fixed order and only the first failure is shown. A 9-character name
        // passes the empty check, fails length > 8, and returns false. Sex, birthday and ID card
        // are copied but not validated.
        boolean b = false;
        realname = et_realname.getText().toString().trim();
        sexy = et_sex.getText().toString().trim();
        birthday = et_birthday.getText().toString().trim();
        city = tv_city.getText().toString().trim();
        province = tv_province.getText().toString().trim();
        idcardno = et_idcardno.getText().toString().trim();
        mobile = et_mobile.getText().toString().trim();
        if (TextUtils.isEmpty(realname)) {
            showMessage("请填写姓名");
        } else if (realname.length() > 8) {
            showMessage("用户名的长度不能大于8");
        }
        else if (TextUtils.isEmpty(city)) {
            showMessage("请填写出生地");
        } else if (TextUtils.isEmpty(mobile)) {
            showMessage("请填写手机号");
        } else {
            b = true;
            // Runs only on success, so officeStr sent by upload combines the three office view
            // texts with a comma separator.
            officeStr = Tools.join(",", et_office.getText(), et_office_two.getText(), et_office_three.getText());
        }
        return b;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tools.print("resultCode:" + requestCode);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ALBUM_REQUEST_CODE:
                    // The album's content URI goes straight to the crop screen.
                    startPhotoZoom(data.getData());
                    break;
                case PHOTOGRAPH_REQUEST_CODE:
                    // The camera result is read from fileName, the path given as EXTRA_OUTPUT, not
                    // from the returned intent.
                    startPhotoZoom(Uri.fromFile(new File(fileName)));
                    break;
                case PHOTO_CROP:
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // With return-data set, the crop screen puts the cropped bitmap in the
                            // extras under "data".
                            Bitmap photo = extras.getParcelable("data");
                            setPic(photo);
                        }
                    }
                    break;
                case CHOOSE_BIRTHPLACE:// 出生地
                    // With RESULT_OK the extras keys are "city" and "province"; the result-code
                    // branch below reads "CityName" and "ProName" instead.
                    city = data.getExtras().getString("city");
                    province = data.getExtras().getString("province");
                    tv_city.setText(city);
                    tv_province.setText(province);
                    break;
                default:
                    break;
            }

        }else if (resultCode == CHOOSE_BIRTHPLACE) {
            Bundle bundle = data.getExtras();
            city = bundle.getString("CityName");
            province = bundle.getString("ProName");
            tv_city.setText(city);
            tv_province.setText(province);
        }else if (resultCode == OFFICE_CODE) {// 科室
            Bundle bundle = data.getExtras();
            // Each office pick overwrites officeId and officeStr, so only the last pick is held
            // until check rebuilds officeStr from the three views.
            officeId = bundle.getInt("officeId");
            officeStr = bundle.getString("name");
            et_office.setText(officeStr);
        }else if (resultCode == OFFICE_CODE_TWO) {// 科室2
            Bundle bundle = data.getExtras();
            officeId = bundle.getInt("officeId");
            officeStr = bundle.getString("name");
            et_office_two.setText(officeStr);
        } else if (resultCode == OFFICE_CODE_THREE) {// 科室3
            Bundle bundle = data.getExtras();
            officeId = bundle.getInt("officeId");
            officeStr = bundle.getString("name");
            et_office_three.setText(officeStr);
        }
        // super is called for every result, whichever branch ran.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setPic(Bitmap photo) {
        // Compresses the bitmap, shows it at once, writes it to a new file named by the current
        // millisecond count, then uploads that file.
        photo = Tools.compressImage(photo);
        iv_headurl.setImageBitmap(photo);
        String updateFilePath = Global.photoPath + System.currentTimeMillis()
                + ".jpg";
        Tools.bitmapToFile(this, updateFilePath, photo);
        upload(updateFilePath);
    }

    public void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a square crop (aspect 500:500), scaled to 100 by 100 pixels and
        // returned as a bitmap in the result.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 500);
        intent.putExtra("aspectY", 500);
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_CROP);
    }

    /**
     * Overload that takes a file path; it uploads only the avatar image, while the no-argument
     * upload saves the form.
     */
    public void upload(String file) {
        Tools.print("https://203.0.113.10:7959/api/image/uploadImage");
        // Cleared on the main thread before the task starts, so the return value below reflects
        // only this upload.
        uploadFile = null;
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                showProgress("上传图片");
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    File[] fs = {new File(file)};
                    HttpUtil httpUtil = new HttpUtil();
                    String json = httpUtil
                            .uploadFiles("https://203.0.113.10:7959/api/image/uploadImage", fs,
                                    getToken());
                    UploadFileResult uploadFileResult = Tools
                            .getGson().fromJson(json,
                                    UploadFileResult.class);
                    if (uploadFileResult.getCode() == 0) {
                        // Written on the background thread and read later on the main thread by
                        // the no-argument upload when the form is saved.
                        uploadFile = uploadFileResult.getData();
                    }
                } catch (Exception e) {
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
                // Only failure is reported; on success the progress dialog just closes.
                if (!result) {
                    showMessage("头像上传失败，请重试");
                }
            }
        }.execute();
    }

    /**
     * Posts the token to the profile endpoint and, on code 0, fills every form view from the
     * returned Profile.
     */
    private void getData() {
        String url = "https://203.0.113.10:7959/api/user/profile";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在获取数据");
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                String result = new String(arg2);
                Tools.print(result);
                ProfileResult profileResult = Tools.getGson().fromJson(
                        result, ProfileResult.class);
                if (profileResult.getCode() == 0) {
                    profile = profileResult.getData();
                    // Loads the head image from its URL into iv_headurl with the rounding helper.
                    Tools.setImageRound(profileResult.getData().getHeadUrl(), iv_headurl);
                    et_realname.setText(profileResult.getData().getRealname());
                    // A sex value of 1 shows "男", and any other value shows "女".
                    et_sex.setText(profileResult.getData().getSex() == 1 ? "男" : "女");
                    et_birthday.setText(profileResult.getData().getBirthday());
                    et_mobile.setText(profileResult.getData().getMobile());
                    tv_city.setText(profileResult.getData().getCity());
                    tv_province.setText(profileResult.getData().getProvince());
                    et_idcardno.setText(profileResult.getData().getIdcardNo());

                    et_id.setText(profileResult.getData().getUid() + "");

                    int age = profileResult.getData().getAge();
                    // Ages of zero or below show as blank, so 0 becomes "" and 35 becomes "35".
                    et_age.setText(age <= 0?"":age + "");

                    // Only the first office view is filled from the profile; the second and third
                    // stay as they are.
                    et_office.setText(profileResult.getData().getOffice());
                } else if (profileResult.getCode() == 40001) {
                    showExit();
                } else {
                    showMessage(profileResult.getMsg());
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                  Throwable arg3) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after both success and failure, so the progress dialog from onStart always
                // closes.
                dismissProgress();
            }
        });
    }

}
