/*
 * Builds the traffic-sign category list for a CommonList screen from desc.txt files and routes
 * taps on its rows. createAdapter first fills dataList through loadMarkList, which reads either
 * the root folder or the folder named by the intent's base_path extra. It then hands that same
 * list to ListAdapter2, so row positions in the click listener index straight into it. A tap reads
 * the chosen item's own desc.txt and picks one of three screens by what that text contains.
 */
package com.zenranix.jiakao.android.controller.list2;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.MainMarkList;
import com.zenranix.jiakao.android.MarkListPreview;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.adapter.ListAdapter2;
import com.zenranix.jiakao.android.controller.list.BaseListController;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class TrafficMarkController extends BaseListController {

    /**
     * Folder prefix, ending in a slash, that desc.txt and every item filePath are resolved
     * against; set by loadMarkList.
     */
    private String basePath;
    /**
     * Rows shown by the adapter; filled by loadMarkList before the adapter is built, and indexed
     * by click position in the listener.
     */
    private List<MarkItem> dataList = new ArrayList<>();

    public TrafficMarkController(CommonList commonList, Intent intent) {
        super(commonList, intent);
    }

    @Override
    public BaseAdapter createAdapter() {
        // Must run before the adapter is created so dataList already holds the rows it will show.
        loadMarkList();

        ListAdapter2.ItemRenderer<MarkItem> itemRenderer = new ListAdapter2.ItemRenderer<MarkItem>() {
            @Override
            public void bindView(View itemView, MarkItem data, int sortPos) {
                // Reuses views cached in the row's tag, so the lookups by id happen only the first
                // time a given row view is bound.
                ViewHolder viewHolder = (ViewHolder) itemView.getTag();
                if (viewHolder == null) {
                    viewHolder = new ViewHolder();
                    viewHolder.mainText = (TextView) itemView.findViewById(R.id.item_list_traffic_mark_title);
                    viewHolder.subTitleView = (TextView) itemView.findViewById(R.id.item_list_traffic_mark_sub_title);
                    viewHolder.imageCountView = (TextView) itemView.findViewById(R.id.item_list_traffic_mark_image_count);
                    viewHolder.markImage1 = (ImageView) itemView.findViewById(R.id.mark_image1);
                    viewHolder.markImage2 = (ImageView) itemView.findViewById(R.id.mark_image2);
                    viewHolder.markImage3 = (ImageView) itemView.findViewById(R.id.mark_image3);
                    viewHolder.markImage4 = (ImageView) itemView.findViewById(R.id.mark_image4);
                    itemView.setTag(viewHolder);
                }
                // Adds a leading zero to the 1-based number when sortPos is 9 or less: sortPos 0
                // gives "01." and sortPos 10 gives "11.".
                String sortTxt = sortPos > 9 ? "" : "0";
                String titleText = sortTxt
                        + (sortPos + 1)
                        + "."
                        + data.title;
                viewHolder.mainText.setText(titleText);
                viewHolder.subTitleView.setText(data.subTitle);
                viewHolder.imageCountView.setText(data.imageCount + "张图片");
                // The row always loads images 1.webp to 4.webp from the item's imageDir, whatever
                // imageCount says.
                viewHolder.markImage1.setImageDrawable(MyApplication.getInstance().getAssetDrawable(data.imageDir + "/1.webp", false));
                viewHolder.markImage2.setImageDrawable(MyApplication.getInstance().getAssetDrawable(data.imageDir + "/2.webp", false));
                viewHolder.markImage3.setImageDrawable(MyApplication.getInstance().getAssetDrawable(data.imageDir + "/3.webp", false));
                viewHolder.markImage4.setImageDrawable(MyApplication.getInstance().getAssetDrawable(data.imageDir + "/4.webp", false));
            }
        };

        return new ListAdapter2<>(dataList, itemRenderer, R.layout.item_list_traffic_mark);
    }

    @Override
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions 0 to 4 each log their own analytics event; other positions log nothing
                // but still navigate below.
                switch (position) {
                    case 0:
                        AppHelper.onEvent("交通标志页交通标志大全");
                        break;
                    case 1:
                        AppHelper.onEvent("交通标志页汽车仪表盘指示灯");
                        break;
                    case 2:
                        AppHelper.onEvent("交通标志页车内功能按键");
                        break;
                    case 3:
                        AppHelper.onEvent("交通标志页新版交警手势");
                        break;
                    case 4:
                        AppHelper.onEvent("交通标志页交通事故图解");
                        break;
                }

                // The item's own desc.txt decides the target screen. The ".html" test has to come
                // first, because any text containing ".html" also contains ".".
                String desc = DisplayUtils.readText(dataList.get(position).filePath + "/desc.txt");
                if (desc.contains(".html")) {
                    intent = new Intent(commonList, MainMarkList.class);
                    intent.putExtra("html_list", true);
                    intent.putExtra("base_path", dataList.get(position).filePath);
                    commonList.startActivity(intent);
                } else if (desc.contains(".")) {
                    intent = new Intent(commonList, MarkListPreview.class);
                    intent.putExtra("base_path", dataList.get(position).filePath);
                    intent.putExtra("desc", desc);
                    commonList.startActivity(intent);
                } else {
                    // Text with no dot at all opens another CommonList one folder deeper; the
                    // trailing slash matters because loadMarkList appends "desc.txt" directly to
                    // base_path.
                    intent = new Intent(commonList, CommonList.class);
                    intent.putExtra("change_title_", false);
                    intent.putExtra("__list_type__", 1985);
                    intent.putExtra("__title__", "交通标志");
                    intent.putExtra("base_path", dataList.get(position).filePath + "/");
                    commonList.startActivity(intent);
                }
            }
        };
    }

    @Override
    public String getPageName() {
        return "交通标志";
    }

    /**
     * Holds a row's seven child views so bindView looks them up once per row view.
     */
    public static class ViewHolder {
        public TextView mainText;
        public TextView subTitleView;
        public TextView imageCountView;
        public ImageView markImage1;
        public ImageView markImage2;
        public ImageView markImage3;
        public ImageView markImage4;
    }

    /**
     * Fills dataList from basePath plus desc.txt. With a base_path extra it parses summary lines
     * of the form name=folder=count, where a line whose name is title sets the screen title
     * instead of adding a row. Without one it reads the root folder's lines of the form
     * title-subtitle-folder-count.
     */
    public void loadMarkList() {
        String basePath = intent.getStringExtra("base_path");
        boolean isSummary = false;
        if (MiscUtils.isNotEmpty(basePath)) {
            this.basePath = basePath;
            isSummary = true;
        } else {
            this.basePath = "jiaotongbiaozhi/";
        }

        List<String> lines = DisplayUtils.readLines(null, this.basePath + "desc.txt");
        List<String> items = new ArrayList<>(lines);
        if (isSummary) {
            for (String each : items) {
                MarkItem markItem = new MarkItem();
                String[] result = each.split("=");
                // Lines without an = are skipped entirely.
                if (result.length >= 2) {
                    if ("title".equals(result[0])) {
                        //	是标题，设置标题栏
                        this.commonList.setTopTitle(result[1]);
                    } else {
                        markItem.title = result[0];
                        markItem.subTitle = "";
                        markItem.filePath = this.basePath + result[1];
                        // imageDir mirrors filePath under traffic_mark_summary/ by cutting off the
                        // fixed root prefix, so basePath must begin with jiaotongbiaozhi/.
                        // Example: basePath jiaotongbiaozhi/a/ and line X=b=12 give filePath
                        // jiaotongbiaozhi/a/b, imageDir traffic_mark_summary/a/b and imageCount
                        // 12.
                        markItem.imageDir = "traffic_mark_summary/" + markItem.filePath.substring("jiaotongbiaozhi/".length());
                        markItem.imageCount = MiscUtils.parseInt(result[2]);

                        //	不是标题，加入数据
                        dataList.add(markItem);
                    }
                }
            }
        } else {
            for (String each : items) {
                MarkItem markItem = new MarkItem();
                String[] result = each.split("-");
                // A line that does not split into exactly four parts is still added below, as an
                // item whose text fields stay null and whose imageCount is 0.
                if (result.length == 4) {
                    markItem.title = result[0];
                    markItem.subTitle = result[1];
                    markItem.filePath = this.basePath + result[2];
                    markItem.imageDir = "traffic_mark_summary/" + markItem.filePath.substring("jiaotongbiaozhi/".length());
                    markItem.imageCount = MiscUtils.parseInt(result[3]);
                }
                //	加入数据
                dataList.add(markItem);
            }
        }
    }

    /**
     * One row: its display text, the folder a tap opens (filePath), the folder its preview images
     * come from (imageDir) and the image count shown on the row.
     */
    public static class MarkItem {
        public String title;
        public String subTitle;
        public String filePath;
        public String imageDir;
        public int imageCount;
    }

}
