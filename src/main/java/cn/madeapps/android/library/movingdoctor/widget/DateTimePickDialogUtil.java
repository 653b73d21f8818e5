/*
 * Builds and shows a date dialog bound to one EditText: the constructor keeps the starting text,
 * dateTimePicKDialog inflates the picker and shows the dialog, and onDateChanged keeps dateTime
 * and the title in step with the picker. Cancelling leaves the field untouched, and no date after
 * the current moment can be chosen.
 */
package cn.madeapps.android.library.movingdoctor.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvevio.patient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date dialog for a text field (the birthday): it opens on the field's date ("yyyy-MM-dd"; today when the
 * text is empty or not a date) and writes the chosen date back into the field in the same format.
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener {
    private static final String FORMAT = "yyyy-MM-dd";

    private final Activity activity;
    private final String initDateTime;
    private AlertDialog dialog;
    private String dateTime;

    public DateTimePickDialogUtil(Activity activity, String initDateTime) {
        this.activity = activity;
        this.initDateTime = initDateTime;
    }

    /** Shows the dialog; "设置" writes the chosen date into {@code inputDate}. */
    public AlertDialog dateTimePicKDialog(final EditText inputDate) {
        // custom_datetime must have a LinearLayout root holding a DatePicker with id datepicker,
        // or these casts or later calls fail.
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_datetime, null);
        DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datepicker);

        Calendar calendar = Calendar.getInstance();
        Date initial = parse(initDateTime);
        if (initial != null) {
            // Without a parsable initial date the Calendar keeps the current moment, so the picker
            // opens on today.
            calendar.setTime(initial);
        }
        datePicker.setMaxDate(System.currentTimeMillis());
        // Calendar months are 0-based, as DatePicker expects, so they pass straight through.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);
        // init does not call the listener, so onDateChanged is run by hand to fill dateTime before
        // setTitle reads it; dialog is still null here, so only dateTime is set.
        onDateChanged(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

        dialog = new AlertDialog.Builder(activity)
                .setTitle(dateTime)
                .setView(layout)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int whichButton) {
                        inputDate.setText(dateTime);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        return dialog;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, monthOfYear, dayOfMonth);
        // monthOfYear is 0-based, so (1990, 4, 7) formats as "1990-05-07".
        dateTime = new SimpleDateFormat(FORMAT, Locale.CHINA).format(calendar.getTime());
        // Null during the first call from dateTimePicKDialog, before the dialog exists.
        if (dialog != null) {
            dialog.setTitle(dateTime);
        }
    }

    private static Date parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.CHINA);
            // Non-lenient parsing rejects impossible dates such as "2019-02-30" instead of rolling
            // them into March, so such text falls back to today.
            format.setLenient(false);
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
