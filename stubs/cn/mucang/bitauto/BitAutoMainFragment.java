// Stand-in for the car-buying SDK's main page; there is no such service here.
package cn.mucang.bitauto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a centered notice instead of a page; setHasBack stores a flag that nothing reads.
 */
public class BitAutoMainFragment extends Fragment {

    private boolean hasBack;

    public void setHasBack(boolean hasBack) {
        this.hasBack = hasBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText("选车（外部汽车资讯服务）暂不可用");
        return text;
    }
}
