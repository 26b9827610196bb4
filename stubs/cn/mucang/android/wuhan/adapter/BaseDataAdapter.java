// Stand-in for the wuhan widget library's BaseDataAdapter: the same list adapter as BaseListAdapter.
package cn.mucang.android.wuhan.adapter;

import android.content.Context;

public abstract class BaseDataAdapter<T> extends BaseListAdapter<T> {

    public BaseDataAdapter(Context context) {
        super(context);
    }
}
