// Stand-in for the wuhan widget library's StatFragment: an indicator tab with a stat name.
package cn.mucang.android.wuhan.widget.viewpagerindicator;

import cn.mucang.android.core.config.StatNameProvider;

public abstract class StatFragment extends IndicatorFragment implements StatNameProvider {

    @Override
    public String getStatName() {
        return getClass().getSimpleName();
    }
}
