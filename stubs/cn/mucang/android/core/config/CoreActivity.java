// Stand-in for the core SDK's CoreActivity: a plain support FragmentActivity with a stat name.
package cn.mucang.android.core.config;

import android.support.v4.app.FragmentActivity;

public abstract class CoreActivity extends FragmentActivity implements StatNameProvider {

    @Override
    public String getStatName() {
        return getClass().getSimpleName();
    }
}
