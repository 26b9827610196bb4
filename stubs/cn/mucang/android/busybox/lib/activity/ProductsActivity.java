// Stand-in for the product-box (busybox) SDK's products screen.
package cn.mucang.android.busybox.lib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ProductsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("百宝箱商品页（外部服务）暂不可用");
        setContentView(text);
    }
}
