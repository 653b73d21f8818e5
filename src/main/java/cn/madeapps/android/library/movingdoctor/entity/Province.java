/*
 * Read-only province pair whose proID has the same name and type as the proID field of City.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** A province of assets/ProJson.json. */
public class Province {
    private int proID;
    private String proName;

    public int getProID() {
        return proID;
    }

    public String getProName() {
        return proName;
    }
}
