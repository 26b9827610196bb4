// Stand-in for the community SDK's topic page (extras __topic_id__, __show_kemu__); there is no such service here.
package cn.mucang.android.saturn.topic.detail;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class TopicDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("话题详情（外部社区服务）暂不可用");
        setContentView(text);
    }
}
