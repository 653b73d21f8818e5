/*
 * Shows one patient record: its title and contents in two text fields and its detail items in a
 * list, all fetched from the server by patientBookId. The first press of the edit button unlocks
 * both fields. A second press runs check(), which stores the trimmed text in title and contents,
 * and then uploadDisease() posts them. A successful save locks the fields again and sets a MODIFY
 * result for the caller. Items are deleted through the adapter's delete callback, which asks for
 * confirmation before calling deleteCase(). A refresh result from the add-item screen reloads
 * everything, and EventBus PatientBookList events replace the contents field through the
 * main-thread handler.
 */
package com.cyvevio.patient.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.PatientBook;
import cn.madeapps.android.library.movingdoctor.entity.PatientBookDetail;
import cn.madeapps.android.library.movingdoctor.entity.PatientBookList;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.PatientBookResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.BrowseRecordListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.views.CaseHistoryFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.browse_record_list)
public class BrowseRecordActivity extends BaseActivity implements BrowseRecordListViewAdapter.Option {
    /**
     * Record id read from the launching intent's extras; sent with every fetch and save and passed
     * on to the add-item screen.
     */
    @Extra
    int patientBookId;
    @ViewById
    TextView tv_back;
    @ViewById
    EditText et_title;
    @ViewById
    EditText et_contents;
    @ViewById
    ListView lv_patientbook;
    @ViewById
    Button btn_edit;
    @ViewById
    TextView tv_add;

    @ViewById
    LinearLayout ll_add;

    /**
     * Last record returned by the server; set only by a fetch that answers with code 0.
     */
    private PatientBook patientBook = null;
    private BrowseRecordListViewAdapter adapter = null;
    /**
     * Backing list shared with the adapter, so it is changed in place and followed by
     * notifyDataSetChanged() rather than replaced.
     */
    private List<PatientBookDetail> list = null;
    /**
     * False while the fields are read-only; true after the first edit press, so the next press
     * validates and saves. Reset only after a successful save.
     */
    private boolean editFlag = false;

    /**
     * Success flag shared by the save and delete requests: cleared in onStart, set in onSuccess,
     * read in onFinish to decide whether to update the screen. Both requests write it, so
     * overlapping calls share one value.
     */
    private boolean tag=false;

    /**
     * Filled by check() from the trimmed field text; uploadDisease() sends these, so check() must
     * run first.
     */
    private String title,contents=null;


    /**
     * Result code the add-item screen must return, together with an isRefresh extra, to make this
     * screen reload.
     */
    public static int REFRESH = 1;
    /**
     * Request code for the add-item screen; any result for it also resets the header text.
     */
    public static int FLAG = 2;

    /**
     * Created on the main thread, so its callback runs there and may touch et_contents;
     * onEventAsync hands events over through it.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            PatientBookList data = (PatientBookList) (message.obj);
            et_contents.setText(data.getContent());
            return false;
        }
    });

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // Registration lets EventBus call onEventAsync; paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {

        super.onResume();

    }



    @AfterViews
    void init() {
        // The adapter is created here, before any data arrives, so the success callback normally
        // takes its notify branch.
        list = new ArrayList<>();
        adapter = new BrowseRecordListViewAdapter(BrowseRecordActivity.this, R.layout.browse_record_list_item, list, this);
        lv_patientbook.setAdapter(adapter);
        initEmptyList();
        getData();
    }

    private void initEmptyList() {
        // The empty view must be attached to the list's parent, or setEmptyView would have nothing
        // visible to show when the list has no items.
        View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_list, null);
        ((TextView) emptyView.findViewById(R.id.tv_empty)).setText("该患者没病历详情");
        ((ViewGroup) lv_patientbook.getParent()).addView(emptyView);
        lv_patientbook.setEmptyView(emptyView);
    }

    @Click({R.id.tv_back, R.id.btn_edit, R.id.tv_add})
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_edit:
                // Second press: validate, then save. Edit mode is left only after the save
                // succeeds.
                if (editFlag) {
                    if (check()) {
                        uploadDisease();
                    }
                } else {
                    // First press: relabel the header and button, unlock both fields and give them
                    // an input background.
                    tv_back.setText("编辑病历");
                    btn_edit.setText("完成");
                    et_title.setEnabled(true);
                    et_contents.setEnabled(true);
                    et_title.setBackgroundResource(R.drawable.search_bg);
                    et_contents.setBackgroundResource(R.drawable.search_bg);
                    editFlag = true;
                }
                break;
            case R.id.tv_add:
                // The record id is passed so the new item belongs to this record; the result comes
                // back through onActivityResult with request code FLAG.
                Intent intent = new Intent(BrowseRecordActivity.this, EditCaseHistoryActivity_.class);
                Bundle bundle = new Bundle();
                bundle.putInt("patientBookId", patientBookId);
                intent.putExtras(bundle);
                startActivityForResult(intent, FLAG);
                break;
        }
    }

    /**
     * Loads the record and its items. The list is cleared once a response parses, so a code other
     * than 0 leaves it empty. Code 40001 calls showExit(), other codes show the server message,
     * and any parse or data error shows a retry prompt.
     */
    private void getData() {
        String url = "https://203.0.113.10:7959/api/patientbook/getPatientBookDetails";
        Tools.print(url);
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());
        params.put("patientBookId", patientBookId);
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在获取数据");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decoded with the platform default charset.
                String content = new String(responseBody);
                Tools.print(content);
                try {
                    PatientBookResult result = Tools.getGson().fromJson(content, PatientBookResult.class);
                    list.clear();
                    if (result.getCode() == 0) {
                        patientBook = result.getData();
                        et_title.setText(patientBook.getTitle());
                        et_contents.setText(patientBook.getContents());
                        // Items are appended after the clear above, so repeated loads do not
                        // duplicate entries.
                        list.addAll(patientBook.getItemList());
                        if (adapter == null) {
                            adapter = new BrowseRecordListViewAdapter(BrowseRecordActivity.this, R.layout.browse_record_list_item, list, BrowseRecordActivity.this);
                            lv_patientbook.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }else if (result.getCode() == 40001) {
                        showExit();
                    } else {
                        showMessage(result.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage("请求失败，请重试");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
            }
        });
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a REFRESH result whose extras carry isRefresh true reloads. The list is emptied and
        // redrawn first, so stale items vanish while the request runs.
        if (data != null && resultCode == REFRESH) {
            Bundle bundle = data.getExtras();
            boolean isRefresh = bundle.getBoolean("isRefresh");
            if (isRefresh) {
                list.clear();
                adapter.notifyDataSetChanged();
                getData();
            }
        }
        // Runs for any result of the add-item screen, including a cancel, restoring the browse
        // header.
        if (requestCode == FLAG) {
            tv_back.setText("浏览病历");
        }
    }

    /**
     * Because of the Async suffix, EventBus calls this on a background thread, so the view update
     * is passed to the main-thread handler instead of being done here.
     */
    public void onEventAsync(PatientBookList patientBookList) {
        Message msg = new Message();
        msg.obj = patientBookList;
        handler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from delivering events to a finished activity.
        EventBus.getDefault().unregister(this);
    }




    /**
     * Saves the edited title and contents. On code 0 the keyboard is hidden and tag is set.
     * onFinish runs after success or failure and leaves edit mode only when tag is true, so a
     * failed save keeps the user's edits editable.
     */
    private void uploadDisease() {
        String url = "https://203.0.113.10:7959/api/patientbook/savePatientBook";
        Tools.print(url);

        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());

        // The same key is put again below with the record id; RequestParams keeps one value per
        // key, so the id is what is sent.
        params.put("patientBookId", "");
        params.put("title", title);
        params.put("contents", contents);
        params.put("patientBookId",patientBookId);
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                tag=false;
                showProgress("正在保存");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String content = new String(responseBody);
                Tools.print(content);
                try {
                    PatientBookResult result = Tools.getGson().fromJson(content, PatientBookResult.class);
                    if (result.getCode() == 0) {

                        // Hides the keyboard for either field, whichever had focus.
                        InputMethodManager manager = (InputMethodManager) BrowseRecordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(et_title.getWindowToken(), 0);
                        manager.hideSoftInputFromWindow(et_contents.getWindowToken(), 0);

                        tag=true;

                        showMessage("保存成功!");
                    } else if(result.getCode() == 40001) {
                        showExit();
                    }else {

                        showMessage(result.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                showMessage("保存失败，请重试");
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onFinish() {
                super.onFinish();
                dismissProgress();

                if(tag){
                    editFlag = false;
                    tv_back.setText("浏览病历");
                    btn_edit.setText("编辑");
                    // setBackground exists only from API 16, so older devices use
                    // setBackgroundDrawable. Null removes the input background added on entering
                    // edit mode.
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
                        et_title.setBackgroundDrawable(null);
                        et_contents.setBackgroundDrawable(null);
                    }else {
                        et_title.setBackground(null);
                        et_contents.setBackground(null);
                    }
                    et_title.setEnabled(false);
                    et_contents.setEnabled(false);

                    // Tells the launching screen, through CaseHistoryFragment.MODIFY and isModify,
                    // that the record changed; the result is delivered when this activity
                    // finishes.
                    Intent intent=new Intent();
                    intent.putExtra("isModify",true);
                    setResult(CaseHistoryFragment.MODIFY,intent);
                }
            }
        });
    }




    /**
     * Returns true only when the title is non-empty and at most 20 characters and the contents are
     * non-empty, showing a message for the first rule that fails. Example: a 21-character title is
     * rejected even when the contents are filled. As a side effect it stores both trimmed values
     * for uploadDisease().
     */
    private boolean check() {
        boolean flag = false;
        title = et_title.getText().toString().trim();
        contents = et_contents.getText().toString().trim();
        if (TextUtils.isEmpty(title))
            showMessage("请输入疾病诊断");
        else if (title.length() > 20)
            showMessage("疾病诊断不能超过20个字");
        else if (TextUtils.isEmpty(contents))
            showMessage("请输入看病记录");
        else
            flag = true;
        return flag;
    }

    @Override
    public void delete(final int position) {
        new AlertDialog.Builder(this).setTitle("删除该病历项？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int id=list.get(position).getItemId();
                deleteCase(position,id);
            }
        }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).show();
    }


    /**
     * Removes one item on the server by its id. On success the entry at position is dropped
     * locally and onFinish redraws the list; the list is not re-read between the dialog and the
     * response, so position must still point at that item.
     */
    private void deleteCase(final int position,int id) {
        String url = "https://203.0.113.10:7959/api/patientbook/removePatientBookItem";
        Tools.print(url);

        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token", getToken());
        params.put("itemId", id);
        Tools.print(params);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在删除数据");
                tag=false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String content = new String(responseBody);
                Tools.print(content);
                PatientBookResult result = Tools.getGson().fromJson(content, PatientBookResult.class);
                if (result.getCode() == 0) {
                    showMessage("删除成功");
                    // Removed by index, not by id.
                    list.remove(position);
                    tag=true;

                } else if (result.getCode() == 40001) {
                    showExit();
                } else {
                    showMessage(result.getMsg());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showMessage("删除失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();

                if(tag){
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }



}
