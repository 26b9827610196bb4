// Stand-in for the wuhan widget library's IndicatorFragment: a support Fragment shown as one indicator tab.
package cn.mucang.android.wuhan.widget.viewpagerindicator;

import android.support.v4.app.Fragment;

public class IndicatorFragment extends Fragment {
}
