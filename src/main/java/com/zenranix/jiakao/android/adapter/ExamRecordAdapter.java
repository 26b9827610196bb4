/*
 * Binds exam records to list rows, reusing each row's view holder through the view tag. Each
 * record's title becomes the score text. Its subTitle is split at commas into a duration and a
 * time. Its passed flag picks the tag text and one shared color for the tag, score and unit views.
 */
package com.zenranix.jiakao.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenranix.jiakao.android.R;

import java.util.List;

/**
 * Gets its items from CommonListAdapter through getDataItem(position) and only supplies the row
 * view.
 */
public class ExamRecordAdapter extends CommonListAdapter {
    public ExamRecordAdapter(Context context, List<ListItem> dataList) {
        super(context, dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExamRecordHolder holder;
        // A new row is inflated with no parent and its holder is stored as the tag; a recycled row
        // gets its holder back from the tag, so findViewById runs once per row.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.exam_record_list_item, null);
            holder = new ExamRecordHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ExamRecordHolder) convertView.getTag();
        }
        ListItem dataItem = getDataItem(position);
        holder.scoreView.setText(dataItem.title);
        // subTitle holds "duration,time"
        String[] textArray = dataItem.subTitle.split(",");
        // subTitle must hold at least one comma, or textArray[1] below is out of bounds; for "8
        // min,14:05" the duration is "8 min" and the time is "14:05".
        holder.durationView.setText(textArray[0]);
        // Both branches set the text and all three colors, so a recycled row never keeps the
        // previous record's look.
        if (dataItem.passed) {
            holder.tagView.setText("木仓车神");
            holder.tagView.setTextColor(0xFF18B4ED);
            holder.scoreView.setTextColor(0xFF18B4ED);
            holder.timeUnitView.setTextColor(0xFF18B4ED);
        } else {
            holder.tagView.setText("马路杀手");
            holder.tagView.setTextColor(0xFFF25E5E);
            holder.scoreView.setTextColor(0xFFF25E5E);
            holder.timeUnitView.setTextColor(0xFFF25E5E);
        }
        holder.tvTime.setText(textArray[1]);
        return convertView;
    }


    /**
     * Looks up the row's child views once when the row is created; getView only uses the score,
     * unit, duration, tag and time views.
     */
    public class ExamRecordHolder {
        public final TextView scoreView;
        public final TextView timeUnitView;
        public final LinearLayout scoreLayout;
        public final TextView durationView;
        public final TextView tagView;
        public final TextView tvTime;
        public final View root;

        public ExamRecordHolder(View parentView) {
            scoreView = (TextView) parentView.findViewById(R.id.tv_score);
            timeUnitView = (TextView) parentView.findViewById(R.id.tv_time_unit);
            scoreLayout = (LinearLayout) parentView.findViewById(R.id.ll_score);
            durationView = (TextView) parentView.findViewById(R.id.tv_duration);
            tagView = (TextView) parentView.findViewById(R.id.tv_tag);
            tvTime = (TextView) parentView.findViewById(R.id.tv_time);
            this.root = parentView;
        }
    }
}
