/*
 * Read-only item holding itemId, picUrl, jiuzhenTime and contents, with getters only; jiuzhenTime
 * stays a string and is never parsed here.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** One item of a case-history book. */
public class PatientBookDetail {
    private int itemId;
    private String picUrl;
    private String jiuzhenTime;
    private String contents;

    public int getItemId() {
        return itemId;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getJiuzhenTime() {
        return jiuzhenTime;
    }

    public String getContents() {
        return contents;
    }
}
