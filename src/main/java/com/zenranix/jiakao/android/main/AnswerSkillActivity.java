/*
 * Shows two pinned-header lists of articles: answer tips first and the latest regulations second.
 * FileUtils loads each list into a SkillSection. onCreate builds the sections in that order, hands
 * the shared list to SkillAdapter and wires the click listener, which relies on each section's
 * index matching that order. Tapping a row opens MyWebView on a local asset page whose path comes
 * from the item's "path" extra. Each tap also records an analytics event labelled with the subject
 * passed in the intent.
 */
package com.zenranix.jiakao.android.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mucang.android.wuhan.widget.PinnedHeaderListView;
import cn.mucang.android.wuhan.widget.SectionedBaseAdapter;

import com.zenranix.jiakao.android.BaseActivity2;
import com.zenranix.jiakao.android.MyWebView;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.controller.list2.TrafficMarkController;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.ui.ColorfulTextView;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class AnswerSkillActivity extends BaseActivity2 {

    private PinnedHeaderListView listView;
    private SkillAdapter adapter;

    private List<SkillSection> sections = new ArrayList<>();

    /**
     * Describes one list section. The type field picks which list backs it: 0 for commonItems and
     * 1 for skillItems. The adapter reads only the list that matches the type.
     */
    private static class SkillSection {
        public int type;
        public String title;
        public String subTitle;
        public List<TrafficMarkController.MarkItem> skillItems;
        public List<CommonListAdapter.ListItem> commonItems;
    }

    /**
     * Subject code, read from the "subject" intent extra in onCreate and used only for the
     * analytics label. The value 201501042 selects one subject name and any other value selects
     * the other.
     */
    private int subject = 201501041;

    @Override
    protected int getLayoutId() {
        return R.layout.answer_skill_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTopTitle("答题技巧");
        // The current value is passed as the fallback, so extras that lack "subject" leave it at
        // 201501041.
        subject = getIntent().getExtras().getInt("subject", subject);
        listView = (PinnedHeaderListView) findViewById(R.id.list_view);
        // The call order sets the section indexes: tips become section 0 and regulations section
        // 1, and the click listener checks sections by those numbers.
        addSkillSection();
        addLatestRulesSection();
        adapter = new SkillAdapter(this, sections);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    private void addSkillSection() {
        SkillSection section = new SkillSection();
        section.type = 0;
        section.title = "答题技巧";
        section.subTitle = "教练总结，让你事半功倍";
        // Type 0 makes the adapter read commonItems and draw the coloured, numbered row layout.
        section.commonItems = FileUtils.loadAnswerSkillList();
        sections.add(section);
    }

    private void addLatestRulesSection() {
        SkillSection section = new SkillSection();
        section.type = 0;
        section.title = "最新法规";
        // No subTitle is set, so the header's right-hand text is given null and shows nothing.
        section.commonItems = FileUtils.loadLatestRuleList();
        sections.add(section);
    }

    @Override
    public String getStatName() {
        return "答题技巧";
    }

    /**
     * Adapts the activity's section list for PinnedHeaderListView, holding that list object itself
     * rather than a copy. Every count, row and header is looked up from each section's type.
     */
    private static class SkillAdapter extends SectionedBaseAdapter {
        private Context context;
        private List<SkillSection> data;

        public SkillAdapter(Context context, List<SkillSection> data) {
            this.context = context;
            this.data = data;
        }

        /**
         * Any type other than 0 or 1 gives null.
         */
        @Override
        public Object getItem(int section, int position) {
            SkillSection entity = data.get(section);
            return entity.type == 0 ?
                    entity.commonItems.get(position) : entity.type == 1 ?
                    entity.skillItems.get(position) : null;
        }

        /**
         * Typed lookup used by the click listener. It returns null for any section whose type
         * isn't 0.
         */
        public CommonListAdapter.ListItem getCommonItem(int section, int position) {
            SkillSection entity = data.get(section);
            return entity.type == 0 ?
                    entity.commonItems.get(position) : null;
        }

        @Override
        public long getItemId(int section, int position) {
            // Every row reports id 0, so the click handler identifies rows by section and position
            // instead.
            return 0;
        }

        @Override
        public int getSectionCount() {
            return data.size();
        }

        @Override
        public int getCountForSection(int section) {
            // Row counts follow the same type switch as getItem, and any other type gives an empty
            // section.
            SkillSection entity = data.get(section);
            return entity.type ==
                    0 ?
                    entity.commonItems.size() : entity.type ==
                    1 ? entity.skillItems.size() : 0;
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            // The view type is the section's type. The list hands back recycled views per type, so
            // a reused convertView carries the holder class that matches its tag.
            int type = getItemViewType(section, position);
            ViewHolder holder = null;
            TrafficMarkController.ViewHolder trafficHolder = null;
            // For a new row, inflate the layout for its type and cache its child views in a tagged
            // holder, so later binds skip findViewById.
            if (convertView == null) {
                switch (type) {
                    case 0:
                        convertView = View.inflate(context, R.layout.item_list_colorful_text, null);
                        holder = new ViewHolder();
                        holder.indexIcon = (ColorfulTextView) convertView.findViewById(R.id.item_colorful_icon);
                        holder.titleText = (TextView) convertView.findViewById(R.id.text);
                        convertView.setTag(holder);
                        break;
                    case 1:
                        convertView = View.inflate(context,
                                R.layout.item_list_traffic_mark, null);
                        trafficHolder = new TrafficMarkController.ViewHolder();
                        trafficHolder.mainText = (TextView) convertView.findViewById(R.id.item_list_traffic_mark_title);
                        trafficHolder.subTitleView = (TextView) convertView.findViewById(R.id.item_list_traffic_mark_sub_title);
                        trafficHolder.imageCountView = (TextView) convertView.
                                findViewById(R.id.item_list_traffic_mark_image_count);
                        trafficHolder.markImage1 = (ImageView) convertView.findViewById(R.id.mark_image1);
                        trafficHolder.markImage2 = (ImageView) convertView.findViewById(R.id.mark_image2);
                        trafficHolder.markImage3 = (ImageView) convertView.findViewById(R.id.mark_image3);
                        trafficHolder.markImage4 = (ImageView) convertView.findViewById(R.id.mark_image4);
                        convertView.setTag(trafficHolder);
                        break;
                    // Other types get no view, and the method then returns null.
                    default:
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                        holder = (ViewHolder) convertView.getTag();
                        break;
                    case 1:
                        trafficHolder = (TrafficMarkController.ViewHolder) convertView.getTag();
                        break;
                    default:
                        break;
                }
            }
            switch (type) {
                case 0:
                    CommonListAdapter.ListItem item = data.get(section).commonItems.get(position);
                    // Position drives both the icon's colour, through setPosition, and its label,
                    // which counts from 1: position 0 shows "1".
                    holder.indexIcon.setPosition(position);
                    holder.indexIcon.setText(String.valueOf(position + 1));
                    holder.titleText.setText(item.title);
                    break;
                case 1:
                    // An image row shows a title, a subtitle, a "张图片" count and four pictures read
                    // from the item's imageDir asset folder as 1.webp to 4.webp.
                    TrafficMarkController.MarkItem skillItem = data.get(section).skillItems.get(position);
                    trafficHolder.mainText.setText(skillItem.title);
                    trafficHolder.subTitleView.setText(skillItem.subTitle);
                    trafficHolder.imageCountView.setText(skillItem.imageCount + "张图片");
                    trafficHolder.markImage1.setImageDrawable(MyApplication.getInstance().
                            getAssetDrawable(skillItem.imageDir + "/1.webp", false));
                    trafficHolder.markImage2.setImageDrawable(MyApplication.getInstance().
                            getAssetDrawable(skillItem.imageDir + "/2.webp", false));
                    trafficHolder.markImage3.setImageDrawable(MyApplication.getInstance().
                            getAssetDrawable(skillItem.imageDir + "/3.webp", false));
                    trafficHolder.markImage4.setImageDrawable(MyApplication.getInstance().
                            getAssetDrawable(skillItem.imageDir + "/4.webp", false));
                    break;
                default:
                    break;
            }

            return convertView;
        }

        public class ViewHolder {
            public ColorfulTextView indexIcon;
            public TextView titleText;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            // A header is inflated fresh on every call and convertView is ignored. The left text
            // shows the section title and the right text its subTitle.
            convertView = View.inflate(context, R.layout.item_list_section, null);
            TextView leftTitle = (TextView) convertView.findViewById(R.id.tv_left);
            TextView rightTitle = (TextView) convertView.findViewById(R.id.tv_right);
            SkillSection entity = data.get(section);
            leftTitle.setText(entity.title);
            rightTitle.setText(entity.subTitle);
            return convertView;
        }

        @Override
        public int getItemViewTypeCount() {
            // Must be larger than every value getItemViewType returns; those values are section
            // types, 0 or 1.
            return 2;
        }

        @Override
        public int getItemViewType(int section, int position) {
            SkillSection sectionEntity = data.get(section);
            return sectionEntity.type;
        }
    }

    private PinnedHeaderListView.OnItemClickListener onItemClickListener = new PinnedHeaderListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
            if (section == 0) {
                CommonListAdapter.ListItem item = adapter.getCommonItem(section, position);
                Intent intent = new Intent(AnswerSkillActivity.this,
                        MyWebView.class);
                intent.putExtra("__intent_show_title__", false);
                intent.putExtra("show_progress_", false);
                intent.putExtra("__intent_title__", item.title);
                intent.putExtra("page_name", item.title);
                intent.putExtra("__intent_url__",
                        "file:///android_asset/" + item.extras.get("path"));
                startActivity(intent);
            } else if (section == 1) {
                CommonListAdapter.ListItem item = adapter.getCommonItem(section, position);
                Intent intent = new Intent(AnswerSkillActivity.this,
                        MyWebView.class);
                intent.putExtra("__intent_show_title__", false);
                intent.putExtra("__intent_title__", item.title);
                intent.putExtra("__intent_url__", "file:///android_asset/"
                        + item.extras.get("path"));
                intent.putExtra("show_progress_", false);
                intent.putExtra("page_name", item.title);
                startActivity(intent);
            }
            // Runs after every row tap, including a tap in a section that opens nothing.
            AppHelper.onEvent("驾考首页-" + (subject == 201501042 ? "科目四" : "科目一") + "-答题技巧-子项");
        }

        // Taps on a section header do nothing.
        @Override
        public void onSectionClick(AdapterView<?> parent, View view, int section, long id) {

        }
    };

}
