/*
 * Row of four share buttons (WeChat, WeChat Moments, QQ, Sina Weibo) that send the configured
 * content through ShareManager. Callers set the share id, the context map passed to ShareManager
 * and an optional array of statistics event names before the user clicks. Each click shares with
 * the matching ShareType, logs the event at that button's index when one exists, then notifies the
 * ShareClickListener. The view starts hidden.
 */
package com.zenranix.jiakao.android.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.core.utils.StatisticsUtils;
import cn.mucang.android.share.ShareManager;
import cn.mucang.android.share.data.ShareType;

import com.zenranix.jiakao.android.core.R;

import java.util.Map;

public class CommonShareFooter extends LinearLayout implements View.OnClickListener {
    /**
     * The array order matters only for setButtonTextAppearance; onClick fixes the event indices as
     * 0 WeChat, 1 Moments, 2 QQ, 3 Sina.
     */
    private Button[] shareButtons;
    private Map<String, String> shareContextMap;

    private String shareId = "";
    /**
     * Indexed by button; a shorter array means the later buttons share without logging, e.g. two
     * names log only for WeChat and Moments.
     */
    private String[] shareEvents;
    private ShareClickListener shareClickListener;
    private View contentView;

    public CommonShareFooter(Context context) {
        super(context);
        initUI();
    }

    public CommonShareFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public void setButtonTextAppearance(int resId) {
        for (Button b : shareButtons) {
            b.setTextAppearance(getContext(), resId);
        }
    }

    public void setShareContextMap(Map<String, String> shareContextMap) {
        this.shareContextMap = shareContextMap;
    }

    public void setShareEvent(String[] shareEvents) {
        this.shareEvents = shareEvents;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public void setShareClickListener(ShareClickListener shareClickListener) {
        this.shareClickListener = shareClickListener;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    private void initUI() {
        // Hidden (GONE) until a caller shows it, with 30dip horizontal padding.
        setVisibility(GONE);
        setPadding(MiscUtils.dipToPx(30), 0, MiscUtils.dipToPx(30), 0);
        // With this view as the root, the layout is attached and the root is returned, so
        // contentView is this view itself.
        contentView = inflate(getContext(), R.layout.jiakao__share_footer_layout, this);
        Button shareWeixin = (Button) contentView.findViewById(R.id.share_weixin);
        Button shareFriends = (Button) contentView.findViewById(R.id.share_friends);
        Button shareQQ = (Button) contentView.findViewById(R.id.share_qq);
        Button shareSina = (Button) contentView.findViewById(R.id.share_sina);
        shareWeixin.setOnClickListener(this);
        shareFriends.setOnClickListener(this);
        shareQQ.setOnClickListener(this);
        shareSina.setOnClickListener(this);

        shareButtons = new Button[]{shareWeixin, shareFriends, shareQQ, shareSina};
    }

    private void trackShareEvent(int index) {
        if (shareEvents != null && index < shareEvents.length) {
            // Events are logged under the "jiakao" category with the application context.
            StatisticsUtils.onEvent(AppRuntime.getContext(), "jiakao", shareEvents[index]);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_weixin) {
            ShareManager.getInstance().share(shareId, ShareType.WeiXin, shareContextMap, null);
            trackShareEvent(0);
        } else if (v.getId() == R.id.share_friends) {
            ShareManager.getInstance().share(shareId, ShareType.WeiXinMoment, shareContextMap, null);
            trackShareEvent(1);
        } else if (v.getId() == R.id.share_qq) {
            ShareManager.getInstance().share(shareId, ShareType.QQ, shareContextMap, null);
            trackShareEvent(2);
        } else if (v.getId() == R.id.share_sina) {
            ShareManager.getInstance().share(shareId, ShareType.Sina, shareContextMap, null);
            trackShareEvent(3);
        }
        // Called after each of the four buttons, whether or not an event was logged.
        if (shareClickListener != null) {
            shareClickListener.onShareClick();
        }
    }

    public static interface ShareClickListener {
        public void onShareClick();
    }
}
