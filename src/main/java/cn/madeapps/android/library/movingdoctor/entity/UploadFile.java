package cn.madeapps.android.library.movingdoctor.entity;

/** An uploaded image (UploadFileResult). */
public class UploadFile {
    private String picUrl;

    public String getPicUrl() {
        return picUrl;
    }
}
