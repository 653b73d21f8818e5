/*
 * Read-only summary of one article in a list: healthArticleId is the only number, and the other
 * four fields are strings returned as stored.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** A health article in the list (HealthListResult). */
public class HealthList {
    /**
     * Reads 0 if it was never filled; no code here rejects that.
     */
    private int healthArticleId;
    private String headUrl;
    private String realname;
    private String title;
    private String contents;

    public int getHealthArticleId() {
        return healthArticleId;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getRealname() {
        return realname;
    }

    public String getTitle() {
        return title;
    }

    public String getContents() {
        return contents;
    }
}
