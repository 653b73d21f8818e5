/*
 * Binds SystemMsg items to message rows showing the title, contents and creation time, and passes
 * taps on a row's read button to the Option callback given at construction. Child views are cached
 * in an itemView holder kept as the row's tag, so recycled rows skip the lookups.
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

import cn.madeapps.android.library.movingdoctor.entity.SystemMsg;

import com.cyvevio.patient.R;

import java.util.List;

public class SystemMsgListViewAdapter extends ArrayAdapter<SystemMsg> {
	private LayoutInflater inflater;
	private int itemLayout;
	private Option option = null;

	public SystemMsgListViewAdapter(Context context, int resource,
			List<SystemMsg> objects, Option option) {
		super(context, resource, objects);
		this.itemLayout = resource;
	    this.inflater = LayoutInflater.from(context);
	    this.option = option;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		itemView item = null;
		final SystemMsg systemMsg = getItem(position);
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			item = new itemView();
			item.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			item.tv_createTime = (TextView) convertView
					.findViewById(R.id.tv_createTime);
			item.tv_contents = (TextView) convertView
					.findViewById(R.id.tv_contents);
			item.btn_read = (Button) convertView.findViewById(R.id.btn_read);
			item.iv_flag = (ImageView) convertView.findViewById(R.id.iv_flag);
			convertView.setTag(item);
		} else {
			item = (itemView) convertView.getTag();
		}
		item.tv_title.setText(systemMsg.getTitle());
		item.tv_contents.setText(systemMsg.getContents());
		item.tv_createTime.setText(systemMsg.getCreateTime());
		// A status of 1 hides the button and any other value shows it. Both branches set
		// visibility, so a recycled row never keeps the previous item's state.
		if (systemMsg.getReadStatus() == 1) {
			item.btn_read.setVisibility(View.GONE);
		} else {
			item.btn_read.setVisibility(View.VISIBLE);
		}
		// A new listener is attached on every call, so the captured position always belongs to the
		// item now bound, even when the row was recycled.
		item.btn_read.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				option.readMessage(position);
			}
		});
		return convertView;
	}

	static class itemView {
		TextView tv_title;
		TextView tv_createTime;
		TextView tv_contents;
		Button btn_read;
		ImageView iv_flag;
	}
	
	/**
	 * Receives the adapter position of the row whose read button was tapped.
	 */
	public interface Option{
		public void readMessage(int position);
	}
}
