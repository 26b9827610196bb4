/*
 * Shows a bundled ranking page in a WebView built in code, passing profile, account and exam
 * settings to it in the URL fragment. initUI, reached through getLayoutView, creates the web view,
 * close button and loading dialog; initData, reached through onViewLoad, builds the URL and loads
 * it into that web view. The page calls back through custom-scheme links caught in
 * shouldOverrideUrlLoading and through two JavaScript interface names that both point to this
 * activity. A load error shows a bundled error page that reloads the ranking URL on a tap, and
 * each resume may show a dialog whose confirm button forces a rank scan through ScanManager.
 */
package com.zenranix.jiakao.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.api.data.Gender;
import cn.mucang.android.account.data.AuthUser;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.core.utils.TextUtils2;
import cn.mucang.android.saturn.manager.ScanManager;
import cn.mucang.android.share.ShareManager;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.core.ui.dialog.RabbitDialog;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.CommonUtils;
import com.zenranix.jiakao.android.utils.LoginUtils;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class RankWebView extends BaseActivity {

    /**
     * Read into examId and defaulting to 0; the value is not placed in the page URL.
     */
    public static final String INTENT_EXAM_ID = "_exam_id_";
    /**
     * MessageFormat fills {0} to {11} in initData in the order of its arguments; userid is
     * concatenated once, when the class is initialized, so it stays fixed for the life of the
     * loaded class.
     */
    private final static String BASE_URL = "file:///android_asset/data/jiakao_rank/index.html#" +
            "userid=" + CommonUtils.getUserId() +
            "&gender={0}&carType={1}&schoolName={2}&schoolCode={3}&cityName={4}&cityCode={5}&provinceName={6}" +
            "&provinceCode={7}&nickname={8}&examType={9}&title={10}&authToken={11}";
    private final static String SHARE_ID = "paihangbang";
    private ProgressDialog dialog;
    private RelativeLayout mainPanel;
    private WebView webView;
    /**
     * Set by a load error and cleared by a tap that reloads; while it is set, every touch on the
     * web view is consumed.
     */
    private boolean receivedError;
    /**
     * The full ranking URL, kept so that a tap on the error page can reload it; it stays null if
     * building the URL throws.
     */
    private StringBuilder url;
    private int examId;

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View view) {
        super.onViewLoad(savedInstanceState, view);
        initData();
    }

    private void showScanPhoneContactsDialog() {
        if (shouldShowScanPhoneDialog()) {
            AppHelper.onEvent("显示扫通讯录对话框");
            RabbitDialog.RabbitDialogBuilder builder = new RabbitDialog.RabbitDialogBuilder(this);
            // The dialog can't be dismissed by a touch outside it; only its two buttons close it.
            builder.setCanceledOnTouchOutside(false);
            builder.setMessage("要和通讯录里的朋友比一比成绩吗？");
            builder.setRightText("确定");
            builder.setLeftText("取消");
            builder.setStyle(RabbitDialog.RabbitDialogBuilder.Style.CENTER_IN_WINDOW);
            builder.setButtonClickListener(new RabbitDialog.DialogCallback() {
                @Override
                public void onRightClick() {
                    AppHelper.onEvent("扫通讯录对话框确认");
                    ScanManager.getRankScanInstance().forceScan(true);
                }

                @Override
                public void onLeftClick() {
                    AppHelper.onEvent("扫通讯录对话框取消");
                }
            });
            builder.create().show();
        }
    }

    /**
     * The conditions are checked left to right and stop at the first false one, so the
     * isFirstShare check runs only when there is at least one valid exam record and the network is
     * up.
     */
    private boolean shouldShowScanPhoneDialog() {
        return PracticeStore.countValidExamRecords() > 0
                && MiscUtils.isNetworkAvailable()
                && AppHelper.isFirstShare("showScanPhoneContactsDialog", true);
    }

    private void initData() {
        examId = getIntent().getIntExtra(INTENT_EXAM_ID, 0);
        try {
            UserProfile userProfile = MyApplication.getInstance().getSettings();
            AuthUser authUser = AccountManager.getInstance().getCurrentUser();
            String schoolCode = String.valueOf(userProfile.getSchoolCode());
            String schoolName = userProfile.getSchoolName();
            String cityName = userProfile.getCityName();
            String provinceName = userProfile.getProvinceName();
            String provinceCode = QuestionDatabase.getAreaCode(provinceName);
            String cityCode = userProfile.getCityCode();
            String carStyle = AppHelper.getCarStyle2().getDBCarStyle();
            String nickName = userProfile.getNickname();
            // Signed-out defaults are gender "1", an empty token and the profile nickname; a
            // signed-in user overrides the nickname, the gender ("0" only for Female) and the
            // token.
            String gender = "1";
            String authToken = "";
            KemuStyle kemuStyle = AppHelper.getKemuStyle2();
            // 设置考试类型
            String kemuCode = kemuStyle == KemuStyle.KEMU_1 ? "1" : (kemuStyle == KemuStyle.KEMU_4 ? "4" : "5");
            String title = "小车" + kemuStyle.getKemuName() + "排行榜";

            if (authUser != null) {
                nickName = authUser.getNickname();
                gender = authUser.getGender() == Gender.Female ? "0" : "1";
                authToken = authUser.getAuthToken();
            }
            // Each value is URL-encoded as UTF-8 before substitution, so a space becomes "+"; any
            // exception here is only logged, and nothing is loaded.
            url = new StringBuilder(MessageFormat.format(BASE_URL,
                    URLEncoder.encode(gender, "UTF-8"),
                    URLEncoder.encode(carStyle, "UTF-8"),
                    URLEncoder.encode(schoolName, "UTF-8"),
                    URLEncoder.encode(schoolCode, "UTF-8"),
                    URLEncoder.encode(cityName, "UTF-8"),
                    URLEncoder.encode(cityCode, "UTF-8"),
                    URLEncoder.encode(provinceName, "UTF-8"),
                    URLEncoder.encode(provinceCode, "UTF-8"),
                    URLEncoder.encode(nickName, "UTF-8"),
                    URLEncoder.encode(kemuCode, "UTF-8"),
                    URLEncoder.encode(title, "UTF-8"),
                    URLEncoder.encode(authToken, "UTF-8")
            ));
            webView.loadUrl(url.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public boolean isOnline() {
        return MiscUtils.isNetworkAvailable();
    }

    @JavascriptInterface
    public String getInfo() {
        // Returns what TextUtils2.appendInfo writes for these fixed arguments, minus the first
        // character.
        StringBuilder builder = new StringBuilder();
        TextUtils2.appendInfo(builder, "4,3", null, true, null);
        builder.deleteCharAt(0);
        return builder.toString();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initUI() {
        // The shared header from the base layout is hidden; this screen closes through its own
        // button instead.
        findViewById(R.id.common_header).setVisibility(View.GONE);
        dialog = new ProgressDialog(this);
        dialog.setMessage("正在加载排行榜，请稍候...");
        dialog.setCanceledOnTouchOutside(false);
        mainPanel = new RelativeLayout(this);
        Button btnClose = new Button(this);
        btnClose.setBackgroundResource(R.drawable.jiakao_exam_result_close_btn);
        // A 24 dp square close button pinned to the top-right corner, 14 dp from the top and 12 dp
        // from the right edge.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MiscUtils.getPxByDip(24), MiscUtils.getPxByDip(24));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.setMargins(0, MiscUtils.getPxByDip(14), MiscUtils.getPxByDip(12), 0);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnClose.setLayoutParams(lp);
        webView = new WebView(RankWebView.this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The same object is registered under two names, so every @JavascriptInterface method is
        // callable through either name.
        webView.addJavascriptInterface(this, "network");
        webView.addJavascriptInterface(this, "baseinfo");
        MiscUtils.setupWebView(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Known app links are handled natively and return true so the web view does not
                // navigate; log-event links are swallowed, and any other URL gets the default
                // handling.
                if ("mucang://approot.examination/start".equals(url)) {
                    startActivity(new Intent(RankWebView.this, ExamLogin.class));
                } else if ("mucang://approot.share/start".equals(url)) { // 分享接口
                    doButtonRight();
                } else if (url.startsWith("mucang://approot.webview/logevent")) {
                    // 日志事件只拦截，不处理
                } else if (url.startsWith("mucang://approot.login/login")) { // 登录接口
                    LoginUtils.login(RankWebView.this);
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The dialog is skipped while the activity is finishing, so no window opens for a
                // closing screen.
                if (!RankWebView.this.isFinishing()) {
                    dialog.show();
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error page replaces the content, and the flag makes the next qualifying tap
                // reload url.
                webView.loadUrl("file:///android_asset/data/error_page/error.htm");
                receivedError = true;
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            float x;
            float y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag = false;
                // While the error flag is set, every touch is consumed. A tap that moves less than
                // 10 px on each axis reloads url and clears the flag: down at (50,50) and up at
                // (58,45) reloads.
                if (receivedError) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            x = event.getX();
                            y = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float nowX = event.getX();
                            float nowY = event.getY();
                            if (Math.abs(nowX - x) < 10
                                    && Math.abs(nowY - y) < 10) {
                                ((WebView) v).loadUrl(url.toString());
                                receivedError = false;
                            }
                            break;
                        default:
                            break;
                    }
                    flag = true;
                }
                return flag;
            }
        });
        // -1 means MATCH_PARENT in both directions; the close button is added second, so it is
        // drawn above the web view.
        mainPanel.addView(webView, -1, -1);
        mainPanel.addView(btnClose);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume after 500 ms. Whether the dialog appears is still decided at that
        // moment by whether the activity is finishing and by shouldShowScanPhoneDialog.
        AppRuntime.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!RankWebView.this.isFinishing()) {
                    showScanPhoneContactsDialog();
                }
            }
        }, 500);
    }

    @Override
    protected View getLayoutView() {
        // Builds every view in code and hands the root panel to the base class as the content
        // view.
        initUI();
        return mainPanel;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public String getStatName() {
        return "";
    }

    private Map<String, String> getContextShareMap() {
        UserProfile userProfile = MyApplication.getInstance().getSettings();
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("cityName", userProfile.getCityName());
        contextMap.put("provinceName", userProfile.getProvinceName());
        contextMap.put("nickName", userProfile.getNickname());
        contextMap.put("schoolName", userProfile.getSchoolName());
        contextMap.put("schoolCode", String.valueOf(userProfile.getSchoolCode()));
        contextMap.put("cityCode", String.valueOf(userProfile.getCityCode()));
        // Unlike the page URL, which uses the kemu style, examType here comes from the profile:
        // "1" for the default question style, otherwise "4".
        contextMap.put("examType", userProfile.isDefaultQuestionStyle() ? "1" : "4");
        contextMap.put("carType", AppHelper.getCarStyle2().getDBCarStyle());
        contextMap.put("userid", CommonUtils.getUserId());
        return contextMap;
    }

    @Override
    protected void doButtonRight() {
        // Reached from the base class's right button and from the page's share link; both share
        // under SHARE_ID with the profile-based context map.
        ShareManager.getInstance().share(SHARE_ID, getContextShareMap(), null);
    }
}
