// Stand-in for the sync SDK's car-type enum: the question-bank car types, 0-7 in AppHelper's order.
// getCarStyle() is the local code (stored in the practice tables and used in asset folder names),
// getDBCarStyle() is the car_type value of t_exam_regular in assets/data/db/question.mp3.
package cn.mucang.android.synchronization.style;

public enum CarStyle {
    XIAO_CHE("xiaoche", "car", "小车", "C1"),
    HUO_CHE("huoche", "truck", "货车", "A2"),
    KE_CHE("keche", "bus", "客车", "A1"),
    MOTO("moto", "moto", "摩托车", "D"),
    KE_YUN("keyun", "keyun", "客运", ""),
    HUO_YUN("huoyun", "huoyun", "货运", ""),
    WEI_XIAN("weixian", "weixian", "危险品", ""),
    JIAO_LIAN("jiaolian", "jiaolian", "教练员", "");

    private final String carStyle;
    private final String dbCarStyle;
    private final String styleName;
    private final String licenseType;

    CarStyle(String carStyle, String dbCarStyle, String styleName, String licenseType) {
        this.carStyle = carStyle;
        this.dbCarStyle = dbCarStyle;
        this.styleName = styleName;
        this.licenseType = licenseType;
    }

    public String getCarStyle() {
        return carStyle;
    }

    public String getDBCarStyle() {
        return dbCarStyle;
    }

    public String getStyleName() {
        return styleName;
    }

    public String getLicenseType() {
        return licenseType;
    }
}
