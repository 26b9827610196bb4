// Stand-in for the product-box (busybox) SDK's badge state.
package cn.mucang.android.busybox.lib.model;

public class Badge {

    public enum BadgeType {
        NO, VALUE, POINT
    }

    private final BadgeType badgeType;
    private final int value;

    public Badge(BadgeType badgeType, int value) {
        this.badgeType = badgeType;
        this.value = value;
    }

    public BadgeType getBadgeType() {
        return badgeType;
    }

    public int getValue() {
        return value;
    }
}
