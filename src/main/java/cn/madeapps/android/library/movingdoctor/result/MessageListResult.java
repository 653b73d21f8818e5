/*
 * Typed answer carrying a list of MessageList reminders as data on top of BaseResult.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.entity.MessageList;
import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

import java.util.List;

/** {"code", "msg", "data": List<MessageList>} */
public class MessageListResult extends BaseResult {
    private List<MessageList> data;

    /**
     * Returns the held list itself, not a copy, or null if it was never filled.
     */
    public List<MessageList> getData() {
        return data;
    }
}
