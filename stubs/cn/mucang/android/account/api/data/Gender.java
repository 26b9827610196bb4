// Stand-in for the account SDK's gender enum.
package cn.mucang.android.account.api.data;

public enum Gender {
    Male, Female
}
