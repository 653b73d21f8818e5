/*
 * Reply holding a list of VipApply entries as data, alongside BaseResult's code and msg; getData
 * returns null while the field is unset.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.VipApply;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

import java.util.List;

/** {"code", "msg", "data": List<VipApply>} */
public class VipApplyResult extends BaseResult {
    private List<VipApply> data;

    public List<VipApply> getData() {
        return data;
    }
}
