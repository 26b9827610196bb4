/*
 * Shows a title together with either text or a web page, both taken from Intent extras. Show type
 * 0 fills a TextView from inline content or, if that is empty, from text read at a path; any other
 * type hides the text area and loads the path into a WebView. When the loading extra is set, setup
 * moves from onViewLoad to onResume and the first read of text from a path runs on a new thread.
 * The flag is then cleared, so later resumes do not run setup again.
 */
package com.zenranix.jiakao.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;

public class ShowTextContent extends BaseActivity {
    /**
     * True when the caller asked for loading mode; it decides whether initUI runs in onViewLoad or
     * in onResume.
     */
    private volatile boolean loading;

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View contentView) {
        super.onViewLoad(savedInstanceState, contentView);
        loading = getIntent().getBooleanExtra("__show_loading__", false);
        if (!loading) {
            initUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (loading) {
            initUI();
        }
    }

    private void initUI() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("__title__");

        // A missing or empty title falls back to the default title.
        title = MiscUtils.isEmpty(title) ? "驾考宝典" : title;

        setTopTitle(title);

        final String content = intent.getStringExtra("__text_content__");
        final String url = intent.getStringExtra("__text_path__");

        int showType = intent.getIntExtra("__show_type__", 0);
        // Type 0, which is also the default, shows text; any other value shows a web page.
        if (showType == 0) {
            final TextView textView = (TextView) findViewById(R.id.text_content);
            // Inline content takes precedence over the path.
            if (MiscUtils.isNotEmpty(content)) {
                textView.setText(content);
            } else if (MiscUtils.isNotEmpty(url)) {
                if (loading) {
                    // Cleared before the thread starts so that the next onResume does not start
                    // another read.
                    loading = false;
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("正在加载内容，请稍侯...");
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                loadTextInto(textView, url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                progressDialog.dismiss();
                            }
                        }
                    }.start();
                } else {
                    // Without loading mode the read runs on the UI thread; loadTextInto posts the
                    // update either way.
                    loadTextInto(textView, url);
                }
            }
        } else {
            findViewById(R.id.show_text).setVisibility(View.GONE);
            WebView webView = (WebView) findViewById(R.id.show_html);
            webView.setVisibility(View.VISIBLE);
            webView.setVerticalScrollbarOverlay(true);
            // ARGB with alpha 0, so the WebView background is fully transparent.
            webView.setBackgroundColor(0x00000000);
            webView.getSettings().setSupportZoom(true);
            webView.loadUrl(url);
        }
    }

    /**
     * Reads the text with DisplayUtils.readText on the current thread and posts setText to the UI
     * thread, so the same method serves both the worker thread and the UI thread.
     */
    private void loadTextInto(final TextView textView, String url) {
        final String text = DisplayUtils.readText(url);
        AppRuntime.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.show_text_content;
    }
}
