package cn.madeapps.android.library.movingdoctor.entity;

/** Told (through Global) when the count of unread system notices may have changed. */
public interface GetNoticeCount {
    void noticeCount();
}
