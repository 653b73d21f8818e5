/*
 * Shows the current user's contacts of userType 2, loaded from the local ActiveAndroid table, as
 * an alphabetical list. A letter header sits above the first contact of each letter, and tapping a
 * contact opens a conversation with them. Each realname is converted to pinyin and the list is
 * sorted by the first pinyin character. ListAdapter's constructor then records, in the shared
 * alphaIndexer and sections fields, the row where each letter starts. The side letter bar uses
 * those fields to scroll to a letter and flash it in a floating overlay window, which is added in
 * onCreate and removed in onDestroy.
 */
package com.cyvevio.patient.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Contact;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.MyLetterListView;

import com.activeandroid.query.Select;
import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.pinyin4android.PinyinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AddChatActivity extends BaseActivity implements View.OnClickListener{
	private ListView lv_peer;
	private MyLetterListView mlv_city;
	private TextView overlay;
	private BaseAdapter adapter;
	private OverlayThread overlayThread;
	
	private Handler handler = null;
	private String[] sections;//首字母数组
	private HashMap<String, Integer> alphaIndexer;//存放存在的汉语拼音首字母和与之对应的列表位置
	private List<Contact> allPeer_lists;
	private TextView tv_back;
	private ListAdapter.TopViewHolder topViewHolder;
	private List<Map<String, Object>> viewList = null;
	private int count = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_chat);
		viewList = new ArrayList<Map<String, Object>>();
		tv_back = (TextView) findViewById(R.id.tv_back);
		lv_peer = (ListView) findViewById(R.id.lv_peer);
		mlv_city = (MyLetterListView) findViewById(R.id.mlv_city);
		tv_back.setOnClickListener(this);
		mlv_city.setOnTouchingLetterChangedListener(new LetterListViewListener());
		handler = new Handler();
		alphaIndexer = new HashMap<String, Integer>();
		overlayThread = new OverlayThread();
		lv_peer.setAdapter(adapter);
		initOverlay();
		allPeer_lists = new Select().from(Contact.class).
				where("userType = ? and userid = ?",2,getUid()).execute();
		for(Contact item:allPeer_lists){
			item.pinyi = PinyinUtil.toPinyin(AddChatActivity.this, item.realname+"");
		}
		// Only the first character of each pinyin is compared, so "li" sorts before "zhang" ('l' -
		// 'z' < 0). Contacts sharing a first letter keep their query order, since Collections.sort
		// is stable, and an empty pinyin compares equal to everything.
		Collections.sort(allPeer_lists, new Comparator<Contact>() {
			@Override
			public int compare(Contact lhs, Contact rhs) {
				int result = 0;
				if(lhs.pinyi.length()>0&&rhs.pinyi.length()>0){
					char a = lhs.pinyi.substring(0, 1).charAt(0);
					char b = rhs.pinyi.trim().substring(0, 1).charAt(0);
					result = a-b;
				}else{
					result = 0;
				}
				return result;
			}
		});
		setAdapter(allPeer_lists);
		lv_peer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// Positions index allPeer_lists directly, which works because setAdapter was given
				// this same sorted list.
				bundle.putString("uid", allPeer_lists.get(position).uid);
				Intent intent = new Intent(AddChatActivity.this , CommnicationActivity_.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing here means going back from the conversation does not return to this
				// picker.
				finish();
			}
		});
	}
	/**
	 * 初始化汉语拼音首字母弹出提示框
	 */
	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(this);
		overlay = (TextView) inflater.inflate(R.layout.group_overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// The overlay is a separate window flagged not focusable and not touchable, so it never
		// takes input and touches reach the list beneath. It starts invisible until a letter is
		// chosen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE , 
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}
	
	/**
	 * 设置适配器
	 */
	private void setAdapter(List<Contact> list) {
		adapter = new ListAdapter(this, list);
		lv_peer.setAdapter(adapter);
	}

	private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener{

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters with no contacts are missing from alphaIndexer and are ignored. The stored
			// position is the first row of that letter, and sections holds the letter at exactly
			// that index.
			if(alphaIndexer.get(s) != null){
				int position = alphaIndexer.get(s);
				lv_peer.setSelection(position);
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Removing the pending hide before posting a new one restarts the timer, so the
				// overlay disappears 1500 ms after the last letter change rather than after the
				// first.
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 1500);
			}
			
		}
		
	}
	
	private class OverlayThread implements Runnable{
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the letter index in its constructor and renders each contact row.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Contact> list;
		final int VIEW_TYPE = 3;
		
		public ListAdapter(Context context, List<Contact> list) {
		    this.inflater = LayoutInflater.from(context);
		    this.list = list;
		    // The constructor replaces the activity's alphaIndexer and sections, so they describe
		    // the list last given to an adapter. Example: pinyins "an", "ai", "bo" give letters A,
		    // A, B, so alphaIndexer becomes {A=0, B=2}, sections[0] is "A", sections[2] is "B" and
		    // sections[1] stays null.
		    alphaIndexer = new HashMap<String, Integer>();
		    sections = new String[list.size()];
		    for (int i = 0; i < list.size(); i++) {
		        //当前汉语拼音首字母
		        String currentStr = getAlpha(list.get(i).pinyi);
		        //上一个汉语拼音首字母，如果不存在为" "
		     	String previewStr = (i - 1) >= 0 ? getAlpha(list.get(i - 1).pinyi) : " ";
		     	if (!previewStr.equals(currentStr)) {
		     		String name = getAlpha(list.get(i).pinyi);
		     		alphaIndexer.put(name, i);
		     		sections[i] = name;
		     	}
		     }
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public int getViewTypeCount() {
			return VIEW_TYPE;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.group_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.ll_name = (LinearLayout) convertView.findViewById(R.id.ll_name);
				viewHolder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
				viewHolder.cb_friend = (CheckBox) convertView.findViewById(R.id.cb_friend);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.name.setText(list.get(position).realname);
			viewHolder.name.setTextColor(Color.BLACK);
			Tools.setImageRound(list.get(position).headUrl, viewHolder.iv_logo);
			//当前汉语拼音首字母
	        String currentStr = getAlpha(list.get(position).pinyi);
	        //上一个汉语拼音首字母，如果不存在为" "
	     	String previewStr = (position - 1) >= 0 ? getAlpha(list.get(position - 1).pinyi) : " ";
	     	// The row layout's check box is always hidden on this screen.
	     	viewHolder.cb_friend.setVisibility(View.GONE);
     		// The first row compares against " ", which getAlpha never returns, so it always gets
     		// a header. Later rows show one only when their letter differs from the row above,
     		// matching the starts recorded in the constructor.
     		if (!previewStr.equals(currentStr)) {
     			viewHolder.alpha.setVisibility(View.VISIBLE);
     			if(currentStr.equals("#")){
     			}
     			viewHolder.alpha.setText(currentStr);
     		} else {
     			viewHolder.alpha.setVisibility(View.GONE);
     			Tools.print(list.get(position).headUrl);
     		}
			return convertView;
		}
		private class ViewHolder {
			TextView alpha;
			TextView name;
			LinearLayout ll_name;
			ImageView iv_logo;
			CheckBox cb_friend;
		}
		private class TopViewHolder{
			TextView alpha;
	     	TextView name;
		}
		private class ShViewHolder{
			EditText editText;
		}
		
	}
	/**
	 * 获得汉语拼音首字母
	 */
	private String getAlpha(String str) {
		// Maps a pinyin to its header letter: "-" gives "&" and a blank string gives "#". A
		// leading ASCII letter, after trimming, gives that letter in upper case, and anything else
		// gives "#". For example, " zhang" gives "Z" and "3a" gives "#".
		if (str.equals("-")) {
			return "&";
		}
		if (str == null) {
			return "#";
		}
		if (str.trim().length() == 0) {
			return "#";
		}
		char c = str.trim().substring(0, 1).charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase();
		}else{
			return "#";
		}
	}
	@Override
	protected void onDestroy() {
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		default:
			break;
		}
	}
	
}
