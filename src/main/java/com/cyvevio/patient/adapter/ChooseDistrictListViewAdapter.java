/*
 * Binds a District list to rows inflated from the given layout, and recycles each row's single
 * TextView through a holder kept in the view tag.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.District;

import com.cyvevio.patient.R;

import java.util.List;

/**
 * Shows the district name per row.
 */
public class ChooseDistrictListViewAdapter extends ArrayAdapter<District> {

	private LayoutInflater inflater;
	/**
	 * Layout resource id inflated for each new row.
	 */
	private int itemLayout;

	public ChooseDistrictListViewAdapter(Context context, int itemLayout,
			List<District> list) {
		super(context, itemLayout, list);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final District district = getItem(position);
		itemView item = null;
		// findViewById runs only for a new row; reused rows read the holder from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			item = new itemView();
			item.tv_district = (TextView) convertView
					.findViewById(R.id.tv_district);

			// The tag keeps the holder so later binds can find the view.
			convertView.setTag(item);

		} else {
			item = (itemView) convertView.getTag();
		}

		// getDisName is set on every bind, so a recycled row shows the current district.
		item.tv_district.setText(district.getDisName());

		return convertView;
	}

	static class itemView {
		TextView tv_district;
	}

}
