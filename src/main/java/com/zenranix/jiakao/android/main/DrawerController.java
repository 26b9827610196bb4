/*
 * Runs the left drawer's user center: it finds the drawer's views, wires their clicks, fills in
 * account, school, question bank and exam-score details, and loads a looping banner ad. The
 * constructor needs only views, but clicks and bus events use the activity and event bus supplied
 * by attach, so attach must follow construction. Login, logout and cancel events from the bus
 * finish actions that were waiting on a login and redraw the header. The settings object held in
 * userConfig is read and saved throughout, and destroy releases the ad view.
 */
package com.zenranix.jiakao.android.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.api.data.Gender;
import cn.mucang.android.account.data.AuthUser;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.ImageLoaderProvider;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.sdk.advert.ad.AdItemHandler;
import cn.mucang.android.sdk.advert.ad.AdListener;
import cn.mucang.android.sdk.advert.ad.AdManager;
import cn.mucang.android.sdk.advert.ad.AdOptions;
import cn.mucang.android.sdk.advert.ad.AdView;
import cn.mucang.android.synchronization.SyncManager;
import cn.mucang.android.user.activity.UserProfileActivity;

import com.zenranix.jiakao.android.More;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.SelectCarStyle;
import com.zenranix.jiakao.android.SyncActivity;
import com.zenranix.jiakao.android.VideoManagerActivity;
import com.zenranix.jiakao.android.core.AppUtils;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.LoginUtils;
import com.zenranix.jiakao.android.utils.ExamSyncUtils;
import com.zenranix.jiakao.android.vip.VipHelper;
import com.zenranix.jiakao.android.core.ui.common.CircleImageView;
import com.zenranix.jiakao.android.data.ExamRecord;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.event.common.LoginCanceledEvent;
import com.zenranix.jiakao.android.event.common.LoginEvent;
import com.zenranix.jiakao.android.event.common.LogoutEvent;
import com.zenranix.jiakao.android.event.common.UnregisterSelfEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

public class DrawerController implements View.OnClickListener {

    private Activity activity;
    private TextView tikuNameText;
    private View menuAdView;
    private FrameLayout adContent;
    private AdView adView;
    /**
     * Application settings object, fetched once. Gender, sync flag, first-login flag and car style
     * are written through it and saved.
     */
    private UserProfile userConfig;
    /**
     * Set when sync is requested while logged out. The next LoginEvent clears it and retries
     * startSync, now with a user. LoginCanceledEvent also clears it.
     */
    private boolean loginPending;
    /**
     * Set when the account row is tapped while logged out, so the next LoginEvent can open the
     * profile page.
     */
    private boolean pendingUserProfile;
    private View rootView;
    /**
     * Passed in by the caller rather than looked up in rootView. refreshUserInfo updates it
     * together with headerImage.
     */
    private CircleImageView avatarImage;
    private ImageView headerImage;
    private ImageView genderImage;
    private TextView nickNameText;
    private TextView nickNameSubText;
    private EventBus eventBus;


    /**
     * Resolves views and starts the ad request at once. activity and eventBus stay null until
     * attach, so clicks or events before then have no activity to use.
     */
    public DrawerController(View rootView, CircleImageView avatarImage) {
        this.rootView = rootView;
        this.avatarImage = avatarImage;
        userConfig = MyApplication.getInstance().getSettings();
        initViews();
    }

    /**
     * After registration the bus delivers LoginEvent, LogoutEvent, LoginCanceledEvent and
     * UnregisterSelfEvent to the matching onEvent methods. Registration ends only when
     * UnregisterSelfEvent arrives.
     */
    public void attach(Activity activity, EventBus eventBus) {
        this.activity = activity;
        this.eventBus = eventBus;
        eventBus.register(this);
    }

    private void initViews() {
        headerImage = (ImageView) rootView.findViewById(R.id.main_user_center_header_image);
        genderImage = (ImageView) rootView.findViewById(R.id.main_user_center_gender_image);
        nickNameText = (TextView) rootView.findViewById(R.id.main_user_center_nick_name);
        nickNameSubText = (TextView) rootView.findViewById(R.id.main_user_center_nick_name_sub_text);

        tikuNameText = (TextView) rootView.findViewById(R.id.menu_tiku_name);
        TextView tvDownloadVideo = (TextView) rootView.findViewById(R.id.main_user_center_download_subject_video);
        // The video row gets the management label only when both the kemu2 and kemu3 downloads are
        // marked done. Otherwise it keeps its layout text.
        if (MyApplication.getInstance().getSettings().isKemu2Downloaded()
                && userConfig.isKemu3Downloaded()) {
            tvDownloadVideo.setText("视频管理");
        }
        //menu ad
        menuAdView = rootView.findViewById(R.id.menu_ad_content);
        adContent = (FrameLayout) rootView.findViewById(R.id.ad_content);
        // Each of the six rows sends its clicks to onClick, which switches on the view id.
        rootView.findViewById(R.id.main_user_center_tiku).setOnClickListener(this);
        rootView.findViewById(R.id.main_user_center_account).setOnClickListener(this);
        rootView.findViewById(R.id.main_user_center_setting).setOnClickListener(this);
        rootView.findViewById(R.id.main_user_center_download_subject_video).setOnClickListener(this);
        rootView.findViewById(R.id.main_user_center_my_school).setOnClickListener(this);
        rootView.findViewById(R.id.main_user_center_sync_panel).setOnClickListener(this);
        updateSchoolName();
        // The container starts with the ad placeholder. menuAdView is shown or hidden later by the
        // load callbacks.
        loadAd5(126, adContent);
    }

    /**
     * Builds a looping AdView with a fixed scroll duration and aspect ratio, asks AdManager to
     * fill it, and puts it into the given container straight away. The listener shows menuAdView
     * only after items load, and hides it on an error or a dismiss.
     */
    private void loadAd5(int adId, ViewGroup adContentLayout) {
        AdOptions.Builder builder = new AdOptions.Builder(adId);
        builder.setAdItemScrollDurationMs(400);
        builder.setAspectRatio(6.404762f);
        adView = new AdView(AppRuntime.getContext());
        adView.setForeverLoop(true);
        AdManager.getInstance().loadAd(adView, builder.build(), new AdListener() {
            @Override
            public void onAdLoaded(List<AdItemHandler> adItemHandlers) {
                menuAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceiveError(Throwable throwable) {
                menuAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdDismiss() {
                menuAdView.setVisibility(View.GONE);
            }

            @Override
            public void onLeaveApp() {
            }
        });
        // Clearing the container first means a repeat call swaps the ad view instead of stacking a
        // second one.
        adContentLayout.removeAllViews();
        adContentLayout.addView(adView);
    }

    /**
     * The null check covers the case where no ad view was created.
     */
    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onClick(View view) {
        // Ids without a case fall through and do nothing. Each navigation case also logs an
        // analytics event.
        switch (view.getId()) {
            case R.id.main_user_center_account:
                // Logged out: start login and remember the request, so LoginEvent opens the
                // profile afterwards. Logged in: open it now.
                if (AccountManager.getInstance().getCurrentUser() == null) {
                    LoginUtils.login(activity);
                    pendingUserProfile = true;
                } else {
                    openUserProfile();
                }

                break;
            case R.id.main_user_center_tiku:
                startActivity(new Intent(AppRuntime.getContext(), SelectCarStyle.class));
                AppHelper.onEvent("侧滑个人中心-我的题库（切换题库）");
                break;
            case R.id.main_user_center_my_school:
                // Passes the saved school name so the city and school picker can start from the
                // current choice.
                AppUtils.startSelectCityWithSchool(activity, 1, userConfig.getSchoolName());
                AppHelper.onEvent("侧滑个人中心-我的驾校（切换驾校）");
                break;
            case R.id.main_user_center_sync_panel:
                startSync();
                AppHelper.onEvent("侧滑个人中心-同步");
                break;
            case R.id.main_user_center_download_subject_video:
                startActivity(new Intent(AppRuntime.getContext(), VideoManagerActivity.class));
                AppHelper.onEvent("侧滑个人中心-下载科二科三视频");
                break;
            case R.id.main_user_center_setting:
                startActivity(new Intent(AppRuntime.getContext(), More.class));
                AppHelper.onEvent("侧滑个人中心-设置");
                break;
        }
    }

    /**
     * Redraws the header from the current account: default images and a login prompt when logged
     * out, or avatar, gender icon, nickname and best exam score when logged in. Then it updates
     * the VIP badges and question-bank name, and optionally resets the sync flag and starts an
     * exam sync.
     */
    public void refreshUserInfo(boolean checkSync) {
        AuthUser authUser = AccountManager.getInstance().getCurrentUser();
        if (authUser == null) {
            headerImage.setImageResource(R.drawable.main_user_header_default);
            // The logged-out and logged-in branches swap padding between headerImage and
            // avatarImage. Each branch must set both, or the previous state's padding would
            // remain.
            headerImage.setPadding(0, 0, 0, 0);
            avatarImage.setPadding(1, 1, 1, 1);
            avatarImage.setImageResource(R.drawable.main_user_header_default);
            genderImage.setVisibility(View.GONE);
            nickNameText.setText("立即登录");
            setNickNameSubText("登录后可云端同步学习进度");
        } else {
            int padding = MiscUtils.dpToPx(2);
            headerImage.setPadding(padding, padding, padding, padding);
            avatarImage.setPadding(0, 0, 0, 0);
            ImageLoaderProvider.getImageLoader().displayImage(authUser.getAvatar(), headerImage);
            ImageLoaderProvider.getImageLoader().displayImage(authUser.getAvatar(), avatarImage);
            // Any gender other than Female, including an unset one, is stored and shown as male.
            if (authUser.getGender() == Gender.Female) {
                userConfig.setGender("女");
                genderImage.setImageResource(R.drawable.jiakao_grzx_girl);
            } else {
                userConfig.setGender("男");
                genderImage.setImageResource(R.drawable.jiakao_grzx_boy);
            }
            genderImage.setVisibility(View.VISIBLE);
            String nickName = authUser.getNickname();
            // Names longer than 8 characters are cut. A 10-character nickname becomes its first 8
            // characters followed by "...".
            if (nickName.length() > 8) {
                nickName = nickName.substring(0, 8) + "...";
            }
            nickNameText.setText(nickName);
            updateExamScore();
        }
        updateVipVisibility();
        // Persists the gender written above. The logged-out path has no changes to save here.
        userConfig.save();
        tikuNameText.setText(AppHelper.getCarStyle2().getStyleName());
        // The flag is cleared and saved before ExamSyncUtils.sync starts.
        if (checkSync) {
            userConfig.setSync(false);
            userConfig.save();
            ExamSyncUtils.sync();
        }
        // The download-video entry shows only when the stored car style is 0.
        if (userConfig.getCarStyle()
                == 0) {
            rootView.findViewById(R.id.sliding_menu_download_video).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.sliding_menu_download_video).setVisibility(View.GONE);
        }
    }

    private void setNickNameSubText(String text) {
        nickNameSubText.setText(text);
    }

    /**
     * Shows the best mock-exam score for the current subject. A missing record, or a result of 0
     * or less, gets the no-score message instead.
     */
    private void updateExamScore() {
        ExamRecord bestExamRecord = PracticeStore.getBestExamRecord(AppHelper.getKemuStyle2());
        if (bestExamRecord != null) {
            int result = bestExamRecord.getResult();
            if (result > 0) {
                setNickNameSubText("全真模拟考试" + result + "分");
                return;
            }
        }
        setNickNameSubText("还没有模拟考试成绩哦！");
    }

    /**
     * Both VIP badges show only when three things hold: a user is logged in, VIP step 2 is
     * finished, and at least 5 recent qualified results exist for the current car style. For
     * example, 4 results hide them.
     */
    public void updateVipVisibility() {
        if (AccountManager.getInstance().getCurrentUser() != null && userConfig.isVipStep2Finished()
                && VipHelper.getRecentQualifiedResults(userConfig.getCarStyle()).size() >= 5) {
            rootView.findViewById(R.id.main_user_center_vip_image).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.main_user_center_header_vip_image).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.main_user_center_vip_image).setVisibility(View.GONE);
            rootView.findViewById(R.id.main_user_center_header_vip_image).setVisibility(View.GONE);

        }
    }

    /**
     * Reads the school name from settings. setSchoolName below shows a given name without touching
     * settings.
     */
    public void updateSchoolName() {
        TextView tvSchoolName = (TextView) rootView.findViewById(R.id.main_user_center_school_name);
        tvSchoolName.setText(MyApplication.getInstance().getSettings().getSchoolName());
    }

    public void setSchoolName(String schoolName) {
        TextView tvSchoolName = (TextView) rootView.findViewById(R.id.main_user_center_school_name);
        tvSchoolName.setText(schoolName);
    }

    /**
     * Logged out: starts login and sets loginPending, so the LoginEvent handler calls this method
     * again. Logged in: opens the sync screen.
     */
    public void startSync() {
        if (AccountManager.getInstance().getCurrentUser() == null) {
            requestLogin();
        } else {
            startActivity(new Intent(activity, SyncActivity.class));
        }
    }

    private void openUserProfile() {
        UserProfileActivity.start(activity, null, null);
    }

    private void requestLogin() {
        loginPending = true;
        LoginUtils.login(activity);
    }

    private void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * Only one branch runs. A first login without a pending sync starts a full sync and clears the
     * first-login flag. Otherwise a pending sync is resumed, or else a pending profile request is
     * opened. In every case the header is then redrawn and an exam sync is started.
     */
    public void onEvent(LoginEvent eventArg) {
        if (MyApplication.getInstance().getSettings().isFirstLogin() && !loginPending) {
            SyncManager.getInstance().sync(activity);
            MyApplication.getInstance().getSettings().setFirstLogin(false);
            MyApplication.getInstance().getSettings().save();
        } else if (loginPending) {
            loginPending = false;
            startSync();
        } else if (pendingUserProfile) {
            pendingUserProfile = false;
            openUserProfile();
        }
        refreshUserInfo(true);
    }

    public void onEvent(LogoutEvent eventArg) {
        refreshUserInfo(false);
    }

    /**
     * Only loginPending is reset here. pendingUserProfile keeps its value.
     */
    public void onEvent(LoginCanceledEvent event) {
        loginPending = false;
    }

    /**
     * Ends the registration made in attach, so later bus events no longer reach this controller.
     */
    public void onEvent(UnregisterSelfEvent event) {
        eventBus.unregister(this);
    }
}
