/*
 * Shows RecommendDoctor items as rows with a head image, details and two buttons. Their labels,
 * visibility and backgrounds come from the item's registerStatus, isAttention and isApply flags.
 * Clicks read those flags at click time, then call the matching Option method or show a toast.
 * Unlike the other adapters here, it does not call notifyDataSetChanged after a click, so the
 * labels change only when the list is redrawn.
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
import android.widget.Toast;

import cn.madeapps.android.library.movingdoctor.entity.RecommendDoctor;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;

import java.util.List;

public class RecommendDoctorListViewAdapter extends ArrayAdapter<RecommendDoctor>{
	private LayoutInflater inflater;
	private int itemLayout;
	private Option option;

	public RecommendDoctorListViewAdapter(Context context, int resource,
			List<RecommendDoctor> objects,Option option) {
		super(context, resource, objects);
		itemLayout = resource;
		this.option = option;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		itemView viewHolder;
		// The item is final so the click listeners can capture it. They call its getters when
		// clicked, not when bound.
		final RecommendDoctor recommendDoctor = getItem(position);
		if (view == null) {
			viewHolder = new itemView();
			view = inflater.inflate(itemLayout, null);
			viewHolder.iv_headurl = (ImageView) view.findViewById(R.id.iv_headurl);
			viewHolder.tv_realname = (TextView) view.findViewById(R.id.tv_realname);
			viewHolder.tv_office = (TextView) view.findViewById(R.id.tv_office);
			viewHolder.tv_ability = (TextView) view.findViewById(R.id.tv_ability);
			viewHolder.btn_attention = (Button) view.findViewById(R.id.btn_attention);
			viewHolder.btn_apply_friend = (Button) view.findViewById(R.id.btn_apply_friend);
			viewHolder.tv_hospital = (TextView) view.findViewById(R.id.tv_hospital);
			view.setTag(viewHolder);
		} else {
			viewHolder = (itemView) view.getTag();
		}

		Tools.setImageRound(recommendDoctor.getHeadUrl(), viewHolder.iv_headurl);
		viewHolder.tv_realname.setText(recommendDoctor.getRealname());
		viewHolder.tv_office.setText(recommendDoctor.getOffice());
		viewHolder.tv_ability.setText(recommendDoctor.getAbility());
		viewHolder.tv_hospital.setText(recommendDoctor.getHospitalName());
		// A registerStatus of 0 hides the friend-request button, and any other value shows it.
		// Both branches set visibility, so a reused row never keeps the last item's state.
		if(recommendDoctor.getRegisterStatus() == 0){
			viewHolder.btn_apply_friend.setVisibility(View.GONE);
		}else {
			viewHolder.btn_apply_friend.setVisibility(View.VISIBLE);
		}
		// An isAttention of 0 shows "关注" (follow), and any other value shows "已关注" (following).
		if(recommendDoctor.getIsAttention() == 0){
			viewHolder.btn_attention.setText("关注");
		}else {
			viewHolder.btn_attention.setText("已关注");
		}
		// An isApply of 0 shows "申请好友" (add friend) on the apply_friends_bg background. Any other
		// value shows "已申请" (requested) on recommend_vip_bg.
		if(recommendDoctor.getIsApply() == 0){//0:未申请好友，1：已申请好友
			viewHolder.btn_apply_friend.setText("申请好友");
			viewHolder.btn_apply_friend.setBackgroundResource(R.drawable.apply_friends_bg);
		}else {
			viewHolder.btn_apply_friend.setText("已申请");
			viewHolder.btn_apply_friend.setBackgroundResource(R.drawable.recommend_vip_bg);
		}
		
		viewHolder.btn_attention.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a value of exactly 1 calls unattention; every other value calls attention.
				if(recommendDoctor.getIsAttention()==1){ //1:已关注 ，0:未关注
					option.unattention(position);
				}else {
					option.attention(position);
				}
			}
		});

		viewHolder.btn_apply_friend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(recommendDoctor.getIsApply()==0){ //0:未申请好友，1：已申请好友
					option.applyFriend(position);
				}else {
					// When the request was already sent, no callback runs and a short toast asks
					// the user to wait for the other side to confirm.
					Toast.makeText(getContext(), "已申请过，请等待对方验证", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return view;
	}
	
	/**
	 * Holds one row's child views, kept in the row's tag.
	 */
	static class itemView {
		ImageView iv_headurl;
		TextView tv_realname;
		TextView tv_office;
		TextView tv_ability;
		Button btn_attention;
		Button btn_apply_friend;
		TextView tv_hospital;
	}

	/**
	 * Callbacks for the row buttons, each called with the clicked row's position. Clicks in
	 * getView call applyFriend, attention and unattention.
	 */
	public interface Option{
		public void applyFriend(int position);
		public void attention(int position);
		public void attentionUn(int position);
		public void unattention(int position);
	}
}
