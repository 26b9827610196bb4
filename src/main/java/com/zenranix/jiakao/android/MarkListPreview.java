/*
 * Shows the sign images of one folder as a grid and opens the tapped sign in MainMarkList's pager.
 * initData splits the "desc" text into lines, takes the first as heading, builds one MarkItem per
 * remaining line, then puts the heading back so the list sent on still starts with it.
 * MainMarkList drops that first line again by default, which lines the sent index up with the grid
 * position.
 */
package com.zenranix.jiakao.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mucang.android.core.utils.DisplayUtils;

import com.zenranix.jiakao.android.data.MyApplication;

import java.util.ArrayList;

public class MarkListPreview extends BaseActivity {

    /**
     * One item per image line, in the same order as the grid cells.
     */
    private ArrayList<MainMarkList.MarkItem> dataList;
    private String basePath;
    /**
     * After initData this holds every line, heading first, ready to pass to MainMarkList.
     */
    private ArrayList<String> descList;

    private String title;

    @Override
    protected int getLayoutId() {
        return R.layout.mark_list_preview;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View rootView) {
        super.onViewLoad(savedInstanceState, rootView);
        initData();
        initUI();
    }

    private void initData() {
        dataList = new ArrayList<MainMarkList.MarkItem>();

        basePath = getIntent().getStringExtra("base_path");
        String stringExtra = getIntent().getStringExtra("desc");

        descList = new ArrayList<String>(DisplayUtils.splitLines(stringExtra));
        // For a heading "a=Signs" the top title becomes "Signs".
        title = descList.remove(0);
        setTopTitle(title.split("=")[1]);

        // Each line is "file=title": "p1.png=Stop" gives path basePath + "/p1.png" and title
        // "Stop".
        for (String desc : descList) {
            MainMarkList.MarkItem item = new MainMarkList.MarkItem();
            String[] parts = desc.split("=");
            item.basePath = basePath + "/" + parts[0];
            item.title = parts[1];
            dataList.add(item);
        }

        // The heading goes back in front so the receiving pager, which removes the first line by
        // default, sees the entries at the same positions as the grid.
        descList.add(0, title);
    }

    private void initUI() {
        GridView gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setAdapter(new PreviewAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MarkListPreview.this, MainMarkList.class);
                intent.putExtra("desc", descList);
                // The grid position doubles as the pager index because both lists hold the same
                // entries in the same order.
                intent.putExtra("index", position);
                intent.putExtra("base_path", basePath);
                intent.putExtra("base_page_name", dataList.get(position).title);
                startActivity(intent);
            }
        });
    }

    @Override
    protected String getPageName() {
        // Uses the same second field of the heading as the top title.
        return title.split("=")[1];
    }

    private class PreviewAdapter extends BaseAdapter {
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
            PreviewHolder holder;
            // A cell is inflated only when no recycled view is given; the holder kept in its tag
            // saves both view lookups.
            if (convertView == null) {
                convertView = View.inflate(MarkListPreview.this, R.layout.mark_list_preview_item, null);
                holder = new PreviewHolder();

                holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
                holder.title = (TextView) convertView.findViewById(R.id.text);

                convertView.setTag(holder);
            } else {
                holder = (PreviewHolder) convertView.getTag();
            }

            MainMarkList.MarkItem item = dataList.get(position);
            // Each cell loads its image from the item's asset path every time it is bound.
            holder.imageView.setImageDrawable(MyApplication.getInstance().getAssetDrawable(item.basePath, false));
            holder.title.setText(item.title);

            return convertView;
        }

        private class PreviewHolder {
            ImageView imageView;
            TextView title;
        }
    }
}
