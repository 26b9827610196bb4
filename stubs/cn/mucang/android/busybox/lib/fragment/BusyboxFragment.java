// Stand-in for the product-box (busybox) SDK's product list page.
package cn.mucang.android.busybox.lib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BusyboxFragment extends Fragment {

    private boolean embedded;

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText("百宝箱（外部服务）暂不可用");
        return text;
    }
}
