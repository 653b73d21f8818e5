/*
 * One doctor row: its identity and display fields are read-only, while isAttention and isApply
 * have setters, so those two flags can be changed in place after loading without fetching the row
 * again.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** A doctor in the recommended / followed lists (RecommendDoctorResult). isAttention and isApply are 0/1. */
public class RecommendDoctor {
    private int uid;
    /**
     * Read-only, and never interpreted in this class.
     */
    private int registerStatus;
    /**
     * Stored as an int, not a boolean as in UserInfo; the setter accepts any int.
     */
    private int isAttention;
    private int isApply;
    private String headUrl;
    private String realname;
    private String office;
    private String ability;
    private String hospitalName;

    public int getUid() {
        return uid;
    }

    public int getRegisterStatus() {
        return registerStatus;
    }

    public int getIsAttention() {
        return isAttention;
    }

    public void setIsAttention(int isAttention) {
        this.isAttention = isAttention;
    }

    public int getIsApply() {
        return isApply;
    }

    public void setIsApply(int isApply) {
        this.isApply = isApply;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getRealname() {
        return realname;
    }

    public String getOffice() {
        return office;
    }

    public String getAbility() {
        return ability;
    }

    public String getHospitalName() {
        return hospitalName;
    }
}
