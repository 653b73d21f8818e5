/*
 * Shows each ContactPeople as a row holding a real name and a phone number. The itemView holder
 * kept in the row tag lets recycled rows skip the view lookups.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.ContactPeople;

import com.cyvevio.patient.R;

import java.util.List;

public class ContactPeopleListViewAdapter extends ArrayAdapter<ContactPeople> {
	private int itemLayout;
	private LayoutInflater inflater;

	public ContactPeopleListViewAdapter(Context context, int itemLayout, List<ContactPeople> objects) {
		super(context, itemLayout, objects);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ContactPeople contactPeople = getItem(position);

		itemView viewHolder;
		// Only a new row is inflated, without a parent. Its two TextViews are found once and
		// cached in the holder.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			viewHolder = new itemView();
			viewHolder.tv_realname = (TextView) convertView.findViewById(R.id.tv_realname);
			viewHolder.tv_phone_number = (TextView) convertView.findViewById(R.id.tv_phone_number);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (itemView) convertView.getTag();
		}

		// Both texts are set on every call. This is what stops a reused row from showing a
		// previous contact.
		viewHolder.tv_realname.setText(contactPeople.getRealname());
		viewHolder.tv_phone_number.setText(contactPeople.getPhone());
		return convertView;
	}

	/**
	 * Holder kept in the row tag, filled once for each inflated row.
	 */
	static class itemView {
		TextView tv_realname;
		TextView tv_phone_number;
	}
}
