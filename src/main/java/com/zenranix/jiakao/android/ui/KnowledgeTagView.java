/*
 * Shows a knowledge point as a small clickable tag. Tapping it opens KnowledgeDetailActivity with
 * the item's description wrapped in a styled HTML page. Callers supply the item, the VIP flag and
 * the background through setters before a click. The click reads them at that moment and also logs
 * an analytics event named after the item.
 */
package com.zenranix.jiakao.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;

import com.zenranix.jiakao.android.KnowledgeDetailActivity;
import com.zenranix.jiakao.android.data.KnowledgeItem;
import com.zenranix.jiakao.android.utils.AppHelper;

public class KnowledgeTagView extends TextView implements View.OnClickListener {

    /**
     * Kept because a resource id set with setBackgroundResource cannot be read back from the view;
     * getBackgroundId returns it.
     */
    private int backgroundResId;
    private boolean vipKnowledge;
    private KnowledgeItem knowledgeDetail;

    public KnowledgeTagView(Context context) {
        super(context);
        if (!AppHelper.supportsJellyBean()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padding = (int) AppHelper.dpToPx(7);
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        setOnClickListener(this);
    }

    public void setBackgroundId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
        setBackgroundResource(backgroundResId);
    }

    public void setVipList(boolean vipList) {
        this.vipKnowledge = vipList;
    }

    public void setKnowledgeDetailData(KnowledgeItem knowledgeDetailData) {
        this.knowledgeDetail = knowledgeDetailData;
    }

    public int getBackgroundId() {
        return backgroundResId;
    }

    @Override
    public void onClick(View view) {
        // Does nothing until setKnowledgeDetailData has been called, or when no current activity
        // is available to launch from.
        Activity activity = AppRuntime.getCurrentActivity();
        if (knowledgeDetail != null && activity != null) {
            Intent intent = new Intent(activity, KnowledgeDetailActivity.class);
            // The description is concatenated into the body unescaped, with a fixed grey
            // background, 16px font and 6px side padding.
            String content = "<html><head><style>body{background: #f8f8f8;font-size: 16px;padding-left: 6px;padding-right: 6px;}</style></head><body>"
                    + knowledgeDetail.getDescription()
                    + "</body></html>";
            intent.putExtra("load_data", content);
            intent.putExtra("title", knowledgeDetail.getName());
            intent.putExtra("knowledge_id", knowledgeDetail.getId());
            intent.putExtra("vip_knowledge", vipKnowledge);
            activity.startActivity(intent);
            AppHelper.onEvent("知识点-" + knowledgeDetail.getName());
        }
    }
}
