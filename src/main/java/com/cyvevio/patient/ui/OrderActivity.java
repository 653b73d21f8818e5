/*
 * Runs an appointment booking screen that shows a doctor's details from intent extras and collects
 * up to three requested date and half-day slots before sending them to the server. Slots are
 * chosen in a popup with a date picker and radio group, checked against today, the current time
 * and the slots already picked, then added to the dates list that the list adapter also displays.
 * The adapter calls delete() back through the Option interface, so the list and the visibility of
 * the add button stay in step. On confirm, the description and slot count are checked, then
 * addorder() posts everything at once and closes the screen only after a success reply.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.OrderTime;
import cn.madeapps.android.library.movingdoctor.entity.Request;
import cn.madeapps.android.library.movingdoctor.entity.WhatTime;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.MyPop;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.OrderListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.order_list)
public class OrderActivity extends BaseActivity implements OrderListViewAdapter.Option{


    @ViewById
    ImageView iv_headurl;
    @ViewById
    TextView tv_realname;
    @ViewById
    TextView tv_type;
    @ViewById
    TextView tv_expert;
    @ViewById
    TextView tv_back;
    @ViewById
    ListView lv_order;
    @ViewById
    Button btn_sure;
    @ViewById
    Button btn_declined;
    @ViewById
    Button btn_add_time;

    @ViewById
    EditText et_description;


    @Extra
    String type;//预约类型
    @Extra
    String realname;//预约医生
    @Extra
    String doctorUid;//预约医生ID
    @Extra
    String expert;//医生专长
    @Extra
    String headUrl;

    private OrderListViewAdapter adapter=null;
    private List<OrderTime> list=null;

    /**
     * Backs the list adapter directly, so each change here must be followed by
     * adapter.notifyDataSetChanged() for the screen to match.
     */
    private List<WhatTime> dates=null;

    /**
     * Built on the first add-time click and reused afterwards, so its views and listeners are
     * created only once.
     */
    private MyPop myPop=null;


    /**
     * Set only by a success reply in onSuccess and read in onFinish to decide whether to close the
     * screen.
     */
    private boolean tag=false;

    private List<Request> listRequest=null;


    private ArrayAdapter arrayAdapter =null;

    /**
     * The three formats let the date string built in the popup be parsed both alone and with a
     * time appended for the half-day cutoff checks.
     */
    private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @AfterViews
    void init() {


        Tools.setImageRound(headUrl, iv_headurl);
        tv_realname.setText(realname);
        tv_type.setText(type);

        tv_expert.setText(expert);


        dates = new ArrayList<>();
        // Passing this as the last argument registers the activity as the adapter's Option, which
        // routes row deletions to delete().
        adapter = new OrderListViewAdapter(this, R.layout.order_list_item, dates,this);
        lv_order.setAdapter(adapter);

        lv_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });

    }

    @Click({R.id.tv_back,R.id.btn_sure,R.id.btn_declined,R.id.btn_add_time})
    void click(View view){

        switch (view.getId()){
            case R.id.tv_back:
                finish();
            break;
            case R.id.btn_sure:



                // check() shows its own message when it fails, so nothing more is shown here in
                // that case.
                if(check()){


                    // Only 1 to 3 slots are accepted; the add button is hidden at three, so the
                    // upper bound is normally already kept by the popup.
                    if(dates.size()<1||dates.size()>3){

                        showMessage("至少选择一个时间段");
                    }else {
                        addorder();
                    }




                }

            break;
            case R.id.btn_declined:
                finish();

            break;
            case R.id.btn_add_time:


                // The popup listeners capture contentView, datePicker and rg_time from this first
                // build, so later clicks only re-anchor the same popup with setView.
                if (myPop==null){

                    final View contentView=LayoutInflater.from(this).inflate(R.layout.add_time,null);
                    Button btn_sure=(Button)contentView.findViewById(R.id.btn_sure);
                    Button btn_declined=(Button)contentView.findViewById(R.id.btn_declined);

                    final DatePicker datePicker=(DatePicker)contentView.findViewById(R.id.datepicker);
                    final RadioGroup rg_time=(RadioGroup)contentView.findViewById(R.id.rg_time);
                    RadioButton amRadioButton=(RadioButton)contentView.findViewById(R.id.rb_am);
                    RadioButton pmRadioButton=(RadioButton)contentView.findViewById(R.id.rb_pm);



                    btn_sure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int year = datePicker.getYear();
                            // DatePicker months are zero-based, which is why the date string below
                            // adds 1.
                            int month = datePicker.getMonth();
                            int day = datePicker.getDayOfMonth();


                            RadioButton  radioButton=(RadioButton)contentView.findViewById(rg_time.getCheckedRadioButtonId());

                            // Only the text before the first space of the checked radio button's
                            // label is kept; it is the slot key compared with 上午 below and stored
                            // as the section time.
                            String time=radioButton.getText().toString().split(" ")[0];
                            String week="";
                            WhatTime whatTime=new WhatTime();
                            // Builds a zero-padded yyyy-MM-dd string, for example month index 2
                            // and day 5 give "-03-05", so it parses with sdf and compares equal to
                            // stored dates.
                            String date=year+"-"+((month+1)>9?(month+1):("0"+(month+1)))+"-"+(day>9?day:"0"+day);
                            whatTime.setDateTime(date);

                            String today=sdf.format(new Date());



                            try {
                                Date date1=sdf.parse(date);
                                Date date2=sdf.parse(today);
                                // Both values are parsed from day-only strings, so the comparison
                                // ignores the time of day and today itself is allowed.
                                if(date1.getTime()<date2.getTime()){
                                    showMessage("选择预约的日期不能早于今天");
                                    return;
                                }

                                Date date3=sdf2.parse(date+" 00:00:00");
                                Date date4=new Date();

                                // A morning slot is refused once the current time passes 12:01 on
                                // the chosen date; any other slot uses 17:31 as its cutoff, so a
                                // slot for today stays open until that time.
                                if(time.equals("上午")){
                                    Date date5=sdf2.parse(date+" 12:01:00");

                                    if(date5.getTime()<date4.getTime()){
                                        showMessage("选择预约的时间早于当前时间");
                                        return;
                                    }
                                }else {
                                    Date date5=sdf2.parse(date+" 17:31:00");

                                    if(date5.getTime()<date4.getTime()){
                                        showMessage("选择预约的时间早于当前时间");
                                        return;
                                    }
                                }




                                week=Tools.getWeekDayString(date,"yyyy-MM-dd");


                                // A slot is a duplicate only when both the section and the date
                                // match an existing entry; the same date with a different section
                                // is allowed.
                                for (int i = 0; i <dates.size() ; i++) {

                                    WhatTime times=dates.get(i);
                                    if(times.getSectionTime().equals(time)&&times.getDateTime().equals(date)){

                                        showMessage("这个时间段已经选择，请选择另一个时间段");
                                        return;
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                            whatTime.setSectionTime(time);
                            whatTime.setWeek(week);

                            dates.add(whatTime);

                            // Hiding the add button after the third slot keeps the list at no more
                            // than three entries until delete() lowers the count.
                            if(dates.size()>2){
                                btn_add_time.setVisibility(View.GONE);
                            }


                            adapter.notifyDataSetChanged();
                            // The popup closes only after a successful add; each early return
                            // above leaves it open so the user can change the choice.
                            myPop.dismiss();
                        }
                    });
                    btn_declined.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            myPop.dismiss();
                        }
                    });

                    arrayAdapter= ArrayAdapter.createFromResource(this,R.array.add_time,android.R.layout.simple_spinner_item);


                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);



                    myPop=new MyPop(contentView,this,view,true);
                }else {

                    myPop.setView(view);

                }
                myPop.showCenter();

            break;
            default:

            break;

        }

    }

    class SpinnerXMLSelectedListener implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Sends the token, doctor id, trimmed description and all chosen slots in one POST; the slot
     * list goes out as a single JSON string built by Gson from the WhatTime objects.
     */
    private void addorder(){

        String url= "https://203.0.113.1:7959/api/reservation/add";
        Tools.print(url);
        RequestParams params=new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("token",getToken());
        params.put("doctorUid",doctorUid);
        params.put("description",et_description.getText().toString().trim());
        params.put("dates",Tools.getGson().toJson(dates));
        Tools.print(params);

        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // The progress indicator shown here is dismissed in onFinish, which the handler
                // calls after either onSuccess or onFailure.
                showProgress("正在处理");
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                String json = new String(bytes);
                Tools.print(json);
                try {
                // The body is decoded only as far as the result code; a JSON error or a null
                // result lands in the catch and shows the same retry message as an unknown code.
                BaseResult result = Tools.getGson().fromJson(json, BaseResult.class);
                if (result.getCode() == 0) {
                    showMessage("预约发送成功,请等待医生回复");
                    // tag is not applied here; onFinish runs after this method and uses it to
                    // close the activity once the progress indicator is gone.
                    tag = true;

                    // Records an analytics event only for a successful booking.
                    MobclickAgent.onEvent(OrderActivity.this, "appointments");

                } else if (result.getCode() == 40001) {
                    // Code 40001 is handled apart from other failures by calling the base
                    // activity's showExit().
                    showExit();
                } else {
                    showMessage("获取数据失败，请重试");
                }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage("获取数据失败，请重试");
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
                // Only a success reply closes the screen; after a failure the chosen slots and
                // description stay so the user can retry.
                if (tag) {
                    adapter.notifyDataSetChanged();

                    finish();
                }


            }
        });
    }


    @Override
    public void delete(int i) {
        dates.remove(i);
        if(dates.size()<3){
            btn_add_time.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }



    /**
     * The description is required and whitespace-only text counts as empty because it is trimmed
     * first.
     */
    private boolean check(){
        boolean b=true;
        if(TextUtils.isEmpty(et_description.getText().toString().trim())){
            showMessage("请填写预约目的");
            b=false;
        }
        return b;
    }
}
