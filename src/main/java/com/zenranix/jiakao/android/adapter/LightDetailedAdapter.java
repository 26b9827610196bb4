/*
 * Shows a numbered list of questions read from ResourceLinks items, with up to two local images,
 * an optional answer and an optional explanation per row. The item's imageUrl field supplies the
 * question text and audioUrl a comma-separated list of image file names. videoUrl gives the answer
 * text and thumbUrl the explanation. Images load from files under imageBasePath through the shared
 * image loader. Tapping one opens it through AppHelper.showImage.
 */
package com.zenranix.jiakao.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mucang.android.core.utils.ImageLoaderUtils;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.data.ResourceLinks;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class LightDetailedAdapter extends cn.mucang.android.wuhan.adapter.BaseListAdapter<ResourceLinks> {
    /**
     * Shared across calls and only valid while a single getView call runs; each call first points
     * it at the holder of the row being bound.
     */
    private LightDetailedHolder holder;
    private DisplayImageOptions displayImageOptions;
    private String imageBasePath;

    public LightDetailedAdapter(Context context, String imageBasePath) {
        super(context);
        this.imageBasePath = imageBasePath;
        // The same drawable stands in while loading, for an empty URI and on failure, and loaded
        // images are cached in memory and on disk.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.bitauto__img_03)
                .showImageForEmptyUri(R.drawable.bitauto__img_03)
                .showImageOnFail(R.drawable.bitauto__img_03)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.light_detailed_list_item, null);
            holder = new LightDetailedHolder();
            holder.indexView = (TextView) view.findViewById(R.id.tv_xh);
            holder.questionView = (TextView) view.findViewById(R.id.tv_question);
            holder.imageLayout = (LinearLayout) view.findViewById(R.id.ll_img);
            holder.image1View = (ImageView) view.findViewById(R.id.iv_img1);
            holder.image2View = (ImageView) view.findViewById(R.id.iv_img2);
            holder.answerView = (TextView) view.findViewById(R.id.tv_answer);
            holder.detailView = (TextView) view.findViewById(R.id.tv_detailed);
            view.setTag(holder);
        } else {
            holder = (LightDetailedHolder) view.getTag();
        }
        final ResourceLinks data = getItem(i);
        // Numbering is 1-based, so position 0 shows "1. ".
        holder.indexView.setText((i + 1) + ". ");
        holder.questionView.setText(data.imageUrl);
        // TextUtils.isEmpty is true for null and for "", and either one hides the whole image
        // area.
        if (TextUtils.isEmpty(data.audioUrl)) {
            holder.imageLayout.setVisibility(View.GONE);
        } else {
            holder.imageLayout.setVisibility(View.VISIBLE);
            // comma-separated image file names, at most two are shown
            String[] questionSplitArray = data.audioUrl.split(",", 2);
            if (questionSplitArray.length == 1) {
                holder.image1View.setVisibility(View.VISIBLE);
                holder.image2View.setVisibility(View.GONE);
                // The second image's listener is cleared so a recycled row that showed two images
                // does not keep opening the old second image.
                holder.image2View.setOnClickListener(null);
                final String imagePath1 = "file://" + imageBasePath + "/img/" + questionSplitArray[0];
                ImageLoaderUtils.getImageLoader().displayImage(imagePath1, holder.image1View, displayImageOptions);
                holder.image1View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast needs the adapter to be built with an Activity context; any
                        // other Context throws ClassCastException on tap.
                        AppHelper.showImage((Activity) getContext(), imagePath1);
                    }
                });
            } else if (questionSplitArray.length == 2) {
                holder.image1View.setVisibility(View.VISIBLE);
                holder.image2View.setVisibility(View.VISIBLE);
                final String imagePath1 = "file://" + imageBasePath + "/img/" + questionSplitArray[0];
                final String imagePath2 = "file://" + imageBasePath + "/img/" + questionSplitArray[1];
                ImageLoaderUtils.getImageLoader().displayImage(imagePath1, holder.image1View, displayImageOptions);
                ImageLoaderUtils.getImageLoader().displayImage(imagePath2, holder.image2View, displayImageOptions);
                holder.image1View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppHelper.showImage((Activity) getContext(), imagePath1);
                    }
                });
                holder.image2View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppHelper.showImage((Activity) getContext(), imagePath2);
                    }
                });
            }
        }
        // Answer and explanation are hidden when empty and otherwise shown with a fixed label
        // before the text, and visibility is set each time because rows are recycled.
        if (TextUtils.isEmpty(data.videoUrl)) {
            holder.answerView.setVisibility(View.GONE);
        } else {
            holder.answerView.setVisibility(View.VISIBLE);
            holder.answerView.setText("答案：" + data.videoUrl);
        }
        if (TextUtils.isEmpty(data.thumbUrl)) {
            holder.detailView.setVisibility(View.GONE);
        } else {
            holder.detailView.setVisibility(View.VISIBLE);
            holder.detailView.setText("详解：" + data.thumbUrl);
        }
        return view;
    }

    static final class LightDetailedHolder {
        TextView indexView;
        TextView questionView;
        LinearLayout imageLayout;
        ImageView image1View;
        ImageView image2View;
        TextView answerView;
        TextView detailView;
    }
}
