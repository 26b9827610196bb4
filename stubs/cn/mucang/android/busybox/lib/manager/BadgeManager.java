// Stand-in for the product-box (busybox) SDK's badge source: no server, so never a badge.
package cn.mucang.android.busybox.lib.manager;

import cn.mucang.android.busybox.lib.model.Badge;

public class BadgeManager {

    public static Badge getBadge() {
        return new Badge(Badge.BadgeType.NO, 0);
    }
}
