// Stand-in for the account SDK's login check-type enum.
package cn.mucang.android.account.api.data;

public enum CheckType {
    TRUE, FALSE
}
