/*
 * Reply holding a list of RecommendDoctor entries in data, next to the inherited code and msg; the
 * list reads null until it is filled.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.RecommendDoctor;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

import java.util.List;

/** {"code", "msg", "data": List<RecommendDoctor>} */
public class RecommendDoctorResult extends BaseResult {
    private List<RecommendDoctor> data;

    public List<RecommendDoctor> getData() {
        return data;
    }
}
