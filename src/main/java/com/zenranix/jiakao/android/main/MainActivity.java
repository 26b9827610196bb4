/*
 * The app's main screen. It holds five subject tabs that share one content container, plus a
 * sliding drawer, a pull-down view behind the content, a coach page overlay and a bottom toolbar
 * that can cover the content with other fragments. onCreate loads the persisted settings, starts
 * background work, wires the views and then shows the saved subject tab. One MainReceiver handles
 * both system and local broadcasts and forwards login, school, prediction and car style changes to
 * the settings, the drawer and the subject fragments. A private EventBus, shared with the drawer
 * controller, carries the login events.
 */
package com.zenranix.jiakao.android.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.data.AuthUser;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.config.BaseActivity;
import cn.mucang.android.core.config.StatNameProvider;
import cn.mucang.android.core.utils.ChannelUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.core.utils.StatisticsUtils;
import cn.mucang.android.download.client.DataCallback;
import cn.mucang.android.downloadmanager.gamecenter.GameCenterHelper;
import cn.mucang.android.jupiter.JupiterManager;
import cn.mucang.android.mars.student.manager.school.SchoolStore;
import cn.mucang.android.mars.student.manager.school.SchoolSyncManager;
import cn.mucang.android.mars.student.ui.fragment.CoachFragment;
import cn.mucang.android.mars.student.ui.launch.PageLauncher;
import cn.mucang.android.mars.student.ui.view.BindCoachView;
import cn.mucang.android.message.activity.MessageBoxFragment;
import cn.mucang.android.moon.MoonManager;
import cn.mucang.android.moon.entity.App;
import cn.mucang.android.moon.event.RunDaysEvent;
import cn.mucang.android.saturn.jiakao.SaturnJiakaoConfig;
import cn.mucang.android.synchronization.style.CarStyle;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.api.ApproveApi;
import com.zenranix.jiakao.android.controller.AdConfigManager;
import com.zenranix.jiakao.android.controller.ExamPredictController;
import com.zenranix.jiakao.android.core.data.SchoolData;
import com.zenranix.jiakao.android.core.ui.common.CircleImageView;
import com.zenranix.jiakao.android.data.ApproveResult;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.event.common.LoginCanceledEvent;
import com.zenranix.jiakao.android.event.common.LoginEvent;
import com.zenranix.jiakao.android.event.common.LogoutEvent;
import com.zenranix.jiakao.android.event.common.UnregisterSelfEvent;
import com.zenranix.jiakao.android.jupiter.subject.SubjectStatusStore;
import com.zenranix.jiakao.android.localpush.LocalPushAlarmScheduler;
import com.zenranix.jiakao.android.practice_statistics.PracticeStatisticsManager;
import com.zenranix.jiakao.android.service.KemuChangeMonitorService;
import com.zenranix.jiakao.android.service.VIPRemindService;
import com.zenranix.jiakao.android.ui.BottomToolBar;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.ExamSyncUtils;
import com.zenranix.jiakao.android.utils.PublicTestUpdater;
import com.zenranix.jiakao.android.utils.UserStatusHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Random;

/**
 * Supplies the statistics page name through getStatName and receives bottom toolbar clicks through
 * onTabSelected.
 */
public class MainActivity extends BaseActivity implements StatNameProvider, BottomToolBar.OnBottomToolBarClickListener {

    /**
     * Points to the live activity from onCreate until onDestroy clears it. It is null outside that
     * span.
     */
    public static MainActivity instance;

    /**
     * True until the first onResume finishes. It is cleared at the end of onResume.
     */
    private boolean             firstResume         = true;

    /**
     * The application-wide UserProfile. selectTab writes the kemu code, subject id and tab index
     * into it and saves it each time it switches fragments.
     */
    private UserProfile         settings;
    // Views
    private BehindView behindView;
    private BottomToolBar bottomToolBar;
    /**
     * This is the fragment_content container that every subject fragment replaces into. It is
     * package-private so that CloseBehindViewTask can reach it.
     */
    PullRefreshLayout pullRefreshLayout;
    private View headerButton;
    private Tab2View tab2View;

    private MainTitleView titleView;
    private BindCoachView bindCoachView;
    private View otherFragmentContent;

    private SlidingMenu slidingMenu;

    /**
     * Fragment for tab 0, created lazily by selectTab and reused afterwards.
     */
    private SubjectFragment finalTest;

    /**
     * Fragment for tab 1.
     */
    private Subject2Fragment finalTestPractise;

    /**
     * Fragment for tab 2.
     */
    private Subject3Fragment finalTestReal;

    /**
     * Fragment for tab 3. It is a second SubjectFragment instance that selectTab points at a
     * different subject id.
     */
    private SubjectFragment          matchFragment;

    /**
     * Fragment for tab 4.
     */
    private LicenseFragment          licenseFragment;

    private CoachFragment coachFragment;

    /**
     * The last fragment committed by selectTab. The scroll and pull listeners in initView call
     * into it, so selectTab must have set it before those listeners fire.
     */
    private MainBaseFragment         currentFragment;

    private MessageBoxFragment messageFragment;

    private DrawerController         drawerController;

    /**
     * Title type derived from the car style code by getTabIndex. It is separate from the subject
     * tab held in savedTabIndex.
     */
    private int                      tabIndex;

    /**
     * Subject tab restored from settings. initData caps it at 4.
     */
    private int                      savedTabIndex;

    private MainReceiver             receiver;

    /**
     * Double-back-to-exit flag. It is set by the first back press and cleared by unlockRunnable
     * after 2000 ms, or by onResume.
     */
    private boolean                  backPressed;

    /**
     * Set when the car style changes. The next onResume clears it and switches to tab 0.
     */
    private boolean pendingRefresh;

    /**
     * A private bus instance rather than a shared default one. initSlidingMenu hands it to
     * drawerController, and onDestroy detaches this activity from it through UnregisterSelfEvent.
     */
    private EventBus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // Attaching the application runtime comes first because later steps call AppRuntime
        // helpers.
        AppRuntime.attachApplication(MyApplication.getInstance());
        setContentView(R.layout.activity_main);

        // Order matters here. initData creates eventBus, which initView passes to the drawer
        // controller. initView finds pullRefreshLayout, which selectTab reads to set the top
        // margin.
        initData();
        initView();
        selectTab(savedTabIndex);
        initCoachFragment();
    }

    /**
     * Switches the content container to the fragment for tabIndex 0 to 4. Each case creates its
     * fragment on first use and returns early if that fragment is already added. An early return
     * leaves the settings untouched. Otherwise the case sets the top margin according to whether
     * the behind view is open, replaces the content, records currentFragment and writes fixed kemu
     * and subject values. Tabs 0 and 3 also refresh the approval state. An index outside 0 to 4
     * falls to default, which replaces nothing but still saves the index.
     */
    private void selectTab(int tabIndex) {
        switch (tabIndex) {
            case 0:
                if (finalTest == null) {
                    finalTest = new SubjectFragment();
                }
                if (finalTest.isAdded()) {
                    return;
                }
                // The new fragment starts with a top margin only when the pull-down view is
                // currently open, so its layout matches the visible header.
                finalTest.setTopMarginEnabled(pullRefreshLayout.isBehindViewOpen());
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, finalTest).commit();
                currentFragment = finalTest;
                // Tabs 0 and 3 share the SubjectFragment class and differ only in the kemu code
                // and subject id written here and below.
                settings.setKemuCode(100);
                settings.setSubjectId(201501041);
                SaturnJiakaoConfig.kemuIndex = 1;
                checkApproveState();
                break;
            case 1:
                if (finalTestPractise == null) {
                    finalTestPractise = new Subject2Fragment();
                }
                if (finalTestPractise.isAdded()) {
                    return;
                }
                finalTestPractise.setTopMarginEnabled(pullRefreshLayout.isBehindViewOpen());
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content,
                        finalTestPractise).commit();
                currentFragment = finalTestPractise;
                settings.setKemuCode(3000);
                SaturnJiakaoConfig.kemuIndex = 2;
                break;
            case 2:
                if (finalTestReal == null) {
                    finalTestReal = new Subject3Fragment();
                }
                if (finalTestReal.isAdded()) {
                    return;
                }
                finalTestReal.setTopMarginEnabled(pullRefreshLayout.isBehindViewOpen());
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, finalTestReal).commit();
                currentFragment = finalTestReal;
                settings.setKemuCode(4000);
                SaturnJiakaoConfig.kemuIndex = 3;
                break;
            case 3:
                if (matchFragment == null) {
                    matchFragment = new SubjectFragment();
                }
                if (matchFragment.isAdded()) {
                    return;
                }
                matchFragment.setTopMarginEnabled(pullRefreshLayout.isBehindViewOpen());
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, matchFragment).commit();
                // commit() only schedules the transaction, so setSubject runs on the fragment
                // before it is attached. The matching subject id is then written into settings.
                matchFragment.setSubject(201501042);
                currentFragment = matchFragment;
                settings.setKemuCode(200);
                settings.setSubjectId(201501042);
                SaturnJiakaoConfig.kemuIndex = 4;
                // Tab 3, like tab 0, re-checks approval for its subject. Tabs 1, 2 and 4 skip this
                // check.
                checkApproveState();
                break;
            case 4:
                if (licenseFragment == null) {
                    licenseFragment = new LicenseFragment();
                }
                if (licenseFragment.isAdded()) {
                    return;
                }
                licenseFragment.setTopMarginEnabled(pullRefreshLayout.isBehindViewOpen());
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, licenseFragment).commit();
                currentFragment = licenseFragment;
                settings.setKemuCode(5000);
                break;
            default:
                break;
        }
        // Reached only when a fragment was newly shown or the index matched no case. The index is
        // persisted so that the next launch restores this tab.
        settings.setTabIndex(tabIndex);
        settings.save();
    }

    /**
     * With a submitted approval, the status is refreshed through AppHelper. Otherwise the
     * application's cached approval result is cleared to null.
     */
    private void checkApproveState() {
        if (settings.isApproveSubmitted()) {
            AppHelper.refreshApproveStatus();
        } else {
            MyApplication.getInstance().setApproveResult(null);
        }
    }

    /**
     * Loads the settings and the saved tab before any view exists. For example, a stored tab of 7
     * becomes 4, while 2 stays 2. It then starts the non-UI setup in init.
     */
    private void initData() {
        settings = MyApplication.getInstance().getSettings();
        savedTabIndex = settings.getTabIndex();
        if (savedTabIndex > 4) {
            savedTabIndex = 4;
        }
        tabIndex = getTabIndex();
        init();
    }

    /**
     * Creates and registers the event bus, registers the broadcast receivers, seeds the
     * new-question count, refreshes user status and starts the two background services and the
     * local push alarm.
     */
    private void init() {
        eventBus = new EventBus();
        eventBus.register(this);
        registerReceivers();
        initNewQuestionsCount();
        UserStatusHelper.refreshUserStatus();
        PublicTestUpdater.clearPublicTestApk();

        // Moon is started only when the launch count is above 1, so a first launch skips it. Once
        // its app list arrives, the callback checks the launch trigger for a run-days event.
        if (AppRuntime.getLaunchCount() > 1) {
            MoonManager.getInstance().start(new DataCallback<List<App>>() {
                @Override
                public void onReceivedValue(List<App> list) {
                    MoonManager.getInstance().checkForLaunchTrigger(
                            MainActivity.this,
                            new RunDaysEvent("moon1"));
                }
            });
        }
        GameCenterHelper.init();
        startService(new Intent(this, VIPRemindService.class));

        LocalPushAlarmScheduler.scheduleAlarm(this);
        startService(new Intent(this, KemuChangeMonitorService.class));
    }

    /**
     * initSlidingMenu runs first because it creates drawerController and otherFragmentContent,
     * which the listeners below and onTabSelected use.
     */
    private void initView() {
        initSlidingMenu();
        initFeedbackButton();
        tab2View = (Tab2View) findViewById(R.id.tab2_view);
        pullRefreshLayout = (PullRefreshLayout) findViewById(R.id.fragment_content);
        titleView = (MainTitleView) findViewById(R.id.main_title_view);
        bottomToolBar = (BottomToolBar) findViewById(R.id.bottom_tool_bar);
        bottomToolBar.setOnBottomToolBarClickListener(this);
        bottomToolBar.updateBaojiaRedPoint();
        bottomToolBar.updateShequRedPoint();

        titleView.setTypeAndSelection(tabIndex, savedTabIndex);
        behindView = (BehindView) findViewById(R.id.behind_view);

        tab2View.setOnTabClickListener(new Tab2View.OnTabClickListener() {
            @Override
            public void onLeftTabSelected() {
                hideCoachFragment();
            }

            @Override
            public void onRightTabSelected() {
                showCoachFragment();
            }
        });

        // The content fragment moves half as far as the behind view. For example, a pull of 100 px
        // shifts the fragment's margin by 50 and scrolls the behind view by 100. The isAdded check
        // skips a fragment whose replace transaction has not run yet.
        pullRefreshLayout.setOnScrollListener(new PullRefreshLayout.OnScrollListener() {
            @Override
            public void onScrolled(int currentDistance) {
                if (currentFragment.isAdded()) {
                    currentFragment.adjustTopMargin(currentDistance / 2);
                    behindView.scrollBehind(currentDistance);
                }
            }
        });

        // The subject description arrow gets false while the behind view is shown and true once it
        // is hidden again.
        pullRefreshLayout.setBehindViewPullListener(new PullRefreshLayout.OnBehindViewPullListener() {
            @Override
            public void onShow() {
                currentFragment.updateSubjectDescArrow(false);
            }

            @Override
            public void onHide() {
                currentFragment.updateSubjectDescArrow(true);
            }
        });

        // Choosing a subject in the title view goes straight to selectTab with that index.
        titleView.setOnSubjectClickListener(new MainTitleView.OnSubjectClickListener() {

            @Override
            public void onSubjectClick(int subject) {
                selectTab(subject);
            }
        });

        headerButton = findViewById(R.id.main_header_btn);
        headerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingMenu.showMenu();
            }
        });

        // The message box fragment is added once into its own container and is separate from the
        // subject content.
        messageFragment = new MessageBoxFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.main_message_box, messageFragment).commit();

        bindCoachView = (BindCoachView) findViewById(R.id.bind_coach_view);
        bindCoachView.attachActivity(this);
        // A school picked in the coach binding view is copied into six settings fields and saved.
        // The school code is parsed as an int and becomes -1 if it cannot be parsed. The drawer's
        // school label is updated last.
        bindCoachView.setOnSchoolChangedListener(new BindCoachView.OnSchoolChangedListener() {
            @Override
            public void onSchoolChanged(SchoolData data) {
                MyApplication.getInstance().getSettings().setSchoolName(data.schoolName);
                MyApplication.getInstance().getSettings().setProvinceAndCity(data.provinceName, data.cityName);
                MyApplication.getInstance().getSettings().setCityCode(data.cityCode);
                MyApplication.getInstance().getSettings().setSchoolCode(MiscUtils.parseInt(data.schoolCode, -1));
                MyApplication.getInstance().getSettings().setSchoolId(data.schoolId);
                MyApplication.getInstance().getSettings().save();
                drawerController.setSchoolName(data.schoolName);
            }
        });

        // Keeps pullRefreshLayout's idea of how far it can pull in step with the behind view's
        // measured height.
        behindView.setOnSizeChangedListener(new BehindView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int height) {
                pullRefreshLayout.setBehindViewHeight(height);
            }
        });
    }

    /**
     * Maps the settings car style code to the title type. Code 0 gives 0, codes 1 and 2 give 1,
     * code 3 gives 2, and any other code, including negatives, gives 3.
     */
    private int getTabIndex() {
        int index;
        switch (settings.getCarStyleCode()) {
            case 0:
                index = 0;
                break;
            case 1:
            case 2:
                index = 1;
                break;
            case 3:
                index = 2;
                break;
            default:
                index = 3;

        }
        return index;
    }

    /**
     * Builds the drawer and its controller and registers a listener for when the drawer opens.
     * Dragging from the content area is off at first, and the coach page listener changes that
     * later.
     */
    protected void initSlidingMenu() {
        otherFragmentContent = findViewById(R.id.main_other_fragment_content);

        // If a toolbar fragment is covering the content when the drawer opens, then 50 ms later
        // this returns to toolbar tab 3 and clicks the real_main_baodian button, so the drawer
        // sits over the main content.
        SlidingMenu.OnOpenedListener slidingMenuOpenedListener = new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                if (otherFragmentContent.getVisibility() == View.VISIBLE) {
                    AppRuntime.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onTabSelected(3);
                            final View tabView = bottomToolBar.findViewById(R.id.real_main_baodian);
                            tabView.performClick();
                        }
                    }, 50);
                }
            }
        };
        slidingMenu = new SlidingMenuBuilder(this)
                .createSlidingMenu();
        slidingMenu.setBackgroundResource(R.color.white);
        View slidingMenuView = findViewById(R.id.sliding_menu_root);
        CircleImageView headerImage = (CircleImageView) findViewById(R.id.main_header_btn);
        drawerController = new DrawerController(slidingMenuView, headerImage);
        // The controller receives the same event bus that init created, so login and logout events
        // posted by MainReceiver reach it.
        drawerController.attach(this, eventBus);
        drawerController.refreshUserInfo(false);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setOnOpenedListener(slidingMenuOpenedListener);
    }

    /**
     * Sets pendingRefresh so that the next onResume moves to tab 0. The title is reset to
     * selection 0 and the behind view is reset. If tab 0 is already showing, its views are rebuilt
     * in place. An open drawer is closed.
     */
    private void refreshAfterCarStyleChange() {
        pendingRefresh = true;
        tabIndex = getTabIndex();
        titleView.setTypeAndSelection(tabIndex, 0);
        pullRefreshLayout.resetBehindView();
        if (currentFragment == finalTest) {
            currentFragment.scrollToBottom();
            currentFragment.updateSubjectDescVisibility();
            currentFragment.initViews();
        }
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        }

    }

    /**
     * One instance is registered both with the system and with the local broadcast manager.
     * onReceive branches on the action string, so every action from either source lands here.
     */
    private class MainReceiver extends BroadcastReceiver {
        final String reasonExtra = "reason";

        final String homeKeyValue = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Finishes the activity only when the boolean extra is true. A missing extra counts as
            // false.
            if ("close_my_self_action_".equals(action)) {
                boolean closeMySelf = intent.getBooleanExtra("close_my_self", false);
                if (closeMySelf) {
                    finish();
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Once the network is available again, pending exam and error records are synced
                // and practice statistics are uploaded.
                if (MiscUtils.isNetworkAvailable()) {
                    ExamSyncUtils.syncExamRecords();
                    ExamSyncUtils.syncErrorRecords();
                    PracticeStatisticsManager.getInstance().uploadStatistics();
                }
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                // A close-system-dialogs broadcast whose reason is "homekey" counts as a Home
                // press. A missing or empty reason is ignored.
                String reason = intent.getStringExtra(reasonExtra);
                if (MiscUtils.isNotEmpty(reason)) {
                    if (homeKeyValue.equals(reason)) {
                        onHomeKeyPressed();
                    }
                }
            } else if ("com.zenranix.jiakao.android.core.ACTION_DRIVE_SCHOOL_CHANGED".equals(action)) {
                // Reads the school parcel, saves the school through AppHelper, updates the drawer
                // label and refreshes the coach binding view.
                SchoolData schoolData = (SchoolData) intent.getParcelableExtra("school");
                AppHelper.saveSchoolFromIntent(intent);
                drawerController.setSchoolName(schoolData.schoolName);
                bindCoachView.refresh();
            } else if ("cn.mucang.android.account.ACTION_LOGINED".equals(action)) {
                // LoginEvent is posted before the user is checked, so bus listeners hear about
                // every login. Profile syncing follows only when a current user exists. Approval
                // status is refreshed either way.
                eventBus.post(new LoginEvent());
                AuthUser user = AccountManager.getInstance().getCurrentUser();
                if (user != null) {
                    syncDriveSchool();

                    MyApplication.getInstance().getSettings().setNickname(user.getNickname());
                    MyApplication.getInstance().getSettings().save();
                    JupiterManager.getInstance().setAuthToken(user.getAuthToken());
                    ExamSyncUtils.syncExamRecords();
                }
                AppHelper.refreshApproveStatus();
            } else if ("cn.mucang.android.account.ACTION_LOGOUT".equals(action)) {
                // Logout posts LogoutEvent, clears the four approval fields in settings and
                // redraws the VIP button on whichever of the two SubjectFragment instances exist.
                eventBus.post(new LogoutEvent());
                settings.setApproved(false);
                settings.setApproveSubmitted(false);
                settings.setApproveName("");
                settings.setApproveIdNumber("");
                if (finalTest != null) {
                    finalTest.updateVipButton();
                }
                if (matchFragment != null) {
                    matchFragment.updateVipButton();
                }
            } else if ("cn.mucang.android.account.ACTION_LOGIN_CANCELED".equals(action)) {
                eventBus.post(new LoginCanceledEvent());
            } else if ("action_get_vip_successful".equals(action)) {
                drawerController.updateVipVisibility();
            } else if ("com.jiakao.action.UPDATE_PREDICT".equals(action)) {
                // Computes a predicted score. Exam mode uses the current exam score from the
                // extra, which is 0 if absent. Practice mode predicts from practice data. Any
                // other or missing type leaves the score at 0, and that 0 is still passed to
                // updateSubjectScore.
                ExamPredictController.PredictType predictType =
                        (ExamPredictController.PredictType) intent.getSerializableExtra("com.jiakao.extra.PREDICT_TYPE");
                CarStyle carStyle = AppHelper.getCarStyle2();
                KemuStyle kemuStyle = AppHelper.getKemuStyle2();
                int score = 0;
                if (predictType == ExamPredictController.PredictType.Exam) {
                    int currentExamScore = intent.getIntExtra("com.jiakao.extra.CURRENT_EXAM_SCORE", 0);
                    score = ExamPredictController.getInstance().predictByExam(carStyle, kemuStyle, currentExamScore);
                } else if (predictType == ExamPredictController.PredictType.Practice) {
                    score = ExamPredictController.getInstance().predictByPractice(carStyle, kemuStyle);
                }
                updateSubjectScore(kemuStyle, score);
            } else if ("com.zenranix,jiakao.android.ACTION.CAR_STYLE_CHANGED".equals(action)) {
                // A car style change discards approval state, starts a background re-fetch through
                // syncApproveResult and then resets the screen through refreshAfterCarStyleChange.
                settings.setApproveSubmitted(false);
                MyApplication.getInstance().setApproveResult(null);
                syncApproveResult();
                refreshAfterCarStyleChange();
            }

        }
    }

    /**
     * On the first run the marker lookup returns -1, so the marker is stored as 2 and a random
     * new-question count from 1 to 15 is saved. nextInt(15) yields 0 to 14, and 1 is added. Later
     * runs find the marker and change nothing.
     */
    private boolean initNewQuestionsCount() {
        int randomCount = 0;
        if (MiscUtils.getIntValue("new_questions_first_login",
                "20150409", -1) == -1) {
            MiscUtils.putIntValue("new_questions_first_login", "20150409", 2);
            randomCount = (new Random()).nextInt(15) + 1;
            MyApplication.getInstance().getSettings().setNewQuestionCount(randomCount);
        }
        return false;
    }

    /**
     * The same receiver goes on two channels: a system filter through registerReceiver and
     * app-internal actions through the local broadcast manager. onDestroy unregisters it from
     * both.
     */
    private void registerReceivers() {
        receiver = new MainReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction("android.intent.action.INPUT_METHOD_CHANGED");
        registerReceiver(receiver, filter);

        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("close_my_self_action_");
        localFilter.addAction("com.zenranix.jiakao.android.core.ACTION_DRIVE_SCHOOL_CHANGED");
        localFilter.addAction("cn.mucang.android.account.ACTION_LOGINED");
        localFilter.addAction("cn.mucang.android.account.ACTION_LOGOUT");
        localFilter.addAction("cn.mucang.android.account.ACTION_LOGIN_CANCELED");
        localFilter.addAction("cn.mucang.android.account.ACTION_VERIFIED");
        localFilter.addAction("action_get_vip_successful");
        localFilter.addAction("com.jiakao.action.UPDATE_PREDICT");
        localFilter.addAction("com.zenranix,jiakao.android.ACTION.CAR_STYLE_CHANGED");
        AppRuntime.getLocalBroadcastManager().registerReceiver(receiver, localFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen cancels any half-finished double-back exit.
        backPressed = false;
        if (firstResume) {
        }

        refreshBottomBar();
        drawerController.refreshUserInfo(false);
        // Consumes the flag set by refreshAfterCarStyleChange. The switch to tab 0 is done here on
        // resume.
        if (pendingRefresh) {
            pendingRefresh = false;
            selectTab(0);
        }
        firstResume = false;

        bindCoachView.onResume();
    }

    public void refreshBottomBar() {
        bottomToolBar.updateBaibaoxiangBadge();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Syncs subject status, detaches the receiver from both channels and from the event bus, saves
     * settings, and releases the ad config, the toolbar fragments, the coach view and the drawer.
     * instance is cleared before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        SubjectStatusStore.syncStatusOnExit();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // With greenrobot EventBus's default posting-thread delivery, onEvent runs right here and
        // unregisters this activity from the bus.
        eventBus.post(new UnregisterSelfEvent());
        AppRuntime.getLocalBroadcastManager().unregisterReceiver(receiver);

        MyApplication.getInstance().getSettings().save();
        AdConfigManager.destroy();

        MainFragmentSwitcher.getInstance().release(getSupportFragmentManager());

        bindCoachView.onDestroy();
        drawerController.destroy();

        instance = null;

        super.onDestroy();
    }

    /**
     * Looks at the two most recent running tasks. It logs a statistics event once if either task's
     * base activity belongs to this app's package.
     */
    public void onHomeKeyPressed() {
        ActivityManager am = (ActivityManager) AppRuntime.getContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(2);
        for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTasks) {
            if (AppRuntime.getContext().getPackageName()
                    .equals(runningTaskInfo.baseActivity.getPackageName())) {
                StatisticsUtils.onEvent(getApplicationContext(), "按Hone键退出程序", "按Hone键退出程序");
                break;
            }
        }
    }

    /**
     * KEMU_1 and KEMU_CERTIFICATE scores go to the tab 0 fragment, and KEMU_4 scores go to the tab
     * 3 fragment. Other kemu styles and fragments not yet created are ignored.
     */
    public void updateSubjectScore(KemuStyle kemuStyle, int prediction) {
        if (kemuStyle == KemuStyle.KEMU_1 || kemuStyle == KemuStyle.KEMU_CERTIFICATE) {
            if (finalTest != null) {
                finalTest.showPredictScore(prediction);
            }
        } else if (kemuStyle == KemuStyle.KEMU_4) {
            if (matchFragment != null) {
                matchFragment.showPredictScore(prediction);
            }
        }
    }

    /**
     * Reached through the activity's own bus in onDestroy, after which no further bus events are
     * delivered here.
     */
    public void onEvent(UnregisterSelfEvent event) {
        eventBus.unregister(this);
    }

    /**
     * Posted 2000 ms after the first back press. It ends the window in which a second press exits.
     */
    private Runnable unlockRunnable = new Runnable() {
        @Override
        public void run() {
            backPressed = false;
        }
    };


    /**
     * Back closes an open drawer first, then an open behind view, and only then starts the
     * double-press exit. For example, a press at 0 s shows the toast, and a second press at 1.5 s
     * finishes the activity. A second press at 2.5 s just shows the toast again. Other keys go to
     * the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.showContent();
                return true;
            }
            if (pullRefreshLayout.isBehindViewOpen()) {
                pullRefreshLayout.closeBehindView();
                return true;
            }
            if (!backPressed) {
                backPressed = true;
                MiscUtils.showToast("再按一次退出程序");
                AppRuntime.postDelayed(unlockRunnable, 2000);
            } else {
                finish();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Request 1 only saves the chosen school. Request 2 also opens that school's page when its id
     * is positive, reading the id and name back from the profile that was just saved.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                AppHelper.saveSchoolFromIntent(data);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                AppHelper.saveSchoolFromIntent(data);
                SchoolData schoolData = (SchoolData) data.getParcelableExtra("school");
                if (schoolData.schoolId > 0) {
                    UserProfile userProfile = MyApplication.getInstance().getSettings();
                    PageLauncher.showSchool(this, userProfile.getSchoolId(), userProfile.getSchoolName());
                }
            }
        }
    }

    /**
     * Builds a SchoolData from the profile, turning the int school code into a string, then stores
     * it, syncs it with the flag set to true and refreshes the coach binding view.
     */
    private void syncDriveSchool() {
        UserProfile userProfile = MyApplication.getInstance().getSettings();
        SchoolData schoolData = new SchoolData(userProfile.getProvinceName(),
                userProfile.getCityName(),
                userProfile.getCityCode(),
                userProfile.getSchoolName(),
                userProfile.getSchoolCode() + "",
                userProfile.getSchoolId());
        SchoolStore.save(schoolData);
        SchoolSyncManager.sync(schoolData.schoolId, true);
        bindCoachView.refresh();
    }

    /**
     * The feedback button is shown and wired only when the channel is exactly "gongce". Otherwise
     * it keeps its layout visibility.
     */
    private void initFeedbackButton() {
        String channel = ChannelUtils.getChannel();
        if ("gongce".equals(channel)) {
            findViewById(R.id.public_test_feedback_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.public_test_feedback_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.openFeedback();
                    AppHelper.onEvent("首页公测");
                }
            });
        }
    }

    /**
     * Opens the pull-down view so the subject choices appear, and records the statistics event.
     */
    public void onSubjectSwitched() {
        pullRefreshLayout.openBehindView();
        AppHelper.onEvent("通过点击-科目切换");
    }

    /**
     * Toolbar tab 3 is the main content: the overlay is hidden and the drawer can slide. Any other
     * tab shows its fragment in the overlay container, makes the container visible 50 ms later and
     * disables drawer sliding.
     */
    @Override
    public void onTabSelected(int tabIndex) {
        if (tabIndex == 3) {
            otherFragmentContent.setVisibility(View.GONE);
            slidingMenu.setSlidingEnabled(true);
        } else {
            MainFragmentSwitcher.getInstance().showFragment(
                    getSupportFragmentManager(), R.id.main_other_fragment_content, tabIndex);

            AppRuntime.postDelayed(new Runnable() {
                @Override
                public void run() {
                    otherFragmentContent.setVisibility(View.VISIBLE);
                }
            }, 50);
            slidingMenu.setSlidingEnabled(false);
        }
    }

    /**
     * Runs on a background executor and stops early when there is no logged-in user or no
     * application. The request uses the user's token, the current car and kemu styles and the
     * stored approval extra.
     */
    private void syncApproveResult() {
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                AuthUser user = AccountManager.getInstance().getCurrentUser();
                if (user == null) {
                    return;
                }
                MyApplication application = MyApplication.getInstance();
                if (application == null) {
                    return;
                }


                UserProfile userProfile = application.getSettings();
                ApproveApi approveApi = new ApproveApi();
                final ApproveResult approveResult = approveApi.requestApproveResult(
                        user.getAuthToken(),
                        AppHelper.getCarStyle2().getCarStyle(),
                        AppHelper.getKemuStyle2().getKemuStyle(),
                        userProfile.getApproveExtra());
                // Only a non-null result updates the submitted flag, and the VIP buttons are
                // redrawn on the UI thread because they are views. The result is stored on the
                // application even when it is null.
                if (approveResult != null) {
                    userProfile.setApproveSubmitted(approveResult.submit);
                    AppRuntime.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalTest != null) {
                                finalTest.updateVipButton();
                            }
                            if (matchFragment != null) {
                                matchFragment.updateVipButton();
                            }
                        }
                    });
                }
                application.setApproveResult(approveResult);
            }
        });
    }

    @Override
    public String getStatName() {
        return "主界面";
    }

    /**
     * The page listener lets the drawer open from anywhere on coach page 0, but only from the edge
     * on later pages. The fragment is added only when none with the "coach_fragment" tag exists,
     * and the transaction is committed either way.
     */
    private void initCoachFragment() {
        coachFragment = new CoachFragment();
        coachFragment.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                        break;
                    default:
                        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();

        if (getSupportFragmentManager().findFragmentByTag("coach_fragment") == null) {
            trans.add(R.id.coach_content, coachFragment, "coach_fragment");
        }

        trans.commit();
    }

    /**
     * Hides the coach fragment, marks it as not visible to the user and then collapses its
     * container.
     */
    private void hideCoachFragment() {
        if (coachFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.hide(coachFragment);
            trans.commit();
            coachFragment.setUserVisibleHint(false);
        }
        findViewById(R.id.coach_content).setVisibility(View.GONE);
    }

    /**
     * Makes the container visible before the transaction so the fragment has a visible host. It
     * adds the fragment if no tagged one exists, shows it, marks it visible to the user and
     * records the event.
     */
    private void showCoachFragment() {
        findViewById(R.id.coach_content).setVisibility(View.VISIBLE);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("coach_fragment");
        if (fragment == null) {
            trans.add(R.id.coach_content, coachFragment, "coach_fragment");
            trans.show(coachFragment);
        } else {
            trans.show(coachFragment);
        }
        trans.commit();
        if (coachFragment != null) {
            coachFragment.setUserVisibleHint(true);
        }
        AppHelper.onEvent("首页-教练");
    }

    /**
     * Runnable that closes the given activity's behind view when run. It holds a strong reference
     * to that activity until it is dropped.
     */
    static class CloseBehindViewTask implements Runnable {
        MainActivity activity;

        CloseBehindViewTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            this.activity.pullRefreshLayout.closeBehindView();
        }
    }
}
