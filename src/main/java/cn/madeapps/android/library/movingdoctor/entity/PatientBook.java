/*
 * Read-only book with a title, contents and a nested list of PatientBookDetail items.
 */
package cn.madeapps.android.library.movingdoctor.entity;

import java.util.List;

/** A case-history book with its items (PatientBookResult). */
public class PatientBook {
    private String title;
    private String contents;
    private List<PatientBookDetail> itemList;

    public String getTitle() {
        return title;
    }

    public String getContents() {
        return contents;
    }

    /**
     * Returns the held list itself, not a copy, or null if it was never filled.
     */
    public List<PatientBookDetail> getItemList() {
        return itemList;
    }
}
