// Stand-in for the pull-to-refresh list wrapper shaded into the comment SDK (obfuscated name kept).
package com.handmark.pulltorefresh.comment;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ListView;

/** A frame holding one ListView; there is no pull-to-refresh. */
public class e extends FrameLayout {

    private final ListView listView;

    public e(Context context) {
        super(context);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getRefreshableView() {
        return listView;
    }
}
