/*
 * Reply whose data is a list of SystemMsg entries, beside the code and msg from BaseResult; a list
 * that was never filled is returned as null.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.SystemMsg;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

import java.util.List;

/** {"code", "msg", "data": List<SystemMsg>} */
public class SystemMsgResult extends BaseResult {
    private List<SystemMsg> data;

    public List<SystemMsg> getData() {
        return data;
    }
}
