/*
 * Reply carrying one Profile object as data, together with BaseResult's code and msg; getData is
 * null while unset.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.Profile;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

/** {"code", "msg", "data": Profile} */
public class ProfileResult extends BaseResult {
    private Profile data;

    public Profile getData() {
        return data;
    }
}
