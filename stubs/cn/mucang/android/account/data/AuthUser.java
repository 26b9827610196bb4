// Stand-in for the account SDK's signed-in user data.
package cn.mucang.android.account.data;

import cn.mucang.android.account.api.data.Gender;

public class AuthUser {

    private final String authToken;
    private final String nickname;

    public AuthUser(String authToken, String nickname) {
        this.authToken = authToken;
        this.nickname = nickname;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getNickname() {
        return nickname;
    }

    /** The local account has no avatar: an empty address. */
    public String getAvatar() {
        return "";
    }

    /** The local account has no gender set. */
    public Gender getGender() {
        return null;
    }
}
