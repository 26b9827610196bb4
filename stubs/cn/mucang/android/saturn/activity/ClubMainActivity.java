// Stand-in for the community SDK's club page (extra __club_id__); there is no such service here.
package cn.mucang.android.saturn.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ClubMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("车友圈（外部社区服务）暂不可用");
        setContentView(text);
    }
}
