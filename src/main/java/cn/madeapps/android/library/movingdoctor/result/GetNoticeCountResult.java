package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

/** {"code", "msg", "data": {"newCount"}}: the number of unread system notices. */
public class GetNoticeCountResult extends BaseResult {
    private NoticeCount data;

    public NoticeCount getData() {
        return data;
    }

    public static class NoticeCount {
        private int newCount;

        public int getNewCount() {
            return newCount;
        }
    }
}
