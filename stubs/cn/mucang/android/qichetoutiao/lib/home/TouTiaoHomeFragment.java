// Stand-in for the car-news feed SDK's home page; there is no such service here.
package cn.mucang.android.qichetoutiao.lib.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TouTiaoHomeFragment extends Fragment {

    /**
     * Ignores showBack; every instance shows only a fixed notice.
     */
    public static TouTiaoHomeFragment newInstance(boolean showBack) {
        return new TouTiaoHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText("汽车头条（外部资讯服务）暂不可用");
        return text;
    }
}
