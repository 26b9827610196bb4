/*
 * Shows a list of exam technique articles for one exam subject and opens the chosen article by id.
 * onViewLoad builds the list once. Articles cached as JSON in the "local_push_share" preferences
 * come first, followed by default entries read from a bundled asset, and the whole list goes to
 * the inner adapter. The adapter draws a title and subtitle per row. onItemClick reads the item
 * back through that same adapter, so row positions and list order always match.
 */
package com.zenranix.jiakao.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.wuhan.adapter.BaseDataAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenranix.jiakao.android.localpush.ArticleData;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class ExamSkillActivity extends BaseActivity2 implements AdapterView.OnItemClickListener {
    private ListView listView;
    private ExamSkillAdapter adapter;

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View parentView) {
        super.onViewLoad(savedInstanceState, parentView);
        setTopTitle("考试技巧");

        // A missing extra defaults to 2. Any value other than 3 selects the subject-2 preference
        // key.
        int kemu = getIntent().getIntExtra("kemu", 2);
        listView = (ListView) parentView.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);

        String key = "local_push_push_articles_kemu2";
        if (kemu == 3) {
            key = "local_push_push_articles_kemu3";
        }
        // The default value is an empty string, so nothing stored means parsing is skipped and
        // only the asset defaults are shown.
        String articleJson = MiscUtils.getPreferenceString("local_push_share", key, "");

        List<ArticleData> articles = new ArrayList<>();
        if (MiscUtils.isNotEmpty(articleJson)) {
            articles = JSONArray.parseArray(articleJson, ArticleData.class);
        }

        // Defaults are appended after the cached articles, so cached entries stay at the top. Each
        // default is built with true as its fourth argument.
        JSONArray jsonArray = JSON.parseObject(DisplayUtils.getAssetString("exam_skill_default_data")).getJSONArray((kemu == 2) ? "kemu2" : "kemu3");
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            articles.add(new ArticleData(jsonObject.getString("title"),
                    jsonObject.getString("subtitle"),
                    jsonObject.getLongValue("id"),
                    true));
        }

        adapter = new ExamSkillAdapter(this);
        adapter.setData(articles);
        listView.setAdapter(adapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.exam_skill_activity;
    }

    @Override
    public String getStatName() {
        return "考试技巧";
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView.getId() == R.id.list_view) {
            // Position i maps directly to the adapter item because no header views are added to
            // this list. After opening the article, the preference counter local_push_share_x is
            // reset to 0.
            AppHelper.openTopicDetail(this, adapter.getItem(i).getId());
            MiscUtils.putPreferenceInt("local_push_share", "local_push_share_x", 0);
        }
    }

    /**
     * Recycles row views and keeps each row's holder in the view tag.
     */
    private static class ExamSkillAdapter extends BaseDataAdapter<ArticleData> {
        /**
         * Only a scratch reference for the current getView call; it is overwritten on every call.
         */
        private ExamSkillViewHolder holder;

        public ExamSkillAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row inflates the layout and attaches a fresh holder. A recycled row fetches
            // its holder from the tag instead of searching for its views again.
            if (view == null) {
                view = View.inflate(getContext(), R.layout.item_list_exam_skill, null);
                holder = new ExamSkillViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ExamSkillViewHolder) view.getTag();
            }
            ArticleData articleData = getItem(i);
            holder.titleView.setText(articleData.getTitle());
            holder.subtitleView.setText(articleData.getSubtitle());
            return view;
        }

        public class ExamSkillViewHolder {
            public final TextView titleView;
            public final TextView subtitleView;
            public final View root;

            public ExamSkillViewHolder(View view) {
                titleView = (TextView) view.findViewById(R.id.tv_title);
                subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
                root = view;
            }
        }

    }
}
