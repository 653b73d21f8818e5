/*
 * Read-only notice fields plus readStatus, the one settable field, so a notice can be marked read
 * locally without reloading it.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** A system notice (SystemMsgResult). readStatus 1 = read. */
public class SystemMsg {
    private int noticeId;
    private String title;
    private String contents;
    private String createTime;
    private int readStatus;

    public int getNoticeId() {
        return noticeId;
    }

    public String getTitle() {
        return title;
    }

    public String getContents() {
        return contents;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getReadStatus() {
        return readStatus;
    }

    /**
     * Stores any int as given; only 1 is documented as read.
     */
    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }
}
