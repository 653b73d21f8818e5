/*
 * Read-only holder of dateTime, partTime and remark, three strings returned exactly as filled and
 * never parsed here.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** An appointment of the patient (MyScheduleResult). */
public class MySchedule {
    private String dateTime;
    private String partTime;
    private String remark;

    public String getDateTime() {
        return dateTime;
    }

    public String getPartTime() {
        return partTime;
    }

    public String getRemark() {
        return remark;
    }
}
