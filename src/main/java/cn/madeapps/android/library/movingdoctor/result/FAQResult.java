/*
 * Typed answer for the help list; BaseResult supplies the shared fields, and this class adds only
 * the data list.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.FAQ;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

import java.util.List;

/** {"code", "msg", "data": List<FAQ>} */
public class FAQResult extends BaseResult {
    private List<FAQ> data;

    /**
     * Returns the held list itself, not a copy, or null if it was never filled.
     */
    public List<FAQ> getData() {
        return data;
    }
}
