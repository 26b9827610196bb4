// Stand-in for the core SDK's ProfileUtils (account profile): no account, so no gender is known.
package cn.mucang.android.core.utils;

public final class ProfileUtils {

    private ProfileUtils() {
    }

    /** The signed-in account's gender; there is no account service, so null. */
    public static String getGender() {
        return null;
    }
}
