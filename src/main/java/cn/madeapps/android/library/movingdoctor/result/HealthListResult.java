/*
 * Typed answer carrying a list of HealthList summaries as data on top of BaseResult.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.HealthList;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

import java.util.List;

/** {"code", "msg", "data": List<HealthList>} */
public class HealthListResult extends BaseResult {
    private List<HealthList> data;

    /**
     * Returns the held list itself, not a copy, or null if it was never filled.
     */
    public List<HealthList> getData() {
        return data;
    }
}
