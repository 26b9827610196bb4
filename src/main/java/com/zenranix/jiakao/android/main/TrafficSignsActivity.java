/*
 * Lists traffic-sign categories read from a text asset, one row per line, with a two-digit number
 * and title, a subtitle, an image count and four preview images. On a tap, the category's own
 * desc.txt is read and, based on its text, one of three screens is opened with the category path
 * as an extra. The list is filled once in onCreate and shared with the adapter, not copied.
 */
package com.zenranix.jiakao.android.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.BaseActivity2;
import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.MainMarkList;
import com.zenranix.jiakao.android.MarkListPreview;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.controller.list2.TrafficMarkController;
import com.zenranix.jiakao.android.data.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示所有交通标志
 */
public class TrafficSignsActivity extends BaseActivity2 {
    /**
     * Filled by loadTrafficSigns before the adapter is created; the adapter reads this same list.
     */
    private List<TrafficMarkController.MarkItem> markList = new ArrayList<TrafficMarkController.MarkItem>();
    private ListView listView;
    private TrafficSignAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTopTitle("交通标志");

        listView = (ListView) findViewById(R.id.traffic_list_view);
        // Loading comes before the adapter is set, so the first getCount already sees every entry.
        loadTrafficSigns();
        adapter = new TrafficSignAdapter(this, markList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * 从控制文件读取交通标志，组装成数组
     */
    private void loadTrafficSigns() {
        String mainPagePrefix = null;
        String mainPageFileName = "jiaotongbiaozhi/desc.txt";
        List<String> listContent = new ArrayList<String>(DisplayUtils.readLines(mainPagePrefix, mainPageFileName));

        for (String s : listContent) {
            TrafficMarkController.MarkItem markItem = new TrafficMarkController.MarkItem();
            // Expected line form is title-subtitle-dir-count; a line of a-b-c1-12 gives filePath
            // jiaotongbiaozhi/c1, imageDir traffic_mark_summary/c1 and 12 images. A title or
            // subtitle containing '-' yields more parts, so the row stays blank.
            String[] split = s.split("-");
            if (split.length == 4) {//分组数应该是4个
                markItem.title = split[0];
                markItem.subTitle = split[1];
                markItem.filePath = "jiaotongbiaozhi/" + split[2];
                // Stripping the prefix again leaves split[2], so imageDir is traffic_mark_summary/
                // followed by the directory name.
                markItem.imageDir = "traffic_mark_summary/" + markItem.filePath.substring("jiaotongbiaozhi/".length());
                markItem.imageCount = MiscUtils.parseInt(split[3]);
            }
            // Added even when the split failed, so a malformed line still becomes a row with
            // default field values.
            markList.add(markItem);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_traffic_signs;
    }

    @Override
    public String getStatName() {
        return "交通标志";
    }

    /**
     * 点击每一个项目的时候，跳转到标志列表
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            TrafficMarkController.MarkItem item = adapter.getSignItem(position);
            String path = item.filePath + "/desc.txt";
            String desc = DisplayUtils.readFile(path);
            // ".html" must be tested before "." because any html name also contains a dot and
            // would otherwise go to the image preview.
            if (desc.contains(".html")) {// 网页
                Intent intent = new Intent(TrafficSignsActivity.this, MainMarkList.class);
                intent.putExtra("html_list", true);
                intent.putExtra("base_path", item.filePath);
                startActivity(intent);
            } else {
                if (desc.contains(".")) {// webp
                    Intent intent = new Intent(TrafficSignsActivity.this, MarkListPreview.class);
                    intent.putExtra("base_path", item.filePath);
                    intent.putExtra("desc", desc);
                    startActivity(intent);
                } else {// text
                    // Plain text with no dot at all is shown in CommonList; this branch passes
                    // base_path with a trailing slash, unlike the other two.
                    Intent intent = new Intent(TrafficSignsActivity.this, CommonList.class);
                    intent.putExtra("change_title_", false);
                    intent.putExtra("__list_type__", 1985);
                    intent.putExtra("__title__", "交通标志");
                    intent.putExtra("base_path", item.filePath + "/");
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Holds a reference to the activity's list, so changes to that list show after the adapter is
     * notified.
     */
    private static class TrafficSignAdapter extends BaseAdapter {
        private List<TrafficMarkController.MarkItem> data;
        private Context context;

        public TrafficSignAdapter(Context context, List<TrafficMarkController.MarkItem> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return getSignItem(i);
        }

        public TrafficMarkController.MarkItem getSignItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TrafficMarkController.ViewHolder viewHolder;
            // A new row is inflated and its views are looked up once, then kept in the tag for
            // when the row is recycled.
            if (view == null) {
                view = View.inflate(context, R.layout.item_list_traffic_mark, null);
                viewHolder = new TrafficMarkController.ViewHolder();
                viewHolder.mainText = (TextView) view.findViewById(R.id.item_list_traffic_mark_title);
                viewHolder.subTitleView = (TextView) view.findViewById(R.id.item_list_traffic_mark_sub_title);
                viewHolder.imageCountView = (TextView) view.findViewById(R.id.item_list_traffic_mark_image_count);
                viewHolder.markImage1 = (ImageView) view.findViewById(R.id.mark_image1);
                viewHolder.markImage2 = (ImageView) view.findViewById(R.id.mark_image2);
                viewHolder.markImage3 = (ImageView) view.findViewById(R.id.mark_image3);
                viewHolder.markImage4 = (ImageView) view.findViewById(R.id.mark_image4);
                view.setTag(viewHolder);
            } else {
                viewHolder = (TrafficMarkController.ViewHolder) view.getTag();
            }

            TrafficMarkController.MarkItem item = data.get(i);

            // Pads positions 0 to 8 with a zero, giving 01 to 09; position 9 shows 10.
            String num = i >= 9 ? "" : "0"; // 向前补齐
            viewHolder.mainText.setText(num + (i + 1) + "." + item.title);
            viewHolder.subTitleView.setText(item.subTitle);
            viewHolder.imageCountView.setText(item.imageCount + "张图片");
            // Preview images 1 to 4 are read from the item's imageDir; a row with no imageDir
            // builds paths starting with "null/".
            viewHolder.markImage1.setImageDrawable(MyApplication.getInstance().getAssetDrawable(item.imageDir + "/1.webp", false));
            viewHolder.markImage2.setImageDrawable(MyApplication.getInstance().getAssetDrawable(item.imageDir + "/2.webp", false));
            viewHolder.markImage3.setImageDrawable(MyApplication.getInstance().getAssetDrawable(item.imageDir + "/3.webp", false));
            viewHolder.markImage4.setImageDrawable(MyApplication.getInstance().getAssetDrawable(item.imageDir + "/4.webp", false));

            return view;
        }
    }
}
