// Stand-in for the core SDK's CoreFragment: a plain support Fragment with a stat name.
package cn.mucang.android.core.config;

import android.support.v4.app.Fragment;

public abstract class CoreFragment extends Fragment implements StatNameProvider {

    @Override
    public String getStatName() {
        return getClass().getSimpleName();
    }
}
