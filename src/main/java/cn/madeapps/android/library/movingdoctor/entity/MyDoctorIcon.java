/*
 * Read-only coin-account record: hcoin is an int, while note, statusDesc and dateTime are strings
 * returned as stored.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** A record of the coin account (MyDoctorIconResult). */
public class MyDoctorIcon {
    /**
     * An int here, whereas IconResult carries hcoin as a String.
     */
    private int hcoin;
    private String note;
    private String statusDesc;
    private String dateTime;

    public int getHcoin() {
        return hcoin;
    }

    public String getNote() {
        return note;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public String getDateTime() {
        return dateTime;
    }
}
