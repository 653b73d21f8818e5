/*
 * Binds VipApply items to membership-period rows: a check box that mirrors the item's chosen flag,
 * the month count followed by a months suffix, and the coin amount. Child views are cached in an
 * itemView holder kept as the row's tag, so recycled rows reuse them.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.VipApply;

import com.cyvevio.patient.R;

import java.util.List;

public class VipApplyListViewAdapter extends ArrayAdapter<VipApply> {
	private LayoutInflater inflater;
	private int itemLayout;

	public VipApplyListViewAdapter(Context context, int resource,
			List<VipApply> objects) {
		super(context, resource, objects);
		this.itemLayout = resource;
	    this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int psoition, View convertView, ViewGroup parent) {
		itemView item = null;
		final VipApply vipApply = getItem(psoition);
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			item = new itemView();
			item.tv_month = (TextView) convertView
					.findViewById(R.id.tv_month);
			item.tv_money = (TextView) convertView
					.findViewById(R.id.tv_money);
			item.cb_select_month = (CheckBox) convertView
					.findViewById(R.id.cb_select_month);
			convertView.setTag(item);
		} else {
			item = (itemView) convertView.getTag();
		}
		item.cb_select_month.setChecked(vipApply.isChoose());
		item.tv_month.setText(vipApply.getMonth() + "个月");
		// Concatenating with "" hands setText a String, so the value is shown as text; a bare int
		// would be taken as a string resource id.
		item.tv_money.setText(vipApply.getHcoin() + "");
		return convertView;
	}

	static class itemView {
		TextView tv_month;
		TextView tv_money;
		CheckBox cb_select_month;
	}

}
