/*
 * Reply whose data is a single UserInfo object, next to BaseResult's code and msg; null until the
 * field is filled.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.UserInfo;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

/** {"code", "msg", "data": UserInfo} */
public class UserInfoResult extends BaseResult {
    private UserInfo data;

    public UserInfo getData() {
        return data;
    }
}
