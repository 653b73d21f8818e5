/*
 * Pairs a district name with a cityID; with no setters, they read 0 and null unless filled by
 * other means.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** A district of assets/DistrictJson.json. */
public class District {
    private int cityID;
    private String disName;

    public int getCityID() {
        return cityID;
    }

    public String getDisName() {
        return disName;
    }
}
