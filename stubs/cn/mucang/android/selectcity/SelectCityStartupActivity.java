// Stand-in for the city-picker SDK's screen; there is no picker here, it returns no city (result canceled).
package cn.mucang.android.selectcity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class SelectCityStartupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("城市选择（外部服务）暂不可用，请返回");
        setContentView(text);
    }
}
