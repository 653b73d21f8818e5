package cn.madeapps.android.library.movingdoctor.entity;

import android.graphics.Bitmap;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A chat message cached in the local database (spelled Commnication; not {@link Communication}).
 * type: 1 text, 2 image, 3 voice. imageFlag: 1 local bitmap, 2 bitmapUrl. uid is the owner's uid.
 */
@Table(name = "Commnication")
public class Commnication extends Model {
    @Column(name = "isMine")
    public boolean isMine;
    @Column(name = "fromId")
    public String fromId;
    @Column(name = "toId")
    public String toId;
    @Column(name = "type")
    public int type;
    @Column(name = "uid")
    public String uid;
    @Column(name = "isRead")
    public boolean isRead;
    @Column(name = "MsgId")
    public String MsgId;
    @Column(name = "headUrl")
    public String headUrl;
    @Column(name = "messsage")
    public String messsage;
    @Column(name = "imageFlag")
    public int imageFlag;
    @Column(name = "bitmapUrl")
    public String bitmapUrl;
    @Column(name = "voiceFlag")
    public int voiceFlag;
    @Column(name = "voiceLocal")
    public String voiceLocal;

    /** The picture of a message sent from this device (not stored). */
    public Bitmap bitmapLocal;

    public Commnication() {
        super();
    }
}
