/*
 * Lists PatientBookList entries by title, one row each, inflated from the layout given to the
 * constructor. Each new row stores an itemView holder in its tag, so recycled rows rebind the
 * title without repeating findViewById.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.PatientBookList;

import com.cyvevio.patient.R;

import java.util.List;

public class CaseHistoryListViewAdapter extends ArrayAdapter<PatientBookList> {

	private LayoutInflater inflater;
	/**
	 * Layout resource id used for every inflated row.
	 */
	private int itemLayout;

	public CaseHistoryListViewAdapter(Context context, int itemLayout,
			List<PatientBookList> list) {
		super(context, itemLayout, list);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final PatientBookList patientBookList = getItem(position);
		itemView item = null;
		// The title view is looked up only when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			item = new itemView();
			item.tv_title = (TextView) convertView.findViewById(R.id.tv_title);

			// Later binds read the holder back from this tag.
			convertView.setTag(item);

		} else {
			item = (itemView) convertView.getTag();
		}

		// Rebinding on every call keeps recycled rows from showing an earlier title.
		item.tv_title.setText(patientBookList.getTitle());

		return convertView;
	}

	static class itemView {
		TextView tv_title;
	}

}
