package cn.madeapps.android.library.movingdoctor.entity;

/** Told (through Global) when the count of unread doctor messages may have changed. */
public interface GetMessageCount {
    void messageCount();
}
