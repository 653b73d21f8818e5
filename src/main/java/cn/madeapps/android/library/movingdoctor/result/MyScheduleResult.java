/*
 * Reply whose data part is a list of MySchedule entries, next to the code and msg kept by
 * BaseResult; data stays null unless filled.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.MySchedule;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

import java.util.List;

/** {"code", "msg", "data": List<MySchedule>} */
public class MyScheduleResult extends BaseResult {
    private List<MySchedule> data;

    public List<MySchedule> getData() {
        return data;
    }
}
