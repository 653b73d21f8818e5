/*
 * Binds each Communication to a row with a rounded avatar, a name, content and a time. The avatar
 * comes from the drawable resource id that getBitmap() returns. It is decoded on every getView
 * call and rounded by Tools.toRoundCorner with radius 50. Recycled rows reuse the itemView holder
 * kept in their tag.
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

import cn.madeapps.android.library.movingdoctor.entity.Communication;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;

import java.util.List;

public class CommunicationListViewAdapter extends ArrayAdapter<Communication> {
	private int itemLayout;
	private LayoutInflater inflater;

	public CommunicationListViewAdapter(Context context, int itemLayout, List<Communication> objects) {
		super(context, itemLayout, objects);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Communication communication = getItem(position);
		itemView viewHolder;
		// A new row is inflated and its four views are cached in the holder once. Later binds of a
		// recycled row read the holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			viewHolder = new itemView();
			viewHolder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (itemView) convertView.getTag();
		}
		// getBitmap() is used here as a resource id, not as a Bitmap. The decode runs on every
		// bind, including for recycled rows.
		Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), communication.getBitmap());
		// decodeResource returns null when the resource cannot be decoded. Only a decoded bitmap
		// is rounded (radius 50) and set on the row; otherwise the row's image is cleared.
		if (bitmap != null) {
			viewHolder.iv_logo.setImageBitmap(Tools.toRoundCorner(bitmap, 50));
		} else {
			viewHolder.iv_logo.setImageBitmap(null);
		}
		// The three texts are overwritten on each call, so a reused row never keeps another
		// entry's name, content or time.
		viewHolder.tv_name.setText(communication.getName());
		viewHolder.tv_content.setText(communication.getContent());
		viewHolder.tv_time.setText(communication.getTime());

		return convertView;
	}

	static class itemView {
		ImageView iv_logo;
		TextView tv_name;
		TextView tv_content;
		TextView tv_time;
	}
}
