/*
 * Builds the subject-three home screen inside a scroll view: a list of subject pages, a
 * five-column skill grid, a two-column video grid, an ad slot, a share footer and several tappable
 * entries. onCreateView inflates the layout, then onViewCreated runs initView, which sets section
 * visibility by car type, binds listeners, loads the ad and fills the three adapters from asset
 * data chosen by car type. A receiver registered in onCreate and removed in onDestroy reloads the
 * video grid when downloads change and redraws the skill grid when skills are updated. Taps go
 * through onItemClick and onClick to web pages, other activities and analytics events.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.mucang.android.core.config.CoreConfig;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.sdk.advert.ad.AdItemHandler;
import cn.mucang.android.sdk.advert.ad.AdListener;
import cn.mucang.android.sdk.advert.ad.AdManager;
import cn.mucang.android.sdk.advert.ad.AdOptions;
import cn.mucang.android.sdk.advert.ad.AdView;
import cn.mucang.android.synchronization.style.CarStyle;

import com.zenranix.jiakao.android.LightVoiceActivity;
import com.zenranix.jiakao.android.MyWebView;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.VideoListFragment;
import com.zenranix.jiakao.android.VideoManagerActivity;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.adapter.SubjectListAdapter;
import com.zenranix.jiakao.android.adapter.VideoGridAdapter;
import com.zenranix.jiakao.android.core.ui.CommonShareFooter;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.VideoDownload;
import com.zenranix.jiakao.android.data.ExamSkill;
import com.zenranix.jiakao.android.parser.ListParser;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.SubjectUtils;

import java.util.Collections;
import java.util.List;

public class Subject3Fragment extends MainBaseFragment implements AdapterView.OnItemClickListener {
    private SubjectListAdapter subjectListAdapter;
    private SkillAdapter skillAdapter;
    private VideoGridAdapter videoAdapter;

    private AdView adView;
    private BogusListView subjectListView;
    private BogusGridView skillGrid;
    private BogusGridView videoGrid;
    private TextView videoDownloadText;
    private List<ExamSkill> skillList;
    private List<CommonListAdapter.ListItem> dataList;
    private List<VideoDownload> videoList;
    /**
     * One receiver serves two sources, the activity-level broadcast for download changes and the
     * local broadcast for skill updates. It tells them apart by the action string.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.mucang.android.jiakao.ACTION_DOWNLOAD_CHANGED".equals(action)) {
                // Reloads the video list from scratch, so the grid reflects downloads added or
                // removed since the last load.
                updateAdapter();
            } else if ("com.zenranix.jiakao.android.localpush.update_exam_skill_action".equals(action)) {
                // The receiver is registered in onCreate, before initView has created the adapter,
                // so an early skill broadcast would otherwise hit a null adapter.
                if (skillAdapter != null) {
                    skillAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration is split to match the senders: the download action is received through the
        // activity, and the skill action through the local broadcast manager. onDestroy must
        // unregister from both.
        getActivity().registerReceiver(receiver, new IntentFilter("cn.mucang.android.jiakao.ACTION_DOWNLOAD_CHANGED"));
        CoreConfig.getLocalBroadcastManager().registerReceiver(receiver, new IntentFilter("com.zenranix.jiakao.android.localpush.update_exam_skill_action"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in scrollView because the findViewById override below searches
        // only inside it.
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_subject3, null);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    /**
     * Runs from onViewCreated, after onCreateView has set scrollView; every lookup here depends on
     * it. updateSubjectDescVisibility comes first so hidden sections are gone before content is
     * bound.
     */
    private void initView() {
        updateSubjectDescVisibility();
        subjectListView = (BogusListView) findViewById(R.id.subject3_list_view);
        subjectListView.setOnItemClickListener(this);
        //科三视频下载入口
        videoDownloadText = (TextView) findViewById(R.id.subject3_video_down);
        skillGrid = (BogusGridView) findViewById(R.id.gv_skill);
        skillGrid.setOnItemClickListener(this);
        skillGrid.setNumColumns(5);
        videoGrid = (BogusGridView) findViewById(R.id.gv_video);
        videoGrid.setOnItemClickListener(this);
        videoGrid.setNumColumns(2);

        bindClickListeners();
        onLoadFinished();
        setupSharePanel();
        setupEmptyHook();
        setupXuyuanImage();
        loadToutiaoAd();
        // Kept last because setupAdapters assigns adapters to the grids and the list view found
        // earlier in this method.
        initData();
    }

    /**
     * adView is kept in a field so onDestroy can destroy it.
     */
    private void loadToutiaoAd() {
        AdOptions.Builder builder = new AdOptions.Builder(103);
        builder.setAdDotGone();
        builder.setAdItemScrollDurationMs(1000);

        adView = new AdView(getActivity());
        adView.setForeverLoop(true);
        // Only onAdLoaded acts. On an error or dismissal the container keeps whatever it already
        // shows.
        AdManager.getInstance().loadAd(adView, builder.build(), new AdListener() {
            @Override
            public void onAdDismiss() {

            }

            @Override
            public void onLeaveApp() {

            }

            @Override
            public void onAdLoaded(List<AdItemHandler> ads) {
                LinearLayout ll = (LinearLayout) findViewById(R.id.toutiao_item);
                // Clearing first means a repeated load leaves a single ad view in the container,
                // sized to fill it.
                ll.removeAllViews();
                ll.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onReceiveError(Throwable e) {

            }
        });
    }

    private void setupXuyuanImage() {
        ImageView image = (ImageView) findViewById(R.id.xuyuan_image);

        int w = DisplayUtils.getCurrentDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        lp.width = w;
        // The height follows the screen width at a fixed ratio. A 1080-pixel-wide screen gives a
        // 240-pixel-tall image.
        lp.height = (int) (w * 0.22222222f);
        image.setLayoutParams(lp);
        // Taps reach onClick through the xuyuan_image case.
        image.setOnClickListener(this);
    }

    private void setupEmptyHook() {
    }

    private void setupSharePanel() {
        ((TextView) findViewById(R.id.share_tips)).setText(AppHelper.randomShareText());

        CommonShareFooter of = (CommonShareFooter) findViewById(R.id.share_panel);
        // The four event names are passed as one array, one per share channel, and the share id
        // identifies this screen.
        of.setShareEvent(new String[]{"科目三首页分享微信", "科目三首页分享朋友圈",
                "科目三首页分享QQ", "科目三首页分享sina微博"});
        of.setShareId("kemu3");
    }

    @Override
    protected void updateSubjectDescVisibility() {
        super.updateSubjectDescVisibility();
        // Car type 0 only makes its sections visible and leaves the other panels at their layout
        // defaults. Types 1 and 2 hide everything subject-specific, including the skill section.
        // Type 3 and any other value hide the same views except the skill section.
        int subjectSelect = progress.getCarType();
        if (subjectSelect == 0) {
            findViewById(R.id.gv_video).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_light_voice).setVisibility(View.VISIBLE);
            findViewById(R.id.v_line_3).setVisibility(View.VISIBLE);
            findViewById(R.id.line_below_skill).setVisibility(View.VISIBLE);
            findViewById(R.id.line_above_top_news).setVisibility(View.VISIBLE);
        } else if (subjectSelect == 2 || subjectSelect == 1) {
            findViewById(R.id.download_video_panel).setVisibility(View.GONE);
            findViewById(R.id.gv_video).setVisibility(View.GONE);
            findViewById(R.id.ll_light_voice).setVisibility(View.GONE);
            findViewById(R.id.exam_skill).setVisibility(View.GONE);
            findViewById(R.id.top_news).setVisibility(View.GONE);
            findViewById(R.id.v_line_3).setVisibility(View.GONE);
            findViewById(R.id.line_below_skill).setVisibility(View.GONE);
            findViewById(R.id.line_above_top_news).setVisibility(View.GONE);
            findViewById(R.id.sub3_thanks).setVisibility(View.GONE);
        } else if (subjectSelect == 3) {
            findViewById(R.id.download_video_panel).setVisibility(View.GONE);
            findViewById(R.id.gv_video).setVisibility(View.GONE);
            findViewById(R.id.ll_light_voice).setVisibility(View.GONE);
            findViewById(R.id.top_news).setVisibility(View.GONE);
            findViewById(R.id.v_line_3).setVisibility(View.GONE);
            findViewById(R.id.line_below_skill).setVisibility(View.GONE);
            findViewById(R.id.line_above_top_news).setVisibility(View.GONE);
            findViewById(R.id.sub3_thanks).setVisibility(View.GONE);
        } else {
            findViewById(R.id.download_video_panel).setVisibility(View.GONE);
            findViewById(R.id.gv_video).setVisibility(View.GONE);
            findViewById(R.id.ll_light_voice).setVisibility(View.GONE);
            findViewById(R.id.top_news).setVisibility(View.GONE);
            findViewById(R.id.v_line_3).setVisibility(View.GONE);
            findViewById(R.id.line_below_skill).setVisibility(View.GONE);
            findViewById(R.id.line_above_top_news).setVisibility(View.GONE);
            findViewById(R.id.sub3_thanks).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        //Nothing to do here
    }

    private void initData() {
        // All three lists depend on the stored car type. A type with no data yields an empty list,
        // so its list or grid simply shows nothing.
        skillList = loadSkillList();
        dataList = loadSubjectItems();
        videoList = loadVideoList();
        setupAdapters();
    }

    private void setupAdapters() {
        // The grids and list must already be looked up, because each adapter is attached as soon
        // as it is built.
        skillAdapter = new SkillAdapter(skillList, 3);
        skillGrid.setAdapter(skillAdapter);
        subjectListAdapter = new SubjectListAdapter(dataList);
        subjectListView.setAdapter(subjectListAdapter);
        videoAdapter = new VideoGridAdapter(SubjectUtils.VideoType.SUBJECT_THREE_VIDEO, videoList);
        videoGrid.setAdapter(videoAdapter);
    }

    /**
     * Reuses the existing adapter when there is one and gives it the fresh list. It then reassigns
     * the adapter so the grid rebuilds its cells.
     */
    private void updateAdapter() {
        videoList = loadVideoList();
        if (videoAdapter == null) {
            videoAdapter = new VideoGridAdapter(SubjectUtils.VideoType.SUBJECT_THREE_VIDEO, videoList);
        } else {
            videoAdapter.update(videoList);
        }
        videoGrid.setAdapter(videoAdapter);
    }

    private List<CommonListAdapter.ListItem> loadSubjectItems() {
        List<CommonListAdapter.ListItem> list = Collections.emptyList();
        int select = MyApplication.getInstance().getSettings().getCarType();
        // Type 0 reads the xiaoche asset list and types 1 and 2 share the kehuo list. Any other
        // type gets the empty list.
        if (select == 0) {
            list = ListParser.buildPathItems("data/subject_3_xiaoche/subject_3.txt", "data/subject_3_xiaoche/");
        } else if (select == 2 || select == 1) {
            list = ListParser.buildPathItems("data/subject_3_kehuo/subject_3.txt", "data/subject_3_kehuo/");
        }
        return list;
    }

    private List<VideoDownload> loadVideoList() {
        List<VideoDownload> list = Collections.emptyList();
        // Only car type 0 has subject-three videos, which matches the video grid being hidden for
        // the other types.
        if (MyApplication.getInstance().getSettings().getCarType() == 0) {
            list = VideoListFragment.loadVideos(SubjectUtils.VideoType.SUBJECT_THREE_VIDEO);
        }
        return list;
    }

    private List<ExamSkill> loadSkillList() {
        List<ExamSkill> list = Collections.emptyList();
        if (MyApplication.getInstance().getSettings().getCarType() == 0) {
            list = ListParser.buildTitleIconItems("data/subject_3_xiaoche/skill.txt");
            // After the parsed items, one more item is appended whose title and drawable are empty
            // strings.
            ExamSkill es = new ExamSkill();
            es.title = "";
            es.drawable = "";
            list.add(es);
        }
        return list;
    }

    private void bindClickListeners() {
        findViewById(R.id.sub3_thanks).setOnClickListener(this);
        findViewById(R.id.download_video_panel).setOnClickListener(this);
        findViewById(R.id.ll_light).setOnClickListener(this);
        findViewById(R.id.ll_voice).setOnClickListener(this);
        findViewById(R.id.ke_san_rule).setOnClickListener(this);
        findViewById(R.id.zi_xue_rule).setOnClickListener(this);
    }

    private void openSubjectItem(int postion) {
        // The target comes from the item's "path" extra. String.valueOf turns a missing value into
        // the text "null", so it still goes through the suffix test.
        String path = String.valueOf(dataList.get(postion).extras.get("path"));
        // Any path ending in "0.html" opens the guidance page instead of a web view. That includes
        // "10.html" as well as "0.html".
        if (path.endsWith("0.html")) {
            AppHelper.openGuidancePage(getActivity(), 3, "满分秘籍");
            AppHelper.onEvent("驾考首页-科目三-满分秘籍");
        } else {
            Intent intent = new Intent(getActivity(), MyWebView.class);
            intent.putExtra("__intent_show_title__", false);
            intent.putExtra("__intent_title__", dataList.get(postion).title);
            intent.putExtra("show_progress_", false);
            intent.putExtra("__with_video__", false);
            intent.putExtra("__intent_url__", "file:///android_asset/"+path);
            startActivity(intent);

            AppHelper.onEvent("驾考首页-科目三-" + dataList.get(postion).title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // the item id tells which list or grid was clicked
        if (id == R.id.subject3_list_view) {
            openSubjectItem(position);
        } else if (id == R.id.gv_skill) {
            ExamSkill item = skillAdapter.getSkillItem(position);
            // Skills without a file name do nothing when tapped.
            if (MiscUtils.isNotEmpty(item.fileName)) {
                Intent intent = new Intent(CoreConfig.getContext(), MyWebView.class);
                intent.putExtra("__intent_show_title__", false);
                intent.putExtra("__intent_title__", item.title);
                intent.putExtra("show_progress_", false);
                intent.putExtra("__content_overflow__", true);
                intent.putExtra("__intent_url__", "file:///android_asset/data/skill/"
                        + item.fileName);
                getActivity().startActivity(intent);

                AppHelper.onEvent("驾考首页-科目三-自学考试技巧-" + item.title);
            }
        } else if (id == R.id.gv_video) {
            Intent intent = new Intent(getActivity(), MyWebView.class);
            intent.putExtra("__intent_show_title__", false);
            intent.putExtra("show_progress_", false);
            intent.putExtra("__subject__", 3);

            VideoDownload vd = videoList.get(position);
            // The position indexes both videoList and VideoListFragment.videoLogoKesan, so the
            // logo array needs an entry for every listed video.
            intent.putExtra("__video_logo_id__", VideoListFragment.videoLogoKesan[position]);
            intent.putExtra("__intent_title__", videoList.get(position).getTitle());
            intent.putExtra("__video_key__", vd.getKey());
            intent.putExtra("withVideo", true);

            // Both paths are built from the video key. A key "k1" gives "<video dir>/k1.mp4" for
            // the file and "data/subject_3_xiaoche/k1.html" for the page.
            String filePath = SubjectUtils.getVideoFile(SubjectUtils.VideoType.SUBJECT_THREE_VIDEO) + "/" + vd.getKey() + ".mp4";
            if (MiscUtils.isNotEmpty(filePath)) {
                String webPath = "data/subject_3_xiaoche/" + vd.getKey() + ".html";
                intent.putExtra("video_path", String.valueOf(filePath));
                intent.putExtra("__intent_url__", "file:///android_asset/" + webPath);
            } else {
                intent.putExtra("__intent_url__", "file:///android_asset/data/subject_3_xiaoche/" + vd.getKey() + ".html");
            }
            startActivity(intent);

            AppHelper.onEvent("驾考首页-科目二-" + videoList.get(position).getTitle());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes both registrations made in onCreate, one through the activity and one through the
        // local broadcast manager.
        getActivity().unregisterReceiver(receiver);
        CoreConfig.getLocalBroadcastManager().unregisterReceiver(receiver);
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected View findViewById(int resId) {
        // Every lookup in this fragment goes through here, so it works only after onCreateView has
        // assigned scrollView.
        return scrollView.findViewById(resId);
    }

    @Override
    public void onClick(View v) {
        // Handles the views bound in bindClickListeners plus xuyuan_image, which setupXuyuanImage
        // binds. Any other id is ignored.
        switch (v.getId()) {
            case R.id.zi_xue_rule:
                AppHelper.onEvent(buildEventName("自学直考"));
                startSelfExam("3");
                break;
            case R.id.xuyuan_image:
                openClub(351L);
                AppHelper.onEvent(buildEventName("考前许愿"));
                break;
            case R.id.ke_san_rule:
                // The topic opened depends on the current car style: one id for XIAO_CHE and
                // another for every other style.
                AppHelper.openTopicDetail(getActivity(), AppHelper.getCurrentCarStyle() == CarStyle.XIAO_CHE ? 1025180L : 1060084L);
                AppHelper.onEvent(buildEventName("科三考规"));
                break;
            case R.id.ll_light:
                AppHelper.onEvent(buildEventName("灯光操作"));
                startActivity(new Intent(getActivity(), LightVoiceActivity.class));
                break;
            case R.id.ll_voice:
                AppHelper.onEvent(buildEventName("语音模拟"));
                // Opens the same activity as the light entry and differs only by the actionToTab
                // extra of 1.
                Intent intent = new Intent(getActivity(), LightVoiceActivity.class);
                intent.putExtra("actionToTab", 1);
                startActivity(intent);
                break;
            case R.id.download_video_panel:
                Intent intentDownload = new Intent(getActivity(), VideoManagerActivity.class);
                intentDownload.putExtra("actionToTab", 1);
                AppHelper.onEvent(buildEventName("视频管理"));
                startActivity(intentDownload);
                break;
            case R.id.sub3_thanks:
                Intent intentMingxie = new Intent(getActivity(), MyWebView.class);
                intentMingxie.putExtra("__intent_show_title__", false);
                intentMingxie.putExtra("__intent_title__", "特别鸣谢");
                intentMingxie.putExtra("show_progress_", false);
                intentMingxie.putExtra("__intent_url__", "file:///android_asset/data/subject_3_xiaoche/tebiemingxie.html");
                startActivity(intentMingxie);
                AppHelper.onEvent(buildEventName("特别鸣谢"));
                break;
            default:
                break;
        }
    }

    @Override
    public String getStatName() {
        return "科三";
    }
}
