/*
 * Shows chat groups as rows containing the group name and one shared avatar. The avatar drawable
 * is decoded once in the constructor and rounded with radius 200 on each getView call. Each group
 * supplies only its name.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.easemob.chat.EMGroup;

import java.util.List;

public class GroupListViewAdapter extends ArrayAdapter<EMGroup> {
	/**
	 * Decoded once per adapter and shared by all rows; it never holds a per-group image.
	 */
	private Bitmap head = null;
	private int itemLayout;
	private LayoutInflater inflater;
	
	
	public GroupListViewAdapter(Context context, int itemLayout, List<EMGroup> objects) {
		super(context, itemLayout, objects);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
		head = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.commnicate_doctor);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		EMGroup group = getItem(position);
		itemView viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			viewHolder = new itemView();
			// The name view uses id R.id.name and the avatar uses R.id.iv_logo, so the item layout
			// must declare both ids.
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.iv_logo);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (itemView) convertView.getTag();
		}
		// Rounding is redone on every bind, always from the same decoded head bitmap.
		viewHolder.avatar.setImageBitmap(Tools.toRoundCorner(head, 200));
		viewHolder.tv_name.setText(group.getGroupName());
		return convertView;
	}

	static class itemView {
		ImageView avatar;
		TextView tv_name;
	}
}
