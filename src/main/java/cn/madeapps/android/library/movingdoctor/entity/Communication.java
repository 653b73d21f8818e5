package cn.madeapps.android.library.movingdoctor.entity;

/** A conversation row (bitmap is a drawable resource id). */
public class Communication {
    private int bitmap;
    private String name;
    private String content;
    private String time;

    public int getBitmap() {
        return bitmap;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }
}
