/*
 * Compound view that inflates the club-user layout into itself and reads its club id, topic-count
 * prefix and title from XML attributes. It always starts hidden (GONE); the getters and setters
 * only store or return values, and setTitle writes straight to the title label.
 */
package com.zenranix.jiakao.android.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.wuhan.widget.LinearLayoutHAverageWListView;

import com.zenranix.jiakao.android.core.R;

public class CheyouquanUser extends LinearLayout{

    private LinearLayoutHAverageWListView userListView;
    private long clubId;
    private TextView titleView, todayCountView;
    private String topicCountPrefix;

    public CheyouquanUser(Context context) {
        super(context);
        init(null);
    }

    public CheyouquanUser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * attrs is null when the view is created from code, which leaves clubId at 0, the prefix null
     * and the title as the layout sets it.
     */
    private void init(AttributeSet attrs){
        LayoutInflater.from(getContext()).inflate(R.layout.jiakao__cheyouquan_user, this);
        titleView = (TextView) findViewById(R.id.tv_kao_you_quan);
        todayCountView = (TextView) findViewById(R.id.tv_kaoyouquan_today_count);
        userListView = (LinearLayoutHAverageWListView) findViewById(R.id.lv_kaoyouquan_user);
        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CheyouquanUser);
            String pid = a.getString(R.styleable.CheyouquanUser_jiakao__club_id);
            // The club id comes from a string attribute and is parsed, so a non-numeric value
            // throws NumberFormatException from the constructor.
            if(MiscUtils.isNotEmptyText(pid)) {
                clubId = Long.parseLong(pid);
            }
            topicCountPrefix = a.getString(R.styleable.CheyouquanUser_jiakao__topic_count_prefix);
            titleView.setText(a.getString(R.styleable.CheyouquanUser_jiakao__che_you_quan_tittle));
            // The TypedArray must be recycled once the values have been read.
            a.recycle();
        }
        // Applied after the attributes are read, whatever they hold; the view is shown only when a
        // caller changes its visibility.
        setVisibility(GONE);
    }

    public long getClubId() {
        return clubId;
    }

    public void setClubId(long clubId) {
        this.clubId = clubId;
    }

    public String getTopicCountPrefix() {
        return topicCountPrefix;
    }

    public void setTopicCountPrefix(String topicCountPrefix) {
        this.topicCountPrefix = topicCountPrefix;
    }

    public void setTitle(String str) {
        titleView.setText(str);
    }
}
