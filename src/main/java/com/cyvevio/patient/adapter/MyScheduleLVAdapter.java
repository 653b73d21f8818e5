/*
 * Shows MySchedule entries, one row each, with the date, its weekday name, a morning or afternoon
 * label, the part time and a remark. A dot image marks entries that fall on today. The static
 * toDate and isToday helpers parse "yyyy-MM-dd" strings through a per-thread formatter;
 * getWeekDayString parses with a new local formatter.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.MySchedule;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyScheduleLVAdapter extends ArrayAdapter<MySchedule> {

    private LayoutInflater inflater;
    private int itemLayout;

    /**
     * SimpleDateFormat keeps mutable state while it parses and formats, so each thread gets its
     * own instance from this ThreadLocal.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormater = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };
    private SimpleDateFormat sdf = new SimpleDateFormat("HH");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");

    public MyScheduleLVAdapter(Context context, int resource,
                               List<MySchedule> objects) {
        super(context, resource, objects);
        itemLayout = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int psoition, View view, ViewGroup parent) {
        itemView viewHolder;
        MySchedule schedule = getItem(psoition);
        if (view == null) {
            viewHolder = new itemView();
            view = inflater.inflate(itemLayout, null);
            viewHolder.tv_date = (TextView) view.findViewById(R.id.tv_date);
            viewHolder.tv_week = (TextView) view.findViewById(R.id.tv_week);
            viewHolder.tv_noon = (TextView) view.findViewById(R.id.tv_noon);
            viewHolder.tv_time = (TextView) view.findViewById(R.id.tv_time);
            viewHolder.tv_content = (TextView) view.findViewById(R.id.tv_content);
            viewHolder.iv_point = (ImageView) view.findViewById(R.id.iv_point);
            view.setTag(viewHolder);
        } else {
            viewHolder = (itemView) view.getTag();
        }

        viewHolder.tv_date.setText(schedule.getDateTime());
        viewHolder.tv_week.setText(getWeekDayString(schedule.getDateTime()));
        viewHolder.tv_time.setText(schedule.getPartTime());
        viewHolder.tv_content.setText(schedule.getRemark());
        try {
            // The part time is parsed as "HH:mm" and formatted back out as just the hour. For
            // example, "09:30" becomes "09", which parses to 9 and shows 上午 (morning), while
            // "14:00" becomes 14 and shows 下午 (afternoon).
            String time = sdf.format(sdf2.parse(schedule.getPartTime()));
            if (Integer.parseInt(time) < 12) {
                viewHolder.tv_noon.setText("上午");
            } else {
                viewHolder.tv_noon.setText("下午");
            }
        } catch (ParseException e) {
            // If the part time does not parse, tv_noon is left unchanged.
            e.printStackTrace();
        }

        // Today's entries get the red point drawable and all others get case_03. Both branches set
        // it, so a reused row never keeps the wrong one.
        if (isToday(schedule.getDateTime())) {
            viewHolder.iv_point.setBackgroundResource(R.drawable.case_red_point);
        } else {
            viewHolder.iv_point.setBackgroundResource(R.drawable.case_03);
        }

        return view;
    }

    /**
     * Parses a "yyyy-MM-dd" string and returns the Chinese short name of its weekday.
     */
    public String getWeekDayString(String nowdate) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        final String dayNames[] = {"周日", "周一", "周二", "周三", "周四", "周五",
                "周六"};
        Calendar cal = Calendar.getInstance();
        Date date = null;
        try {
            date = df.parse(nowdate);
            // Logs the parsed date formatted back to "yyyy-MM-dd" through Tools.print.
            Tools.print(df.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        cal.setTime(date);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
        // dayNames. For example, 1 gives "周日" (Sunday) and 7 gives "周六" (Saturday).
        return dayNames[dayOfWeek - 1];
    }

    /**
     * Returns true only when the string parses and its "yyyy-MM-dd" form equals today's. Because
     * the comparison uses formatted day strings, any time of day is ignored.
     */
    public static boolean isToday(final String sdate) {
        boolean b = false;
        final Date time = toDate(sdate);
        final Date today = new Date();
        if (time != null) {
            final String nowDate = dateFormater.get().format(today);
            final String timeDate = dateFormater.get().format(time);
            if (nowDate.equals(timeDate)) {
                b = true;
            }
        }
        return b;
    }

    /**
     * Returns null when the string is not in "yyyy-MM-dd" form, and isToday treats null as not
     * today.
     */
    public static Date toDate(final String sdate) {
        Date date = null;
        try {
            date = dateFormater.get().parse(sdate);
        } catch (ParseException e) {
        }
        return date;
    }

    static class itemView {
        TextView tv_date;
        TextView tv_week;
        TextView tv_noon;
        TextView tv_time;
        TextView tv_content;
        ImageView iv_point;
    }
}
