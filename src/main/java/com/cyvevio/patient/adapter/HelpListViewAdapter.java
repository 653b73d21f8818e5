/*
 * Shows FAQ entries as rows holding a title and its contents. The holder kept in the row tag
 * avoids repeated view lookups on recycled rows.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.FAQ;

import com.cyvevio.patient.R;

import java.util.List;

public class HelpListViewAdapter extends ArrayAdapter<FAQ> {
	private int itemLayout;
	private LayoutInflater inflater;

	public HelpListViewAdapter(Context context, int itemLayout, List<FAQ> objects) {
		super(context, itemLayout, objects);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FAQ faq = getItem(position);
		itemView viewHolder;
		// Only a new row is inflated, and its two TextViews are cached in the holder once.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			viewHolder = new itemView();
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (itemView) convertView.getTag();
		}

		// Both texts are set on each call. Neither view is ever hidden, so an entry with empty
		// contents still takes up a full row.
		viewHolder.tv_title.setText(faq.getTitle());
		viewHolder.tv_content.setText(faq.getContents());

		return convertView;
	}

	static class itemView {
		TextView tv_title;
		TextView tv_content;
	}
}
