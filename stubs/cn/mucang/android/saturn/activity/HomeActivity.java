// Stand-in for the community SDK's home page; there is no such service here.
package cn.mucang.android.saturn.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("社区首页（外部社区服务）暂不可用");
        setContentView(text);
    }
}
