/*
 * Shows answer cards as grid cells, one TextView per AnswerCardData, and draws the current
 * question's cell differently. getView reuses recycled cells or makes new ones through the static
 * createCell, then styles them in bindCell. RecordCardRecyclerAdapter calls both static methods to
 * draw its own rows. currentIndex is changed through the setter and takes effect on the next bind.
 */
package com.zenranix.jiakao.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenranix.jiakao.android.controller.practice.PracticeThemeManager;
import com.zenranix.jiakao.android.data.AnswerCardData;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.PracticeThemeConfig;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.List;

/**
 * The answer card as a grid: one numbered cell per question, filled with the right or wrong colour
 * by its last answer, outlined while undone; the current question's cell has a thick blue outline.
 */
public class AnswerCardAdapter extends BaseAdapter {

    /**
     * Held by reference, so the count follows the caller's list; it must not be null.
     */
    private final List<AnswerCardData> dataList;
    /**
     * Defaults to 0, so the first cell is drawn as current until the setter is called.
     */
    private int currentIndex;

    public AnswerCardAdapter(List<AnswerCardData> dataList) {
        this.dataList = dataList;
    }

    /**
     * Doesn't redraw anything; the caller has to call notifyDataSetChanged.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes the grid recycles only cells that this adapter created.
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = createCell(parent.getContext());
            // The cell fills its column's width at a fixed height of 36dp.
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppHelper.dpToPx(36)));
        }
        bindCell(cell, position, dataList.get(position), position == currentIndex);
        return cell;
    }

    static TextView createCell(Context context) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(14);
        return cell;
    }

    /** Cell of the card at index (shown as index + 1). */
    static void bindCell(TextView cell, int index, AnswerCardData data, boolean current) {
        PracticeThemeConfig theme = PracticeThemeManager.getInstance().getThemeConfig();
        boolean night = MyApplication.getInstance().getSettings().isNightStyle();
        // A card counts as done once it has been answered either way; with 0 right and 0 wrong it
        // gets a transparent fill, an undone-colour outline and label-colour text.
        boolean done = data.getRightCount() + data.getErrorCount() > 0;
        // Only the last answer decides the fill colour: three right answers followed by one wrong
        // give the error colour.
        int color = !done ? Color.TRANSPARENT : data.isLastError() ? theme.getErrorColor() : theme.getRightColor();
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(AppHelper.dpToPx(6));
        background.setColor(color);
        if (current) {
            background.setStroke((int) AppHelper.dpToPx(2), night ? 0xff2d4366 : 0xff18b4ed);
        } else {
            // A done cell's outline uses the same colour as its fill, so only an undone cell shows
            // a visible ring.
            background.setStroke((int) AppHelper.dpToPx(1), done ? color : theme.getUndoneColor());
        }
        // A new drawable is made on every bind, so cells never share one background's state.
        cell.setBackgroundDrawable(background);
        cell.setTextColor(done ? Color.WHITE : theme.getLabelColor());
        // Cells are numbered from 1, so index 0 is shown as "1".
        cell.setText(String.valueOf(index + 1));
    }
}
