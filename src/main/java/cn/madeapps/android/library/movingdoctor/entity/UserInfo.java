/*
 * Read-only card of a user with seventeen fields: identity and contact data like those in Request,
 * plus counts and descriptive text for doctors.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** A user's public card (UserInfoResult): doctors show hospital, office, fans etc. */
public class UserInfo {
    private int uid;
    private String token;
    private String mobile;
    private String nickname;
    private int sex;
    private int userType;
    private String realname;
    private String headUrl;
    /**
     * A plain int; with no setters, it and publish change only when a fresh card is filled.
     */
    private int fans;
    private int publish;
    /**
     * Named hospital here, unlike hospitalName in Request and RecommendDoctor.
     */
    private String hospital;
    private String jobTitle;
    private String office;
    private String ability;
    private String honor;
    /**
     * A boolean here, while RecommendDoctor keeps the same flag as an int; its getter is
     * isAttention().
     */
    private boolean isAttention;
    /**
     * A read-only int whose values are not interpreted here.
     */
    private int checkStatus;

    public int getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public int getSex() {
        return sex;
    }

    public int getUserType() {
        return userType;
    }

    public String getRealname() {
        return realname;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public int getFans() {
        return fans;
    }

    public int getPublish() {
        return publish;
    }

    public String getHospital() {
        return hospital;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getOffice() {
        return office;
    }

    public String getAbility() {
        return ability;
    }

    public String getHonor() {
        return honor;
    }

    public boolean isAttention() {
        return isAttention;
    }

    public int getCheckStatus() {
        return checkStatus;
    }
}
