/*
 * Shows a doctor's profile, fetched from the server by uid, and lets the patient follow or
 * unfollow the doctor, remove them as a friend, or move to the messaging, VIP application or
 * article screens. Annotation processing fills the extras and views, then init runs and starts
 * getData; its reply fills the text fields and seeds isAttention and userInfo. click sends each
 * button to its action. The follow button reads isAttention to choose between attention and
 * unAttention. removeFriend uses the tag field to carry success from onSuccess to onFinish, where
 * the local contact is deleted and the screen closes.
 */
package com.cyvevio.patient.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Contact;
import cn.madeapps.android.library.movingdoctor.entity.UserInfo;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.UserInfoResult;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.activeandroid.query.Select;
import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.utils.Global;
import com.cyvevio.patient.views.DoctorFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.doctor_files)
public class DoctorFilesActivity extends BaseActivity {

    /**
     * uid
     */
    @Extra
    String uid;
    /**
     * realname
     */
    @Extra
    String realname;
    /**
     * 验证状态
     */
    @Extra
    int registerStatus;

    /**
     * Detail section that init hides, together with btn_delete, whenever the screen is opened with
     * isModify set.
     */
    @ViewById
    LinearLayout ll_detail;

    /**
     * 医生姓名
     */
    @ViewById
    TextView tv_realname;
    /**
     * 认证状态
     */
    @ViewById
    TextView tv_checkstatus;
    /**
     * 关注数量
     */
    @ViewById
    TextView tv_fans;
    /**
     * 发表文章
     */
    @ViewById
    TextView tv_publish;
    /**
     * isModify
     */
    @Extra
    boolean isModify;
    /**
     * 所在医院
     */
    @ViewById
    TextView tv_hospital;
    /**
     * 职称
     */
    @ViewById
    TextView tv_job;
    /**
     * 科室
     */
    @ViewById
    TextView tv_office;
    /**
     * 擅长研究
     */
    @ViewById
    TextView tv_ability;
    /**
     * 执业荣誉
     */
    @ViewById
    TextView tv_honor;

    /**
     * 删除好友按钮
     */
    @ViewById
    Button btn_delete;
    /**
     * 申请VIP按钮
     */
    @ViewById
    Button btn_apply_vip;
    /**
     * 关注按钮
     */
    @ViewById
    Button btn_attention;
    /**
     * uid
     */
    @ViewById
    TextView tv_uid;
    /**
     * 关注列表
     */
    @ViewById
    LinearLayout ll_attention;
    /**
     * 返回
     */
    @ViewById
    TextView tv_back;
    /**
     * iv_headurl
     */
    @ViewById
    ImageView iv_headurl;
    /**
     * 发送文章
     */
    @ViewById
    Button btn_send_banner;
    /**
     * 写备注
     */
    @ViewById
    Button btn_remark;
    /**
     * 发消息
     */
    @ViewById
    Button btn_send_msg;

    /**
     * Null until getData gets a zero result code; it is then replaced with the profile from that
     * reply.
     */
    private UserInfo userInfo = null;
    /**
     * Whether the patient follows this doctor. The profile reply seeds it, and attention and
     * unAttention flip it only on a zero result code, so the flag and the button label change
     * together.
     */
    private boolean isAttention = false;

    /**
     * Only delegates to the base class; fields are injected by annotation processing, and view
     * setup waits for init.
     */
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    /**
     * Runs once the views are bound, so ll_detail and btn_delete are non-null here. With isModify
     * true, both registerStatus branches hide the same two views; with it false they keep their
     * layout visibility. The profile request starts in every case.
     */
    @AfterViews
    void init() {
        if (isModify) {
            if (registerStatus == 0) {
                ll_detail.setVisibility(View.GONE);
                btn_delete.setVisibility(View.GONE);
            } else {
                ll_detail.setVisibility(View.GONE);
                btn_delete.setVisibility(View.GONE);
            }
        }
        getData();

    }

    /**
     * One handler for the six listed view ids, switching on the id of the tapped view.
     */
    @Click({R.id.tv_back, R.id.btn_send_msg, R.id.btn_apply_vip, R.id.btn_attention, R.id.btn_delete, R.id
            .btn_send_banner})
    void click(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_delete:
                // Removal runs only from the positive button; the negative button's empty listener
                // lets the dialog close and nothing else.
                new AlertDialog.Builder(DoctorFilesActivity.this).setTitle("删除好友？").setPositiveButton("确认",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeFriend();
                            }
                        }
                ).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
            case R.id.btn_attention:
                // Picks the request from isAttention, which is set by the profile reply and by the
                // replies to earlier follow or unfollow requests.
                if (isAttention) {
                    unAttention();
                } else {
                    attention();
                }
                break;
            case R.id.btn_send_banner:
                // Passes uid and realname; by now realname may hold the name from the profile
                // reply, since getData overwrites the extra.
                Bundle bundle = new Bundle();
                bundle.putString("uid", uid);
                bundle.putString("realname", realname);
                Intent intent = SendBannerActivity_.intent(this).get().putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.btn_apply_vip:
                // Reuses the intent and bundle variables declared in the previous case, assigning
                // fresh objects first. Unlike the article screen, this case and the message case
                // finish this activity after starting the next one.
                intent = new Intent(this, VipApplyActivity_.class);
                bundle = new Bundle();
                bundle.putString("realname", realname);
                bundle.putString("uid", uid);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_send_msg:
                bundle = new Bundle();
                bundle.putString("uid", uid);
                intent = new Intent(this, CommnicationActivity_.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * 获取数据
     */
    private void getData() {
        // Form-posts uid and the session token. onStart shows a progress dialog and onFinish
        // dismisses it, which covers success and failure alike.
        String url = "https://203.0.113.1:7959/api/user/info";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("uid", uid);
        params.put("token", getToken());
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在获取数据");
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
                // Decodes the body with the platform default charset and maps it onto
                // UserInfoResult. Any exception while parsing or filling the views is printed and
                // caught, so the views may be left partly filled.
                String str = new String(bytes);
                Tools.print(str);
                try {
                    UserInfoResult result = Tools.getGson().fromJson(str, UserInfoResult.class);
                    // Code 0 means success, 40001 calls showExit, and any other code shows the
                    // server's own message.
                    if (result.getCode() == 0) {
                        userInfo = result.getData();
                        // The server's name replaces the realname extra, so later extras for the
                        // article and VIP screens carry it.
                        realname = userInfo.getRealname();
                        Tools.setImageRound(userInfo.getHeadUrl(), iv_headurl);
                        tv_realname.setText(userInfo.getRealname());
                        tv_uid.setText("" + uid);
                        // Concatenating with a string literal turns the counts into text; for
                        // example, a fans count of 12 displays as 12.
                        tv_fans.setText("" + userInfo.getFans());
                        tv_publish.setText("" + userInfo.getPublish());
                        tv_hospital.setText(userInfo.getHospital());
                        tv_job.setText(userInfo.getJobTitle());
                        tv_office.setText(userInfo.getOffice());
                        tv_ability.setText(userInfo.getAbility());
                        tv_honor.setText(userInfo.getHonor());
                        isAttention = userInfo.isAttention();
                        btn_attention.setText(userInfo.isAttention() ? "取消关注" : "关注");
                        // Only a checkStatus of exactly 1 counts as verified, shown in the
                        // mine_sure color. Any other value, 0 included, shows the unverified label
                        // in red.
                        tv_checkstatus.setText(userInfo.getCheckStatus() == 1 ? "（已认证）" : "（未认证）");
                        tv_checkstatus.setTextColor(userInfo.getCheckStatus() == 1 ? getResources().getColor(R.color
                                .mine_sure) : getResources().getColor(R.color.red));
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
                // On a network or HTTP error only a retry message appears, and the views keep
                // their layout defaults.
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
            }
        });
    }

    /**
     * 取消关注
     */
    public void unAttention() {
        // Same token and uid parameters as attention, sent to the remove endpoint; on success the
        // label goes back to the follow text.
        String url = "https://203.0.113.1:7959/api/relationship/removeAttention";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());
        params.put("uid", uid);
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在取消关注");
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
                String str = new String(bytes);
                Tools.print(str);
                try {
                    BaseResult result = Tools.getGson().fromJson(str, BaseResult.class);
                    if (result.getCode() == 0) {
                        showMessage("取消关注成功");
                        btn_attention.setText("关注");
                        isAttention = false;
                        // Sets the ISFRESH result with isRefresh true so the calling screen can
                        // reload once this activity finishes. A later follow or unfollow sets the
                        // same result again.
                        setResult(DoctorFragment.ISFRESH, new Intent().putExtra("isRefresh", true));
                    } else if (result.getCode() == 40001) {
                        showExit();
                    } else {
                        // Every code other than 0 and 40001 gets this fixed text; the server's msg
                        // is not shown.
                        showMessage("获取数据失败，请重试");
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

    /**
     * 关注
     */
    public void attention() {
        // Mirror of unAttention: the same parameters sent to the add endpoint, and on success the
        // label switches to the unfollow text and isAttention becomes true.
        String url = "https://203.0.113.1:7959/api/relationship/addAttention";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());
        params.put("uid", uid);
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在关注");
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
                String str = new String(bytes);
                Tools.print(str);
                try {
                    BaseResult result = Tools.getGson().fromJson(str, BaseResult.class);
                    if (result.getCode() == 0) {
                        showMessage("关注成功");
                        btn_attention.setText("取消关注");
                        isAttention = true;
                        // Same refresh result as an unfollow, so the caller reloads whichever way
                        // the follow state changed.
                        setResult(DoctorFragment.ISFRESH, new Intent().putExtra("isRefresh", true));
                    } else if (result.getCode() == 40001) {
                        showExit();
                    } else {
                        showMessage("获取数据失败，请重试");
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

    /**
     * Cleared when removeFriend's request starts and set true only on a zero result code.
     * onFinish, which runs after both success and failure, reads it to decide whether to clean up
     * and close.
     */
    private boolean tag = false;

    private void removeFriend() {
        // Unlike the follow requests, this one sets the content encoding after adding the
        // parameters; the request is sent only later, in HttpUtil.post.
        String url = "https://203.0.113.1:7959/api/relationship/remove";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.put("token", getToken());
        params.put("uid", uid);
        params.setContentEncoding("UTF-8");
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                tag = false;
                showProgress("正在删除好友");
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
                String str = new String(bytes);
                Tools.print(str);
                try {
                    BaseResult result = Tools.getGson().fromJson(str, BaseResult.class);
                    if (result.getCode() == 0) {
                        showMessage("删除好友成功");
                        // Deletion and closing wait for onFinish, so the progress dialog is
                        // dismissed before the activity finishes.
                        tag = true;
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
                // Only this failure handler also prints the throwable; tag stays false, so
                // onFinish leaves the contact and the screen alone.
                throwable.printStackTrace();
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                // After a server-side removal, the local Contact row for uid is looked up and
                // deleted. If Global holds a MainActivity, its doctor list is then refreshed. Any
                // exception in these steps is printed, and the activity finishes either way.
                if (tag) {
                    try {
                        Contact contact = new Select().from(Contact.class).where("uid=?", uid).executeSingle();
                        contact.delete();
                        MainActivity mainActivity = Global.getMainActivity();
                        if (mainActivity != null) {
                            mainActivity.refreshDoctor();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            }
        });
    }

}
