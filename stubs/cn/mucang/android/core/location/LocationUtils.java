// Stand-in for the core SDK's last-location helper.
package cn.mucang.android.core.location;

public class LocationUtils {

    public static LocationInfo getLastLocation() {
        return LocationHelper.getCachedLocation();
    }
}
