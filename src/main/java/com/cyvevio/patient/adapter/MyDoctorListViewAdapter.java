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

/**
 * Doctor rows with send-message and order buttons. The actions are delegated to the Option passed
 * in.
 */
public class MyDoctorListViewAdapter extends ArrayAdapter<Request> {
	private LayoutInflater inflater;
	private int itemLayout;
	/**
	 * Must be non-null, since both button clicks call it.
	 */
	private Option option=null;
	
	public MyDoctorListViewAdapter(Context context, int resource,
			List<Request> objects,Option option) {
		super(context, resource, objects);
		itemLayout = resource;
		this.option = option;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		itemView view1;
		Request request = getItem(position);
		if (view == null) {
			view1 = new itemView();
			view = inflater.inflate(itemLayout, null);
			view1.iv_headurl = (ImageView) view.findViewById(R.id.iv_headurl);
			view1.tv_realname = (TextView) view.findViewById(R.id.tv_realname);
			view1.tv_office = (TextView) view.findViewById(R.id.tv_office);
			view1.tv_hospital = (TextView) view.findViewById(R.id.tv_hospital);
			view1.btn_send_msg = (Button) view
					.findViewById(R.id.btn_send_msg);
			view1.btn_order = (Button) view.findViewById(R.id.btn_order);
			view.setTag(view1);
		} else {
			view1 = (itemView) view.getTag();
		}

		Tools.setImageRound(request.getHeadUrl(), view1.iv_headurl);
		view1.tv_realname.setText(request.getRealname());
		view1.tv_office.setText(request.getOffice());
		view1.tv_hospital.setText(request.getHospitalName());
		// Listeners are replaced on every bind. The captured position is then that of the item now
		// shown, not of whatever the recycled view held before.
		view1.btn_send_msg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyDoctorListViewAdapter.this.option.sendMsg(position);
				// Redraws after the callback returns, so list changes the callback makes at once
				// become visible.
				MyDoctorListViewAdapter.this.notifyDataSetChanged();
			}
		});
		
		view1.btn_order.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyDoctorListViewAdapter.this.option.order(position);
				MyDoctorListViewAdapter.this.notifyDataSetChanged();
			}
		});
		return view;
	}

	static class itemView {
		ImageView iv_headurl;
		TextView tv_realname;
		TextView tv_office;
		TextView tv_hospital;
		Button btn_send_msg;
		Button btn_order;
	}
	
	/**
	 * Both calls receive the adapter position of the clicked row.
	 */
	public interface Option{
		public void sendMsg(int position);
		public void order(int position);
	}
	
}
