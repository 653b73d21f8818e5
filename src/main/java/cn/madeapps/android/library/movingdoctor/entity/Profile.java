/*
 * Read-only profile with eleven fields and one getter for each; uid, sex and age are ints, and the
 * other eight are strings.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** The patient's own profile (ProfileResult). */
public class Profile {
    private int uid;
    private String headUrl;
    private String realname;
    /**
     * An int code; this class fixes no meaning for its values.
     */
    private int sex;
    private String birthday;
    private String mobile;
    private String province;
    private String city;
    private String idcardNo;
    /**
     * Held apart from birthday; nothing here derives one from the other, so the two values can
     * disagree.
     */
    private int age;
    private String office;

    public int getUid() {
        return uid;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getRealname() {
        return realname;
    }

    public int getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getMobile() {
        return mobile;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getIdcardNo() {
        return idcardNo;
    }

    public int getAge() {
        return age;
    }

    public String getOffice() {
        return office;
    }
}
