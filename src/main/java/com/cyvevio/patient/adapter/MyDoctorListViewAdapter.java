/*
 * Shows Request items as doctor rows, with a round head image, a name, an office, a hospital and
 * two buttons. Button clicks are handed to the Option callback given to the constructor, along
 * with the row position. After each callback the adapter calls notifyDataSetChanged, so the list
 * redraws with whatever the callback changed.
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

public class MyDoctorListViewAdapter extends ArrayAdapter<Request> {
	private LayoutInflater inflater;
	private int itemLayout;
	/**
	 * Set from the constructor argument; every button click calls into it.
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
		itemView viewHolder;
		Request request = getItem(position);
		if (view == null) {
			viewHolder = new itemView();
			view = inflater.inflate(itemLayout, null);
			viewHolder.iv_headurl = (ImageView) view.findViewById(R.id.iv_headurl);
			viewHolder.tv_realname = (TextView) view.findViewById(R.id.tv_realname);
			viewHolder.tv_office = (TextView) view.findViewById(R.id.tv_office);
			viewHolder.tv_hospital = (TextView) view.findViewById(R.id.tv_hospital);
			viewHolder.btn_send_msg = (Button) view
					.findViewById(R.id.btn_send_msg);
			viewHolder.btn_order = (Button) view.findViewById(R.id.btn_order);
			view.setTag(viewHolder);
		} else {
			viewHolder = (itemView) view.getTag();
		}

		Tools.setImageRound(request.getHeadUrl(), viewHolder.iv_headurl);
		viewHolder.tv_realname.setText(request.getRealname());
		viewHolder.tv_office.setText(request.getOffice());
		viewHolder.tv_hospital.setText(request.getHospitalName());
		// The listeners are attached again on every bind, so a reused button reports the position
		// it now shows, not the one it was first made for.
		viewHolder.btn_send_msg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyDoctorListViewAdapter.this.option.sendMsg(position);
				// The redraw happens after sendMsg returns. Any change the callback makes to the
				// backing list is already in place when rows are drawn again.
				MyDoctorListViewAdapter.this.notifyDataSetChanged();
			}
		});
		
		viewHolder.btn_order.setOnClickListener(new View.OnClickListener() {
			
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
	 * Callbacks for the two row buttons. Each receives the position of the clicked row.
	 */
	public interface Option{
		public void sendMsg(int position);
		public void order(int position);
	}
	
}
