/*
 * Reply holding a list of MyDoctorIcon entries in data, beside the inherited code and msg; getData
 * returns null until the field is filled.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.MyDoctorIcon;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

import java.util.List;

/** {"code", "msg", "data": List<MyDoctorIcon>} */
public class MyDoctorIconResult extends BaseResult {
    private List<MyDoctorIcon> data;

    public List<MyDoctorIcon> getData() {
        return data;
    }
}
