/*
 * Runs a one-time guide: a vertical pager of three full-screen images, then a final page with an
 * animated graphic and a handle. Tapping the handle sets off a fixed chain. The click handler
 * hides the graphic and locks the pager. slideViewUp moves the handle, and when that animation
 * ends, onSlideFinished calls enterApp. enterApp cross-fades to the back image, then opens either
 * car-style selection or the main screen and finishes. pageViews holds the pages in order and is
 * shared with the pager adapter.
 */
package com.zenranix.jiakao.android;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.config.BaseActivity;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.moon.MoonManager;

import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.main.MainActivity;
import com.zenranix.jiakao.android.ui.common.vertical_pager.ViewPager;
import com.zenranix.jiakao.android.ui.common.vertical_pager.VerticalPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity1 extends BaseActivity {
    private ViewPager viewPager;
    private ImageView backImage;
    /**
     * Each page view is created once. The adapter re-adds the same instance whenever its position
     * is instantiated.
     */
    private List<View> pageViews = new ArrayList<>();

    private View guideLastView;
    private ImageView biangView;
    private AnimationSet biangAnimation;
    private ImageView handleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        // Loaded before initViews because initViewPager starts this animation on the last page's
        // graphic.
        biangAnimation = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.guide_biang);
        initViews();
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        initViewPager();
        backImage = (ImageView) findViewById(R.id.back_image);
    }

    private void initViewPager() {
        pageViews.add(createPageView(R.drawable.startup1));
        pageViews.add(createPageView(R.drawable.startup2));
        pageViews.add(createPageView(R.drawable.startup3));
        // The last page comes from a layout, not createPageView, because it holds both the
        // animated graphic and the handle.
        guideLastView = View.inflate(getApplicationContext(), R.layout.guide_last, null);
        biangView = (ImageView) guideLastView.findViewById(R.id.biang_biang);
        biangView.startAnimation(biangAnimation);
        pageViews.add(guideLastView);

        handleView = (ImageView) guideLastView.findViewById(R.id.handle_view);
        handleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The graphic's animation is stopped and the view hidden before the handle starts
                // moving.
                biangView.clearAnimation();
                biangView.setVisibility(View.GONE);

                // The offset is negative, so the handle moves up. Example: with a 1920 px screen,
                // a 200 px handle and 16 dp = 48 px, the offset is -(1720)/2 + 48 = -860 + 48 =
                // -812 px.
                slideViewUp(handleView, -(DisplayUtils.getCurrentDisplayMetrics().heightPixels - handleView.getMeasuredHeight()) / 2 + MiscUtils.dipToPx(16));
                // Removing the listener makes the tap one-shot, so the slide and the app entry
                // cannot start twice.
                handleView.setOnClickListener(null);
                // Block further paging while the guide is closing
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true consumes every touch. The listener is never removed, and
                        // the activity finishes soon after.
                        return true;
                    }
                });
            }
        });

        viewPager.setAdapter(new VerticalPagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages come from pageViews rather than being built here. destroyItem only
                // detaches them, so they can be added again later.
                View pageView = pageViews.get(position);
                container.addView(pageView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return pageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // An identity check is enough because instantiateItem returns the page view itself
                // as its key.
                return view == object;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void slideViewUp(View view, int offsetY) {
        // The animation moves only along Y, from 0 to offsetY. Fill-after keeps the handle at its
        // end position instead of snapping back.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, offsetY);
        anim.setFillAfter(true);
        anim.setDuration(600);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of this 600 ms slide is the only thing that triggers entry into the app.
                onSlideFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(anim);
    }

    private void onSlideFinished() {
        enterApp();
    }

    private View createPageView(int imageResId) {
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setImageResource(imageResId);
        // CENTER_CROP fills the whole page, cutting off image edges rather than leaving borders.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    private void enterApp() {
        // Both fades run for 1500 ms: the back image fades in while the pager fades out.
        ObjectAnimator.ofFloat(backImage, "alpha", 0, 1.0f).setDuration(1500).start();
        ObjectAnimator.ofFloat(viewPager, "alpha", 1.0f, 0).setDuration(1500).start();
        // The 2500 ms delay is longer than the 1500 ms fades, so the next screen opens only after
        // both fades have finished.
        AppRuntime.runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                final MyApplication app = MyApplication.getInstance();
                // Without an application instance nothing is started and the guide stays on
                // screen.
                if (app != null) {
                    String carType = app.getSettings().getSavedCarStyle();
                    // An empty saved car style opens the selection screen with the sfirst_login
                    // flag. Otherwise the main screen opens and the launch trigger runs.
                    if (MiscUtils.isEmpty(carType)) {
                        Intent chooseCarType = new Intent(GuideActivity1.this, SelectCarStyle.class);
                        chooseCarType.putExtra("sfirst_login", true);
                        GuideActivity1.this.startActivity(chooseCarType);
                    } else {
                        Intent main = new Intent(GuideActivity1.this, MainActivity.class);
                        GuideActivity1.this.startActivity(main);
                        MoonManager.getInstance().launchTrigger(GuideActivity1.this);
                    }
                    // Finishing removes the guide from the back stack.
                    GuideActivity1.this.finish();
                }
            }
        }, 2500);
    }

    @Override
    public String getStatName() {
        return "引导页面";
    }

    /**
     * Back is ignored, so the guide can only be left through the handle.
     */
    @Override
    public void onBackPressed() {
    }
}
