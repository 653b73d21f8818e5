/*
 * Lists Request entries as rows with a round avatar loaded from the head URL, the requester's real
 * name, and pass and ignore buttons. Each button passes the row position to the Option callback
 * and then calls notifyDataSetChanged. This makes the list redraw with whatever the callback
 * changed in the backing data.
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

import cn.madeapps.android.library.movingdoctor.entity.Request;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;

import java.util.List;
import java.util.Map;

public class DoctorRequestListViewAdapter extends ArrayAdapter<Request> {
	private int itemLayout;
	private LayoutInflater inflater;
	public static Map<Integer, Boolean> isSelected;
	/**
	 * Callback supplied at construction. The listeners call it without a null check, so it must be
	 * non-null before any button is clicked.
	 */
	private Option option = null;

	public DoctorRequestListViewAdapter(Context context, int itemLayout, List<Request> objects, Option option) {
		super(context, itemLayout, objects);
		this.itemLayout = itemLayout;
		this.option = option;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Request request = getItem(position);
		itemView viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			viewHolder = new itemView();
			viewHolder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.btn_pass = (Button) convertView.findViewById(R.id.btn_pass);
			viewHolder.btn_ignore = (Button) convertView.findViewById(R.id.btn_ignore);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (itemView) convertView.getTag();
		}
		// Loading the avatar from getHeadUrl() is handed to Tools.setImageRound together with this
		// row's ImageView.
		Tools.setImageRound(request.getHeadUrl(), viewHolder.iv_logo);
		
		// Listeners are reattached on every bind, so a recycled row reports its current position
		// rather than the one it was first inflated for.
		viewHolder.btn_pass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				option.pass(position);
				// This runs after the callback, so any change the callback makes to the list is
				// redrawn at once.
				notifyDataSetChanged();
			}
		});
		viewHolder.btn_ignore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				option.ignore(position);
				notifyDataSetChanged();
			}
		});
		viewHolder.tv_title.setText(request.getRealname());
		return convertView;
	}

	static class itemView {
		ImageView iv_logo;
		TextView tv_title;
		Button btn_pass;
		Button btn_ignore;
	}

	public interface Option {
		void pass(int position);

		void ignore(int position);

	}
}
