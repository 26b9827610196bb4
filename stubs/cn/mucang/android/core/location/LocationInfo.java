// Stand-in for the core SDK's location result (city, city code, province).
package cn.mucang.android.core.location;

/**
 * Bean for a location result; every field starts null and setters store values unchecked.
 */
public class LocationInfo {

    private String cityCode;
    private String cityName;
    private String province;

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }
}
