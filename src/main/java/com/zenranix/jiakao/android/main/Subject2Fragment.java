/*
 * Builds the second-subject home screen: a list of study articles, a grid of lesson videos and a
 * grid of exam skills, each filled from bundled asset files chosen by the stored car-style index,
 * plus a rotating advert and a share footer. onCreateView inflates the scroll view that every
 * lookup searches, then initView wires listeners, sets section visibility, starts the advert and
 * finally loads data and attaches adapters. Taps on the grids and list open a web view activity
 * with an asset URL, or another activity, and record an analytics event. One receiver, registered
 * in onCreate and unregistered in onDestroy, refreshes the video grid on download changes and
 * redraws the skill grid on skill updates.
 */
package com.zenranix.jiakao.android.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.sdk.advert.ad.AdItemHandler;
import cn.mucang.android.sdk.advert.ad.AdListener;
import cn.mucang.android.sdk.advert.ad.AdManager;
import cn.mucang.android.sdk.advert.ad.AdOptions;
import cn.mucang.android.sdk.advert.ad.AdView;
import cn.mucang.android.synchronization.style.CarStyle;

import com.zenranix.jiakao.android.ExamSkillActivity;
import com.zenranix.jiakao.android.MyWebView;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.VideoListFragment;
import com.zenranix.jiakao.android.VideoManagerActivity;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.adapter.SubjectListAdapter;
import com.zenranix.jiakao.android.adapter.VideoGridAdapter;
import com.zenranix.jiakao.android.core.ui.CommonShareFooter;
import com.zenranix.jiakao.android.data.ExamSkill;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.VideoDownload;
import com.zenranix.jiakao.android.parser.ListParser;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.SubjectUtils;

import java.util.Collections;
import java.util.List;

/**
 * Acts as the item-click listener for all three scrolling widgets and, through onClick, as the
 * click listener for the fixed panels; the lists below are indexed by the position those callbacks
 * report.
 */
public class Subject2Fragment extends MainBaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Created in loadAd3 but only placed on screen once an advert loads; onDestroy releases it.
     */
    private AdView myHospitalAdView;
    private BogusListView boguslistView;
    private BogusGridView videoBogusGridView;
    private BogusGridView skillBogusGridView;
    private View sub2Thanks;
    /**
     * Rows of the article list; onItemClick reads each row's title and its "path" extra by
     * position.
     */
    private List<CommonListAdapter.ListItem> listItems;
    /**
     * Replaced wholesale by updateAdapter whenever a download-change broadcast arrives.
     */
    private List<VideoDownload> videoDownloads;
    private List<ExamSkill> skillItems;
    private SkillAdapter skillAdapter;
    private SubjectListAdapter subjectListAdapter;
    private VideoGridAdapter videoGridAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same receiver object is registered for a system broadcast here and for an in-app
        // broadcast below, and onDestroy removes it from both.
        getActivity().registerReceiver(receiver, new IntentFilter("cn.mucang.android.jiakao.ACTION_DOWNLOAD_CHANGED"));
        AppRuntime.getLocalBroadcastManager().registerReceiver(receiver,
                new IntentFilter("com.zenranix.jiakao.android.localpush.update_exam_skill_action"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The scroll view is kept in an inherited field because findViewById in this class
        // searches it; any lookup before this line has nothing to search.
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_subject2, null);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    /**
     * Order matters: views are looked up before listeners are set on them, and initData runs last
     * so its adapters attach to grids that already exist.
     */
    private void initView() {
        updateSubjectDescVisibility();
        boguslistView = (BogusListView) findViewById(R.id.subject2_list_view);
        boguslistView.setOnItemClickListener(this);

        videoBogusGridView = (BogusGridView) findViewById(R.id.gv_video);
        skillBogusGridView = (BogusGridView) findViewById(R.id.gv_skill);
        sub2Thanks = findViewById(R.id.sub2_thanks);
        videoBogusGridView.setOnItemClickListener(this);
        skillBogusGridView.setOnItemClickListener(this);
        // Five skill icons per row and two video tiles per row.
        skillBogusGridView.setNumColumns(5);
        videoBogusGridView.setNumColumns(2);
        setClickListeners();
        onLoadFinished();
        hideRulePanelIfNeeded();
        setupPlaceholder();
        setupShareFooter();
        loadAd3();
        initData();
    }

    /**
     * Shows or hides sections by car-style index. Index 0 only makes the skill section and its two
     * dividers visible and leaves the other panels as the layout declares them. Indexes 1 and 2
     * hide video, skill, news and dividers but keep the thanks entry. Index 3 and any other value
     * also hide the thanks entry.
     */
    @Override
    protected void updateSubjectDescVisibility() {
        // 0: car, 1/2: bus and truck, 3: motorcycle
        int carStyle = this.progress.getCarStyleIndex();
        if (carStyle == 0) {
            scrollView.findViewById(R.id.exam_skill).setVisibility(View.VISIBLE);
            scrollView.findViewById(R.id.line_below_skill).setVisibility(View.VISIBLE);
            scrollView.findViewById(R.id.line_above_top_news).setVisibility(View.VISIBLE);
        } else if (carStyle == 1 || carStyle == 2) {
            scrollView.findViewById(R.id.video_panel).setVisibility(View.GONE);
            scrollView.findViewById(R.id.exam_skill).setVisibility(View.GONE);
            scrollView.findViewById(R.id.top_news).setVisibility(View.GONE);
            scrollView.findViewById(R.id.line_below_skill).setVisibility(View.GONE);
            scrollView.findViewById(R.id.line_above_top_news).setVisibility(View.GONE);
        } else if (carStyle == 3) {
            scrollView.findViewById(R.id.video_panel).setVisibility(View.GONE);
            scrollView.findViewById(R.id.sub2_thanks).setVisibility(View.GONE);
            scrollView.findViewById(R.id.exam_skill).setVisibility(View.GONE);
            scrollView.findViewById(R.id.top_news).setVisibility(View.GONE);
            scrollView.findViewById(R.id.line_below_skill).setVisibility(View.GONE);
            scrollView.findViewById(R.id.line_above_top_news).setVisibility(View.GONE);
        } else {
            scrollView.findViewById(R.id.video_panel).setVisibility(View.GONE);
            scrollView.findViewById(R.id.sub2_thanks).setVisibility(View.GONE);
            scrollView.findViewById(R.id.exam_skill).setVisibility(View.GONE);
            scrollView.findViewById(R.id.top_news).setVisibility(View.GONE);
            scrollView.findViewById(R.id.line_below_skill).setVisibility(View.GONE);
            scrollView.findViewById(R.id.line_above_top_news).setVisibility(View.GONE);
        }
        // Repeated here so the rule panel stays correct whenever the base class calls this method
        // after a car-style change.
        hideRulePanelIfNeeded();
    }

    @Override
    protected void initViews() {

    }

    /**
     * Each of these clicks is routed to onClick by view id.
     */
    private void setClickListeners() {
        sub2Thanks.setOnClickListener(this);
        findViewById(R.id.video_panel).setOnClickListener(this);
        findViewById(R.id.ke_er_rule).setOnClickListener(this);
        findViewById(R.id.zi_xue_rule).setOnClickListener(this);
    }

    /**
     * Settings are re-read first because all three loaders branch on the car-style index; adapters
     * are built only after all three lists exist.
     */
    private void initData() {
        progress = MyApplication.getInstance().getSettings();
        skillItems = loadSkills();
        listItems = loadSubjectItems();
        videoDownloads = loadVideoDownloads();
        setupAdapters();
    }

    private void setupAdapters() {
        skillAdapter = new SkillAdapter(skillItems, 2);
        skillBogusGridView.setAdapter(skillAdapter);
        subjectListAdapter = new SubjectListAdapter(listItems);
        boguslistView.setAdapter(subjectListAdapter);
        videoGridAdapter = new VideoGridAdapter(SubjectUtils.VideoType.SUBJECT_TOW_VIDEO, videoDownloads);
        videoBogusGridView.setAdapter(videoGridAdapter);
    }

    /**
     * Picks the index file and its asset folder by car style, e.g. index 2 reads
     * data/subject_2_kehuo/subject_2.txt with paths relative to data/subject_2_kehuo/. Any index
     * other than 0 to 3 returns the immutable empty list, so the article list shows no rows.
     */
    private List<CommonListAdapter.ListItem> loadSubjectItems() {
        List<CommonListAdapter.ListItem> items = Collections.emptyList();
        int kemuStyle = progress.getCarStyleIndex();
        if (kemuStyle == 0) {
            items = ListParser.buildPathItems(
                    "data/subject_2_xiaoche/subject_2.txt",
                    "data/subject_2_xiaoche/"
            );
        } else if(kemuStyle == 1 || kemuStyle == 2) {
            items = ListParser.buildPathItems(
                    "data/subject_2_kehuo/subject_2.txt",
                    "data/subject_2_kehuo/"
            );
        } else if(kemuStyle == 3) {
            items = ListParser.buildPathItems(
                    "data/subject_2_moto/subject_2.txt",
                    "data/subject_2_moto/"
            );
        }
        return items;
    }

    /**
     * Videos exist only for the car style 0; every other style gets an empty list, which matches
     * the hidden video panel.
     */
    private List<VideoDownload> loadVideoDownloads() {
        List<VideoDownload> items = Collections.emptyList();
        if (progress.getCarStyleIndex() == 0) {
            items = VideoListFragment.loadVideos(SubjectUtils.VideoType.SUBJECT_TOW_VIDEO);
        }
        return items;
    }

    /**
     * Skills likewise load only for style 0, from the small-car skill index file.
     */
    private List<ExamSkill> loadSkills() {
        List<ExamSkill> items = Collections.emptyList();
        if (progress.getCarStyleIndex() == 0) {
            items = ListParser.buildTitleIconItems("data/subject_2_xiaoche/skill.txt");
        }
        return items;
    }

    /**
     * Indexes 0 to 2 leave the rule panel as the layout sets it; index 3 and above hide it.
     */
    private void hideRulePanelIfNeeded() {
        if (progress.getCarStyleIndex() > 2) {
            scrollView.findViewById(R.id.rule_panel).setVisibility(View.GONE);
        }
    }

    /**
     * The tip text is picked again each time the view is built; the four event names are handed to
     * the footer as one array, and the share id tags this screen's shares.
     */
    private void setupShareFooter() {
        ((TextView) scrollView.findViewById(R.id.share_tips)).setText(AppHelper.randomShareText());
        CommonShareFooter sharePanel = (CommonShareFooter) scrollView.findViewById(R.id.share_panel);
        sharePanel.setShareEvent(new String[]{"科目二首页分享微信", "科目二首页分享朋友圈", "科目二首页分享QQ", "科目二首页分享sina微博"});
        sharePanel.setShareId("kemu2");
    }

    private void setupPlaceholder() {

    }

    /**
     * Requests a looping advert for slot 102 with its page dots hidden and a 1000 ms scroll
     * between items. The view joins the layout only inside onAdLoaded, which first clears the
     * container; the dismiss, leave and error callbacks do nothing, so on failure the container
     * keeps whatever the layout put there.
     */
    private void loadAd3() {
        final AdOptions.Builder builder = new AdOptions.Builder(102);
        builder.setAdDotGone();
        builder.setAdItemScrollDurationMs(1000);
        myHospitalAdView = new AdView(getActivity());
        myHospitalAdView.setForeverLoop(true);
        AdManager.getInstance().loadAd(myHospitalAdView, builder.build(),
                new AdListener() {
                    @Override
                    public void onAdDismiss() {

                    }

                    @Override
                    public void onAdLoaded(List<AdItemHandler> adItemHandlers) {
                        LinearLayout adContainer = (LinearLayout) findViewById(R.id.toutiao_item);
                        adContainer.removeAllViews();
                        adContainer.addView(myHospitalAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }

                    @Override
                    public void onLeaveApp() {

                    }

                    @Override
                    public void onReceiveError(Throwable throwable) {

                    }
                }
        );
    }

    /**
     * Chooses its work by action string: a download change rebuilds the video list, while a skill
     * update only redraws the skill grid from its current data.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.mucang.android.jiakao.ACTION_DOWNLOAD_CHANGED".equals(action)) {
                updateAdapter();
            } else if ("com.zenranix.jiakao.android.localpush.update_exam_skill_action".equals(action)) {
                // The null check covers a broadcast that arrives after onCreate registers the
                // receiver but before setupAdapters has built the skill adapter.
                if (skillAdapter != null) {
                    skillAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Undoes both registrations made in onCreate; the advert view is destroyed only if loadAd3
     * created it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
        AppRuntime.getLocalBroadcastManager().unregisterReceiver(receiver);
        if (myHospitalAdView != null) {
            myHospitalAdView.destroy();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's resource id; every branch records an event named
        // through buildEventName.
        switch (view.getId()) {
            case R.id.zi_xue_rule:
                // 自学直考-规则
                AppHelper.onEvent(buildEventName("自学直考"));
                startSelfExam("2");
                break;
            case R.id.ke_er_rule:
                // 科二考规-规则
                long articleId = AppHelper.getCarStyle2() == CarStyle.XIAO_CHE ? 1025179L : 1060085L;
                AppHelper.openTopicDetailFromContext(getActivity(), articleId);
                AppHelper.onEvent(buildEventName("科二考规"));
                break;
            case R.id.video_panel:
                //视频管理
                startActivity(new Intent(getActivity(), VideoManagerActivity.class));
                AppHelper.onEvent(buildEventName("视频管理"));
                break;
            case R.id.sub2_thanks:
                // Opens the bundled thanks page in the web view with its title bar and progress
                // indicator turned off.
                Intent intent = new Intent(getActivity(), MyWebView.class);
                intent.putExtra("__intent_show_title__", false);
                intent.putExtra("__intent_title__", "特别鸣谢");//显示标题
                intent.putExtra("show_progress_", false);
                intent.putExtra("__intent_url__", "file:///android_asset/data/subject_2_xiaoche/tebiemingxie.html");//加载的html
                startActivity(intent);
                AppHelper.onEvent(buildEventName("特别鸣谢"));
                break;
            case R.id.xuyuan_image:
                openClub(351L);
                // 考前许愿
                AppHelper.onEvent(buildEventName("考前许愿"));
                break;
        }
    }

    @Override
    public String getStatName() {
        return "科目二";
    }

    /**
     * All lookups in this class go through the inflated scroll view, not the activity.
     */
    @Override
    protected View findViewById(int resId) {
        return scrollView.findViewById(resId);
    }


    /**
     * The branch is chosen by comparing the id argument with each widget's resource id. All
     * web-view launches share the base intent built first: title bar and progress hidden, subject
     * number 2.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtils.i("Kestrel", "clicked position is " + position);
        Intent intent = new Intent(getActivity(), MyWebView.class);
        intent.putExtra("__intent_show_title__", false);
        intent.putExtra("show_progress_", false);
        intent.putExtra("__subject__", 2);
        if (id == R.id.subject2_list_view) {
            // 科目二
            String filePath = String.valueOf(listItems.get(position).extras.get("path"));
            // A row whose path ends in 0.html opens the guidance page instead, so the intent built
            // above is never started on this path.
            if (filePath.endsWith("0.html")) {
                AppHelper.openGuidancePage(getActivity(), 2, "满分秘籍");
                // 首页-科目二-满分秘籍
                AppHelper.onEvent("驾考首页-科目二-满分秘籍");
            } else {
                intent.putExtra("__intent_title__", listItems.get(position).title);
                intent.putExtra("__with_video__", false);
                // Paths in the list are relative to the asset root, so they are prefixed with the
                // android_asset URL scheme.
                intent.putExtra("__intent_url__", "file:///android_asset/" + filePath);
                startActivity(intent);
                // 首页-科目二-科目二标题
                AppHelper.onEvent("驾考首页-科目二-" + listItems.get(position).title);
            }
        } else if (id == R.id.gv_video) {
            VideoDownload videoDownload = videoDownloads.get(position);
            // The logo array is read at the same position as the video list, so it needs at least
            // as many entries as there are videos.
            intent.putExtra("__video_logo_id__", VideoListFragment.videoLogoKeer[position]);
            intent.putExtra("__intent_title__", videoDownload.getTitle());//显示标题
            intent.putExtra("__video_key__", videoDownload.getKey());
            intent.putExtra("withVideo", true);
            // The local video file is the video directory for this subject plus the video key plus
            // .mp4, e.g. key k1 gives <dir>/k1.mp4.
            String path = SubjectUtils.getVideoFile(SubjectUtils.VideoType.SUBJECT_TOW_VIDEO) + "/" + videoDownload.getKey()
                    + ".mp4";
            if (MiscUtils.isNotEmpty(path)) {
                // Both branches load the asset page named after the video key from the small-car
                // folder; only this one also passes the video file path.
                String htmlPath = "data/subject_2_xiaoche/" + videoDownload.getKey()
                        + ".html";
                intent.putExtra("video_path", String.valueOf(path)); // 传递视频路径
                intent.putExtra("__intent_url__", "file:///android_asset/" + htmlPath);
            } else {
                intent.putExtra(
                        "__intent_url__",
                        "file:///android_asset/data/subject_2_xiaoche/"
                                + videoDownload.getKey() + ".html");
            }
            startActivity(intent);
            // 首页-科目二-科目二视频标题
            AppHelper.onEvent("驾考首页-科目二-" + videoDownloads.get(position).getTitle());
        } else if (id == R.id.gv_skill) {
            // A skill with a file name opens its asset page from data/skill; one without opens the
            // skill activity for subject 2 and clears the hot-point flag.
            ExamSkill skill = skillAdapter.getSkillItem(position);
            if (MiscUtils.isNotEmpty(skill.fileName)) {
                Intent skillIntent = new Intent(AppRuntime.getContext(), MyWebView.class);
                skillIntent.putExtra("__intent_show_title__", false);
                skillIntent.putExtra("__intent_title__", skill.title);//显示标题
                skillIntent.putExtra("show_progress_", false);//显示进度条
                skillIntent.putExtra("__content_overflow__", true);
                skillIntent.putExtra("__intent_url__", "file:///android_asset/data/skill/" + skill.fileName);
                (getActivity()).startActivity(skillIntent);
                // 首页-科目二-自学考试技巧-xxx
                AppHelper.onEvent("驾考首页-科目二-自学考试技巧-" + skill.title);
            } else {
                Intent skillIntent = new Intent(getActivity(), ExamSkillActivity.class);
                skillIntent.putExtra("kemu", 2);
                startActivity(skillIntent);
                markSkillHotPointRead();
                // 首页-科目二-自学考试技巧-考试技巧
                AppHelper.onEvent("驾考首页-科目二-自学考试技巧-考试技巧");
            }
        }
    }

    /**
     * Persists the cleared flag first, then redraws the grid so it reflects the new stored value.
     */
    private void markSkillHotPointRead() {
        setShowSkillHotPoint(false);
        skillAdapter.notifyDataSetChanged();
    }

    /**
     * Static, so it can be changed without a fragment instance; the value is stored under a fixed
     * group and key name.
     */
    public static void setShowSkillHotPoint(boolean showHotPoint) {
        MiscUtils.putBoolean("new_questions_first_login",
                "Subject2Controller.SHOW_SKILL_HOT_POINT_KEY", showHotPoint);
    }

    /**
     * Reloads the list, creates the adapter if none exists or feeds it the new list, then sets it
     * on the grid again to force a redraw. For non-car styles the reload yields an empty list, so
     * the grid stays empty.
     */
    private void updateAdapter() {
        videoDownloads = loadVideoDownloads();
        if (videoGridAdapter == null) {
            videoGridAdapter = new VideoGridAdapter(SubjectUtils.VideoType.SUBJECT_TOW_VIDEO, videoDownloads);
        } else {
            videoGridAdapter.update(videoDownloads);
        }
        videoBogusGridView.setAdapter(videoGridAdapter);
    }
}
