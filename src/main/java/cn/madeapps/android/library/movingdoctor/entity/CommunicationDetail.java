/*
 * Holds one displayed line: its text, whether it is the user's own, and an int type, all read and
 * written through plain accessors.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** A line of a local conversation view. */
public class CommunicationDetail {
    private String messsage;
    private boolean mine;
    /**
     * No value range is enforced; a type that was never set reads 0.
     */
    private int type;

    public String getMesssage() {
        return messsage;
    }

    public void setMesssage(String messsage) {
        this.messsage = messsage;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
