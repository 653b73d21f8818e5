/*
 * Renders MessageList entries as rows whose header icon and label depend on msgType, plus a read
 * button that reports clicks through the Option callback. getView first reuses or inflates the row
 * and then sets the header for the recognised types. It next hides all three buttons and the flag.
 * Finally, msgType together with getReadStatus() decides what becomes visible again. A click
 * passes only the row position to option.readMessage; the adapter itself never changes the item.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.MessageList;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;

import java.util.List;

public class DoctorPlanListViewAdapter extends ArrayAdapter<MessageList> {
	private int itemLayout;
	private LayoutInflater inflater;

	/**
	 * Callback that receives row positions. It is set by the constructor and called by every
	 * read-button listener.
	 */
	private Option option = null;

	public DoctorPlanListViewAdapter(Context context, int itemLayout, List<MessageList> objects, Option option) {
		super(context, itemLayout, objects);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
		this.option = option;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MessageList messageList = getItem(position);
		itemView viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			viewHolder = new itemView();
			viewHolder.iv_headurl = (ImageView) convertView.findViewById(R.id.iv_headurl);
			viewHolder.tv_msgType = (TextView) convertView.findViewById(R.id.tv_msgType);
			viewHolder.tv_sendTime = (TextView) convertView.findViewById(R.id.tv_sendTime);
			viewHolder.tv_contents = (TextView) convertView.findViewById(R.id.tv_contents);
			viewHolder.btn_read = (Button) convertView.findViewById(R.id.btn_read);
			viewHolder.btn_agree = (Button) convertView.findViewById(R.id.btn_agree);
			viewHolder.btn_reject = (Button) convertView.findViewById(R.id.btn_reject);
			viewHolder.iv_flag = (ImageView) convertView.findViewById(R.id.iv_flag);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (itemView) convertView.getTag();
		}

		// msgType selects the header icon and label. Types 6, 7 and 9 share the doctor_plan_06
		// icon, types 10 and 11 use their own drawables, and each listed type gets a fixed label.
		final int msgType = messageList.getMsgType();

		if (msgType == 1) {
			viewHolder.iv_headurl.setImageResource(R.drawable.doctor_plan_01);
			viewHolder.tv_msgType.setText("患者提醒-预约事项");
		}

		if (msgType == 2) {
			viewHolder.iv_headurl.setImageResource(R.drawable.doctor_plan_02);
			viewHolder.tv_msgType.setText("患者提醒-医嘱信息");
		}

		if (msgType == 3) {
			viewHolder.iv_headurl.setImageResource(R.drawable.doctor_plan_03);
			viewHolder.tv_msgType.setText("预约回复/确认");
		}

		if (msgType == 4) {
			viewHolder.iv_headurl.setImageResource(R.drawable.doctor_plan_04);
			viewHolder.tv_msgType.setText("预约取消");
		}

		if (msgType == 5) {
			viewHolder.iv_headurl.setImageResource(R.drawable.doctor_plan_05);
			viewHolder.tv_msgType.setText("医嘱信息");
		}
		if (msgType == 6) {
			viewHolder.iv_headurl.setImageResource(R.drawable.doctor_plan_06);
			viewHolder.tv_msgType.setText("医生推荐");
		}
		if (msgType == 7) {
			viewHolder.iv_headurl.setImageResource(R.drawable.doctor_plan_06);
			viewHolder.tv_msgType.setText("会诊邀请");
		}
		if (msgType == 9) {
			viewHolder.iv_headurl.setImageResource(R.drawable.doctor_plan_06);
			viewHolder.tv_msgType.setText("取消预约");
		}
		
		//成为会员提醒消息
		if(msgType == 10) {
			viewHolder.iv_headurl.setImageResource(R.drawable.agree_member_apply);
			viewHolder.tv_msgType.setText("同意会员申请");
		}
		if(msgType == 11) {
			viewHolder.iv_headurl.setImageResource(R.drawable.refuse_member_apply);
			viewHolder.tv_msgType.setText("拒绝会员申请");
		}

		// These resets run before the switch so a recycled row does not keep a button or flag from
		// its earlier message. btn_agree and btn_reject stay hidden for every type handled below.
		viewHolder.btn_read.setVisibility(View.GONE);
		viewHolder.btn_agree.setVisibility(View.GONE);
		viewHolder.btn_reject.setVisibility(View.GONE);
		viewHolder.iv_flag.setVisibility(View.INVISIBLE);

		// Types 1, 2, 3, 4, 7, 9, 10 and 11 share the same read-status handling. Types 5 and 6,
		// and any type not listed, leave the button and the flag hidden.
		switch (messageList.getMsgType()) {
		case 1:
		case 2:
			switch (messageList.getReadStatus()) {
			// Case 0 has no break, so it falls through into case 1. Status 0 shows the flag and
			// the read button, status 1 shows only the button, and status 2 or any other value
			// shows neither. Example: msgType 1 with readStatus 0 makes iv_flag VISIBLE, then
			// makes btn_read VISIBLE and attaches its listener.
			case 0:
				viewHolder.iv_flag.setVisibility(View.VISIBLE);
			case 1:
				viewHolder.btn_read.setVisibility(View.VISIBLE);
				// A new listener is attached on each bind and replaces the one from the row's
				// earlier position. The click therefore reports the position captured by this
				// call.
				viewHolder.btn_read.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Tools.print("知悉");
						option.readMessage(position);
					}
				});
				break;
			case 2:
				viewHolder.btn_read.setVisibility(View.GONE);
				break;
			}
			break;
		case 3:
		case 4:
		case 7:
			switch (messageList.getReadStatus()) {
			case 0:
				viewHolder.iv_flag.setVisibility(View.VISIBLE);
			case 1:
				viewHolder.btn_read.setVisibility(View.VISIBLE);
				viewHolder.btn_read.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Tools.print("知悉");
						option.readMessage(position);
					}
				});
				break;
			case 2:
				viewHolder.btn_read.setVisibility(View.GONE);
				break;
			}
			break;
		case 5:
		case 6:
			break;
		case 9:
			switch (messageList.getReadStatus()) {
			case 0:
				viewHolder.iv_flag.setVisibility(View.VISIBLE);
			case 1:
				viewHolder.btn_read.setVisibility(View.VISIBLE);
				viewHolder.btn_read.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Tools.print("知悉");
						option.readMessage(position);
					}
				});
				break;
			case 2:
				viewHolder.btn_read.setVisibility(View.GONE);
				break;
			}
			break;
		//同意会员申请
		case 10: 
			switch (messageList.getReadStatus()) {
			case 0:
				viewHolder.iv_flag.setVisibility(View.VISIBLE);
			case 1:
				viewHolder.btn_read.setVisibility(View.VISIBLE);
				viewHolder.btn_read.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Tools.print("知悉");
						option.readMessage(position);
					}
				});
				break;

			case 2:
				viewHolder.btn_read.setVisibility(View.GONE);
				break;
			}
			break;
		//拒绝会员申请
		case 11:
			switch (messageList.getReadStatus()) {
			case 0:
				viewHolder.iv_flag.setVisibility(View.VISIBLE);
			case 1:
				viewHolder.btn_read.setVisibility(View.VISIBLE);
				viewHolder.btn_read.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Tools.print("知悉");
						option.readMessage(position);
					}
				});
				break;
			case 2:
				viewHolder.btn_read.setVisibility(View.GONE);
				break;
			}
			break;
		}

		// Send time and contents are set for every type, including types that have no header
		// mapping.
		viewHolder.tv_sendTime.setText(messageList.getSendTime());
		viewHolder.tv_contents.setText(messageList.getContents());
		return convertView;
	}

	static class itemView {
		ImageView iv_headurl;
		TextView tv_msgType;
		TextView tv_sendTime;
		TextView tv_contents;
		Button btn_read;
		Button btn_agree;
		Button btn_reject;
		ImageView iv_flag;
	}

	/**
	 * Receives the position of the row whose button was pressed.
	 */
	public interface Option {
		void readMessage(int position);

		void agreeRemind(int position);

		void rejectRemind(int position);
	}
}
