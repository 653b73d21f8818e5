package cn.madeapps.android.library.movingdoctor.entity;

/** A question of the help page (FAQResult). */
public class FAQ {
    private String title;
    private String contents;

    public String getTitle() {
        return title;
    }

    public String getContents() {
        return contents;
    }
}
