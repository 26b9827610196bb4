/*
 * Shows either a web page or an inline HTML string from intent extras in a WebView, with an
 * optional local video player above it and a download prompt when the named video file is absent.
 * onCreate reads the video flag, then initWebView wires the views and listeners and loads the
 * content, and a broadcast receiver retries setUpVideoPlayer so the player can replace the prompt
 * once the file has been extracted. Playback position is kept across pause and resume in
 * videoProgress, and across the full-screen VideoActivity through onActivityResult and
 * resumePending. A failed load swaps in a bundled error page, and a tap on that page reloads the
 * original URL.
 */
package com.zenranix.jiakao.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.config.BaseActivity;
import cn.mucang.android.core.config.StatNameProvider;
import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.share.ShareManager;

import com.zenranix.jiakao.android.core.ui.CommonShareFooter;
import com.zenranix.jiakao.android.core.ui.common.StaticScrollView;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.ui.common.videoplayer.VideoPlayer;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.io.File;

/**
 * 用Webview来浏览Http网页
 *
 */
public class MyWebView extends BaseActivity implements StatNameProvider {

    private ProgressDialog progressDialog;
    private WebView webView;
    private TextView titleView;
    private String title;
    private ExtractedSuccessReceiver extractReceiver;
    private int subject;
    private String pageName;

    /**
     * Set on any load error, and cleared on a finished load only while the network is available;
     * while it is true, a tap on the web view reloads url.
     */
    private boolean loadFailed;
    private String url;
    private String loadData;
    private View headerView;
    private StaticScrollView scrollView;
    private boolean showProgress;
    private LinearLayout noDownloadLayout;
    private boolean withVideo = true;
    private Button downloadVideoButton;
    private VideoPlayer videoPlayer;
    /**
     * Cover image resource for the player; stays 0 unless __video_logo_id__ is sent.
     */
    private int videoLogoId = 0;
    private boolean showTitle;

    /**
     * Records whether the floating header is expanded, so collapseHeader and expandHeader run only
     * when the scroll position crosses into another band, not on every scroll event.
     */
    private boolean headerShown = false;
    private FrameLayout container;
    private LinearLayout innerContainer;

    /**
     * Becomes true once setUpVideoPlayer succeeds; it guards the videoPlayer calls in onPause and
     * onResume and makes any later setup attempt return false.
     */
    private boolean hasVideo = false;
    /**
     * Set on any load error and never cleared, so after one error the back control finishes the
     * activity instead of walking the web history.
     */
    private boolean hasError;
    /**
     * Player progress saved in onPause and handed back to seekToPercent in onResume, so it uses
     * the same unit as getProgress; a value of 0 skips the restore.
     */
    private float videoProgress;
    /**
     * Set when VideoActivity returns OK; onActivityResult runs before the following onResume,
     * which then skips its own seek because the player is already positioned, and clears the flag.
     */
    private boolean resumePending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_new_web_view);

        // Read before initWebView because namesVideo, which runs during that setup, depends on it;
        // it defaults to true.
        withVideo = getIntent().getBooleanExtra("__with_video__", withVideo);
        initWebView();
        initShareFooter();
        extractReceiver = new ExtractedSuccessReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenranix.jiakao.android.ACTION_EXTRACTED_SUCCESS");
        // Unregistered in onDestroy; while the page is open, the extraction broadcast can switch
        // it from the download prompt to the player.
        registerReceiver(extractReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A saved value above 0 overrides the window brightness; 0 or less leaves the system
        // brightness unchanged.
        float screenBrightness = MyApplication.getInstance().getSettings().getProgressPercent();
        if (screenBrightness > 0) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.screenBrightness = screenBrightness;
            getWindow().setAttributes(attributes);
        }
        // Resumes the video where onPause left it, unless onActivityResult already positioned the
        // player for this resume.
        if (hasVideo && !resumePending && videoProgress > 0) {
            videoPlayer.seekToPercent(videoProgress);
            videoPlayer.start();
        }
        if (resumePending) {
            resumePending = false;
        }
    }

    @Override
    protected void onPause() {
        if (hasVideo) {
            // Progress is captured before pausing so that onResume can seek back to the same
            // point.
            videoProgress = videoPlayer.getProgress();
            videoPlayer.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ((LinearLayout) findViewById(R.id.main_panel)).removeView(webView);
        webView.destroy();
        if (extractReceiver != null) {
            unregisterReceiver(extractReceiver);
        }
        super.onDestroy();
    }

    private void initWebView() {
        // Defaults to -1 when absent; only the value 3 changes the tab that the download button
        // opens.
        subject = getIntent().getIntExtra("__subject__", -1);
        videoLogoId = getIntent().getIntExtra("__video_logo_id__", videoLogoId);

        container = (FrameLayout) findViewById(R.id.container);
        innerContainer = (LinearLayout) findViewById(R.id.inner_container);
        scrollView = (StaticScrollView) findViewById(R.id.static_scroll_view);
        headerView = findViewById(R.id.common_header);
        noDownloadLayout = (LinearLayout) findViewById(R.id.ll_video_no_download);
        videoPlayer = (VideoPlayer) findViewById(R.id.video_player);
        // A lesson page (one that names its video) offers the download until the file is there.
        if (!setUpVideoPlayer() && namesVideo()) {
            noDownloadLayout.setVisibility(View.VISIBLE);
        }

        // Read before the content load below, where it decides whether the loading dialog appears.
        showProgress = getIntent().getBooleanExtra("show_progress_", true);

        // With __content_overflow__ the header moves from the inner layout into the outer
        // FrameLayout, so it floats over the scroll view and starts collapsed.
        if (getIntent().getBooleanExtra("__content_overflow__", false)) {
            collapseHeader();
            innerContainer.removeView(headerView);
            container.addView(headerView);
            scrollView.setOnScrollChangedListener(new StaticScrollView.OnScrollChangedListener() {
                @Override
                public void onScrollChanged2(int x, int y, int oldX, int oldY) {
                    // Scroll bands: below 320 the header stays collapsed at alpha 1 with a
                    // transparent background; from 320 to 416 it is expanded and fades in, for
                    // example y = 368 gives (368 - 320) / 96 = 0.5; above 416 it stays expanded at
                    // alpha 1.
                    if (y < 320) {
                        if (headerShown) {
                            collapseHeader();
                            headerShown = false;
                        }
                        com.nineoldandroids.view.ViewHelper.setAlpha(headerView, 1);
                    } else if (y >= 320 && y <= 320 + 96) {
                        if (!headerShown) {
                            expandHeader();
                            headerShown = true;
                        }
                        float alpha = (y - 320) / (float) 96;
                        com.nineoldandroids.view.ViewHelper.setAlpha(headerView, alpha);
                    } else {
                        if (!headerShown) {
                            expandHeader();
                            headerShown = true;
                        }
                        com.nineoldandroids.view.ViewHelper.setAlpha(headerView, 1);
                    }
                }
            });
        }
        findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });
        findViewById(R.id.top_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareManager.getInstance().share("", null, null);
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载中，请稍侯...");
        // Cancelling the dialog, for example with the back key, stops the load in progress.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (webView != null) {
                    webView.stopLoading();
                }
            }
        });
        titleView = (TextView) findViewById(R.id.top_title);
        webView = (WebView) findViewById(R.id.web_view);
        MiscUtils.setupWebView(webView, true);
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are handed to MiscUtils.openUrl instead of being fetched inside the
                // web view.
                MiscUtils.openUrl(MyWebView.this, url);
            }
        });
        // 支持滚动条
        webView.setVerticalScrollbarOverlay(true);
        // setting
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            // Set on the first error and never reset for this client, so after any error no later
            // page title is copied to the title bar.
            private volatile boolean hasPageError;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens in this same web view instead of being handed to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                LogUtils.i("MarkChen", "onPageFinished,url=" + url);
                progressDialog.dismiss();
                // onPageFinished also fires for the bundled error page, so when there is no
                // network loadFailed stays set and a tap still retries.
                if (MiscUtils.isNetworkAvailable()) {
                    loadFailed = false;
                }
                if (!hasPageError) {
                    // The page title replaces the intent title only when __intent_show_title__ was
                    // not false; the text is set on the UI thread through AppRuntime.
                    final String title = view.getTitle();
                    if (showTitle) {
                        AppRuntime.postOnUiThread(new Runnable() {
                            public void run() {
                                titleView.setText(title);
                            }
                        });
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On any load error the bundled error page replaces the content; loadFailed turns
                // on tap-to-retry and hasError makes back finish the activity.
                hasPageError = true;
                loadFailed = true;
                String url = "file:///android_asset/data/error_page/error.htm";
                view.loadUrl(url);
                hasError = true;
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            float x;
            float y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches matter only after a failed load; the listener always returns false, so
                // the web view still receives every event.
                if (loadFailed) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            x = event.getX();
                            y = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float nowX = event.getX();
                            float nowY = event.getY();
                            // A tap counts when the finger moves less than 20 px on both axes
                            // between down and up: down at (100,200) and up at (110,215) reloads,
                            // but up at (125,200) does not. The retry reloads url, never
                            // load_data.
                            if (loadFailed && Math.abs(nowX - x) < 20 && Math.abs(nowY - y) < 20) {
                                progressDialog.show();
                                webView.loadUrl(MyWebView.this.url);
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // A non-empty url takes precedence over load_data; when both are empty, nothing is loaded.
        url = getIntent().getStringExtra("__intent_url__");
        loadData = getIntent().getStringExtra("load_data");

        title = getIntent().getStringExtra("__intent_title__");
        if (!MiscUtils.isEmpty(title)) {
            // Titles longer than 9 characters are cut to their first 9 plus "...", so a
            // 12-character title shows 9 characters and the dots; shorter titles stay as they are.
            if (title.length() > 9) {
                title = title.substring(0, 9) + "...";
            }
            titleView.setText(title);
        }
        // The statistics name returned by getStatName; it falls back to the possibly shortened
        // title.
        pageName = getIntent().getStringExtra("page_name");
        if (MiscUtils.isEmpty(pageName)) {
            pageName = title;
        }
        showTitle = getIntent().getBooleanExtra("__intent_show_title__", true);
        if (showProgress) {
            progressDialog.show();
        }
        if (MiscUtils.isNotEmpty(url)) {
            webView.loadUrl(url);
        } else if (MiscUtils.isNotEmpty(loadData)) {
            // HTML passed as load_data is shown with no base URL and no history URL.
            webView.loadDataWithBaseURL(null, loadData, "text/html", "utf-8", null);
        }

        downloadVideoButton = (Button) findViewById(R.id.btn_download_video);
        downloadVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the video manager with this page's video key; subject 3 also asks it to
                // open tab 1.
                Intent intent = new Intent(MyWebView.this, VideoManagerActivity.class);
                intent.putExtra("key", MyWebView.this.getIntent().getStringExtra("__video_key__"));
                if (subject == 3) {
                    intent.putExtra("actionToTab", 1);
                }
                AppHelper.onEvent("点击进入视频管理");
                MyWebView.this.startActivity(intent);
            }
        });
    }

    /** True for a page that names its video: its callers send __video_key__. */
    private boolean namesVideo() {
        // A false __with_video__ extra turns this off even when a key is sent.
        return withVideo && getIntent().getStringExtra("__video_key__") != null;
    }

    /**
     * Sets up the inline player when the page names a video whose file is there; full screen goes
     * to VideoActivity, whose result comes back to onActivityResult. True when it did.
     */
    private boolean setUpVideoPlayer() {
        final String videoPath = getIntent().getStringExtra("video_path");
        // Returns false with no side effects when no video is named, the player is already set up,
        // or video_path is missing or not on disk; the receiver relies on this to retry.
        if (!namesVideo() || hasVideo || videoPath == null || !new File(videoPath).exists()) {
            return false;
        }
        hasVideo = true;
        videoPlayer.setVisibility(View.VISIBLE);
        videoPlayer.setDataSource(Uri.fromFile(new File(videoPath)));
        videoPlayer.setCoverResource(videoLogoId);
        videoPlayer.setVideoPlayerListener(new VideoPlayer.VideoPlayerListener() {
            @Override
            public void onEnterFullScreen() {
                Intent intent = new Intent(MyWebView.this, VideoActivity.class);
                intent.putExtra("path_uri", Uri.fromFile(new File(videoPath)).toString());
                // The current progress goes along so that VideoActivity can continue from it; the
                // inline player pauses meanwhile, and request code 1 is the code onActivityResult
                // checks.
                intent.putExtra("current_progress", videoPlayer.getProgress());
                videoPlayer.pause();
                startActivityForResult(intent, 1);
            }

            @Override
            public void onExitFullScreen() {
            }

            @Override
            public void onComplete() {
            }
        });
        return true;
    }

    private void initShareFooter() {
        TextView tips = (TextView) findViewById(R.id.share_tips);
        // The tip text is picked by AppHelper.randomShareText each time the page is created.
        tips.setText(AppHelper.randomShareText());
        CommonShareFooter shareFooter = (CommonShareFooter) findViewById(R.id.share_footer);
        shareFooter.setButtonTextAppearance(R.style.my_webview_btn_share);
    }

    private void doBack() {
        try {
            // After any load error, back always finishes; otherwise it steps back through the web
            // history and finishes only at the first page. Any exception also finishes.
            if (hasError) {
                finish();
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void collapseHeader() {
        // Collapsed state: a transparent background with the title, right panel and divider
        // hidden.
        headerView.setBackgroundColor(getResources().getColor(R.color.transparent));
        headerView.findViewById(R.id.top_title).setVisibility(View.GONE);
        headerView.findViewById(R.id.top_right_panel).setVisibility(View.GONE);
        headerView.findViewById(R.id.line_below_title_bar).setVisibility(View.GONE);
    }

    private void expandHeader() {
        headerView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        headerView.findViewById(R.id.top_title).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.top_right_panel).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.line_below_title_bar).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1 with RESULT_OK is handled: a finished video is rewound to 0 and stopped,
        // otherwise playback resumes at the returned progress.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            resumePending = true;
            float progress = data.getFloatExtra("current_progress", 0);
            boolean videoFinished = data.getBooleanExtra("finished", false);
            if (videoFinished) {
                videoPlayer.seekToPercent(0);
                videoPlayer.stop();
            } else {
                videoPlayer.seekToPercent(progress);
                videoPlayer.start();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class ExtractedSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the player sets up, the download prompt is hidden; if the file is still absent,
            // setup returns false and the prompt stays.
            if ("com.zenranix.jiakao.android.ACTION_EXTRACTED_SUCCESS".equals(intent.getAction())) {
                if (setUpVideoPlayer()) {
                    noDownloadLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public String getStatName() {
        // Returns page_name or the title fallback; it is null when neither extra was sent.
        return pageName;
    }
}
