// Stand-in for the account SDK's sign-in manager: a local account, no password server.
package cn.mucang.android.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

import cn.mucang.android.account.api.data.CheckType;
import cn.mucang.android.account.data.AuthUser;
import cn.mucang.android.core.config.AppRuntime;

/**
 * Nobody is signed in until {@link #login} is called. A login signs in a local user at once (the
 * token is a random local id, no server is asked), keeps it in SharedPreferences and sends
 * ACTION_LOGINED through the app's LocalBroadcastManager; {@link #logout} clears it and sends
 * ACTION_LOGOUT. Signing in grants nothing else (no VIP).
 */
public class AccountManager {

    public static final String ACTION_LOGINED = "cn.mucang.android.account.ACTION_LOGINED";
    public static final String ACTION_LOGOUT = "cn.mucang.android.account.ACTION_LOGOUT";

    private static final String PREFS = "account_local";
    private static AccountManager instance;

    private AuthUser currentUser;
    private boolean loaded;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    private AccountManager() {
    }

    public synchronized AuthUser getCurrentUser() {
        if (!loaded && AppRuntime.getContext() != null) {
            loaded = true;
            SharedPreferences sp = prefs(AppRuntime.getContext());
            String token = sp.getString("token", null);
            if (token != null) {
                currentUser = new AuthUser(token, sp.getString("nickname", null));
            }
        }
        return currentUser;
    }

    public AuthUser getCurrentAccount() {
        return getCurrentUser();
    }

    /** Signs in the local user and broadcasts ACTION_LOGINED; checkType, requestCode and from are not used. */
    public void login(Context context, CheckType checkType, int requestCode, String from) {
        String token = UUID.randomUUID().toString();
        String nickname = "本地用户";
        prefs(context).edit().putString("token", token).putString("nickname", nickname).apply();
        synchronized (this) {
            loaded = true;
            currentUser = new AuthUser(token, nickname);
        }
        AppRuntime.getLocalBroadcastManager().sendBroadcast(new Intent(ACTION_LOGINED));
    }

    public void logout() {
        Context context = AppRuntime.getContext();
        if (context != null) {
            prefs(context).edit().clear().apply();
        }
        synchronized (this) {
            loaded = true;
            currentUser = null;
        }
        AppRuntime.getLocalBroadcastManager().sendBroadcast(new Intent(ACTION_LOGOUT));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
