// Stand-in for the album SDK's image picker; there is no picker here, it returns no image (result canceled).
package cn.mucang.android.album.library.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class SelectImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("相册选图（外部服务）暂不可用，请返回");
        setContentView(text);
    }
}
