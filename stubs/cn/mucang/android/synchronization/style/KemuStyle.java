// Stand-in for the sync SDK's subject enum: the local subject codes stored in the practice tables.
package cn.mucang.android.synchronization.style;

public enum KemuStyle {
    KEMU_1("kemu1", "科目一"),
    KEMU_4("kemu4", "科目四"),
    KEMU_CERTIFICATE("zigezheng", "资格证"),
    KEMU_NULL("none", "");

    private final String kemuStyle;
    private final String kemuName;

    KemuStyle(String kemuStyle, String kemuName) {
        this.kemuStyle = kemuStyle;
        this.kemuName = kemuName;
    }

    public String getKemuStyle() {
        return kemuStyle;
    }

    public String getKemuName() {
        return kemuName;
    }

    public static KemuStyle parseKemuStyle(String code) {
        for (KemuStyle style : values()) {
            if (style.kemuStyle.equals(code)) {
                return style;
            }
        }
        return KEMU_NULL;
    }
}
