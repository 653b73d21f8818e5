/*
 * Reply carrying one User object as data, beside the inherited code and msg; null while the field
 * is unset.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.User;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

/** {"code", "msg", "data": User} */
public class UserResult extends BaseResult {
    private User data;

    public User getData() {
        return data;
    }
}
