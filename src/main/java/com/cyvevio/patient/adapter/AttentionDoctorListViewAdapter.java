/*
 * Fills each row of a doctor list with a RecommendDoctor's round head image, real name, office and
 * ability, and forwards taps on the row's cancel button. The Option passed to the constructor
 * receives the tapped row's position; the adapter itself changes no data, so any removal is up to
 * the Option. Rows are recycled through an itemView holder kept in each view's tag.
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

import cn.madeapps.android.library.movingdoctor.entity.RecommendDoctor;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;

import java.util.List;

public class AttentionDoctorListViewAdapter extends ArrayAdapter<RecommendDoctor> {

    /**
     * Created once from the constructor's context and reused for every new row.
     */
    private LayoutInflater inflater;
    /**
     * Layout resource inflated for each new row; it is also passed to ArrayAdapter.
     */
    private int itemLayout;
    /**
     * Receives cancel taps as row positions.
     */
    private Option option = null;

    public interface Option {
        void cancle(int position);
    }

    public AttentionDoctorListViewAdapter(Context context, int itemLayout, List<RecommendDoctor> list, Option option) {
        super(context, itemLayout, list);
        this.itemLayout = itemLayout;
        inflater = LayoutInflater.from(context);
        this.option = option;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final RecommendDoctor recommendDoctor = getItem(position);
        itemView item = null;
        // A null convertView means no recycled row is available, so the views are looked up once
        // here. Later binds reuse the holder.
        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, null);
            item = new itemView();
            item.iv_headurl = (ImageView) convertView.findViewById(R.id.iv_headurl);
            item.tv_realname = (TextView) convertView.findViewById(R.id.tv_realname);
            item.tv_office = (TextView) convertView.findViewById(R.id.tv_office);
            item.tv_ability = (TextView) convertView.findViewById(R.id.tv_ability);
            item.btn_cancel = (Button) convertView.findViewById(R.id.btn_cancel);

            // Keeping the holder in the tag lets a reused row skip the findViewById calls.
            convertView.setTag(item);

        } else {
            item = (itemView) convertView.getTag();
        }

        // Every field is rebound on each call, so a recycled row never keeps the previous doctor's
        // data.
        Tools.setImageRound(recommendDoctor.getHeadUrl(), item.iv_headurl);
        item.tv_realname.setText(recommendDoctor.getRealname());
        item.tv_office.setText(recommendDoctor.getOffice());
        item.tv_ability.setText(recommendDoctor.getAbility());

        // A new listener is set on every bind. It replaces the one from the row's previous use and
        // captures this call's position.
        item.btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                option.cancle(position);
            }
        });

        return convertView;
    }

    /**
     * View holder for one row, filled once when the row is first inflated.
     */
    static class itemView {
        ImageView iv_headurl;
        TextView tv_realname;
        TextView tv_office;
        TextView tv_ability;
        Button btn_cancel;
    }

}
