/*
 * Shows MyDoctorIcon entries, one row each, with a note, a status text, a signed amount and a
 * time. Rows are reused through an itemView holder in the view tag. The amount's text and colour
 * depend on whether the value is positive.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.MyDoctorIcon;

import com.cyvevio.patient.R;

import java.util.List;

public class MyDoctorIconListViewAdapter extends ArrayAdapter<MyDoctorIcon> {
    private LayoutInflater inflater;
    private int itemLayout;

    public MyDoctorIconListViewAdapter(Context context, int resource,
                                       List<MyDoctorIcon> objects) {
        super(context, resource, objects);
        itemLayout = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int psoition, View view, ViewGroup parent) {
        itemView viewHolder;
        MyDoctorIcon doctorIcon = getItem(psoition);
        if (view == null) {
            viewHolder = new itemView();
            view = inflater.inflate(itemLayout, null);
            viewHolder.tv_note = (TextView) view.findViewById(R.id.tv_note);
            viewHolder.tv_statusDesc = (TextView) view
                    .findViewById(R.id.tv_statusDesc);
            viewHolder.tv_hcoin = (TextView) view.findViewById(R.id.tv_hcoin);
            viewHolder.tv_time = (TextView) view.findViewById(R.id.tv_time);
            view.setTag(viewHolder);
        } else {
            viewHolder = (itemView) view.getTag();
        }

        viewHolder.tv_note.setText(doctorIcon.getNote());
        viewHolder.tv_statusDesc.setText(doctorIcon.getStatusDesc());
        // Only values above zero get a "+" and the theme_integral colour. For example, 5 shows as
        // "+5", while 0 shows as "0" and -3 as "-3", both in black.
        if (doctorIcon.getHcoin() > 0) {
            viewHolder.tv_hcoin.setText("+" + doctorIcon.getHcoin());
            // Both branches set the colour, because a reused row would otherwise keep the colour
            // from its last item.
            viewHolder.tv_hcoin.setTextColor(getContext().getResources().getColor(
                    R.color.theme_integral));
        } else {
            // Concatenating with "" turns the number into a String. Passing a bare int to setText
            // would be read as a resource id instead.
            viewHolder.tv_hcoin.setText("" + doctorIcon.getHcoin());
            viewHolder.tv_hcoin.setTextColor(getContext().getResources().getColor(
                    R.color.black));
        }
        viewHolder.tv_time.setText(doctorIcon.getDateTime());
        return view;
    }

    /**
     * Holds the four text views of one row.
     */
    static class itemView {
        TextView tv_note;
        TextView tv_statusDesc;
        TextView tv_hcoin;
        TextView tv_time;
    }

}
