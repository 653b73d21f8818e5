package cn.madeapps.android.library.movingdoctor.entity;

/** A VIP deal (VipApplyResult); choose is the list's selection state only. */
public class VipApply {
    private int month;
    private int hcoin;
    private boolean choose;

    public int getMonth() {
        return month;
    }

    public int getHcoin() {
        return hcoin;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }
}
