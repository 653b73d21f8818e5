/*
 * Binds SelectPay items to payment-option rows. Each row shows an image decoded from the item's
 * drawable resource id, a title, contents and a check box that mirrors the item's chosen flag. A
 * row is inflated only when no recycled view is offered. Its child views are then cached in an
 * itemView holder stored as the view's tag, so later calls read them from the tag instead of
 * searching the layout again.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.SelectPay;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;

import java.util.List;

public class SelectPayListViewAdapter extends ArrayAdapter<SelectPay> {
	private LayoutInflater inflater;
	private int itemLayout;

	public SelectPayListViewAdapter(Context context, int resource,
			List<SelectPay> objects) {
		super(context, resource, objects);
		this.itemLayout = resource;
	    this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int psoition, View convertView, ViewGroup parent) {
		itemView item = null;
		final SelectPay selectPay = getItem(psoition);
		if (convertView == null) {
			// Passing a null parent means the layout parameters set on the root element in XML are
			// not applied.
			convertView = inflater.inflate(itemLayout, null);
			item = new itemView();
			item.iv_image = (ImageView) convertView
					.findViewById(R.id.iv_image);
			item.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			item.tv_contents = (TextView) convertView
					.findViewById(R.id.tv_contents);
			item.cb_select_recharge = (CheckBox) convertView
					.findViewById(R.id.cb_select_recharge);
			convertView.setTag(item);
		} else {
			item = (itemView) convertView.getTag();
		}
		// decodeResource returns null when the resource can't be decoded, and only a non-null
		// bitmap is rounded and set.
		Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), selectPay.getImg());
		if (null != bitmap) {
		    item.iv_image.setImageBitmap(Tools.toRoundCorner(bitmap, 0.0F));
		}
		item.tv_title.setText(selectPay.getTitle());
		item.tv_contents.setText(selectPay.getContents());
		item.cb_select_recharge.setChecked(selectPay.isChoose());
		return convertView;
	}

	static class itemView {
		ImageView iv_image;
		TextView tv_title;
		TextView tv_contents;
		CheckBox cb_select_recharge;
	}

}
