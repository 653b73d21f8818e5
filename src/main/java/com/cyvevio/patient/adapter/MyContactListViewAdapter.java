/*
 * Shows contacts, one row each, with a name and a head image that also gets the contact's count of
 * unread messages. For every row it binds, getView reads the stored uid from the "MOVINGPATIENT"
 * preferences and counts the matching unread Commnication rows with an ActiveAndroid query. It
 * writes that count into the contact and passes it on to Tools.setImageRound.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Commnication;
import cn.madeapps.android.library.movingdoctor.entity.Contact;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.activeandroid.query.Select;
import com.cyvevio.patient.R;

import java.util.List;

public class MyContactListViewAdapter extends ArrayAdapter<Contact> {
    private LayoutInflater inflater;
    private int itemLayout;
    /**
     * These static fields are shared by every instance, and each constructor replaces them with
     * the preferences from its own context.
     */
    private static SharedPreferences preferences = null;
    private static SharedPreferences.Editor editor = null;

    public MyContactListViewAdapter(Context context, int resource,
                                    List<Contact> objects) {
        super(context, resource, objects);
        itemLayout = resource;
        inflater = LayoutInflater.from(context);
        preferences = context.getSharedPreferences("MOVINGPATIENT",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        itemView viewHolder;
        Contact contact = getItem(position);
        if (view == null) {
            viewHolder = new itemView();
            view = inflater.inflate(itemLayout, null);
            viewHolder.iv_logo = (ImageView) view.findViewById(R.id.iv_logo);
            viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (itemView) view.getTag();
        }
        // If no "uid" key is stored, this falls back to 0, and the query then matches rows whose
        // uid and toId are 0.
        int uid = preferences.getInt("uid", 0);

        // 计数
        List<Commnication> list = new Select().from(Commnication.class)
                .where("uid = ? and toId = ? and fromId = ?  and isRead = ?",
                        uid, uid, contact.uid, false).execute();
        // The count is found again on every bind and stored on the item itself, so contact.count
        // always holds the result of the last time this row was drawn. For example, three unread
        // rows from this contact give 3.
        contact.count = list.size();
        Tools.setImageRound(contact.headUrl, viewHolder.iv_logo, contact.count);
        viewHolder.tv_name.setText(contact.realname);
        return view;
    }

    /**
     * Holds one row's logo and name views, kept in the row's tag.
     */
    static class itemView {
        ImageView iv_logo;
        TextView tv_name;
    }
}
