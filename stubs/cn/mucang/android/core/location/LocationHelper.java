// Stand-in for the core SDK's location service: no device location, no fix unless a test sets one.
package cn.mucang.android.core.location;

public class LocationHelper {

    private static volatile LocationInfo location;

    /** Test hook: the fix every later query reports (null = no fix). */
    public static void setLocationForTest(LocationInfo info) {
        location = info;
    }

    public static LocationInfo getCachedLocation() {
        return location;
    }

    /** Answers at once: there is no location source to wait for. */
    public static LocationInfo requestLocationSync(long timeoutMs) {
        return location;
    }
}
