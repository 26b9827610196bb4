/*
 * Shows a flat list of ExamResult2 rows in which isPassed() marks a chapter title and every other
 * row holds cards counted from getScore() across the whole card card set. Each card row is built
 * once with six cells made by AnswerCardAdapter.createCell, and is bound with
 * AnswerCardAdapter.bindCell. Every visible cell is tagged with its index across the whole list,
 * and onClick passes that index on. The ItemViewFactory methods serve a sticky header: getItemType
 * maps each position to its chapter's title row, createItemView builds or reuses that title, and
 * recycleItemView redraws it with the current colours.
 */
package com.zenranix.jiakao.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.controller.practice.PracticeThemeManager;
import com.zenranix.jiakao.android.data.ExamResult2;
import com.zenranix.jiakao.android.data.ItemViewFactory;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.List;

/**
 * The answer card grouped by chapter: a row is either a chapter title (ExamResult2.isPassed()) or
 * up to six cards starting at card index getScore(). As the sticky-header factory it gives each
 * position the index of its chapter's title row (-2 when there is none) and builds that title.
 * A tap on a card reports the card's index across the whole list.
 */
public class RecordCardRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemViewFactory, View.OnClickListener {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_CARDS = 1;
    /**
     * Every card row has six cells; cells past a group's count are hidden, not removed.
     */
    private static final int CARDS_PER_ROW = 6;

    private final List<ExamResult2> groups;
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * An index across the whole card list, not within a group; it is compared against getScore() +
     * i and only takes effect after a redraw.
     */
    private int currentIndex;

    public RecordCardRecyclerAdapter(List<ExamResult2> groups) {
        this.groups = groups;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * bindCell and bindTitle read the theme and night setting on each bind, so a full rebind is
     * enough to pick up new colours.
     */
    public void refreshTheme() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        return groups.get(position).isPassed() ? TYPE_TITLE : TYPE_CARDS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_TITLE) {
            view = createTitleView(parent.getContext());
        } else {
            LinearLayout row = new LinearLayout(parent.getContext());
            int padding = (int) AppHelper.dpToPx(8);
            // Rows get half the horizontal padding above and below.
            row.setPadding(padding, padding / 2, padding, padding / 2);
            for (int i = 0; i < CARDS_PER_ROW; i++) {
                TextView cell = AnswerCardAdapter.createCell(parent.getContext());
                cell.setOnClickListener(this);
                // Width 0 with weight 1 gives six equal columns; with a 4dp margin on each side,
                // neighbouring cards sit 8dp apart.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) AppHelper.dpToPx(36), 1);
                lp.leftMargin = lp.rightMargin = padding / 2;
                row.addView(cell, lp);
            }
            view = row;
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ExamResult2 group = groups.get(position);
        if (group.isPassed()) {
            bindTitle((TextView) holder.itemView, group);
            return;
        }
        LinearLayout row = (LinearLayout) holder.itemView;
        for (int i = 0; i < CARDS_PER_ROW; i++) {
            TextView cell = (TextView) row.getChildAt(i);
            if (i < group.getCount()) {
                // A group with score 12 maps its cell i = 3 to index 15, which is shown as "16".
                int index = group.getScore() + i;
                // onClick reads this tag back as the index it reports.
                cell.setTag(index);
                cell.setVisibility(View.VISIBLE);
                AnswerCardAdapter.bindCell(cell, index, group.getAnswerCards().get(i), index == currentIndex);
            } else {
                // INVISIBLE keeps each hidden cell's share of the width, so a short last row of
                // four cards lines up with the full rows above it.
                cell.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener != null) {
            int index = (Integer) v.getTag();
            // The parent passed is null and both the position and the id carry the card index, so
            // the listener must not use the parent.
            onItemClickListener.onItemClick(null, v, index, index);
        }
    }

    private TextView createTitleView(Context context) {
        TextView title = new TextView(context);
        int padding = (int) AppHelper.dpToPx(12);
        title.setPadding(padding, padding / 2, padding, padding / 2);
        title.setTextSize(13);
        return title;
    }

    /** Title text over an opaque background, so the sticky copy hides the rows beneath it. */
    private void bindTitle(TextView title, ExamResult2 group) {
        boolean night = MyApplication.getInstance().getSettings().isNightStyle();
        title.setText(group.getTitle());
        title.setTextColor(PracticeThemeManager.getInstance().getThemeConfig().getLabelColor());
        // The background is opaque in both day and night styles, as the sticky copy needs.
        title.setBackgroundResource(night ? R.color.practice_result_panel_bg_color_night : R.color.practice_result_panel_bg_color_day);
    }

    /** Index of the title row of the chapter that holds the row at position, or -2. */
    private int titleIndex(int position) {
        if (position < 0 || position >= groups.size()) {
            return -2;
        }
        // Walks back to the nearest title at or above the position; with rows [title, cards,
        // cards, title, cards], position 2 gives 0 and position 4 gives 3. Rows before any title
        // give -2.
        for (int i = position; i >= 0; i--) {
            if (groups.get(i).isPassed()) {
                return i;
            }
        }
        return -2;
    }

    @Override
    public View createItemView(Context context, int position, View view) {
        // The view handed in is reused when it is already a TextView.
        TextView title = view instanceof TextView ? (TextView) view : createTitleView(context);
        int index = titleIndex(position);
        // The tag records the title row, so recycleItemView can rebind the same chapter later.
        title.setTag(index);
        bindTitle(title, groups.get(index));
        return title;
    }

    /** The sticky title is kept and drawn again; it takes the current day/night colours. */
    @Override
    public void recycleItemView(View view) {
        int index = (Integer) view.getTag();
        // Only a tag that still names a row in the list is rebound; any other tag leaves the view
        // as it was drawn.
        if (index >= 0 && index < groups.size()) {
            bindTitle((TextView) view, groups.get(index));
        }
    }

    @Override
    public boolean isItemEnabled(int position) {
        // Only title rows report as enabled to the sticky-header factory.
        return position >= 0 && position < groups.size() && groups.get(position).isPassed();
    }

    @Override
    public int getItemType(int position) {
        // Positions under the same title share that title's row index as their type, which is what
        // groups them under one sticky header.
        return titleIndex(position);
    }
}
