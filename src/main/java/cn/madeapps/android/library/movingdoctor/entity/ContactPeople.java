package cn.madeapps.android.library.movingdoctor.entity;

/** A person of the phone's contacts. */
public class ContactPeople {
    private String realname;
    private String phone;

    public String getRealname() {
        return realname;
    }

    public String getPhone() {
        return phone;
    }
}
