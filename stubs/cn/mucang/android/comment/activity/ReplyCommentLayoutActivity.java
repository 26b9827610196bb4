// Stand-in for the comment SDK's reply/compose screen; there is no comment service.
package cn.mucang.android.comment.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ReplyCommentLayoutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("评论（外部服务）暂不可用");
        setContentView(text);
    }
}
