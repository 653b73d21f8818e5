/*
 * Reply whose data is a list of Request entries, alongside BaseResult's code and msg; getData
 * yields null while the field is unset.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.Request;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

import java.util.List;

/** {"code", "msg", "data": List<Request>} */
public class RequestsResult extends BaseResult {
    private List<Request> data;

    public List<Request> getData() {
        return data;
    }
}
