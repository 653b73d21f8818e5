package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

/** {"code", "msg", "data": {"msgCount"}}: the number of unread doctor reminders. */
public class GetMessageCountResult extends BaseResult {
    private MessageCount data;

    public MessageCount getData() {
        return data;
    }

    public static class MessageCount {
        private int msgCount;

        public int getMsgCount() {
            return msgCount;
        }
    }
}
