/*
 * Binds an Office list to rows inflated from the given layout, and recycles each row's single
 * TextView through a holder kept in the view tag.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Office;

import com.cyvevio.patient.R;

import java.util.List;

/**
 * Shows the office name per row.
 */
public class ChooseOfficeListViewAdapter extends ArrayAdapter<Office> {

	private LayoutInflater inflater;
	/**
	 * Layout resource id inflated for each new row.
	 */
	private int itemLayout;

	public ChooseOfficeListViewAdapter(Context context, int itemLayout,
			List<Office> list) {
		super(context, itemLayout, list);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Office office = getItem(position);
		itemView item = null;
		// findViewById runs only for a new row; reused rows read the holder from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			item = new itemView();
			item.tv_office = (TextView) convertView
					.findViewById(R.id.tv_office);

			// The tag keeps the holder so later binds can find the view.
			convertView.setTag(item);

		} else {
			item = (itemView) convertView.getTag();
		}

		// The name is set on every bind, so a recycled row shows the current office.
		item.tv_office.setText(office.getName());

		return convertView;
	}

	static class itemView {
		TextView tv_office;
	}

}
