/*
 * Shows incoming Request items as rows with a round head image, a name and pass and ignore
 * buttons. Each click goes to the Option callback given to the constructor, with the row position.
 * After each callback the adapter calls notifyDataSetChanged, so the list redraws with whatever
 * the callback changed.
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

public class NewDoctorListViewAdapter extends ArrayAdapter<Request> {
    private LayoutInflater inflater;
    private int itemLayout;
    private Option option;

    public NewDoctorListViewAdapter(Context context, int resource,
                                    List<Request> objects, Option option) {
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
            // The layout is inflated and its six child views are looked up only when the list
            // offers no row to reuse.
            view = inflater.inflate(itemLayout, null);
            viewHolder.iv_headurl = (ImageView) view.findViewById(R.id.iv_headurl);
            viewHolder.tv_realname = (TextView) view.findViewById(R.id.tv_realname);
            viewHolder.tv_type = (TextView) view.findViewById(R.id.tv_type);
            viewHolder.tv_expert = (TextView) view.findViewById(R.id.tv_expert);
            viewHolder.btn_pass = (Button) view.findViewById(R.id.btn_pass);
            viewHolder.btn_ignore = (Button) view.findViewById(R.id.btn_ignore);
            view.setTag(viewHolder);
        } else {
            viewHolder = (itemView) view.getTag();
        }

        Tools.setImageRound(request.getHeadUrl(), viewHolder.iv_headurl);
        viewHolder.tv_realname.setText(request.getRealname());

        // Listeners are replaced on every bind. This keeps a reused button tied to the position it
        // now shows.
        viewHolder.btn_pass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                option.pass(position);
                // The redraw runs after pass returns. If the callback removes the item from the
                // list given to the constructor, the row disappears.
                NewDoctorListViewAdapter.this.notifyDataSetChanged();
            }
        });

        viewHolder.btn_ignore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                option.ignore(position);
                NewDoctorListViewAdapter.this.notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Holds the row's child views, looked up once per inflated row.
     */
    static class itemView {
        ImageView iv_headurl;
        TextView tv_realname;
        TextView tv_type;
        TextView tv_expert;
        Button btn_pass;
        Button btn_ignore;
    }

    /**
     * Callbacks for the two buttons of a request row. Each receives the clicked row's position.
     */
    public interface Option {
        public void pass(int position);

        public void ignore(int position);
    }

}
