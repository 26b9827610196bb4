// Stand-in for the wuhan widget library's IndicatorPagerAdapter: a FragmentPagerAdapter over a list of tab fragments.
package cn.mucang.android.wuhan.widget.viewpagerindicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.mucang.android.core.config.StatNameProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages come from the list that setFragments replaces; a null list empties it, and titles are stat
 * names or null.
 */
public class IndicatorPagerAdapter extends FragmentPagerAdapter {

    private final List<IndicatorFragment> fragments = new ArrayList<>();

    public IndicatorPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(List<? extends IndicatorFragment> list) {
        fragments.clear();
        if (list != null) {
            fragments.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /** The page's stat name, when its fragment has one. */
    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        return fragment instanceof StatNameProvider ? ((StatNameProvider) fragment).getStatName() : null;
    }
}
