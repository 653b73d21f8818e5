/*
 * Holds one reminder with an id, a type, a send time and text, all fixed once filled; readStatus
 * is the only field with a setter, so the read state can be changed in place after loading.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** A doctor's reminder message (MessageListResult). readStatus is 0, 1 or 2. */
public class MessageList {
    private int msgId;
    private int msgType;
    private int readStatus;
    private String sendTime;
    private String contents;

    public int getMsgId() {
        return msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public int getReadStatus() {
        return readStatus;
    }

    /**
     * No range check: the value is stored exactly as given.
     */
    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public String getSendTime() {
        return sendTime;
    }

    public String getContents() {
        return contents;
    }
}
