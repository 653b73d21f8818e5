/*
 * Binds HealthList posts to rows showing a round avatar from the head URL, the author's real name,
 * a title and the contents. When the title is null or empty, the title view and its divider line
 * are hidden together; otherwise both are shown. Setting both states on every call keeps recycled
 * rows consistent.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.HealthList;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;

import java.util.List;

public class HealthCircleListViewAdapter extends ArrayAdapter<HealthList> {
	private int itemLayout;
	private LayoutInflater inflater;

	public HealthCircleListViewAdapter(Context context, int itemLayout, List<HealthList> objects) {
		super(context, itemLayout, objects);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HealthList healthList = getItem(position);
		itemView viewHolder;
		// A new row is inflated and its five views are cached in the holder once. Recycled rows
		// read the holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			viewHolder = new itemView();
			viewHolder.iv_headurl = (ImageView) convertView.findViewById(R.id.iv_headurl);
			viewHolder.tv_realname = (TextView) convertView.findViewById(R.id.tv_realname);
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_contents = (TextView) convertView.findViewById(R.id.tv_contents);
			viewHolder.iv_line = (ImageView) convertView.findViewById(R.id.iv_line);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (itemView) convertView.getTag();
		}
		// Loading the avatar from getHeadUrl() is handed to Tools.setImageRound together with this
		// row's ImageView.
		Tools.setImageRound(healthList.getHeadUrl(), viewHolder.iv_headurl);
		viewHolder.tv_realname.setText(healthList.getRealname());
		viewHolder.tv_title.setText(healthList.getTitle());
		viewHolder.tv_contents.setText(healthList.getContents());

		String title = healthList.getTitle();
		// TextUtils.isEmpty treats a null or zero-length title as empty. Example: a null title
		// hides both tv_title and iv_line.
		if (TextUtils.isEmpty(title)) {
			viewHolder.tv_title.setVisibility(View.GONE);
			viewHolder.iv_line.setVisibility(View.GONE);
		} else {
			// Visibility must be restored explicitly here, because a recycled row may have been
			// hidden for an earlier post that had no title.
			viewHolder.tv_title.setVisibility(View.VISIBLE);
			viewHolder.iv_line.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	static class itemView {
		ImageView iv_headurl;
		TextView tv_realname;
		TextView tv_title;
		TextView tv_contents;
		ImageView iv_line;
	}
}
