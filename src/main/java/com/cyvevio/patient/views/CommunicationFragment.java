package com.cyvevio.patient.views;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Contact;
import cn.madeapps.android.library.movingdoctor.widget.MyPop;
import cn.madeapps.android.library.movingdoctor.widget.XListView;

import com.activeandroid.query.Select;
import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.ChatHistoryAdapter;
import com.cyvevio.patient.ui.AddChatActivity;
import com.cyvevio.patient.ui.AddDoctorActivity_;
import com.cyvevio.patient.ui.BarCodeActivity_;
import com.cyvevio.patient.ui.CommnicationActivity_;
import com.cyvevio.patient.ui.HelpAndFeedbackActivity_;
import com.cyvevio.patient.views.base.BaseFragment;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * 交流
 */
public class CommunicationFragment extends BaseFragment implements View.OnClickListener
{

	private ImageView iv_add;
	private ImageView iv_group;
	private ImageView iv_peer;
	private TextView tv_status;
	private LinearLayout ll_group;
	private LinearLayout ll_peer;
	// 列表
	private XListView lv_peer;
	private XListView lv_groups;

	private TextView tv_peer;
	private TextView tv_group;

	private MyPop myPop = null;
	private ChatHistoryAdapter doctorAdapter = null;
	private ChatHistoryAdapter groupAdapter = null;
	private List<EMConversation> peerList = null;
	private List<EMConversation> groupList = null;

	private MyPop statusPop = null;
	private int type = 1;

	private View view = null;

	private ChatHistoryAdapter adapterPeer = null;
	private ChatHistoryAdapter adapterGroup = null;

	private int peerCount = 0;
	private int groupCount = 0;

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			peerList = loadConversationsWithRecentChat(2);
			adapterPeer = new ChatHistoryAdapter(getActivity(), R.layout.row_chat_history, peerList);
			lv_peer.setAdapter(adapterPeer);
			lv_peer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					EMConversation conversation = adapterPeer.getItem(position-1);
					String username = conversation.getUserName();
					Bundle bundle = new Bundle();
					bundle.putString("uid", username);
					Intent intent = new Intent(getActivity(), CommnicationActivity_.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});


			groupList = loadConversationsWithRecentChat(3);
			adapterGroup = new ChatHistoryAdapter(getActivity(), R.layout.row_chat_history, groupList);
			lv_groups.setAdapter(adapterGroup);
			lv_groups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					EMConversation conversation = adapterGroup.getItem(position - 1);

					String username = conversation.getUserName();
					Bundle bundle = new Bundle();
					bundle.putString("uid", username);
					bundle.putBoolean("isGroup", true);
					Intent intent = new Intent(getActivity(), CommnicationActivity_.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			setCount();
			return false;
		}
	});



	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (view == null)
		{
			view = inflater.inflate(R.layout.commnication, null);
			iv_add = (ImageView) view.findViewById(R.id.iv_add);
			tv_status = (TextView) view.findViewById(R.id.tv_status);
            ll_group = (LinearLayout) view.findViewById(R.id.ll_group);
            ll_peer = (LinearLayout) view.findViewById(R.id.ll_peer);
			iv_group = (ImageView) view.findViewById(R.id.iv_group);
			iv_peer = (ImageView) view.findViewById(R.id.iv_peer);
			tv_status.setOnClickListener(this);

			lv_peer = (XListView) view.findViewById(R.id.lv_doctors);
			lv_peer.setPullLoadEnable(false);
			lv_peer.setPullRefreshEnable(false);

			lv_groups = (XListView) view.findViewById(R.id.lv_groupss);
			lv_groups.setPullLoadEnable(false);
			lv_groups.setPullRefreshEnable(false);

			iv_add = (ImageView) view.findViewById(R.id.iv_add);
			tv_peer = (TextView) view.findViewById(R.id.tv_peer);
            tv_group = (TextView) view.findViewById(R.id.tv_group);
			init();
		}
		//缓存的rootview需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	void init()
	{


		iv_add.setOnClickListener(this);
		ll_group.setOnClickListener(this);
		ll_peer.setOnClickListener(this);
        ll_group.setOnClickListener(this);

	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.iv_add:
				if (myPop == null) {
					// 加载布局
					View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.option, null);
					LinearLayout ll_launch_sessionn = (LinearLayout) contentView.findViewById(R.id.ll_launch_sessionn);
					LinearLayout ll_user_response = (LinearLayout) contentView.findViewById(R.id.ll_user_response);
					LinearLayout ll_sweep = (LinearLayout) contentView.findViewById(R.id.ll_sweep);
					LinearLayout ll_add_doctor = (LinearLayout) contentView.findViewById(R.id.ll_add_doctor);
					ll_launch_sessionn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Intent intent=new Intent(getActivity(),AddChatActivity.class);
							startActivity(intent);
							myPop.dismiss();
						}
					});
					ll_user_response.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view) {
							Bundle bundle = new Bundle();
							bundle.putBoolean("isFlag",true);
							Intent intent = HelpAndFeedbackActivity_.intent(getActivity()).get().putExtras(bundle);
							startActivity(intent);
							myPop.dismiss();
						}
					});
					ll_sweep.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view) {
							BarCodeActivity_.intent(getActivity()).start();
							myPop.dismiss();
						}
					});
					ll_add_doctor.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view) {
							AddDoctorActivity_.intent(getActivity()).start();
							myPop.dismiss();
						}
					});
					myPop = new MyPop(contentView, getActivity(), view);
				}
				myPop.show();
			break;
			case R.id.ll_peer:
                type = 2;
                clearTabStyle();
				ll_peer.getChildAt(1).setVisibility(View.VISIBLE);
				ll_peer.setBackgroundColor(getResources().getColor(R.color.theme_top_tab));
				ll_group.setBackgroundColor(getResources().getColor(R.color.white));
				tv_peer.setTextColor(getResources().getColor(R.color.theme_title_bg));
				lv_peer.setVisibility(View.VISIBLE);
			break;
			case R.id.ll_group:
                type=3;
                clearTabStyle();
				ll_group.getChildAt(1).setVisibility(View.VISIBLE);
				ll_group.setBackgroundColor(getResources().getColor(R.color.theme_top_tab));
				ll_peer.setBackgroundColor(getResources().getColor(R.color.white));
				tv_group.setTextColor(getResources().getColor(R.color.theme_title_bg));
                lv_groups.setVisibility(View.VISIBLE);
			break;
			default:
			break;
		}

	}


    private void clearTabStyle()
    {
        ll_group.getChildAt(1).setVisibility(View.INVISIBLE);
		ll_peer.getChildAt(1).setVisibility(View.INVISIBLE);
        tv_group.setTextColor(Color.BLACK);
        tv_peer.setTextColor(Color.BLACK);

        lv_peer.setVisibility(View.GONE);
        lv_groups.setVisibility(View.GONE);
    }

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}


	private List<EMConversation> loadConversationsWithRecentChat(int type) {
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
		List<EMConversation> conversationList = new ArrayList<>();
		List<Contact> list = null;
		if(type == 3)
		{
			list = new ArrayList<>();
			List<EMGroup> listGroup = EMGroupManager.getInstance().getAllGroups();
			for(EMGroup group : listGroup)
			{
				Contact contact = new Contact();
				contact.uid = group.getGroupId();
				list.add(contact);
			}
			groupCount = 0;
		}
		else
		{
			list = new Select()
					.from(Contact.class)
					.where("userType = ? and userid = ?", type, getUid()).execute();
			peerCount = 0;
		}

		Set<String> keys = conversations.keySet();
		for (String key : keys)
		{
			for(Contact c : list)
			{
				String uid = c.uid;
				if(key.equals(uid))
				{
					EMConversation con = conversations.get(key);
					switch (type)
					{
						case 2:
							peerCount += con.getUnreadMsgCount();
						break;
						case 3:
							groupCount += con.getUnreadMsgCount();
						break;
					}

					if(con.getAllMessages().size() != 0)
					{
						conversationList.add(con);
						break;
					}
				}
			}
		}

		sortConversationByLastChatTime(conversationList);
		return conversationList;
	}

	private void sortConversationByLastChatTime(List<EMConversation> conversationList)
	{
		Collections.sort(conversationList, new Comparator<EMConversation>()
		{
			@Override
			public int compare(final EMConversation con1, final EMConversation con2)
			{

				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				if (con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime()) {
					return 0;
				} else if (con2LastMessage.getMsgTime() > con1LastMessage.getMsgTime()) {
					return 1;
				} else {
					return -1;
				}
			}
		});
	}

	public void refresh()
	{
		handler.sendEmptyMessage(1);
	}

	private void setCount()
	{
		if(peerCount > 0)
		{iv_peer.setVisibility(View.VISIBLE);}
		else
		{iv_peer.setVisibility(View.GONE);}

		if(groupCount > 0)
		{iv_group.setVisibility(View.VISIBLE);}
		else
		{iv_group.setVisibility(View.GONE);}
	}
}
