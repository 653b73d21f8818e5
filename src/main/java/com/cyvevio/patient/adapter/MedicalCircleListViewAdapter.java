/*
 * Shows a list of HealthList items, one row each. getView inflates a row only when no recycled
 * view is passed in, keeps the row's four child views in an itemView holder stored as the view's
 * tag, and then fills them from the item at that position.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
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

public class MedicalCircleListViewAdapter extends ArrayAdapter<HealthList> {
    private LayoutInflater inflater;
    private int itemLayout;

    public MedicalCircleListViewAdapter(Context context, int resource,
                                        List<HealthList> objects) {
        super(context, resource, objects);
        itemLayout = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        itemView viewHolder;
        HealthList healthList = getItem(position);
        // A null view means there is no row to reuse, so the layout is inflated and the child
        // lookups are done once. A reused row gets its holder back from the tag, which avoids
        // findViewById on every scroll.
        if (view == null) {
            viewHolder = new itemView();
            view = inflater.inflate(itemLayout, null);
            viewHolder.iv_headurl = (ImageView) view.findViewById(R.id.iv_headurl);
            viewHolder.tv_realname = (TextView) view.findViewById(R.id.tv_realname);
            viewHolder.tv_title = (TextView) view.findViewById(R.id.tv_title);
            viewHolder.tv_contents = (TextView) view.findViewById(R.id.tv_contents);
            view.setTag(viewHolder);
        } else {
            viewHolder = (itemView) view.getTag();
        }

        // Every field is set on each call, so a reused row never keeps the previous item's picture
        // or text.
        Tools.setImage(healthList.getHeadUrl(), viewHolder.iv_headurl);
        viewHolder.tv_realname.setText(healthList.getRealname());
        viewHolder.tv_title.setText(healthList.getTitle());
        viewHolder.tv_contents.setText(healthList.getContents());
        return view;
    }

    /**
     * Holds one row's child views; each inflated row keeps its own instance in its tag.
     */
    static class itemView {
        ImageView iv_headurl;
        TextView tv_realname;
        TextView tv_title;
        TextView tv_contents;
	}
}
