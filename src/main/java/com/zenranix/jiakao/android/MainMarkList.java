/*
 * Shows a catalogue of sign entries read from a "desc.txt" description list, either as a tappable
 * list or as a swipeable pager of single items. initData reads the intent extras, falls back to
 * the asset file, takes the heading from the text after the first "=" of the first line, and turns
 * each line into a MarkItem, switching on list mode when any line goes through the list branch.
 * initUI then picks the list or the pager from those flags. List taps relaunch this activity or
 * MarkListPreview with new extras, while in the pager currentIndex is shared by the swipe
 * listener, the previous/next buttons and the page label.
 */
package com.zenranix.jiakao.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.ui.MarkItemView;

import java.util.ArrayList;
import java.util.LinkedList;

public class MainMarkList extends BaseActivity {

    private ListView listView;
    private ViewPager pager;

    /**
     * Set to true by initData as soon as any single line takes the list branch, so one such line
     * makes the whole screen a list.
     */
    private boolean isListMode;
    /**
     * From the "html_list" extra; when true every line becomes a list entry whose first field is
     * the path and second the title.
     */
    private boolean htmlList;
    /**
     * Defaults to true; when false the first line still supplies the title but stays in descList
     * and so also becomes an entry, which keeps positions aligned for callers that pass a list
     * whose heading was already dropped.
     */
    private boolean removeTitle;
    /**
     * When true, the top title follows the title of the selected page instead of staying fixed.
     */
    private boolean changeTitle;
    private String title;

    /**
     * Asset folder this screen reads; every entry path is built as basePath + "/" + a field from
     * its line.
     */
    private String basePath = "";

    /**
     * Page shown in pager mode, kept in step by the page listener and the two buttons and used for
     * the "n/total" label.
     */
    private int currentIndex = 0;

    private TextView labelView;

    private ArrayList<String> descList;
    private ArrayList<MarkItem> dataList;
    /**
     * Recycled page views: destroyItem returns views here and instantiateItem takes them back out.
     */
    private LinkedList<MarkItemView> pageViewPool;

    @Override
    protected int getLayoutId() {
        return R.layout.panel_mark;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View rootView) {
        super.onViewLoad(savedInstanceState, rootView);
        initData();
        initUI();
    }

    private void initData() {
        htmlList = getIntent().getBooleanExtra("html_list", false);
        basePath = getIntent().getStringExtra("base_path");
        removeTitle = getIntent().getBooleanExtra("remove_title", true);
        descList = getIntent().getStringArrayListExtra("desc");

        dataList = new ArrayList<MarkItem>();
        pageViewPool = new LinkedList<MarkItemView>();

        // No folder in the intent means the top-level sign folder is used.
        if (MiscUtils.isEmpty(basePath)) {
            basePath = "jiaotongbiaozhi";
        }
        // Callers may pass the lines directly in "desc"; only when they don't is the folder's own
        // desc.txt read.
        if (descList == null) {
            descList = new ArrayList<String>(DisplayUtils.readAssetLines(null, basePath + "/desc.txt"));
        }

        // For a first line "a=Signs", split("=")[1] gives "Signs" as the title.
        if (removeTitle) {
            title = descList.remove(0).split("=")[1];
        } else {
            title = descList.get(0).split("=")[1];
        }

        for (String desc : descList) {
            // A line containing a dot is an image entry unless html mode is on; for "p1.png=Stop"
            // the item gets path basePath + "/p1.png" and title "Stop", and a third field, if
            // present, becomes its content.
            if (desc.contains(".") && !htmlList) {
                MarkItem item = new MarkItem();
                String[] parts = desc.split("=");
                if (parts.length == 2) {
                    item.basePath = basePath + "/" + parts[0];
                    item.title = parts[1];
                } else if (parts.length == 3){
                    item.basePath = basePath + "/" + parts[0];
                    item.title = parts[1];
                    item.content = parts[2];
                }
                dataList.add(item);
            } else {
                // In this branch the field order depends on the mode: with html_list
                // "a.html=Intro" gives path "a.html" and title "Intro", otherwise "Warnings=warn"
                // gives title "Warnings" and path "warn"; lines without exactly two fields are
                // still added but keep null fields.
                MarkItem item = new MarkItem();

                isListMode = true;
                String[] parts = desc.split("=");

                if (parts.length == 2) {
                    if (htmlList) {
                        item.basePath = basePath + "/" + parts[0];
                        item.title = parts[1];
                    } else {
                        item.title = parts[0];
                        item.basePath = basePath + "/" + parts[1];
                    }
                }
                dataList.add(item);
            }
        }
    }

    private void initUI() {
        // Set by the list screen below when it reopens this activity, so the pager title tracks
        // each page.
        changeTitle = getIntent().getBooleanExtra("change_title", false);

        // Falls back to a fixed heading when the description gave no title text.
        if (MiscUtils.isEmpty(title)) {
            title = "交通标志";
        }
        setTopTitle(title);

        if (isListMode || htmlList) {
            // show listview
            listView = (ListView) findViewById(R.id.list_view);
            listView.setAdapter(new ItemAdapter());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In html mode the tap reopens this activity in pager mode over the same lines
                    // at the tapped position; descList here has already lost its heading, so
                    // remove_title is false to keep every line as a page and the index lined up.
                    if (htmlList) {
                        Intent intent = new Intent(MainMarkList.this, MainMarkList.class);
                        intent.putExtra("base_path", basePath);
                        intent.putExtra("index", position);
                        intent.putExtra("desc", descList);
                        intent.putExtra("remove_title", false);
                        intent.putExtra("change_title", true);
                        intent.putExtra("base_page_name", descList.get(position).split("=")[1]);
                        startActivity(intent);
                    } else {
                        // The tapped folder's own desc.txt decides the next screen: ".html"
                        // anywhere gives an html list, any other dot gives the image grid (which
                        // gets the raw text), and no dot gives another nested list. The ".html"
                        // test must come first because such text also contains a dot.
                        String desc = DisplayUtils.readAssetText(dataList.get(position).basePath + "/desc.txt");
                        if (desc.contains(".html")) {
                            Intent intent = new Intent(MainMarkList.this, MainMarkList.class);
                            intent.putExtra("html_list", true);
                            intent.putExtra("base_path", dataList.get(position).basePath);
                            startActivity(intent);
                        } else if (desc.contains(".")) {
                            Intent intent = new Intent(MainMarkList.this, MarkListPreview.class);
                            intent.putExtra("base_path", dataList.get(position).basePath);
                            intent.putExtra("desc", desc);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MainMarkList.this, MainMarkList.class);
                            intent.putExtra("base_path", dataList.get(position).basePath);
                            startActivity(intent);
                        }
                    }
                }
            });
        } else {
            // show view pager
            pager = new ViewPager(this);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // A new view is created only when the pool is empty, so the pool grows only to
                    // the number of pages alive at once.
                    if (MiscUtils.isEmptyCollection(pageViewPool)) {
                        pageViewPool.add(new MarkItemView(MainMarkList.this));
                    }
                    MarkItemView view = pageViewPool.remove(0);
                    // A reused view is rebound here to its new item, so it must not keep content
                    // from its previous page.
                    view.setMark(dataList.get(position));
                    container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));
                    return view;
                }
                @Override
                public boolean isViewFromObject(View view, Object o) {
                    // instantiateItem returns the page view itself, so an identity check is
                    // enough.
                    return view == o;
                }
                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    MarkItemView view = (MarkItemView) object;
                    container.removeView(view);
                    // The removed view goes back to the pool for the next instantiateItem.
                    pageViewPool.add(view);
                }

                @Override
                public int getCount() {
                    return dataList.size();
                }
            });

            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
                @Override
                public void onPageSelected(int position) {
                    if (changeTitle) {
                        setTopTitle(dataList.get(position).title);
                    }
                    // Keeping currentIndex in sync makes the buttons step from the page reached by
                    // swiping.
                    currentIndex = position;
                    // The label is one-based: position 2 of 10 items shows "3/10".
                    labelView.setText((position + 1) + "/" + dataList.size());
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Pager mode hides the list and shows the panel that holds the pager and its buttons.
            findViewById(R.id.list_view).setVisibility(View.GONE);
            findViewById(R.id.main_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_previous).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // currentIndex is already 0 on the first page, so only a toast is shown.
                    if (currentIndex == 0) {
                        MiscUtils.showToast("已经是第一页了！");
                    } else {
                        // currentIndex is decremented before the move, and onPageSelected then
                        // stores the same value again.
                        pager.setCurrentItem(--currentIndex);
                    }
                }
            });
            findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last valid index is size - 1; with 10 items, index 9 shows the toast.
                    if (currentIndex == dataList.size() - 1) {
                        MiscUtils.showToast("已经是最后一页了！");
                    } else {
                        pager.setCurrentItem(++currentIndex);
                    }
                }
            });
            ((LinearLayout) findViewById(R.id.main_panel)).addView(pager,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            // labelView must be set before setCurrentItem, because the page listener writes to it
            // when a page is selected.
            labelView = (TextView) findViewById(R.id.txt_label);
            // The start page comes from the "index" extra sent by the list or grid screen,
            // defaulting to the first page.
            currentIndex = getIntent().getIntExtra("index", 0);
            labelView.setText((currentIndex + 1) + "/" + dataList.size());
            pager.setCurrentItem(currentIndex);
        }
        showFirstLoginTip();
    }

    private void showFirstLoginTip() {
        // The pref is cleared before the tip is added, so the overlay appears only on the first
        // pager visit and never for lists.
        if (!isListMode && MiscUtils.getBooleanPref("new_questions_first_login", "mainMarkListOnce", true)) {
            MiscUtils.putBooleanPref("new_questions_first_login", "mainMarkListOnce", false);
            final View tipView = View.inflate(this, R.layout.practice_sliding_tip, null);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the overlay hides it and shows the pager underneath.
                    tipView.setVisibility(View.GONE);
                }
            });
            tipView.setClickable(true);
            addContentView(tipView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT
            ));
        }
    }

    @Override
    protected String getPageName() {
        // Returns the title chosen in initData or the fallback from initUI; later page-title
        // changes don't alter it.
        return title;
    }

    /**
     * Feeds the list mode rows, showing only each item's title.
     */
    private class ItemAdapter extends BaseAdapter {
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
            ViewHolder holder;
            // A row is inflated only when no recycled view is given; the holder kept in its tag
            // avoids looking up the text view again.
            if (convertView == null) {
                convertView = View.inflate(MainMarkList.this, R.layout.item_list_image_text, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleView.setText(dataList.get(position).title);

            return convertView;
        }

        private class ViewHolder {
            TextView titleView;
        }
    }

    /**
     * One entry: basePath is its asset path, title its label, and content is set only from
     * three-field lines.
     */
    public static class MarkItem {
        public String basePath;
        public String title;
        public String content;
    }
}
