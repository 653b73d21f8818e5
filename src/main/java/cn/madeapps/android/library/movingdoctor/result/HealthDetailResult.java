/*
 * Wraps a single HealthDetail as the answer's data and adds nothing else to BaseResult.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.HealthDetail;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

/** {"code", "msg", "data": HealthDetail} */
public class HealthDetailResult extends BaseResult {
    private HealthDetail data;

    /**
     * Null until filled, since nothing in this class assigns it.
     */
    public HealthDetail getData() {
        return data;
    }
}
