/*
 * Reply carrying a list of Office entries as its data, with code and msg from BaseResult; a field
 * that was never filled reads as null.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.Office;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

import java.util.List;

/** {"code", "msg", "data": List<Office>} */
public class OfficeResult extends BaseResult {
    private List<Office> data;

    public List<Office> getData() {
        return data;
    }
}
