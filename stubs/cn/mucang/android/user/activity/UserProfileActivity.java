// Stand-in for the account SDK's user profile screen: shows the local account and lets it sign out.
package cn.mucang.android.user.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.data.AuthUser;

public class UserProfileActivity extends Activity {

    /**
     * userId and from are ignored; the screen always shows the signed-in local account, whichever
     * user was asked for.
     */
    public static void start(Context context, String userId, String from) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        root.addView(text);
        AuthUser user = AccountManager.getInstance().getCurrentUser();
        if (user == null) {
            text.setText("未登录");
        } else {
            text.setText("个人资料（外部账号服务）暂不可用\n" + user.getNickname());
            Button logout = new Button(this);
            logout.setText("退出登录");
            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountManager.getInstance().logout();
                    finish();
                }
            });
            root.addView(logout);
        }
        setContentView(root);
    }
}
