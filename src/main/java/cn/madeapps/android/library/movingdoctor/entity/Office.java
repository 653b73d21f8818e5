/*
 * Read-only pair of an office id and its name; with no setters, both stay as filled.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** A hospital office (OfficeResult). */
public class Office {
    private int officeId;
    private String name;

    public int getOfficeId() {
        return officeId;
    }

    public String getName() {
        return name;
    }
}
