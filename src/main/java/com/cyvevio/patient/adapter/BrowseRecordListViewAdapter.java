/*
 * Shows a patient's record entries, each with an optional picture, a visit time, optional text and
 * a delete button. Tapping the picture opens PhotoViewActivity_ with the picture URL in a "url"
 * extra. Tapping delete passes the row position to the Option given at construction. Rows are
 * recycled through the itemView holder in each view's tag, so every bind resets the image, texts,
 * both listeners and visibility.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.PatientBookDetail;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.PhotoViewActivity_;

import java.util.List;

public class BrowseRecordListViewAdapter extends ArrayAdapter<PatientBookDetail> {

    private LayoutInflater inflater;
    private int itemLayout;
    /**
     * Receives delete taps as row positions; the adapter itself leaves its list unchanged.
     */
    private Option option = null;

    public interface Option {
        void delete(int position);
    }

    public BrowseRecordListViewAdapter(Context context, int itemLayout, List<PatientBookDetail> list, Option option) {
        super(context, itemLayout, list);
        this.itemLayout = itemLayout;
        inflater = LayoutInflater.from(context);
        this.option = option;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final PatientBookDetail patientBookDetail = getItem(position);
        itemView item = null;
        // Views are looked up only for a newly inflated row; recycled rows take their holder from
        // the tag.
        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, null);
            item = new itemView();
            item.iv_picUrl = (ImageView) convertView.findViewById(R.id.iv_picUrl);
            item.tv_jiuzhenTime = (TextView) convertView.findViewById(R.id.tv_jiuzhenTime);
            item.tv_contents = (TextView) convertView.findViewById(R.id.tv_contents);
            item.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);

            // The holder is stored so reused rows skip findViewById.
            convertView.setTag(item);

        } else {
            item = (itemView) convertView.getTag();
        }

        // 图片
        Tools.setImage(patientBookDetail.getPicUrl(), item.iv_picUrl);

        // The listener captures this row's entry, so the photo screen gets the URL of the picture
        // tapped.
        item.iv_picUrl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("url", patientBookDetail.getPicUrl());
                // The intent comes from the generated activity's builder with the bundle added,
                // and is started from the adapter's context.
                Intent intent = PhotoViewActivity_.intent(getContext()).get().putExtras(bundle);
                getContext().startActivity(intent);
            }
        });

        // Replaced on every bind, so the captured position is always the current one for this row.
        item.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                option.delete(position);
            }
        });

        // Both texts are set even when the content view is about to be hidden.
        item.tv_jiuzhenTime.setText(patientBookDetail.getJiuzhenTime());
        item.tv_contents.setText(patientBookDetail.getContents());
        // 显示图片 ：如果图片不存在，去除掉图片的位置
        if (patientBookDetail.getPicUrl() == null) {
            item.iv_picUrl.setVisibility(View.GONE);
        } else {
            // The picture is set VISIBLE explicitly because a recycled row may have had it hidden
            // for an earlier entry.
            item.iv_picUrl.setVisibility(View.VISIBLE);
        }
        // 显示详情 ：如果详情不存在，去除掉详情的位置
        if (TextUtils.isEmpty(patientBookDetail.getContents())) {
            item.tv_contents.setVisibility(View.GONE);
        } else {
            item.tv_contents.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * View holder for one record row.
     */
    static class itemView {
        ImageView iv_picUrl;
        TextView tv_jiuzhenTime;
        TextView tv_contents;
        Button btn_delete;
    }

}
