/*
 * Reply carrying one UploadFile object as data, with the inherited code and msg; getData gives
 * null while unset.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.UploadFile;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

/** {"code", "msg", "data": UploadFile} */
public class UploadFileResult extends BaseResult {
    private UploadFile data;

    public UploadFile getData() {
        return data;
    }
}
