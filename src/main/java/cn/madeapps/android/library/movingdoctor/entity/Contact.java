package cn.madeapps.android.library.movingdoctor.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A friend of the logged-in user, cached in the local database. userid is the owner's uid,
 * uid the friend's (a user id, or a chat group id for the throw-away rows of the conversation list).
 */
@Table(name = "Contact")
public class Contact extends Model {
    @Column(name = "uid")
    public String uid;
    @Column(name = "userid")
    public String userid;
    @Column(name = "token")
    public String token;
    @Column(name = "mobile")
    public String mobile;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "sex")
    public int sex;
    @Column(name = "userType")
    public int userType;
    @Column(name = "realname")
    public String realname;
    @Column(name = "headUrl")
    public String headUrl;

    /** Unread messages from this friend (not stored). */
    public int count;
    /** Pinyin of realname, for the letter index (not stored). */
    public String pinyi;

    public Contact() {
        super();
    }
}
