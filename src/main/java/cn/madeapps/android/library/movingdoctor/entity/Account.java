/*
 * Holds an account name and a password as two plain strings; each setter stores whatever is
 * passed, null included, and each getter returns it unchanged.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** Local login account kept by Global. */
public class Account {
    private String account;
    private String password;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
