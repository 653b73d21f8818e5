/*
 * Shows each CommunicationDetail as one chat row. The row has two halves: ll_me is shown when
 * isMine() is true and ll_you otherwise, with the other half hidden. Inside the chosen half, type
 * 1 shows the message text and hides the picture. Any other type hides the text and shows the
 * fixed doctor_pic drawable instead of message content. Every visibility is set on each call
 * because a recycled row may still hold the state of a different message.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.CommunicationDetail;

import com.cyvevio.patient.R;

import java.util.List;

public class CommunicationDetailListViewAdapter extends ArrayAdapter<CommunicationDetail> {
	private int itemLayout;
	private LayoutInflater inflater;

	public CommunicationDetailListViewAdapter(Context context, int itemLayout, List<CommunicationDetail> objects) {
		super(context, itemLayout, objects);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CommunicationDetail communicationDetail = getItem(position);

		itemView viewHolder;
		// convertView is null only for a new row. The layout is then inflated without a parent,
		// and its six views are looked up once and cached in the holder stored as the tag. A
		// recycled row takes its holder back from the tag and skips findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			viewHolder = new itemView();
			viewHolder.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
			viewHolder.tv_message2 = (TextView) convertView.findViewById(R.id.tv_message2);
			viewHolder.ll_you = (LinearLayout) convertView.findViewById(R.id.ll_you);
			viewHolder.ll_me = (LinearLayout) convertView.findViewById(R.id.ll_me);
			viewHolder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
			viewHolder.iv_pic2 = (ImageView) convertView.findViewById(R.id.iv_pic2);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (itemView) convertView.getTag();
		}

		// Both halves are toggled explicitly on every bind. Without this, a recycled row that last
		// showed the other side would keep the wrong half visible.
		if (communicationDetail.isMine()) {
			viewHolder.ll_me.setVisibility(View.VISIBLE);
			viewHolder.ll_you.setVisibility(View.GONE);
			if (communicationDetail.getType() == 1) {
				viewHolder.tv_message2.setText(communicationDetail.getMesssage());
				viewHolder.tv_message2.setVisibility(View.VISIBLE);
				viewHolder.iv_pic2.setVisibility(View.GONE);
			} else {
				// Non-text entries get a fixed drawable, so the picture does not depend on the
				// message's own data.
				viewHolder.iv_pic2.setImageResource(R.drawable.doctor_pic);
				viewHolder.tv_message2.setVisibility(View.GONE);
				viewHolder.iv_pic2.setVisibility(View.VISIBLE);
			}
		} else {
			viewHolder.tv_message.setText(communicationDetail.getMesssage());
			viewHolder.ll_you.setVisibility(View.VISIBLE);
			viewHolder.ll_me.setVisibility(View.GONE);
			if (communicationDetail.getType() == 1) {
				viewHolder.tv_message.setText(communicationDetail.getMesssage());
				viewHolder.tv_message.setVisibility(View.VISIBLE);
				viewHolder.iv_pic.setVisibility(View.GONE);
			} else {
				viewHolder.iv_pic.setImageResource(R.drawable.doctor_pic);
				viewHolder.tv_message.setVisibility(View.GONE);
				viewHolder.iv_pic.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * Holder for one row's views, created once per inflated row and kept in the row's tag.
	 */
	static class itemView {
		TextView tv_message;
		TextView tv_message2;
		LinearLayout ll_you;
		LinearLayout ll_me;
		ImageView iv_pic;
		ImageView iv_pic2;
	}
}
