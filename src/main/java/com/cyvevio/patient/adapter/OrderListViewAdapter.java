/*
 * Shows WhatTime entries as rows with a date, a week text, a section time and a delete button. A
 * delete click goes to the Option callback with the row position, and the adapter then calls
 * notifyDataSetChanged.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.WhatTime;

import com.cyvevio.patient.R;

import java.util.List;

public class OrderListViewAdapter extends ArrayAdapter<WhatTime> {
	private LayoutInflater inflater;
	private int itemLayout;
	private Option option = null;

	public OrderListViewAdapter(Context context, int resource,
			List<WhatTime> objects, Option option) {
		super(context, resource, objects);
		itemLayout = resource;
		this.option = option;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		itemView viewHolder;
		WhatTime whatTime = getItem(position);
		if (view == null) {
			viewHolder = new itemView();
			view = inflater.inflate(itemLayout, null);
			viewHolder.tv_dateTime = (TextView) view.findViewById(R.id.tv_dateTime);
			viewHolder.tv_week = (TextView) view.findViewById(R.id.tv_week);
			viewHolder.tv_sectionTime = (TextView) view
					.findViewById(R.id.tv_sectionTime);
			viewHolder.btn_delete = (Button) view.findViewById(R.id.btn_delete);
			view.setTag(viewHolder);
		} else {
			viewHolder = (itemView) view.getTag();
		}

		// Every text is set on each bind, so a reused row shows only the current entry.
		viewHolder.tv_dateTime.setText(whatTime.getDateTime());
		viewHolder.tv_week.setText(whatTime.getWeek());
		viewHolder.tv_sectionTime.setText(whatTime.getSectionTime());
		// The listener is attached again on every bind, so position always matches the entry now
		// shown in this row.
		viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				option.delete(position);
				// The adapter removes nothing itself. The redraw shows only what the callback
				// changed in the list passed to the constructor.
				OrderListViewAdapter.this.notifyDataSetChanged();
			}
		});
		return view;
	}

	static class itemView {
		TextView tv_dateTime;
		TextView tv_week;
		TextView tv_sectionTime;
		Button btn_delete;
	}

	/**
	 * Callback for the delete button of one row.
	 */
	public interface Option {
		public void delete(int position);
	}
}
