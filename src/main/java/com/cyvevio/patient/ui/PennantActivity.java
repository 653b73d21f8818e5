/*
 * Lets a patient either recharge coins or spend them on banners for a doctor; the isModify extra
 * picks the mode. In recharge mode init() lists three payment methods, and the pay button hands
 * the chosen method and the money extra to PayService; the activity finishes with result 1 only
 * when paid. In gift mode init() first posts for the coin balance, and only its success adds a
 * single balance row. Pressing pay then opens a recharge popup when the balance is short, or a
 * confirm dialog that posts the gift. Both modes fill and read the shared list of SelectPay rows.
 */
package com.cyvevio.patient.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.SelectPay;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.IconResult;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.MyPop;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.SelectPayListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

import payment.PayService;

@EActivity(R.layout.select_pay_list)
public class PennantActivity extends BaseActivity {
    @ViewById
    TextView tv_back, tv_send_banner, tv_yuan, tv_number, tv_doctor_name;
    @ViewById
    ListView lv_recharge_type;
    @ViewById
    Button btn_pay;
    @Extra
    String realname;
    @Extra
    String money;
    @Extra
    int count;
    @Extra
    String uid;
    /**
     * True selects recharge mode, false gift mode; this decides which rows init() builds and which
     * branch the pay button takes.
     */
    @Extra
    boolean isModify;

    private boolean tag = false;
    /**
     * Coin balance parsed from the balance response; it stays 0 until getMyIcon succeeds.
     */
    private int icon = 0;
    private boolean flag = false;
    private String order = "";
    private String body = "";

    /**
     * Row model shared by both row builders, the pay check and recharge(); in recharge mode row i
     * corresponds to payMethod[i].
     */
    private List<SelectPay> list = null;
    private SelectPayListViewAdapter adapter = null;
    /**
     * Index 0 is the balance row's icon; indices 1 to 3 line up with payMethod and payTitle
     * shifted by one, which is why getRechargeList reads img[i + 1].
     */
    private int[] img = new int[]{R.drawable.hight_icon, R.drawable.alipay_bg, R.drawable.wechat_bg,
            R.drawable.unionpay_bg};
    private String[] payMethod = new String[]{"alipay", "wechat", "unionpay"};
    private String[] payTitle = new String[]{"支付宝", "微信支付", "银联支付"};

    private MyPop myPop = null;
    private int number = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The generated subclass runs this before setContentView triggers init(), so the list
        // exists when the row builders append to it.
        list = new ArrayList<SelectPay>();
    }

    @AfterViews
    void init() {
        // Recharge mode shows money as both the coin amount and the price, and builds its rows at
        // once with no request.
        if (isModify) {
            tv_doctor_name.setText("医币充值");
            tv_number.setText(money + "医币");
            tv_yuan.setText(money + "元");
            getRechargeList();
            return;
        }
        tv_doctor_name.setText(realname);
        tv_number.setText(count + "面");
        // Price is count times 48, e.g. count 3 shows 144; click() compares the same product
        // against icon.
        tv_yuan.setText(count * 48 + "元");

        // Gift-mode rows appear only inside the balance response, so until it succeeds the list is
        // empty and pay reports no method chosen.
        getMyIcon();
    }

    @AfterExtras
    void afterInit() {
        if (isModify) {

        }
    }

    @Click(value = {R.id.tv_back, R.id.btn_pay})
    void click(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_pay:
                // Counts selected rows; zero covers both a deselected row and an empty list.
                number = 0;
                for (SelectPay selectPay : list) {
                    if (selectPay.isChoose()) number++;
                }
                if (number == 0) {
                    showMessage("请选择支付方式");
                } else if (isModify) {
                    recharge();
                } else {
                    // With icon 100 and count 3 the cost is 144, so the recharge popup opens; with
                    // icon 200 the confirm dialog appears and only its positive button sends the
                    // gift.
                    if (icon < count * 48) {
                        showMyPop(btn_pay);
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("确认赠送锦旗？")
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        giveBannerToDoctor();
                                    }
                                }).show();
                    }
                }
                break;
        }
    }

    private void showMyPop(View v) {
        // The popup is inflated once and reused; later calls only re-anchor it to v. Its button
        // listeners read myPop, which is assigned before either button can be clicked.
        if (myPop == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.add_hint, null);
            Button btn_cancel = (Button) contentView.findViewById(R.id.btn_cancel);
            Button btn_recharge = (Button) contentView.findViewById(R.id.btn_recharge);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myPop.dismiss();
                }
            });
            btn_recharge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RechargeDoctorIconActivity_.intent(PennantActivity.this).start();
                    myPop.dismiss();
                }
            });
            myPop = new MyPop(contentView, this, v, true);
        } else {
            myPop.setView(v);
        }
        myPop.showCenter();
    }

    /**
     * 获取充值方式、费用
     */
    private void getPayList() {
        // The single gift-mode row is preselected, so a first press of pay passes the selection
        // count check.
        SelectPay selectPay = new SelectPay();
        selectPay.setImg(img[0]);
        selectPay.setTitle("医币余额");
        selectPay.setContents(icon + "医币");
        selectPay.setChoose(true);
        list.add(selectPay);
        adapter = new SelectPayListViewAdapter(this, R.layout.select_pay_list_item, list);
        lv_recharge_type.setAdapter(adapter);
        lv_recharge_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking the selected row deselects it and clicking another row moves the
                // selection, so zero or one row is chosen.
                boolean flag = list.get(position).isChoose();
                for (SelectPay selectPay : list) {
                    selectPay.setChoose(false);
                }
                list.get(position).setChoose(!flag ? true : false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 充值的支付方式
     */
    private void getRechargeList() {
        for (int i = 0; i < payMethod.length; i++) {
            SelectPay selectPay = new SelectPay();
            selectPay.setImg(img[i + 1]);
            selectPay.setTitle(payTitle[i]);
            selectPay.setContents(money + "元");
            // The first method starts selected.
            selectPay.setChoose(i == 0);
            list.add(selectPay);
        }
        adapter = new SelectPayListViewAdapter(this, R.layout.select_pay_list_item, list);
        lv_recharge_type.setAdapter(adapter);
        lv_recharge_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the gift-mode listener, this always leaves exactly the clicked row
                // selected, so recharge mode never drops to zero choices.
                for (SelectPay selectPay : list) {
                    selectPay.setChoose(false);
                }
                list.get(position).setChoose(true);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 充值：由支付服务付款，付款成功才返回 1
     */
    private void recharge() {
        String method = null;
        // Maps the selected position to its payMethod entry; if several were chosen the last would
        // win, and click() has already ensured at least one.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isChoose()) method = payMethod[i];
        }
        // The callback's paid flag decides the outcome: true sets result code 1 for the caller and
        // closes the screen, false keeps it open with a message.
        PayService.pay(method, money, new PayService.Callback() {
            @Override
            public void onResult(boolean paid) {
                if (paid) {
                    setResult(1);
                    finish();
                } else {
                    showMessage("支付未完成");
                }
            }
        });
    }

    /**
     * 获取当前医币
     */
    private void getMyIcon() {
        String url = "https://203.0.113.10:7959/api/purse/getMyHcoinLeft";
        Tools.print(url);
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("token", getToken());
        Tools.print(requestParams);
        tag = false;
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Decodes the bytes with the platform default charset.
                    String result = new String(responseBody);
                    Tools.print(result);
                    IconResult baseResult = Tools.getGson().fromJson(result, IconResult.class);
                    // Code 0 parses hcoin into icon and then builds the row; a non-numeric value
                    // or missing data throws into the catch, which only prints, so icon stays 0
                    // and no row is added.
                    if (baseResult.getCode() == 0) {
                        icon = Integer.parseInt(baseResult.getData().getHcoin());
                        getPayList();
                    } else if (baseResult.getCode() == 40001) {
                        showExit();
                    } else {
                        showMessage(baseResult.getMsg());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The library calls onFinish after success or failure, so any progress dialog is
                // dismissed either way.
                dismissProgress();
            }
        });
    }

    /**
     * 赠送锦旗
     */
    private void giveBannerToDoctor() {
        String url = "https://203.0.113.10:7959/api/purse/giveBannerToDoctor";
        Tools.print(url);
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("token", getToken());
        // Sends the banner count as amount and the uid extra as the target doctor.
        requestParams.put("amount", count);
        requestParams.put("doctorUid", uid);
        Tools.print(requestParams);
        tag = false;
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The progress dialog shown here is closed in onFinish.
                showProgress("正在赠送锦旗");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String result = new String(responseBody);
                    Tools.print(result);
                    BaseResult baseResult = Tools.getGson().fromJson(result, BaseResult.class);
                    if (baseResult.getCode() == 0) {
                        showMessage("赠送锦旗成功");
                        // On success the screen closes without setting a result code, unlike the
                        // recharge path.
                        finish();
                    } else if (baseResult.getCode() == 40001) {
                        showExit();
                    } else {
                        showMessage(baseResult.getMsg());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
            }
        });
    }
}
