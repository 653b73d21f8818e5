/*
 * A selectable payment row: a drawable id, a title, contents and a choose flag, all settable so
 * rows can be built and marked locally.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** A payment way of the pay list (img is a drawable resource id). */
public class SelectPay {
    private int img;
    private String title;
    private String contents;
    /**
     * False by default; setting it on one row does not clear other rows, so any single-choice rule
     * must be kept outside this class.
     */
    private boolean choose;

    public int getImg() {
        return img;
    }

    public void setImg(int img) {
        this.img = img;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }
}
