/*
 * Shows the province name of each Province in rows inflated from the given layout. Each new row
 * keeps an itemView holder in its tag, so recycled rows rebind the name without another
 * findViewById.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Province;

import com.cyvevio.patient.R;

import java.util.List;

public class ChooseProvinceListViewAdapter extends ArrayAdapter<Province> {

	private LayoutInflater inflater;
	/**
	 * Layout resource id inflated for each new row.
	 */
	private int itemLayout;

	public ChooseProvinceListViewAdapter(Context context, int itemLayout,
			List<Province> list) {
		super(context, itemLayout, list);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Province province = getItem(position);
		itemView item = null;
		// findViewById runs only for a new row; reused rows read the holder from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			item = new itemView();
			item.tv_province = (TextView) convertView
					.findViewById(R.id.tv_province);

			// The tag keeps the holder so later binds can find the view.
			convertView.setTag(item);

		} else {
			item = (itemView) convertView.getTag();
		}

		// getProName is set on every bind, so a recycled row shows the current province.
		item.tv_province.setText(province.getProName());

		return convertView;
	}

	static class itemView {
		TextView tv_province;
	}

}
