/*
 * Shows one MainMarkList.MarkItem either as a local HTML page or as a scaled image with a title
 * and text. setMark stores the item and calls showContent, which switches between the WebView and
 * the image section of the inflated mark_item layout. In image mode, tapping the picture opens a
 * near full-screen zoomable dialog, and a tap inside that dialog closes it.
 */
package com.zenranix.jiakao.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.MainMarkList;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.data.MyApplication;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MarkItemView extends LinearLayout {
    private ImageView imageView;
    private TextView title;
    private TextView contentText;
    private MainMarkList.MarkItem mark;
    private WebView webView;


    public MarkItemView(Context context) {
        super(context);
        View view = View.inflate(getContext(), R.layout.mark_item, null);
        addView(view, new LayoutParams(-1, -1));
    }

    /**
     * Every call rebuilds the content for the new item, so the same view can be reused for
     * different marks.
     */
    public void setMark(MainMarkList.MarkItem mark) {
        this.mark = mark;
        showContent();
    }

    private void showContent() {
        // Any basePath that contains "html" anywhere, not only as an extension, takes the web
        // branch, and the page loads from the app's assets folder.
        if (mark.basePath.contains("html")) {
            findViewById(R.id.image_content_main).setVisibility(View.GONE);
            findViewById(R.id.mark_webView).setVisibility(View.VISIBLE);
            webView = (WebView) findViewById(R.id.mark_webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("file:///android_asset/" + mark.basePath);
        } else {
            findViewById(R.id.mark_webView).setVisibility(GONE);
            findViewById(R.id.image_content_main).setVisibility(VISIBLE);
            imageView = (ImageView) findViewById(R.id.image_view);
            title = (TextView) findViewById(R.id.image_title);
            contentText = (TextView) findViewById(R.id.image_content);
            // 图片适应屏幕
            Bitmap b = ((BitmapDrawable) MyApplication.getInstance().getDrawable(mark.basePath)).getBitmap();
            int bHeight = b.getHeight();
            int bWidth = b.getWidth();
            Bitmap zoomImage = null;
            // Images wider than 1.2 times their height are scaled to the pixel width
            // MiscUtils.getPxByDip gives for 293. All other images are scaled to the height it
            // gives for 138. For example, a 600x400 bitmap has a ratio of 1.5; if the call returns
            // 586, the scale is 586/600, about 0.977, giving roughly 586x390. A 400x400 bitmap
            // goes to the else branch.
            if (bWidth > bHeight && bWidth * 1.0F / bHeight > 1.2) {
                float scale = MiscUtils.getPxByDip(293) * 1.0F / bWidth;
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                zoomImage = Bitmap.createBitmap(b, 0, 0, bWidth, bHeight, matrix,
                        true);
            } else {
                // For example, a 400x400 bitmap with a returned 276 gets a scale of 0.69, giving
                // 276x276. The same single scale is used for both axes, so the aspect ratio is
                // kept.
                float scale = (MiscUtils.getPxByDip(138)) * 1.0f / bHeight;
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                zoomImage = Bitmap.createBitmap(b, 0, 0, bWidth, bHeight, matrix,
                        true);
            }
            // The ImageView is sized to match the scaled bitmap exactly, so the layout takes the
            // image's real size.
            LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
            layoutParams.width = zoomImage.getWidth();
            layoutParams.height = zoomImage.getHeight();
            imageView.setLayoutParams(layoutParams);
            imageView.setImageBitmap(zoomImage);
            title.setText(mark.title);
            contentText.setText(mark.content);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(getContext(), R.style.jiakao__dialog);
                    View view = View.inflate(getContext(), R.layout.image_dialog, null);
                    DisplayMetrics p = DisplayUtils.getCurrentDisplayMetrics();
                    // The dialog is 20 dip narrower than the display and leaves out the status-bar
                    // height, so it does not cover the status bar.
                    dialog.setContentView(view, new ViewGroup.LayoutParams(p.widthPixels - MiscUtils.getPxByDip(20),
                            p.heightPixels - MiscUtils.getStatusBarHeight()));
                    PhotoView imageView = (PhotoView) view.findViewById(R.id.dialog_image);
                    // The zoom dialog loads the original drawable, not the scaled copy, so zooming
                    // keeps full resolution.
                    imageView.setImageDrawable(MyApplication.getInstance().getDrawable(mark.basePath));
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    // The tap listener is attached after show(), and a single tap on the photo
                    // dismisses the dialog, just as a touch outside it does.
                    imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                        @Override
                        public void onViewTap(View view, float x, float y) {
                            dialog.dismiss();
                        }
                    });
                }
            });
        }
    }
}
