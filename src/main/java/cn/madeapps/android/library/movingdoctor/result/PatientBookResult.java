/*
 * Reply with a single PatientBook as its data rather than a list, plus the inherited code and msg;
 * getData is null until set.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.PatientBook;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

/** {"code", "msg", "data": PatientBook} */
public class PatientBookResult extends BaseResult {
    private PatientBook data;

    public PatientBook getData() {
        return data;
    }
}
