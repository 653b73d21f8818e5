/*
 * Shows three switchable lists of doctor records (the recommended list, the user's friends and the
 * pending confirmations) and keeps badge counts for new messages and notices. Each list has its
 * own page counter, its own backing list and an adapter that is built once. A pull refresh resets
 * the counter and the list. Each successful answer advances the counter and turns load-more on
 * only when a full page came back. Adapter button callbacks post a request and change the matching
 * row in onFinish, and only once the server answered with code 0. The message and notice counts
 * are kept in Global and drawn through a main-thread Handler, which also pushes their sum to
 * MainActivity.
 */
package com.cyvevio.patient.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Contact;
import cn.madeapps.android.library.movingdoctor.entity.DoctorOpinion;
import cn.madeapps.android.library.movingdoctor.entity.RecommendDoctor;
import cn.madeapps.android.library.movingdoctor.entity.Request;
import cn.madeapps.android.library.movingdoctor.entity.UserInfo;
import cn.madeapps.android.library.movingdoctor.entity.WhatTime;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.GetMessageCountResult;
import cn.madeapps.android.library.movingdoctor.result.GetNoticeCountResult;
import cn.madeapps.android.library.movingdoctor.result.RecommendDoctorResult;
import cn.madeapps.android.library.movingdoctor.result.RequestsResult;
import cn.madeapps.android.library.movingdoctor.result.UserInfoResult;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.MyPop;
import cn.madeapps.android.library.movingdoctor.widget.XListView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.MyDoctorListViewAdapter;
import com.cyvevio.patient.adapter.NewDoctorListViewAdapter;
import com.cyvevio.patient.adapter.RecommendDoctorListViewAdapter;
import com.cyvevio.patient.ui.AddChatActivity;
import com.cyvevio.patient.ui.AddDoctorActivity_;
import com.cyvevio.patient.ui.BarCodeActivity_;
import com.cyvevio.patient.ui.CommnicationActivity_;
import com.cyvevio.patient.ui.DoctorFilesActivity_;
import com.cyvevio.patient.ui.DoctorPlanActivity_;
import com.cyvevio.patient.ui.HelpAndFeedbackActivity_;
import com.cyvevio.patient.ui.MainActivity;
import com.cyvevio.patient.ui.OrderActivity_;
import com.cyvevio.patient.ui.SearchActivity_;
import com.cyvevio.patient.ui.SystemMsgActivity_;
import com.cyvevio.patient.utils.Global;
import com.cyvevio.patient.views.base.BaseFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import de.greenrobot.event.EventBus;

/**
 * Serves as the Option callback for all three list adapters, so every row button press arrives in
 * one of the methods below with that row's position.
 */
public class DoctorFragment extends BaseFragment implements OnClickListener,
        MyDoctorListViewAdapter.Option, RecommendDoctorListViewAdapter.Option,
        NewDoctorListViewAdapter.Option {
    TextView tv_back;
    Button btn_attention, btn_apply_friend, btn_apply_vip, btn_order;
    ImageView iv_search, iv_add, iv_remind, iv_new_doctor, iv_msg, iv_point;
    XListView lv_recommend_doctor, lv_my_doctor, lv_new_doctor;
    TextView tv_recommend_doctor, tv_my_doctor, tv_new_doctor;
    LinearLayout ll_recommend_doctor, ll_my_doctor, ll_new_doctor;
    private MyDoctorListViewAdapter myAdapter = null;
    private RecommendDoctorListViewAdapter recommendAdapter = null;
    private NewDoctorListViewAdapter newAdapter = null;
    private MyPop myPop = null;
    private List<WhatTime> dates = null;
    /**
     * The backing lists are created once in init and shared by reference with their adapters, so
     * they are always cleared and refilled in place. Assigning a new list to one of these fields
     * would leave its adapter drawing the old list.
     */
    private List<RecommendDoctor> recommendList = null;
    private List<Request> myList = null;
    private List<Request> newList = null;
    /**
     * The root view is kept across onCreateView calls, so the lists, adapters and loaded pages
     * survive when the fragment's view is recreated.
     */
    private View view = null;
    private boolean tag = false;
    /**
     * These hold the next page to request for each list. A value of 1 means the next answer starts
     * the list over, and each answer with code 0 moves the value forward by one.
     */
    private int page = 1;
    private int myPage = 1;
    private int newPage = 1;
    /**
     * Sent with every list request. An answer holding fewer items than this ends paging for that
     * list, because load-more is switched off.
     */
    private int pagesize = 10;
    /**
     * Set by the handler to the sum of Global.msgCount and Global.newCount. The two count requests
     * reset it to 0 when they start. It is the badge value used once the pending list becomes
     * empty.
     */
    private int msgCount = 0;
    /**
     * Assigned in onCreate. Because the field is static, every instance shares the editor that was
     * opened last.
     */
    private static Editor editor = null;
    /**
     * Points to the private store named MOVINGPATIENT. saveUserInfo reads the token and the
     * current user's uid from it on a worker thread.
     */
    private SharedPreferences preferences = null;
    private Request request = null;
    /**
     * Records the selected tab: 1 for recommended, 2 for my doctors and 3 for new requests. Only
     * the tab clicks set it.
     */
    private int type = 1;
    private int number, number2, number3;
    // 刷新
    public static final int ISFRESH = 1;
    private int count = 0;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // Opened in onCreate because that runs before onCreateView, so the store exists before any
        // request or worker thread reads it.
        preferences = getActivity().getSharedPreferences("MOVINGPATIENT",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation and wiring run only on the first call. Later calls return the same tree with
        // all of its loaded state.
        if (view == null) {
            // Inflated without a parent, so layout parameters from the container are not applied
            // and the framework attaches the view itself.
            view = inflater.inflate(R.layout.doctor_fragment, null);
            tv_back = (TextView) view.findViewById(R.id.tv_back);
            iv_search = (ImageView) view.findViewById(R.id.iv_search);
            iv_add = (ImageView) view.findViewById(R.id.iv_add);
            iv_remind = (ImageView) view.findViewById(R.id.iv_remind);
            lv_recommend_doctor = (XListView) view
                    .findViewById(R.id.lv_recommend_doctor);
            lv_my_doctor = (XListView) view.findViewById(R.id.lv_my_doctor);
            lv_new_doctor = (XListView) view.findViewById(R.id.lv_new_doctor);
            tv_recommend_doctor = (TextView) view
                    .findViewById(R.id.tv_recommend_doctor);
            tv_my_doctor = (TextView) view.findViewById(R.id.tv_my_doctor);
            tv_new_doctor = (TextView) view.findViewById(R.id.tv_new_doctor);
            ll_recommend_doctor = (LinearLayout) view
                    .findViewById(R.id.ll_recommend_doctor);
            ll_my_doctor = (LinearLayout) view
                    .findViewById(R.id.ll_my_doctor);
            ll_new_doctor = (LinearLayout) view
                    .findViewById(R.id.ll_new_doctor);
            btn_attention = (Button) view.findViewById(R.id.btn_attention);
            btn_apply_friend = (Button) view
                    .findViewById(R.id.btn_apply_friend);
            btn_apply_vip = (Button) view.findViewById(R.id.btn_apply_vip);
            btn_order = (Button) view.findViewById(R.id.btn_order);
            iv_new_doctor = (ImageView) view.findViewById(R.id.iv_new_doctor);
            iv_msg = (ImageView) view.findViewById(R.id.iv_msg);
            iv_point = (ImageView) view.findViewById(R.id.iv_point);

            // Every list starts with load-more disabled. It is enabled by the first success that
            // returns a full page.
            lv_recommend_doctor.setPullRefreshEnable(true);
            lv_recommend_doctor.setPullLoadEnable(false);
            lv_recommend_doctor
                    .setXListViewListener(new XListView.IXListViewListener() {
                        @Override
                        public void onRefresh() {
                            // A pull refresh goes back to page 1 and empties the list before the
                            // request is sent. The adapter is notified at once so the list view
                            // never draws rows that are already gone. The null check covers a
                            // refresh that happens before the first answer has created the
                            // adapter.
                            page = 1;
                            recommendList.clear();
                            if (recommendAdapter != null) {
                                recommendAdapter.notifyDataSetChanged();
                            }
                            getRecommendData();
                        }

                        @Override
                        public void onLoadMore() {
                            // Load-more keeps the current page value, which the last success
                            // already advanced, so this fetches the page after the last one
                            // loaded.
                            getRecommendData();
                        }
                    });

            lv_my_doctor.setPullRefreshEnable(true);
            lv_my_doctor.setPullLoadEnable(false);
            lv_my_doctor.setXListViewListener(new XListView.IXListViewListener() {
                @Override
                public void onRefresh() {
                    myPage = 1;
                    myList.clear();
                    if (myAdapter != null) {
                        myAdapter.notifyDataSetChanged();
                    }
                    getMyData();
                }

                @Override
                public void onLoadMore() {
                    getMyData();
                }
            });

            lv_new_doctor.setPullRefreshEnable(true);
            lv_new_doctor.setPullLoadEnable(false);
            lv_new_doctor
                    .setXListViewListener(new XListView.IXListViewListener() {
                        @Override
                        public void onRefresh() {
                            newPage = 1;
                            newList.clear();
                            if (newAdapter != null) {
                                newAdapter.notifyDataSetChanged();
                            }
                            getNewData();
                        }

                        @Override
                        public void onLoadMore() {
                            getNewData();
                        }
                    });

            // Runs only after every view is found, because it attaches listeners to those views
            // and starts requests whose callbacks use them.
            init();
        }
        // A View can have only one parent. The cached root may still sit in the container from an
        // earlier view creation, so it is detached first; otherwise adding it again throws an
        // IllegalStateException.
        ViewGroup parent = (ViewGroup) this.view.getParent();
        if (parent != null) {
            parent.removeView(this.view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the counters from Global on every resume, so counts fetched while the fragment
        // was hidden appear without a new request.
        refreshCount();
    }

    void init() {
        // The lists must exist before any request callback or refresh listener runs, since those
        // call clear or addAll on them.
        recommendList = new ArrayList<RecommendDoctor>();
        myList = new ArrayList<Request>();
        newList = new ArrayList<Request>();
        tv_back.setOnClickListener(this);
        iv_add.setOnClickListener(this);
        iv_search.setOnClickListener(this);
        iv_remind.setOnClickListener(this);
        ll_recommend_doctor.setOnClickListener(this);
        ll_my_doctor.setOnClickListener(this);
        ll_new_doctor.setOnClickListener(this);
        iv_msg.setOnClickListener(this);
        // All five requests are asynchronous. This catch sees only errors thrown while the
        // requests are built or sent. Response and transport failures are handled inside each
        // request's own handler.
        try {

            getRecommendData();
            getNewData();
            getMyData();
            getMsgCount();
            getNoticeCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-fetches only the message count. The redraw follows from that request's success path
     * through refreshCount.
     */
    public void refreshRemind() {
        getMsgCount();
    }

    /**
     * Follows the same steps as the my-doctors pull refresh, but can be called from outside.
     * checkFriend also calls it after a request is passed.
     */
    public void refreshMydoctor() {
        myPage = 1;
        myList.clear();
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
        getMyData();
    }

    @Override
    public void onClick(View view) {
        // Dispatches clicks from the header icons and the three tab layouts by view id. Any other
        // id does nothing.
        switch (view.getId()) {
            case R.id.iv_add:
                // The popup and its four entries are built on the first tap and reused after that.
                // Each entry starts its screen and then dismisses the popup.
                if (myPop == null) {
                    View popview = LayoutInflater.from(getActivity()).inflate(
                            R.layout.option, null);
                    LinearLayout ll_launch_sessionn = (LinearLayout) popview
                            .findViewById(R.id.ll_launch_sessionn);
                    LinearLayout ll_user_response = (LinearLayout) popview
                            .findViewById(R.id.ll_user_response);
                    LinearLayout ll_sweep = (LinearLayout) popview
                            .findViewById(R.id.ll_sweep);
                    LinearLayout ll_add_doctor = (LinearLayout) popview
                            .findViewById(R.id.ll_add_doctor);
                    ll_launch_sessionn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),
                                    AddChatActivity.class);
                            startActivity(intent);
                            myPop.dismiss();
                        }
                    });

                    ll_user_response.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            // The help and feedback screen is opened with the extra isFlag set to
                            // true.
                            bundle.putBoolean("isFlag", true);
                            Intent intent = HelpAndFeedbackActivity_
                                    .intent(getActivity()).get()
                                    .putExtras(bundle);
                            startActivity(intent);
                            myPop.dismiss();
                        }
                    });

                    ll_sweep.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BarCodeActivity_.intent(getActivity()).start();
                            myPop.dismiss();
                        }
                    });

                    ll_add_doctor.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AddDoctorActivity_.intent(getActivity()).start();
                            myPop.dismiss();
                        }
                    });

                    // Anchored to the tapped icon, which is the view parameter here. That
                    // parameter hides the fragment's root view field of the same name.
                    myPop = new MyPop(popview, getActivity(), view);
                }
                myPop.show();
                break;
            case R.id.iv_search:
                SearchActivity_.intent(getActivity()).start();
                break;
            case R.id.iv_msg:
                SystemMsgActivity_.intent(getActivity()).start();
                break;
            case R.id.iv_remind:
                DoctorPlanActivity_.intent(getActivity()).start();
                break;
            case R.id.ll_recommend_doctor:
                // Each tab case follows the same order. It records the tab, resets all three tabs
                // through clearTabStyle, then shows the chosen tab's second child and tints that
                // tab and its text. It paints the other two tabs white and shows only the chosen
                // list. Reordering these steps would let clearTabStyle undo the selection.
                type = 1;
                clearTabStyle();
                ll_recommend_doctor.getChildAt(1).setVisibility(View.VISIBLE);
                ll_recommend_doctor.setBackgroundColor(getResources().getColor(
                        R.color.theme_top_tab));
                ll_my_doctor.setBackgroundColor(getResources().getColor(
                        R.color.white));
                ll_new_doctor.setBackgroundColor(getResources().getColor(
                        R.color.white));
                tv_recommend_doctor.setTextColor(getResources().getColor(
                        R.color.theme_title_bg));
                lv_recommend_doctor.setVisibility(View.VISIBLE);
                break;
            case R.id.ll_my_doctor:
                type = 2;
                clearTabStyle();
                ll_my_doctor.getChildAt(1).setVisibility(View.VISIBLE);
                ll_my_doctor.setBackgroundColor(getResources().getColor(
                        R.color.theme_top_tab));
                ll_recommend_doctor.setBackgroundColor(getResources().getColor(
                        R.color.white));
                ll_new_doctor.setBackgroundColor(getResources().getColor(
                        R.color.white));
                tv_my_doctor.setTextColor(getResources().getColor(
                        R.color.theme_title_bg));
                lv_my_doctor.setVisibility(View.VISIBLE);
                break;

            case R.id.ll_new_doctor:
                type = 3;
                clearTabStyle();
                ll_new_doctor.getChildAt(1).setVisibility(View.VISIBLE);
                ll_new_doctor.setBackgroundColor(getResources().getColor(
                        R.color.theme_top_tab));
                ll_my_doctor.setBackgroundColor(getResources().getColor(
                        R.color.white));
                ll_recommend_doctor.setBackgroundColor(getResources().getColor(
                        R.color.white));
                tv_new_doctor.setTextColor(getResources().getColor(
                        R.color.theme_title_bg));
                lv_new_doctor.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void getRecommendData() {
        // Posts token, page and pagesize. The handler is created on the main thread, so its
        // callbacks run there and can touch the views directly.
        String url = "https://203.0.113.10:7959/api/user/getDoctorList";
        Tools.print(url);
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("token", getToken());
        requestParams.put("page", page);
        requestParams.put("pagesize", pagesize);
        Tools.print(requestParams);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] response) {
                // The refresh time label is set only for a first-page answer, which means on a
                // refresh or the initial load and never on load-more.
                if (page == 1) {
                    lv_recommend_doctor.setRefreshTime(Tools.getRefresh());
                }

                // The body is decoded with the platform default charset.
                String json = new String(response);
                Tools.print(json);
                try {
                    RecommendDoctorResult recommendDoctorResult = Tools
                            .getGson().fromJson(json,
                                    RecommendDoctorResult.class);
                    // With pagesize 10, a first answer of 10 doctors moves page to 2 and enables
                    // load-more. A later answer of 4 doctors moves page to 3 and disables it. Code
                    // 40001 calls showExit. Any other code, or a parse error, shows a retry
                    // message and leaves page unchanged.
                    if (recommendDoctorResult.getCode() == 0) {
                        page++;
                        // A null data list still advances the page but leaves the rows and the
                        // load-more state as they were.
                        if (recommendDoctorResult.getData() != null) {
                            recommendList.addAll(recommendDoctorResult
                                    .getData());
                            if (recommendDoctorResult.getData().size() >= pagesize) {
                                lv_recommend_doctor.setPullLoadEnable(true);
                            } else {
                                lv_recommend_doctor.setPullLoadEnable(false);
                            }
                        }
                        // The adapter and the item click listener are created on the first answer
                        // with code 0. Later answers only notify, because the adapter already
                        // holds this same list object.
                        if (recommendAdapter == null) {
                            recommendAdapter = new RecommendDoctorListViewAdapter(
                                    getActivity(),
                                    R.layout.recommend_doctor_fragment_item,
                                    recommendList, DoctorFragment.this);
                            lv_recommend_doctor.setAdapter(recommendAdapter);
                            lv_recommend_doctor
                                    .setOnItemClickListener(new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(
                                                AdapterView<?> parent,
                                                View view,
                                                int position, long id) {
                                            Bundle bundle = new Bundle();
                                            Intent intent = new Intent(
                                                    getActivity(),
                                                    DoctorFilesActivity_.class);
                                            // Click positions run one ahead of the recommendList
                                            // indexes, so position 1 opens the first doctor. The
                                            // profile screen receives the uid as text, isModify
                                            // set to true and the doctor's register status.
                                            bundle.putString(
                                                    "uid", ""
                                                            + recommendList.get(
                                                                    position - 1)
                                                                    .getUid());
                                            bundle.putBoolean(
                                                    "isModify", true);
                                            bundle.putInt(
                                                    "registerStatus", recommendList.get(
                                                            position - 1)
                                                            .getRegisterStatus());
                                            intent.putExtras(bundle);
                                            // Started for a result with ISFRESH so that
                                            // onActivityResult can reload this list when the
                                            // profile screen reports a change.
                                            startActivityForResult(intent,
                                                    ISFRESH);
                                        }
                                    });
                        } else {
                            recommendAdapter.notifyDataSetChanged();
                        }
                    } else if (recommendDoctorResult.getCode() == 40001) {
                        showExit();
                    } else {
                        showMessage("获取数据失败，请重试");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage("获取数据失败，请重试");
                }
            }

            // On a transport failure or a non-2xx status the page is not advanced, so the next
            // load asks for the same page again.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] errorResponse, Throwable e) {
                showMessage("请求失败，请重试");
            }

            // onFinish runs after success and after failure alike, so this is where the pull and
            // load spinners stop and any open progress dialog closes.
            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                lv_recommend_doctor.stopRefresh();
                lv_recommend_doctor.stopLoadMore();
            }
        });
    }

    private void getMyData() {
        // Uses the same paging flow as getRecommendData, but with myPage and myList, and it also
        // sends userType 2.
        String url = "https://203.0.113.10:7959/api/relationship/getFriends";
        Tools.print(url);
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("token", getToken());
        requestParams.put("userType", 2);
        requestParams.put("page", myPage);
        requestParams.put("pagesize", pagesize);
        Tools.print(requestParams);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] response) {
                if (myPage == 1) {
                    lv_my_doctor.setRefreshTime(Tools.getRefresh());
                }

                String json = new String(response);
                Tools.print(json);
                try {
                    RequestsResult requestResult = Tools.getGson().fromJson(
                            json, RequestsResult.class);
                    if (requestResult.getCode() == 0) {
                        myPage++;
                        if (requestResult.getData() != null) {
                            myList.addAll(requestResult.getData());
                            if (requestResult.getData().size() >= pagesize) {
                                lv_my_doctor.setPullLoadEnable(true);
                            } else {
                                lv_my_doctor.setPullLoadEnable(false);
                            }
                        }

                        if (myAdapter == null) {
                            myAdapter = new MyDoctorListViewAdapter(
                                    getActivity(),
                                    R.layout.my_doctor_fragment_item, myList,
                                    DoctorFragment.this);
                            lv_my_doctor.setAdapter(myAdapter);
                            lv_my_doctor
                                    .setOnItemClickListener(new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(
                                                AdapterView<?> parent,
                                                View view,
                                                int position, long id) {
                                            Bundle bundle = new Bundle();
                                            Intent intent = new Intent(
                                                    getActivity(),
                                                    DoctorFilesActivity_.class);
                                            // The profile receives the uid and real name of the
                                            // row at position minus one. It is started without a
                                            // result, so coming back never reloads this list.
                                            bundle.putString(
                                                    "uid", ""
                                                            + myList.get(
                                                                    position - 1)
                                                                    .getUid());
                                            bundle.putString(
                                                    "realname", myList.get(
                                                            position - 1)
                                                            .getRealname());
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    });
                        } else {
                            myAdapter.notifyDataSetChanged();
                        }
                    } else if (requestResult.getCode() == 40001) {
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
            public void onFailure(int statusCode, Header[] headers,
                    byte[] errorResponse, Throwable e) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                lv_my_doctor.stopRefresh();
                lv_my_doctor.stopLoadMore();
            }
        });
    }

    private void getNewData() {
        // Uses the same paging flow again, with newPage and newList, and it also sends ftype 1 and
        // userType 2. Unlike the other two loaders, it also clears on page 1, updates a tab icon
        // and updates the MainActivity badge.
        String url = "https://203.0.113.10:7959"
                + "/api/relationship/getWaitToConfirmList";
        Tools.print(url);
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("token", getToken());
        requestParams.put("ftype", 1);
        requestParams.put("userType", 2);
        requestParams.put("page", newPage);
        requestParams.put("pagesize", pagesize);
        Tools.print(requestParams);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] response) {
                // Unlike the other two loaders, the whole body sits inside the try, including the
                // refresh time update.
                try {
                    if (newPage == 1) {
                        lv_new_doctor.setRefreshTime(Tools.getRefresh());
                    }

                    String json = new String(response);
                    Tools.print(json);
                    RequestsResult requestResult = Tools.getGson().fromJson(
                            json, RequestsResult.class);
                    if (requestResult.getCode() == 0) {
                        newPage++;
                        if (requestResult.getData() != null) {
                            if (newPage == 2) { // the answer to page 1 (newPage was just advanced) replaces the list
                                newList.clear();
                            }
                            // Example: refreshNew sets newPage to 1 without clearing the list. The
                            // next answer with code 0 makes newPage 2, so 5 old rows are dropped
                            // and 3 new rows are appended, which leaves 3 rows rather than 8.
                            newList.addAll(requestResult.getData());
                            // The icon on the new-requests tab is visible whenever at least one
                            // pending request is listed.
                            if (newList.size() > 0) {
                                iv_new_doctor.setVisibility(View.VISIBLE);
                            } else {
                                iv_new_doctor.setVisibility(View.GONE);
                            }
                            if (requestResult.getData().size() >= pagesize) {
                                lv_new_doctor.setPullLoadEnable(true);
                            } else {
                                lv_new_doctor.setPullLoadEnable(false);
                            }
                            // The MainActivity held in Global may be null, so each status call
                            // checks for it. With pending rows, status 1 shows their count; with
                            // none, it shows msgCount.
                            MainActivity main = Global.getMainActivity();
                            if (newList.size() > 0) {
                                if (main != null) {
                                    main.chageStatus(1, newList.size());
                                }

                            } else {
                                if (main != null) {
                                    if (msgCount > 0) {
                                        main.chageStatus(1, msgCount);
                                    } else {
                                        main.chageStatus(1, msgCount);
                                    }
                                }
                            }
                        }

                        // No item click listener is set here. Rows act only through the pass and
                        // ignore callbacks.
                        if (newAdapter == null) {
                            newAdapter = new NewDoctorListViewAdapter(
                                    getActivity(),
                                    R.layout.new_doctor_fragment_item, newList,
                                    DoctorFragment.this);
                            lv_new_doctor.setAdapter(newAdapter);
                        } else {
                            newAdapter.notifyDataSetChanged();
                        }
                    } else if (requestResult.getCode() == 40001) {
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
            public void onFailure(int statusCode, Header[] headers,
                    byte[] errorResponse, Throwable e) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                lv_new_doctor.stopRefresh();
                lv_new_doctor.stopLoadMore();
            }
        });
    }

    @Override
    public void sendMsg(int position) {
        // 打开聊天界面
        Bundle bundle = new Bundle();
        // Adapter callbacks index myList directly, without the minus one that the item clicks use.
        // The chat screen receives the uid as text.
        bundle.putString("uid", "" + myList.get(position).getUid());
        Intent intent = new Intent(getActivity(), CommnicationActivity_.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void order(int position) {
        Intent intent = new Intent(getActivity(),
                OrderActivity_.class);
        Bundle bundle = new Bundle();
        // The order screen receives the doctor's uid, head image URL, real name and office, with
        // the office stored under the key type. The expert text is fixed and is not taken from the
        // row.
        bundle.putString("doctorUid", "" + myList.get(position).getUid());
        bundle.putString(
                "headUrl", myList.get(position).getHeadUrl());
        bundle.putString(
                "realname", myList.get(position).getRealname());
        bundle.putString(
                "type", myList.get(position).getOffice());
        bundle.putString("expert",
                "感冒、咳嗽、恶心、发烧、头痛");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void attention(final int position) {
        // Follows the recommended doctor at position. The uid is read now, and onFinish changes
        // the item at the same index, so position must still point to that doctor when the answer
        // arrives.
        String url = "https://203.0.113.10:7959/api/relationship/addAttention";
        Tools.print(url);
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("token", getToken());
        requestParams.put("uid", recommendList.get(position).getUid());
        Tools.print(requestParams);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            boolean flag = false; // this request's own result: requests may overlap

            @Override
            public void onStart() {
                super.onStart();
                // The flag is cleared at start. The progress dialog shown here is closed in
                // onFinish.
                flag = false;
                showProgress("正在处理");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] response) {
                String json = new String(response);
                Tools.print(json);
                try {
                BaseResult baseResult = Tools.getGson().fromJson(json,
                        BaseResult.class);
                if (baseResult.getCode() == 0) {
                    showMessage("关注成功");
                    // Set only on code 0. onFinish checks it because it runs after success and
                    // after failure alike.
                    flag = true;
                } else if (baseResult.getCode() == 40001) {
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
            public void onFailure(int statusCode, Header[] headers,
                    byte[] errorResponse, Throwable e) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                // Only a confirmed follow marks isAttention as 1 and redraws. After any failure
                // the row stays as it was.
                if (flag) {
                    recommendList.get(position).setIsAttention(1);
                    recommendAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void unattention(final int position) {
        // Works like attention, but on a confirmed answer it sets isAttention back to 0 instead.
        String url = "https://203.0.113.10:7959/api/relationship/removeAttention";
        Tools.print(url);
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("token", getToken());
        requestParams.put("uid", recommendList.get(position).getUid());
        Tools.print(requestParams);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            boolean flag = false; // this request's own result: requests may overlap

            @Override
            public void onStart() {
                super.onStart();
                flag = false;
                showProgress("正在取消关注");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] response) {
                String json = new String(response);
                Tools.print(json);
                try {
                    BaseResult baseResult = Tools.getGson().fromJson(json,
                            BaseResult.class);
                    if (baseResult.getCode() == 0) {
                        showMessage("取消关注成功");
                        flag = true;
                    } else if (baseResult.getCode() == 40001) {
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
            public void onFailure(int statusCode, Header[] headers,
                    byte[] errorResponse, Throwable e) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                if (flag) {
                    recommendList.get(position).setIsAttention(0);
                    recommendAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void applyFriend(final int position) {
        String url = "https://203.0.113.10:7959/api/relationship/applyFriend";
        Tools.print(url);
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        // Sends the doctor's uid as friendUid together with ftype 1. Codes other than 0 and 40001
        // show the server's own msg text instead of a fixed message.
        requestParams.put("friendUid", recommendList.get(position).getUid());
        requestParams.put("ftype", 1);
        requestParams.put("token", getToken());

        Tools.print(requestParams);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            boolean flag = false; // this request's own result: requests may overlap

            @Override
            public void onStart() {
                super.onStart();
                flag = false;
                showProgress("正在申请");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] response) {
                String json = new String(response);
                Tools.print(json);
                try {
                BaseResult baseResult = Tools.getGson().fromJson(json,
                        BaseResult.class);
                if (baseResult.getCode() == 0) {
                    showMessage("添加成功，请等待对方回复");
                    flag = true;
                } else if (baseResult.getCode() == 40001) {
                    showExit();
                } else {
                    showMessage(baseResult.getMsg());
                }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage("获取数据失败，请重试");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] errorResponse, Throwable e) {
                showMessage("添加失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                if (flag) {
                    // Marks the row as applied (isApply 1) only after the application was
                    // confirmed.
                    recommendList.get(position).setIsApply(1);
                    recommendAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void attentionUn(int position) {
    }

    @Override
    public void pass(int position) {
        // Passing answers the pending request with status 1. Ignoring, below, sends status 2 for
        // the same row.
        this.checkFriend(newList.get(position).getUid(), 1, position);
    }

    @Override
    public void ignore(int position) {
        this.checkFriend(newList.get(position).getUid(), 2, position);
    }

    /**
     * On code 0, a pass (status 1) also fetches the user and stores them as a local contact, then
     * reloads my doctors from page 1. With either status, onFinish then removes the answered row.
     */
    private void checkFriend(final int uid, final int status, final int position) {
        String url = "https://203.0.113.10:7959/api/relationship/checkFriend";
        Tools.print(url);
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("token", getToken());
        requestParams.put("uid", uid);
        requestParams.put("status", status);
        Tools.print(requestParams);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            boolean flag = false; // the server took this answer

            @Override
            public void onStart() {
                // No flag reset is needed here, because each call builds a new handler whose flag
                // starts false.
                super.onStart();
                showProgress("正在处理");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] response) {
                String json = new String(response);
                Tools.print(json);
                try {
                BaseResult baseResult = Tools.getGson().fromJson(json,
                        BaseResult.class);
                if (baseResult.getCode() == 0) {
                    showMessage("操作成功");
                    flag = true;
                    if (1 == status) {
                        saveUserInfo(uid, true);
                        refreshMydoctor();
                    }
                } else if (baseResult.getCode() == 40001) {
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
            public void onFailure(int statusCode, Header[] headers,
                    byte[] errorResponse, Throwable e) {
                showMessage("请求失败，请重试");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
                if (!flag) {
                    return;
                }
                // Removed by index after the answer, so position must still match the row that was
                // answered. Example: with 3 rows, removing one leaves 2, and the badge then shows
                // 2.
                newList.remove(position);
                newAdapter.notifyDataSetChanged();
                // These calls cast the host to MainActivity, so this fragment must be hosted by
                // it. When the list becomes empty, the tab icon hides and the badge falls back to
                // msgCount.
                if (newList.size() > 0) {
                    ((MainActivity) getActivity())
                            .chageStatus(1, newList.size());
                    iv_new_doctor.setVisibility(View.VISIBLE);
                } else {
                    iv_new_doctor.setVisibility(View.GONE);
                    if (msgCount > 0) {
                        ((MainActivity) getActivity()).chageStatus(1, msgCount);
                    } else {
                        ((MainActivity) getActivity()).chageStatus(1, msgCount);
                    }
                }
            }
        });
    }

    /**
     * Resets all three tabs to their unselected look: the second child becomes invisible but keeps
     * its space, the text turns black and the list is hidden with GONE. The caller then styles the
     * selected tab.
     */
    private void clearTabStyle() {
        ll_recommend_doctor.getChildAt(1)
                .setVisibility(View.INVISIBLE);
        ll_my_doctor.getChildAt(1)
                .setVisibility(View.INVISIBLE);
        ll_new_doctor.getChildAt(1)
                .setVisibility(View.INVISIBLE);

        tv_recommend_doctor.setTextColor(Color.BLACK);
        tv_my_doctor.setTextColor(Color.BLACK);
        tv_new_doctor.setTextColor(Color.BLACK);

        lv_recommend_doctor.setVisibility(View.GONE);
        lv_my_doctor.setVisibility(View.GONE);
        lv_new_doctor.setVisibility(View.GONE);
    }

    /**
     * 获取新消息数量
     */
    private void getMsgCount() {
        // On code 0 with data, stores the count in Global.msgCount and calls refreshCount to
        // redraw. Parse errors and transport failures are silent and show no message.
        String url = "https://203.0.113.10:7959/api/message/getNewMessageCount";
        Tools.print(url);
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("token", getToken());
        Tools.print(requestParams);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Zeroed when the request starts. The handler recomputes it after a successful
                // answer.
                msgCount = 0;
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] response) {

                String json = new String(response);
                Tools.print(json);
                try {
                    GetMessageCountResult getMessageCountResult = Tools
                            .getGson().fromJson(json,
                                    GetMessageCountResult.class);
                    if (getMessageCountResult.getCode() == 0) {
                        if (getMessageCountResult.getData() != null) {
                            Global.msgCount = getMessageCountResult.getData()
                                    .getMsgCount();
                            refreshCount();
                        }
                    } else if (getMessageCountResult.getCode() == 40001) {
                        showExit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] errorResponse, Throwable e) {
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Closes any progress dialog that is still open, even though this request never
                // shows one.
                dismissProgress();
            }
        });
    }

    /**
     * 获取新公告数量
     */
    private void getNoticeCount() {
        // On code 0 with data, stores Global.newCount and posts a DoctorOpinion event on the
        // default EventBus. It does not call refreshCount, so the notice dot changes only on the
        // next refreshCount, such as on resume or a message count success.
        String url = "https://203.0.113.10:7959/api/notice/newCount";
        Tools.print(url);
        RequestParams requestParams = new RequestParams();
        requestParams.setContentEncoding("UTF-8");
        requestParams.put("token", getToken());
        Tools.print(requestParams);
        HttpUtil.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                msgCount = 0;
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] response) {

                String json = new String(response);
                Tools.print(json);
                try {
                    GetNoticeCountResult getNoticeCountResult = Tools.getGson()
                            .fromJson(json, GetNoticeCountResult.class);
                    if (getNoticeCountResult.getCode() == 0) {
                        if (getNoticeCountResult.getData() != null) {
                            Global.newCount = getNoticeCountResult.getData()
                                    .getNewCount();
                            EventBus.getDefault().post(new DoctorOpinion());
                        }
                    } else if (getNoticeCountResult.getCode() == 40001) {
                        showExit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] errorResponse, Throwable e) {

            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
            }
        });
    }

    /**
     * Reloads the pending list from page 1 without clearing it first. getNewData clears it when
     * the page 1 answer arrives, so the old rows stay visible until then.
     */
    public void refreshNew() {
        newPage = 1;
        getNewData();
    }

    /**
     * 拉取该用户的资料并保存为本地联系人
     */
    public void saveUserInfo(final int uid, boolean flag) {
        // Does nothing for uid -1. Otherwise it runs a blocking GET on a new thread, because
        // network I/O cannot run on the main thread.
        if (uid != -1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = "https://203.0.113.10:7959"
                            + "/api/user/info";
                    List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
                    // The token here comes from the preferences rather than getToken. The query is
                    // URL-encoded as UTF-8, joined to the address with a question mark and passed
                    // through HttpUtil.mapUrl.
                    params.add(new BasicNameValuePair("token", preferences
                            .getString("token", "")));
                    params.add(new BasicNameValuePair("uid", uid + ""));
                    String param = URLEncodedUtils.format(params,
                            "UTF-8");
                    HttpGet getMethod = new HttpGet(HttpUtil.mapUrl(url + "?" + param));
                    HttpClient httpClient = new DefaultHttpClient();
                    try {
                        HttpResponse response = httpClient.execute(getMethod);
                        // Only an HTTP 200 answer is parsed. Other statuses and I/O errors are
                        // printed and dropped, and no message is shown.
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String json = "";
                            json += EntityUtils.toString(response.getEntity(),
                                    "utf-8");
                            Tools.print(json);
                            try {
                                UserInfoResult userInfoResult = Tools.getGson()
                                        .fromJson(json, UserInfoResult.class);
                                if (userInfoResult.getCode() == 0) {
                                    UserInfo userInfo = userInfoResult.getData();
                                    if (userInfo != null) {
                                        Contact contact = new Contact();
                                        contact.uid = userInfo.getUid()
                                                + "";
                                        contact.token = userInfo.getToken();
                                        contact.mobile = userInfo.getMobile();
                                        contact.nickname = userInfo.getNickname();
                                        contact.sex = userInfo.getSex();
                                        contact.userType = userInfo.getUserType();
                                        contact.realname = userInfo.getRealname();
                                        contact.headUrl = userInfo.getHeadUrl();
                                        // Ties the stored contact to the logged-in account through
                                        // its uid from the preferences, using 0 if none is stored.
                                        contact.userid = preferences.getInt(
                                                "uid", 0)
                                                + "";
                                        contact.save();
                                    }
                                } else if (userInfoResult.getCode() == 40001) {
                                    showExit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Reached after success and after the caught exceptions, since those catches
                    // fall through to this line, so the client's connections are released either
                    // way.
                    httpClient.getConnectionManager().shutdown();

                }
            }).start();
        }

    }

    public void refreshCount() {
        if (isAdded()) {
            // Posts to the handler so the redraw runs on the main thread. It is skipped when the
            // fragment is not attached, because the handler needs getResources and getActivity.
            handler.sendEmptyMessage(1);
        }
    }

    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Example: 3 messages and 2 notices give msgCount 5, and every branch below passes
            // that same 5 to MainActivity's status 1.
            msgCount = Global.msgCount + Global.newCount;
            // With messages, the clock image is passed through Tools.addCount before it is shown.
            // With none, the plain clock image is shown.
            if (Global.msgCount > 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.clock);
                bitmap = Tools.addCount(bitmap);
                iv_remind.setImageBitmap(bitmap);
                ((MainActivity) getActivity()).chageStatus(1, Global.msgCount
                        + Global.newCount);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.clock);
                iv_remind.setImageBitmap(bitmap);
                ((MainActivity) getActivity()).chageStatus(1, Global.msgCount
                        + Global.newCount);
            }

            // The notice dot shows only when the notice count is above zero.
            if (Global.newCount > 0) {
                iv_point.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).chageStatus(1, Global.msgCount
                        + Global.newCount);
            } else {
                iv_point.setVisibility(View.GONE);
                ((MainActivity) getActivity()).chageStatus(1, Global.msgCount
                        + Global.newCount);
            }

            // Returning false lets Handler also call its own handleMessage, which does nothing for
            // a plain Handler.
            return false;
        }
    });

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code, not the request code, is compared to ISFRESH, and data must carry
        // extras. If isRefresh or isFree is true, the recommended list reloads from page 1 with
        // the same steps as a pull refresh.
        if (data != null && resultCode == ISFRESH) {
            if (data.getExtras().getBoolean("isRefresh")
                    || data.getExtras().getBoolean("isFree")) {
                page = 1;
                recommendList.clear();
                recommendAdapter.notifyDataSetChanged();
                getRecommendData();
            }

        }
    }
}
