/*
 * Builds a pinned-header list with three sections, in this order: answer tips, traffic-sign groups
 * and latest rules. onCreate fills the shared sections list, the adapter renders from that same
 * list, and the click listener opens a web page or a sign screen for the tapped row. A section's
 * type picks which of its two lists is used: type 0 uses tipList and type 1 uses markList. The
 * adapter chooses by type, but the click listener chooses by section index, so the order of the
 * add calls must match the listener's branches.
 */
package com.zenranix.jiakao.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.wuhan.widget.PinnedHeaderListView;
import cn.mucang.android.wuhan.widget.SectionedBaseAdapter;

import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.controller.list2.TrafficMarkController;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.ui.ColorfulTextView;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class AnswerSkillActivity extends BaseActivity2 {

    /**
     * The adapter is given this same list reference, so section indices seen by the adapter and
     * the click listener follow the order of the add calls.
     */
    private List<SkillSection> sections;
    private PinnedHeaderListView listView;
    private SkillSectionAdapter adapter;

    /**
     * This is the fallback when the intent has no "subject" value. It is read only when choosing
     * the analytics label in onItemClick.
     */
    private int subject = 201501041;

    public AnswerSkillActivity() {
        sections = new ArrayList<SkillSection>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTopTitle("答题技巧");
        subject = getIntent().getExtras().getInt("subject", subject);
        listView = (PinnedHeaderListView) findViewById(R.id.list_view);

        // This order fixes section indices 0, 1 and 2, which the click listener hard-codes as
        // tips, signs and rules.
        addSkillTipsSection();
        addTrafficMarkSection();
        addLatestRulesSection();

        adapter = new SkillSectionAdapter(this, sections);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    private void addSkillTipsSection() {
        SkillSection section = new SkillSection();
        section.type = 0;
        section.title = "答题技巧";
        section.subTitle = "教练总结，让你事半功倍";
        section.tipList = FileUtils.getAnswerSkillList();
        sections.add(section);
    }

    private void addTrafficMarkSection() {
        SkillSection section = new SkillSection();
        section.type = 1;
        section.title = "图标速记";
        section.subTitle = "考题中常见图标";
        // Each asset line describes one sign group as four '-'-separated fields: title, subtitle,
        // folder name and image count.
        final List<String> lines = new ArrayList<String>(DisplayUtils.readAssetLines(null, "jiaotongbiaozhi/desc.txt"));
        List<TrafficMarkController.MarkItem> markList = new ArrayList<TrafficMarkController.MarkItem>();
        for (String line : lines) {
            TrafficMarkController.MarkItem item = new TrafficMarkController.MarkItem();
            {
                String[] params = line.split("-");
                // A line with any other field count still adds an item, but its fields keep their
                // default values.
                if (params.length == 4) {
                    item.title = params[0];
                    item.subTitle = params[1];
                    item.filePath = "jiaotongbiaozhi/" + params[2];
                    // The folder prefix that was just added is stripped again, e.g. params[2]
                    // "abc" gives filePath "jiaotongbiaozhi/abc" and imageDir
                    // "traffic_mark_summary/abc".
                    item.imageDir = "traffic_mark_summary/" + item.filePath.substring("jiaotongbiaozhi/".length());
                    item.imageCount = MiscUtils.parseInt(params[3]);
                }
            }
            markList.add(item);
        }
        section.markList = markList;
        sections.add(section);
    }

    /**
     * No subTitle is set, so this section's header shows nothing on the right.
     */
    private void addLatestRulesSection() {
        SkillSection section = new SkillSection();
        section.type = 0;
        section.title = "最新法规";
        section.tipList = FileUtils.getLatestRuleList();
        sections.add(section);
    }

    /**
     * Only the list that matches type is filled; the other list stays null, so readers must check
     * type before touching either list.
     */
    private static class SkillSection {
        public int type;
        public String title;
        public String subTitle;
        public List<CommonListAdapter.ListItem> tipList;
        public List<TrafficMarkController.MarkItem> markList;
    }

    /**
     * Branches on section position, not on SkillSection.type, so indices 0 and 2 must hold type-0
     * sections and index 1 must hold the type-1 section.
     */
    private PinnedHeaderListView.OnItemClickListener onItemClickListener = new PinnedHeaderListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
            if (section == 0) {
                CommonListAdapter.ListItem item = adapter.getTipItem(section, position);
                Intent intent = new Intent(AnswerSkillActivity.this, MyWebView.class);
                intent.putExtra("__intent_show_title__", false);
                intent.putExtra("show_progress_", false);
                intent.putExtra("__intent_title__", item.title);
                intent.putExtra("page_name", item.title);
                // The page is a bundled asset whose relative path comes from the item's "path"
                // extra.
                intent.putExtra("__intent_url__", "file:///android_asset/" + item.extras.get("path"));
                startActivity(intent);
            } else if (section == 1) {
                TrafficMarkController.MarkItem markItem = adapter.getMarkItem(section, position);
                // The text of the group's own desc.txt decides which screen opens.
                String desc = DisplayUtils.readAssetString(markItem.filePath + "/desc.txt");
                // ".html" is tested first because it also contains ".", which would otherwise send
                // HTML groups to the preview branch.
                if (desc.contains(".html")) {
                    Intent intent = new Intent(AnswerSkillActivity.this, MainMarkList.class);
                    intent.putExtra("html_list", true);
                    intent.putExtra("base_path", markItem.filePath);
                    startActivity(intent);
                } else if (desc.contains(".")) {
                    Intent intent = new Intent(AnswerSkillActivity.this, MarkListPreview.class);
                    intent.putExtra("base_path", markItem.filePath);
                    intent.putExtra("desc", desc);
                    startActivity(intent);
                } else {
                    // With no "." in desc, the group opens as a generic list of type 1985, with
                    // the base path given a trailing slash.
                    Intent intent = new Intent(AnswerSkillActivity.this, CommonList.class);
                    intent.putExtra("change_title_", false);
                    intent.putExtra("__list_type__", 1985);
                    intent.putExtra("__title__", "交通标志");
                    intent.putExtra("base_path", markItem.filePath + "/");
                    startActivity(intent);
                }
            } else if (section == 2) {
                CommonListAdapter.ListItem item = adapter.getTipItem(section, position);
                Intent intent = new Intent(AnswerSkillActivity.this, MyWebView.class);
                intent.putExtra("__intent_show_title__", false);
                intent.putExtra("__intent_title__", item.title);
                intent.putExtra("__intent_url__", "file:///android_asset/" + item.extras.get("path"));
                intent.putExtra("show_progress_", false);
                intent.putExtra("page_name", item.title);
                startActivity(intent);
            }
            // Logged for every row click in any section. A subject equal to 201501042 picks the
            // first label; any other value picks the second.
            AppHelper.onEvent("驾考首页-" + (subject == 201501042 ? "科目四" : "科目一") + "-答题技巧-子项");
        }

        @Override
        public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {
        }
    };

    /**
     * Renders the activity's sections list directly. Each row's view type equals its section's
     * type, so rows with different layouts are never recycled into each other.
     */
    private static class SkillSectionAdapter extends SectionedBaseAdapter {

        private Context context;
        private List<SkillSection> data;

        public SkillSectionAdapter(Context context, List<SkillSection> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public Object getItem(int section, int position) {
            final SkillSection skillSection = data.get(section);
            // A type other than 0 or 1 yields null here and a count of 0 in getCountForSection.
            if (skillSection.type == 0) {
                return skillSection.tipList.get(position);
            } else if (skillSection.type == 1) {
                return skillSection.markList.get(position);
            } else {
                return null;
            }
        }

        /**
         * These typed accessors return null when the section's type does not match, instead of
         * casting.
         */
        public CommonListAdapter.ListItem getTipItem(int section, int position) {
            final SkillSection skillSection = data.get(section);
            if (skillSection.type == 0) {
                return skillSection.tipList.get(position);
            } else {
                return null;
            }
        }

        public TrafficMarkController.MarkItem getMarkItem(int section, int position) {
            final SkillSection skillSection = data.get(section);
            if (skillSection.type == 1) {
                return skillSection.markList.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int section, int position) {
            // Every row reports id 0, so callers cannot use the id to tell rows apart.
            return 0;
        }

        @Override
        public int getSectionCount() {
            return data.size();
        }

        @Override
        public int getCountForSection(int section) {
            final SkillSection skillSection = data.get(section);
            if (skillSection.type == 0) {
                return skillSection.tipList.size();
            } else if (skillSection.type == 1) {
                return skillSection.markList.size();
            } else {
                return 0;
            }
        }

        /**
         * A new row is inflated per view type and its holder cached in the view tag; a recycled
         * row has its holder read back from the tag. This works because getItemViewType keeps
         * recycled views within the same type.
         */
        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            ColorfulViewHolder viewHolder = null;
            TrafficMarkController.ViewHolder markHolder = null;
            int type = getItemViewType(section, position);
            if (convertView == null) {
                switch (type) {
                    case 0:
                        convertView = View.inflate(context, R.layout.item_list_colorful_text, null);
                        viewHolder = new ColorfulViewHolder();
                        viewHolder.icon = (ColorfulTextView) convertView.findViewById(R.id.item_colorful_icon);
                        viewHolder.textView = (TextView) convertView.findViewById(R.id.text);
                        convertView.setTag(viewHolder);
                        break;
                    case 1:
                        convertView = View.inflate(context, R.layout.item_list_traffic_mark, null);
                        markHolder = new TrafficMarkController.ViewHolder();
                        markHolder.mainText = (TextView) convertView.findViewById(R.id.item_list_traffic_mark_title);
                        markHolder.subTitleView = (TextView) convertView.findViewById(R.id.item_list_traffic_mark_sub_title);
                        markHolder.imageCountView = (TextView) convertView.findViewById(R.id.item_list_traffic_mark_image_count);
                        markHolder.markImage1 = (ImageView) convertView.findViewById(R.id.mark_image1);
                        markHolder.markImage2 = (ImageView) convertView.findViewById(R.id.mark_image2);
                        markHolder.markImage3 = (ImageView) convertView.findViewById(R.id.mark_image3);
                        markHolder.markImage4 = (ImageView) convertView.findViewById(R.id.mark_image4);
                        convertView.setTag(markHolder);
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                        viewHolder = (ColorfulViewHolder) convertView.getTag();
                        break;
                    case 1:
                        markHolder = (TrafficMarkController.ViewHolder) convertView.getTag();
                        break;
                }
            }
            switch (type) {
                case 0: {
                    CommonListAdapter.ListItem item = data.get(section).tipList.get(position);
                    // The icon gets the 0-based position and shows a 1-based number, e.g. position
                    // 0 shows "1".
                    viewHolder.icon.setPosition(position);
                    viewHolder.icon.setText(String.valueOf(position + 1));
                    viewHolder.textView.setText(item.title);
                    break;
                }
                case 1: {
                    TrafficMarkController.MarkItem markItem = data.get(section).markList.get(position);
                    markHolder.mainText.setText(markItem.title);
                    markHolder.subTitleView.setText(markItem.subTitle);
                    markHolder.imageCountView.setText(markItem.imageCount + "张图片");
                    // Always loads four thumbnails with the fixed names 1.webp to 4.webp from
                    // imageDir, whatever imageCount says.
                    markHolder.markImage1.setImageDrawable(MyApplication.getInstance().getAssetDrawable(markItem.imageDir + "/1.webp", false));
                    markHolder.markImage2.setImageDrawable(MyApplication.getInstance().getAssetDrawable(markItem.imageDir + "/2.webp", false));
                    markHolder.markImage3.setImageDrawable(MyApplication.getInstance().getAssetDrawable(markItem.imageDir + "/3.webp", false));
                    markHolder.markImage4.setImageDrawable(MyApplication.getInstance().getAssetDrawable(markItem.imageDir + "/4.webp", false));
                    break;
                }
            }
            return convertView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

            // convertView is ignored, so a new header is inflated on every call.
            convertView = View.inflate(context, R.layout.item_list_section, null);
            TextView leftView = (TextView) convertView.findViewById(R.id.tv_left);
            TextView rightView = (TextView) convertView.findViewById(R.id.tv_right);
            final SkillSection skillSection = data.get(section);
            leftView.setText(skillSection.title);
            rightView.setText(skillSection.subTitle);

            return convertView;
        }

        @Override
        public int getItemViewTypeCount() {
            // Must cover every value returned by getItemViewType, which here are the types 0 and
            // 1.
            return 2;
        }

        @Override
        public int getItemViewType(int section, int position) {
            return data.get(section).type;
        }

        /**
         * Row holder for type-0 (tip) rows; type-1 rows use TrafficMarkController.ViewHolder.
         */
        public class ColorfulViewHolder {
            public TextView textView;
            public ColorfulTextView icon;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.answer_skill_activity;
    }

    @Override
    public String getStatName() {
        return "答题技巧";
    }

}
