/*
 * Builds a two-group grid of intensive-practice topics and starts practice over one topic's
 * question ids. loadSections feeds each application sequence item's "data" to
 * QuestionDatabase.buildQiangHuaSections. The item titled "按知识点类型" forms the knowledge-point
 * group, and all other items are pooled into dataList as the question-type group. buildSections
 * packs each group into PracticeSection rows of two after a header row, numbering items
 * continuously across both groups. PracticeSectionAdapter draws headers and paired cells, and a
 * cell click goes through onSectionClick to startPractice, which opens Practice2 in mode 8 at the
 * progress index SyncManager holds for that tag.
 */
package com.zenranix.jiakao.android.controller.list2;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.share.ShareManager;
import cn.mucang.android.synchronization.SyncManager;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.Practice2;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.controller.list.DataListController;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.data.QuestionDataList;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IntensivePracticeController extends DataListController {
    private int qiangHuaStep;
    private List<PracticeSection> sections;

    public IntensivePracticeController(CommonList commonList, Intent intent) {
        super(commonList, intent);
        this.adapterFlag = true;
        // Defaults to 1 when the launching intent has no qiang_hua_step extra.
        qiangHuaStep = intent.getIntExtra("qiang_hua_step", 1);
    }

    @Override
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        // No list-level listener: a row holds two items, so the adapter handles clicks on each
        // cell panel instead.
        return null;
    }

    private void startPractice(CommonListAdapter.ListItem listItem) {
        // Only items with a tagId extra start practice; for any other item the click does nothing
        // here.
        Integer tagId = (Integer) listItem.extras.get("tagId");

        if (tagId != null) {
            List<Integer> ids = (List<Integer>) listItem.extras.get("ids");

            // Each Question is built from its id alone, keeping the order of the ids list.
            List<Question> questions = new LinkedList<>();
            for (Integer id : ids) {
                Question question = new Question(id);
                questions.add(question);
            }

            QuestionDataList dataList = new QuestionDataList(questions);

            Intent intent = new Intent(commonList, Practice2.class);
            intent.putExtra("__pratice_mode__", 8);
            intent.putExtra("__qiang_hua_data_list__", dataList);
            intent.putExtra("__intent_title__", listItem.title);
            // The resume index is looked up by the tag id as a string together with
            // AppHelper.getKemuStyle2() and getCarStyle2(), so progress is kept per tag and per
            // those settings.
            intent.putExtra("__from_index__", SyncManager.getInstance().getProgressIndex(tagId + "", AppHelper.getKemuStyle2(), AppHelper.getCarStyle2()));
            intent.putExtra("__tag_id__", tagId);
            // Request code 2002 is the one onActivityResult checks.
            commonList.startActivityForResult(intent, 2002);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2002) {
            if (qiangHuaStep == 1) {
            }
        }
    }

    @Override
    protected void loadData() {
        loadSections();
    }

    @Override
    public BaseAdapter createAdapter() {
        // The adapter is given the sections list itself, so it shows whatever loadSections has put
        // there; sections must be filled first, or getCount throws on null.
        return new PracticeSectionAdapter(commonList, sections);
    }

    private void loadSections() {
        // Both lists are replaced on each load, so question-type items do not pile up across
        // reloads.
        dataList = new ArrayList<>();
        sections = new ArrayList<>();
        List<CommonListAdapter.ListItem> items = MyApplication.getInstance().getSequenceItems();
        // Stays null unless some sequence item has the knowledge-point title.
        List<CommonListAdapter.ListItem> items1 = null;

        List<Pair<Integer, Integer>> tags = QuestionDatabase.getQuestionTags();
        for (CommonListAdapter.ListItem item : items) {
            // The title match is exact; every other item's sections are appended to dataList in
            // the order of the sequence items.
            if ("按知识点类型".equals(item.title)) {
                ArrayList<CommonListAdapter.QiangHuaNodeData> myQuestions = (ArrayList<CommonListAdapter.QiangHuaNodeData>) item.extras.get("data");
                items1 = QuestionDatabase.buildQiangHuaSections(tags, myQuestions);
            } else {
                ArrayList<CommonListAdapter.QiangHuaNodeData> myQuestions = (ArrayList<CommonListAdapter.QiangHuaNodeData>) item.extras.get("data");
                dataList.addAll(QuestionDatabase.buildQiangHuaSections(tags, myQuestions));
            }
        }

        PracticeSection section = new PracticeSection();
        section.title = "按试题类型";
        section.description = "按照薄弱环节特别训练";
        section.isHeader = true;
        sections.add(section);
        // start receives the number of question-type items, so the knowledge-point group continues
        // the numbering; e.g. five question-type items numbered 1 to 5 mean the next group starts
        // at 6.
        int start = buildSections(dataList, 0);

        PracticeSection section1 = new PracticeSection();
        section1.isHeader = true;
        section1.title = "按知识点类型";
        section1.description = "针对不同知识点单独训练";
        sections.add(section1);
        buildSections(items1, start);
    }

    // Groups the items into rows of two; returns the index after the last numbered item.
    private int buildSections(List<CommonListAdapter.ListItem> dataList, int start) {
        List<CommonListAdapter.ListItem> line = new ArrayList<>();
        // step ends at start plus dataList.size(); e.g. start 5 with 4 items returns 9.
        int step = start;
        for (int i = 0; i < dataList.size(); i++) {
            step++;
            CommonListAdapter.ListItem item = dataList.get(i);
            // The index is 1-based and shifted by start, matching the value finally returned in
            // step.
            item.indexText = (i + 1 + start) + "";
            assert line != null;
            line.add(item);

            // A row is closed after every second item. A new line list is made only if items
            // remain; after the last item it becomes null, so the check below sees nothing left.
            if ((i + 1) % 2 == 0) {
                PracticeSection section = new PracticeSection();
                section.showDivider = true;
                section.items = line;
                line = i != dataList.size() - 1 ? new ArrayList<CommonListAdapter.ListItem>() : null;
                sections.add(section);
            }
        }

        // An odd count leaves one item, which becomes a single-cell row without a divider; e.g. 5
        // items give rows of 2, 2 and 1. With an even count, the last full row loses its divider
        // instead. With no items, line is empty and the preceding header gets showDivider false.
        if (MiscUtils.isNotEmpty(line)) {
            PracticeSection section = new PracticeSection();
            section.showDivider = false;
            section.items = line;

            sections.add(section);
        } else {
            sections.get(sections.size() - 1).showDivider = false;
        }

        return step;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills the share template with the user's city, province, nickname and school from the stored
     * settings.
     */
    private Map<String, String> buildShareParams() {
        UserProfile profile = MyApplication.getInstance().getSettings();

        Map<String, String> map = new HashMap<>();
        map.put("cityName", profile.getCityName());
        map.put("provinceName", profile.getProvinceName());
        map.put("nickName", profile.getNickname());
        map.put("schoolName", profile.getSchoolName());
        return map;
    }

    @Override
    public boolean shouldShowFooter() {
        return false;
    }

    @Override
    public int getMenuId() {
        return 0xfff5f5f5;
    }

    @Override
    public boolean onShareClick() {
        // Shares under the "qianghualianxi" key with the profile parameters and returns true.
        ShareManager.getInstance().share("qianghualianxi",
                buildShareParams(), null);
        return true;
    }

    @Override
    public String getPageName() {
        return "专项练习";
    }

    /**
     * Common path for both cell panels; the event is logged even when startPractice did nothing
     * for an item without a tagId.
     */
    private void onSectionClick(CommonListAdapter.ListItem item1) {
        startPractice(item1);
        AppHelper.onEvent(buildEventName("子项"));
    }

    /**
     * One list row: header rows use title and description, and content rows use items, which holds
     * one or two entries, and showDivider.
     */
    public static class PracticeSection {
        public String title;
        public String description;
        public boolean isHeader;
        public boolean showDivider;
        public List<CommonListAdapter.ListItem> items;
    }

    /**
     * Renders one list row per PracticeSection rather than per ListItem: view type 0 for headers,
     * 1 for paired cells. Each cell panel carries its ListItem as a tag, which onClick reads back.
     */
    private class PracticeSectionAdapter extends CommonListAdapter implements View.OnClickListener {
        private List<PracticeSection> sections;

        public PracticeSectionAdapter(Context context, List<PracticeSection> sections) {
            // The base adapter gets no data; count, view types and views all come from sections.
            super(context, null);
            this.sections = sections;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Because getViewTypeCount and getItemViewType separate the two layouts, a recycled
            // convertView has the same layout, so its tag holds a holder filled for that layout.
            if (getItemViewType(position) == 0) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.qianghua_list_section, null);
                    holder = new ViewHolder();
                    holder.headerLeftText = (TextView) convertView.findViewById(R.id.left_text);
                    holder.headerRightText = (TextView) convertView.findViewById(R.id.right_text);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.headerLeftText.setText(sections.get(position).title);
                holder.headerRightText.setText(sections.get(position).description);
            } else {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.qianghua_list_item, null);
                    holder = new ViewHolder();
                    holder.leftPanel = convertView.findViewById(R.id.left_panel);
                    holder.leftImageText = (TextView) convertView.findViewById(R.id.left_image_text);
                    holder.leftContentText = (TextView) convertView.findViewById(R.id.left_content_text);
                    holder.leftCountText = (TextView) convertView.findViewById(R.id.left_count_text);
                    holder.rightPanel = convertView.findViewById(R.id.right_panel);
                    holder.rightImageText = (TextView) convertView.findViewById(R.id.right_image_text);
                    holder.rightContentText = (TextView) convertView.findViewById(R.id.right_content_text);
                    holder.rightCountText = (TextView) convertView.findViewById(R.id.right_count_text);
                    holder.bottomSplitLine = convertView.findViewById(R.id.bottom_split_line);
                    // Listeners are set once at inflation; the panel tags rebound below tell
                    // onClick which item was tapped.
                    holder.leftPanel.setOnClickListener(this);
                    holder.rightPanel.setOnClickListener(this);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                List<CommonListAdapter.ListItem> items = sections.get(position).items;

                // Every content row has at least one item, since buildSections adds only full
                // pairs or a non-empty remainder.
                holder.leftPanel.setTag(items.get(0));
                holder.leftImageText.setText(items.get(0).indexText);
                holder.leftContentText.setText(items.get(0).title);
                holder.leftCountText.setText(items.get(0).subTitle);

                if (items.size() == 2) {
                    holder.rightPanel.setTag(items.get(1));
                    holder.rightImageText.setText(items.get(1).indexText);
                    holder.rightContentText.setText(items.get(1).title);
                    holder.rightCountText.setText(items.get(1).subTitle);
                    // A recycled view may come with the right panel hidden, so two-item rows make
                    // it visible again.
                    holder.rightPanel.setVisibility(View.VISIBLE);
                } else {
                    holder.rightPanel.setVisibility(View.GONE);
                }

                // INVISIBLE instead of GONE keeps the row's height the same whether or not the
                // divider shows.
                holder.bottomSplitLine.setVisibility(sections.get(position).showDivider ? View.VISIBLE : View.INVISIBLE);
            }
            return convertView;
        }

        @Override
        public void onClick(View view) {
            CommonListAdapter.ListItem item1 = (CommonListAdapter.ListItem) view.getTag();
            onSectionClick(item1);
        }

        @Override
        public CommonListAdapter.ListItem getDataItem(int i) {
            return null;
        }

        @Override
        public int getCount() {
            // One list row per section, headers included.
            return sections.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are not single ListItems, so item lookups go through getDataItem; clicks use
            // the panel tags instead.
            return getDataItem(position);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return sections.get(position).isHeader ? 0 : 1;
        }

        public class ViewHolder {
            TextView headerLeftText;
            TextView headerRightText;

            View leftPanel;
            TextView leftImageText;
            TextView leftContentText;
            TextView leftCountText;
            View rightPanel;
            TextView rightImageText;
            TextView rightContentText;
            TextView rightCountText;
            View bottomSplitLine;
        }
    }
}
