/*
 * Carries a city's proID, cityID and cityName, plus pinyi and choose.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** A city of assets/CityJson.json; pinyi and choose are local. */
public class City {
    /**
     * Has only a getter, so nothing in this class changes it after filling; it reads 0 unless
     * filled by means other than these accessors.
     */
    private int proID;
    private int cityID;
    private String cityName;
    private String pinyi;
    /**
     * Starts false, so a new city counts as unchosen until setChoose(true) is called.
     */
    private boolean choose;

    public int getProID() {
        return proID;
    }

    public int getCityID() {
        return cityID;
    }

    public void setCityID(int cityID) {
        this.cityID = cityID;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getPinyi() {
        return pinyi;
    }

    public void setPinyi(String pinyi) {
        this.pinyi = pinyi;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }
}
