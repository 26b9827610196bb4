// Stand-in for the car-news feed SDK's topic news page (extras __top_extra_*); there is no such service here.
package cn.mucang.android.qichetoutiao.lib.news;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class SubjectNewsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("专题资讯（外部资讯服务）暂不可用");
        setContentView(text);
    }
}
