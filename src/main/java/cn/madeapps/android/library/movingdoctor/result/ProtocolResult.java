/*
 * Reply whose data is a nested Protocol object holding one contents string; getData and
 * getContents each return null when their field was never filled.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

/** {"code", "msg", "data": {"contents"}}: the user agreement (HTML). */
public class ProtocolResult extends BaseResult {
    private Protocol data;

    public Protocol getData() {
        return data;
    }

    public static class Protocol {
        private String contents;

        public String getContents() {
            return contents;
        }
    }
}
