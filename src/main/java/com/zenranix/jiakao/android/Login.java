/*
 * Splash screen that shows a startup image and a full-screen startup ad. It moves on at the first
 * of several events: ad dismissal, a timeout, a back press, or returning after the ad sent the
 * user out of the app. handler and timeoutRunnable form one shared timer, and each path that hands
 * over control cancels it or posts it again. enterNextScreen checks isFinishing before starting
 * anything. The next screen is the guide, car-style selection or the main screen, depending on
 * saved settings.
 */
package com.zenranix.jiakao.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.mucang.android.busybox.lib.manager.BusyboxManager;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.config.BaseActivity;
import cn.mucang.android.core.config.StatNameProvider;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.sdk.advert.ad.AdItemHandler;
import cn.mucang.android.sdk.advert.ad.AdListener;
import cn.mucang.android.sdk.advert.ad.AdManager;
import cn.mucang.android.sdk.advert.ad.AdOptions;
import cn.mucang.android.sdk.advert.ad.AdView;
import cn.mucang.android.sdk.advert.utils.AdvertUtils;

import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.main.MainActivity;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.Calendar;
import java.util.List;

public class Login extends BaseActivity implements StatNameProvider {

    private AdView adView;
    // 广告是否加载成功，避免重复加载
    private boolean adLoaded;
    /**
     * Zero when the package has no drawable named start_up, because getIdentifier returns 0 for a
     * missing resource.
     */
    private int startUpImageResId;
    /**
     * Set only by the timeout. Once set, a back press may leave the screen.
     */
    private boolean timeoutReached;
    private final int splashTimeoutMs = 3000;
    /**
     * Set when the ad sends the user out of the app, so that onResume moves on when they return.
     */
    private boolean leftApp;
    private Handler handler = new Handler();

    public Login(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        startUpImageResId = getResources().getIdentifier("start_up", "drawable",
                getPackageName());

        // The ad request starts before initOther posts the 2000 ms timeout and draws the startup
        // image.
        loadAd4();
        initOther();
        BusyboxManager.init();
        AppHelper.refreshApproveStatus();
    }

    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // 超过时间
            timeoutReached = true;
            // The timeout marks itself as reached, then leaves the splash.
            enterNextScreen();
        }
    };

    private void loadAd4() {
        AdOptions.Builder builder = new AdOptions.Builder(52);
        builder.setStartUpBottomImageResId(R.drawable.start_up_bottom_image);
        // Ad data loading is capped at 3000 ms.
        builder.setMaxDataLoadingTimeMs(3000);

        adView = new AdView(this);
        AdManager.getInstance().loadAd(adView, builder.build(), new AdListener() {
            @Override
            public void onAdDismiss() {
                // Ignored once the user has left the app or the activity is finishing. In the
                // first case onResume continues instead.
                if (!leftApp && !isFinishing()) {
                    handler.removeCallbacks(timeoutRunnable);
                    enterNextScreen();
                }
            }

            @Override
            public void onLeaveApp() {
                handler.removeCallbacks(timeoutRunnable);
                leftApp = true;
            }

            @Override
            public void onAdLoaded(List<AdItemHandler> adItemHandlers) {
                // Only the first load while the activity is active counts, and it cancels the
                // pending timeout. With no custom startup image the ad is shown at once. With one,
                // initOther's delayed call shows it after 2000 ms.
                if (!adLoaded && !isFinishing()) {
                    handler.removeCallbacks(timeoutRunnable);
                    adLoaded = true;
                    if (startUpImageResId == 0) {
                        showAd();
                    }
                } else {
                    // A second load, or a load that arrives while finishing, only records a
                    // statistics event for slot 52.
                    AdvertUtils.statisticsEvent("开屏广告展示超时", 52);
                }
            }

            @Override
            public void onReceiveError(Throwable error) {
                // An error acts only after an ad has loaded. Before that, the pending timeout
                // still moves the splash on.
                if (adLoaded) {
                    handler.removeCallbacks(timeoutRunnable);
                    enterNextScreen();
                }
            }

        });
    }

    private void showAd() {
        if (adLoaded && adView != null) {
            handler.removeCallbacks(timeoutRunnable);
            // The timer restarts here so the visible ad gets the full 3000 ms from the moment it
            // is added.
            handler.postDelayed(timeoutRunnable, splashTimeoutMs);

            DisplayMetrics dm = DisplayUtils.getCurrentDisplayMetrics();
            FrameLayout root = (FrameLayout) getWindow().getDecorView();
            // The ad is sized to the full display and centred on the decor view, covering the
            // splash layout.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dm.widthPixels,
                    dm.heightPixels);
            lp.gravity = Gravity.CENTER;
            root.addView(adView, lp);
        } else {
            // With no loaded ad there is nothing to show, so the splash leaves at once.
            enterNextScreen();
        }
    }

    private void destroyAd() {
        if (adView != null) {
            // Errors during removal are printed and swallowed so that onDestroy still reaches
            // super.onDestroy.
            try {
                FrameLayout root = (FrameLayout) getWindow().getDecorView();
                root.removeView(adView);
                adView.destroy();
                adView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        AppRuntime.refreshForegroundState();
        AppRuntime.onActivityResumed();

        super.onResume();

        // The user is coming back from an app the ad opened, so the splash moves on instead of
        // showing the ad again.
        if (leftApp) {
            enterNextScreen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppRuntime.refreshForegroundState();
    }

    @Override
    protected void onDestroy() {
        destroyAd();
        super.onDestroy();
    }

    private int getStartUpLogoResId() {
        int resId = getDateLogoResId();
        // -1 means no dated logo, so the default logo is used.
        if (resId == -1) {
            return R.drawable.jiakaotong_login;
        }
        return resId;
    }

    private int getDateLogoResId() {
        Calendar c = Calendar.getInstance();

        c.get(Calendar.YEAR);
        c.get(Calendar.MONTH);
        c.get(Calendar.DATE);

        return -1;
    }

    private void initOther() {
        ImageView imageView = (ImageView) findViewById(R.id.loadingview1);
        // With a custom startup image, showAd runs after 2000 ms. Without one, the default logo is
        // shown and the splash relies on the ad callbacks or the timeout.
        if (startUpImageResId > 0) {
            imageView.setImageResource(startUpImageResId);
            AppRuntime.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    showAd();
                }
            }, 2000);
        } else {
            imageView.setImageResource(getStartUpLogoResId());
        }
        // This 2000 ms timeout applies while no ad has loaded. A first onAdLoaded cancels it, and
        // showAd posts it again with splashTimeoutMs.
        handler.postDelayed(timeoutRunnable, 2000);
    }

    private void enterNextScreen() {
        if (!isFinishing()) {
            String carStyle = MyApplication.getInstance().getSettings().getSavedCarStyle();
            // A missing city or car style sends the user to onboarding. An empty car style opens
            // the guide. A missing city alone opens car-style selection. Both get the sfirst_login
            // flag.
            if (MiscUtils.isEmpty(MyApplication.getInstance()
                    .getSettings().getCityName()) || MiscUtils.isEmpty(carStyle)) {
                Intent intentSelectCarType = new Intent(Login.this,
                        MiscUtils.isEmpty(carStyle) ? GuideActivity1.class : SelectCarStyle.class);
                intentSelectCarType.putExtra("sfirst_login", true);
                startActivity(intentSelectCarType);
                finish();
            } else {
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
                cn.mucang.android.moon.MoonManager.getInstance().launchTrigger(Login.this);

                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves only when no ad has loaded or the timeout has fired. Either way the key
            // is consumed, so the default back action never runs.
            if (!adLoaded || timeoutReached){
                enterNextScreen();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 1 saves the school from the returned intent, then opens car-style selection
        // flagged as first login.
        if (requestCode == 1) {
            AppHelper.saveSchoolFromIntent(data);

            Intent intentSelectCarType = new Intent(Login.this,
                    SelectCarStyle.class);
            intentSelectCarType.putExtra("sfirst_login", true);
            startActivity(intentSelectCarType);
            overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
            finish();
        }
    }

    @Override
    public String getStatName() {
        return "开屏";
    }
}
