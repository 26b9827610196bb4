/*
 * Hosts one full-screen WebView whose address, title, share id and VIP-page flag come from intent
 * extras, and turns links with the "mucang" scheme or starting with "tel" into app actions instead
 * of page loads. Those actions cover closing, buying, checking VIP status against the server,
 * sharing and phone calls. Page loads and taps move the shared fields pageFinishCount and
 * receivedError, which decide when history is cleared, when a tap on the bundled error page
 * reloads the address, and whether the back button closes the activity. A finished share, or a
 * resume after a share wait of more than five seconds, saves VIP for the current subject, syncs it
 * when a user is signed in, broadcasts success and closes.
 */
package com.zenranix.jiakao.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.data.AuthUser;
import cn.mucang.android.core.callphone.CallPhoneManager;
import cn.mucang.android.core.callphone.PhoneCallRequest;
import cn.mucang.android.core.config.CoreConfig;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.core.utils.ProtocolDispatcher;
import cn.mucang.android.core.utils.UrlParamUtils;
import cn.mucang.android.share.ShareManager;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.zenranix.jiakao.android.core.ui.dialog.RabbitDialog;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.vip.VipHelper;
import com.zenranix.jiakao.android.vip.VipSyncApi;

import java.util.HashMap;
import java.util.Map;

public class VIPWebView extends BaseActivity {

    /**
     * Created in getLayoutView; initWebView, doButtonLeft and onDestroy all call it without a null
     * check, so that view must exist before onViewLoad runs.
     */
    private WebView webView;
    /**
     * Stays null until registerDialogReceiver runs, which is why onDestroy checks it before
     * unregistering.
     */
    private DialogClickReceiver dialogClickReceiver;

    /**
     * 页面的地址
     */
    private StringBuilder url;
    /**
     * 是否为VIP页面，是则隐藏右上角面板
     */
    private boolean vipPage;
    /**
     * 是否处在等待分享返回的状态
     */
    private boolean waitingForShare;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis, compared with 5000 ms in
     * isShareWaitExpired.
     */
    private long shareStartTime;
    /**
     * 支付需要的参数，科目、金额
     */
    private String kemu;
    /**
     * price and originPrice are parsed from "/alipay" and "/buy" links and later written into the
     * pay page address in checkVipStatus.
     */
    private float price;
    private float originPrice;

    /**
     * Counts onPageFinished calls since the first load, or since recovery from the error page;
     * history is cleared when it reaches exactly 2.
     */
    private int pageFinishCount;
    /**
     * True while the error page is showing; it makes a tap reload url and makes doButtonLeft close
     * the activity instead of going back.
     */
    private boolean receivedError;

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View root) {
        super.onViewLoad(savedInstanceState, root);
        // initData must come first: initUI reads vipPage, and initWebView loads url, which
        // initData builds.
        initData();
        initUI();
        registerDialogReceiver();
    }

    private void initData() {
        // 页面地址
        String intentUrl = getIntent().getStringExtra("__intent_url__");
        // The "__intent_url__" extra is required, because new StringBuilder(null) throws
        // NullPointerException.
        url = new StringBuilder(intentUrl);
        // 加上额外的参数
        if (getIntent().getBooleanExtra("jiakao.action.intent_online_page", true)) {
            // The "jiakao.action.intent_online_page" extra defaults to true, so parameters are
            // appended unless a caller passes false.
            UrlParamUtils.appendParams(url, "4.7", null, false, null);
        }
        // 设置分享的ID
        String shareId = getIntent().getStringExtra("__intent_share_id__");
        if (MiscUtils.isNotEmpty(shareId)) {
            // shareId is inherited; an empty or absent extra leaves its value as it was.
            this.shareId = shareId;
        }
        // 设置标题
        String title = getIntent().getStringExtra("__intent_title__");
        if (MiscUtils.isNotEmpty(title)) {
            setTopTitle(title);
        }
        // 是否为VIP页面
        vipPage = getIntent().getBooleanExtra("intent_vip_page", true);
    }

    /**
     * 注册 Dialog 点击事件接收者
     */
    private void registerDialogReceiver() {
        // Registered on the CoreConfig context rather than on this activity, so onDestroy must
        // unregister on that same context.
        dialogClickReceiver = new DialogClickReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("__dialog_click__");
        CoreConfig.getContext().registerReceiver(dialogClickReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 检查是否处在等待分享的状态，并判断是否要处理VIP权益
        if (isShareWaitExpired()) {
            // The wait flag is reset after this check either way, so a later resume cannot grant
            // VIP a second time.
            grantVipAndFinish();
        }
        // 重置分享等待 Flag
        waitingForShare = false;
    }

    /**
     * 具体布局
     */
    private void initUI() {
        initWebView();
        // vipPage defaults to true, so the top-right panel stays visible only when a caller passes
        // false explicitly.
        if (vipPage) {
            findViewById(R.id.top_right_panel).setVisibility(View.GONE);
        }

    }

    private void initWebView() {
        // WebView初始化
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Example: the first page finishes with count 1, a link-followed page makes it 2
                // and clears history, and later pages (3, 4, ...) leave history alone.
                pageFinishCount++;
                if ("file:///android_asset/core/error_page/error.htm".equals(url)) {
                    // Clearing here keeps the back button from returning to the page that failed.
                    view.clearHistory();
                    receivedError = true;
                } else {
                    if (url.startsWith("http://") && receivedError) {
                        view.clearHistory();
                        receivedError = false;
                        pageFinishCount = 1;
                    }
                }
                if (pageFinishCount == 2) {
                    view.clearHistory();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // 只要加载出错，一律跳转到统一的错误页面
                view.loadUrl("file:///android_asset/core/error_page/error.htm");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Set to true for every link handled here; returning true stops the WebView from
                // loading it.
                boolean isMucang = false;
                Uri uri = Uri.parse(url);
                // 应用协议处理
                if ("mucang".equals(uri.getScheme())) {
                    // 关闭
                    if ("mucang://approot.close".equals(url)) {
                        // doButtonLeft either steps back in history or closes the activity.
                        doButtonLeft();
                    } else if ("approot.pay".equals(uri.getHost())) {// 支付
                        String path = uri.getPath();
                        if ("/alipay".equals(path)) {// 选择支付宝支付
                            // Float.parseFloat throws when a parameter is absent or not numeric,
                            // so "/alipay" and "/buy" links must carry numeric price and
                            // originPrice values.
                            price = Float.parseFloat(uri.getQueryParameter("price"));
                            originPrice = Float.parseFloat(uri.getQueryParameter("originPrice"));
                            kemu = uri.getQueryParameter("kemu");
                            startPayment();
                        } else if ("/repay".equals(path)) {// 支付失败，重新支付
                            startPayment();
                        } else if ("/success/use".equals(path)) {// 支付成功，立即使用
                            finish();
                        } else if ("/success/back".equals(path)) {// 支付成功，返回
                            finish();
                        } else if ("/buy".equals(path)) {
                            price = Float.parseFloat(uri.getQueryParameter("price"));
                            originPrice = Float.parseFloat(uri.getQueryParameter("originPrice"));
                            kemu = uri.getQueryParameter("kemu");
                            // The price fields are stored first because, when the user is not yet
                            // VIP, checkVipStatus builds the pay page address from them.
                            checkVipStatus(kemu, true);
                        } else if ("/check".equals(path)) {
                            // The combined name queries both subjects at once, and isBuy false
                            // makes the result dialog close the page on confirmation.
                            checkVipStatus("kemu1,kemu4", false);
                        }
                    } else if ("approot.vip".equals(uri.getHost())) {// VIP相关
                        if ("/share".equals(uri.getPath())) {
                            shareVip(uri);
                        }
                    } else {
                        // 处理其它应用协议
                        ProtocolDispatcher.Request params = new ProtocolDispatcher.Request();
                        // The WebView goes along with the uri so the dispatcher can act on the
                        // page that raised the link.
                        params.uri = uri;
                        params.webView = view;
                        ProtocolDispatcher.dispatch(params);
                    }
                    // Set for every "mucang" link, including paths that match nothing above, so
                    // none of them are loaded as pages.
                    isMucang = true;
                }

                // 打电话
                boolean phone = url.startsWith("tel");
                if (phone) {
                    // Takes the text between the first and second colon, e.g. "tel:123" gives
                    // "123"; a link with no colon would throw ArrayIndexOutOfBoundsException.
                    String str = url.split(":")[1];

                    PhoneCallRequest request = new PhoneCallRequest(str, "tel", "VIP购买页面");
                    CallPhoneManager.getInstance().callPhone(request);
                    isMucang = true;
                }
                // For other links the base WebViewClient decides, which lets the WebView load them
                // itself.
                return isMucang ? true : super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            // Touch-down coordinates, kept so the up event can tell a tap from a drag.
            float x, y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x = event.getX();
                        y = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        // 出错页面上的点击重新加载
                        if (receivedError) {
                            float newX = event.getX();
                            float newY = event.getY();
                            // A movement under 50 pixels on each axis counts as a tap: down at
                            // (100, 200) and up at (130, 240) reloads, while up at (160, 200) does
                            // not.
                            if (Math.abs(newX - x) < 50 && Math.abs(newY - y) < 50) {
                                if (url != null) {
                                    webView.clearHistory();
                                    webView.loadUrl(url.toString());
                                }
                                // Consuming the up event keeps the error page from also handling
                                // the tap.
                                return true;
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Returning false leaves scrolling and clicks to the WebView.
                return false;
            }
        });
        webView.loadUrl(url.toString());
    }

    /**
     * 调用分享组件
     *
     * @param uri 协议信息
     */
    private void shareVip(Uri uri) {
        String shareKey = uri.getQueryParameter("shareKey");
        String placeChannel = uri.getQueryParameter("placeChannel");
        // 分享平台
        int totalChannel = 0;
        if (MiscUtils.isNotEmpty(placeChannel)) {
            // Channel names match enum constants case-insensitively; unknown names make valueOf
            // throw and are skipped. Example: "weixin_moment,qq" gives 1 | 32 = 33.
            String[] strArr = placeChannel.split(",");
            for (String str : strArr) {
                try {
                    ShareChannel shareChannel = ShareChannel.valueOf(str.toUpperCase());
                    totalChannel |= shareChannel.shareChannelId;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Map<String, String> extraData = null;
        // With no valid channel, no item mask is passed and extraData stays null.
        if (totalChannel != 0) {
            extraData = new HashMap<String, String>();
            extraData.put("__dialog_items__", String.valueOf(totalChannel));
        }
        ShareManager.getInstance().share(shareKey, extraData, new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // Any completed share, on any platform, grants VIP and closes the page.
                grantVipAndFinish();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {
                // Clearing the flag on cancel stops onResume from granting VIP afterwards.
                waitingForShare = false;
            }
        });
    }

    /**
     * 判断当前等待分享的时间是否已经到期，是否需要对VIP改变状态
     *
     * @return true-过期，false-未过期
     */
    private boolean isShareWaitExpired() {
        // Example: with shareStartTime t, a resume at t + 6000 returns true and one at t + 3000
        // returns false; it is false whenever waitingForShare is false.
        return waitingForShare && System.currentTimeMillis() - shareStartTime > 5000;
    }

    /**
     * 处理VIP权益，并关闭页面
     */
    private void grantVipAndFinish() {
        // 在本地保存VIP权益
        boolean isCurrent1 = MyApplication.getInstance().getSettings().isKemu1();
        // Exactly one of the two flags is true, chosen by the subject set in the app settings.
        final boolean kemu1 = isCurrent1;
        final boolean kemu4 = !isCurrent1;
        if (isCurrent1) {
            VipHelper.saveKemu1Vip(this, true);
        } else {
            VipHelper.saveKemu4Vip(this, true);
        }
        // 调用接口同步到服务器
        final AuthUser authUser = AccountManager.getInstance().getCurrentUser();
        // VIP is saved locally whether or not a user is signed in; only the server sync needs an
        // auth token.
        if (authUser != null) {
            syncVipStatus(authUser.getAuthToken(), kemu1, kemu4);
        }
        // 关闭页面
        CoreConfig.getLocalBroadcastManager().sendBroadcast(new Intent("action_get_vip_successful"));
        MiscUtils.showToast("分享成功");
        finish();
    }

    /**
     * 同步分享带来的VIP权益到服务器
     */
    private void syncVipStatus(final String authToken, final boolean kemu1, final boolean kemu4) {
        // The API call is wrapped in a Runnable handed to CoreConfig.execute instead of being made
        // directly in this method.
        CoreConfig.execute(new Runnable() {
            @Override
            public void run() {
                VipSyncApi api = new VipSyncApi();
                api.uploadShareRights(authToken, kemu1, kemu4);
            }
        });
    }

    /**
     * 布局由 getLayoutView 提供
     */
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected View getLayoutView() {
        webView = new WebView(this);
        // This runs before initWebView, which needs webView to be set.
        MiscUtils.setupWebView(webView, true);
        return webView;
    }

    @Override
    protected void onDestroy() {
        ViewParent parent = webView.getParent();
        // The WebView is destroyed only after it has been detached from a ViewGroup parent.
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
            webView.destroy();
        }
        if (dialogClickReceiver != null) {
            CoreConfig.getContext().unregisterReceiver(dialogClickReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void doButtonLeft() {
        // On the error page, or with no history to go back to, the activity closes; otherwise the
        // WebView goes back one page.
        if (receivedError || !webView.canGoBack()) {
            finish();
        } else {
            webView.goBack();
        }
    }

    /**
     * 支付入口，当前为空实现
     */
    private void startPayment() {
    }

    /**
     * 请求接口判断是否是VIP
     */
    private void checkVipStatus(final String kemuName, final boolean isBuy) {
        // 检查网络会否畅通
        if (!MiscUtils.isNetworkAvailable()) {
            // Without a network no query is sent, and the page stays as it is.
            MiscUtils.showToast("网络连接失败！");
            return;
        }
        // 查询VIP状态并对两个科目同时保存到本地
        final AuthUser authUser = AccountManager.getInstance().getCurrentUser();

        // A one-element array lets the anonymous callback store the message text, since captured
        // locals must be final.
        final String[] text = {null};
        VipHelper.fetchDataAsync(authUser.getAuthToken(), new VipSyncApi.VipQueryCallback() {
            @Override
            public void onQueryResult(boolean kemu1Vip, boolean kemu4Vip) {
                // Both subjects are saved from the server answer before kemuName decides which
                // message applies.
                VipHelper.saveKemu1Vip(VIPWebView.this, kemu1Vip);
                VipHelper.saveKemu4Vip(VIPWebView.this, kemu4Vip);
                // Example for "kemu1,kemu4": kemu1Vip true and kemu4Vip false sets "科目一"; both
                // false leaves the text null.
                if ("kemu1".equals(kemuName)) {
                    if (kemu1Vip) {
                        text[0] = "科目一";
                    }
                } else if ("kemu4".equals(kemuName)) {
                    if (kemu4Vip) {
                        text[0] = "科目四";
                    }
                } else if ("kemu1,kemu4".equals(kemuName)) {
                    if (kemu1Vip && kemu4Vip) {
                        text[0] = "全科目";
                        VipHelper.saveKemu1Vip(VIPWebView.this, true);
                        VipHelper.saveKemu4Vip(VIPWebView.this, true);
                    } else if (kemu1Vip) {
                        text[0] = "科目一";
                        VipHelper.saveKemu1Vip(VIPWebView.this, true);
                    } else if (kemu4Vip) {
                        text[0] = "科目四";
                        VipHelper.saveKemu4Vip(VIPWebView.this, true);
                    }
                }

                // Empty text means the user is not VIP for the subjects asked about.
                if (MiscUtils.isNotEmpty(text[0])) {
                    VIPWebView.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RabbitDialog.RabbitDialogBuilder rabbitDialogBuilder = new RabbitDialog.RabbitDialogBuilder(VIPWebView.this);
                            rabbitDialogBuilder.setTitle("温馨提示");
                            rabbitDialogBuilder.setStyle(RabbitDialog.RabbitDialogBuilder.Style.CENTER_IN_WINDOW);
                            // isBuy picks the message: a buy attempt says the subject was already
                            // bought, and a check says the user is already VIP.
                            rabbitDialogBuilder.setMessage(isBuy ? "您已购买" + text[0] + "，无需重复购买！" : "您已经是尊贵的" + text[0] + "VIP用户了！");
                            rabbitDialogBuilder.setButtonText("知道了");
                            rabbitDialogBuilder.setCanceledOnTouchOutside(false);
                            rabbitDialogBuilder.setCancelable(false);
                            rabbitDialogBuilder.setCallback(new RabbitDialog.DialogCallback() {

                                @Override
                                public void onButtonClick() {
                                    // Only in check mode does the button broadcast success and
                                    // close; in buy mode the page stays open.
                                    if (!isBuy) {
                                        CoreConfig.getLocalBroadcastManager().sendBroadcast(new Intent("action_get_vip_successful"));
                                        VIPWebView.this.finish();
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            rabbitDialogBuilder.build().show();
                        }
                    });
                } else {
                    if (isBuy) {
                        // Example: price 12.0, originPrice 30.0 and kemu "kemu1" append
                        // "?price=12.0&originPrice=30.0&kemu=kemu1" to the page address.
                        final String payUrl = new StringBuilder(VipSyncApi.pageUrl("/vip/pay.html"))
                                .append("?price=").append(price)
                                .append("&originPrice=").append(originPrice)
                                .append("&kemu=").append(kemu).toString();
                        // The callback runs on a worker thread; a WebView only takes calls on its own.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(payUrl);
                            }
                        });
                    } else {

                        // In check mode a user who is not VIP gets a dialog with no callback, so
                        // the page stays open.
                        VIPWebView.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RabbitDialog.RabbitDialogBuilder rabbitDialogBuilder = new RabbitDialog.RabbitDialogBuilder(VIPWebView.this);
                                rabbitDialogBuilder.setTitle("温馨提示");
                                rabbitDialogBuilder.setStyle(RabbitDialog.RabbitDialogBuilder.Style.CENTER_IN_WINDOW);
                                rabbitDialogBuilder.setMessage("您还不是VIP哦！");
                                rabbitDialogBuilder.setButtonText("知道了");
                                rabbitDialogBuilder.setCanceledOnTouchOutside(false);
                                rabbitDialogBuilder.build().show();
                            }
                        });

                    }
                }
            }
        });
    }

    /**
     * 接收Dialog传回来的点击事件
     */
    private class DialogClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * 支持的分享平台
     */
    private enum ShareChannel {
        /**
         * Each id is a distinct power of two, so shareVip can OR several into one mask; the bits
         * do not follow declaration order (SINA is bit 2, QQ is bit 5).
         */
        WEIXIN_MOMENT("微信朋友圈", 1 << 0),
        WEIXIN_FRIEND("微信好友", 1 << 1),
        QQ("QQ好友", 1 << 5),
        QQ_WEIBO("腾讯微博", 1 << 3),
        Q_ZONE("QQ空间", 1 << 4),
        SINA("新浪微博", 1 << 2);

        public final String title;
        public final int shareChannelId;

        ShareChannel(String title, int shareChannelId) {
            this.title = title;
            this.shareChannelId = shareChannelId;
        }
    }
}
