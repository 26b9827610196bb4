// Stand-in for the wuhan widget library's IndicatorFragmentPagerAdapter: the same pager adapter as IndicatorPagerAdapter.
package cn.mucang.android.wuhan.widget.viewpagerindicator;

import android.support.v4.app.FragmentManager;

public class IndicatorFragmentPagerAdapter extends IndicatorPagerAdapter {

    public IndicatorFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
