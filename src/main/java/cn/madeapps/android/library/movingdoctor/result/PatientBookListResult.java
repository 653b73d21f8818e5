/*
 * Reply whose data is a list of PatientBookList entries, beside the inherited code and msg;
 * getData returns null while the field is unset.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.PatientBookList;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

import java.util.List;

/** {"code", "msg", "data": List<PatientBookList>} */
public class PatientBookListResult extends BaseResult {
    private List<PatientBookList> data;

    public List<PatientBookList> getData() {
        return data;
    }
}
