/*
 * Holds process-wide state that is built when first needed. onCreate publishes the instance and
 * starts the shared modules; the getters build the settings, the controller and the lists on first
 * use under the object lock. Asset images are decoded on request and may be kept in a path-keyed
 * cache. loadPracticeData() rebuilds the three practice lists from the question bank for the
 * current question style and empties the knowledge-tree cache, so the trees are read again on the
 * next request.
 */
package com.zenranix.jiakao.android.data;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.controller.SmartRabbitController;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.jupiter.JupiterBootstrap;
import com.zenranix.jiakao.android.jupiter.user.FeatureManager;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: owns the settings, the asset image cache and the practice lists built from the
 * question bank for the chosen car type, subject and city. loadPracticeData() rebuilds the lists
 * after one of them changes.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate; getInstance() returns null until the framework has created the application.
     */
    private static MyApplication instance;

    private UserProfile settings;
    private ApproveResult approveResult;
    private SmartRabbitController rabbitController;
    private final Map<String, Drawable> drawableCache = new HashMap<>();
    private final Map<KemuStyle, SparseArray<KnowledgeItem>> kemuGroups = new HashMap<>();
    private List<CommonListAdapter.ListItem> chapterItems;
    private List<CommonListAdapter.ListItem> practiceItems;
    private List<CommonListAdapter.ListItem> sequenceItems;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the modules start, so code they run can already call getInstance().
        instance = this;
        AppRuntime.attachApplication(this);
        JupiterBootstrap.initModules();
        FeatureManager.getInstance().registerActions();
    }

    /**
     * Synchronized, so concurrent first calls share one UserProfile instead of each building its
     * own.
     */
    public synchronized UserProfile getSettings() {
        if (settings == null) {
            settings = new UserProfile();
        }
        return settings;
    }

    /**
     * The chosen city: its code selects the city's own exam regulation in the question bank.
     */
    public UserProfile getCityInfo() {
        return getSettings();
    }

    public ApproveResult getApproveResult() {
        return approveResult;
    }

    public void setApproveResult(ApproveResult approveResult) {
        this.approveResult = approveResult;
    }

    public synchronized SmartRabbitController getRabbitController() {
        if (rabbitController == null) {
            rabbitController = new SmartRabbitController();
        }
        return rabbitController;
    }

    /**
     * An image from the assets; with cache the decoded drawable is kept for the next call. A missing
     * or unreadable file gives null.
     */
    public Drawable getAssetDrawable(String assetPath, boolean cache) {
        // A cached entry is returned whatever cache says; the flag only decides whether a newly
        // decoded drawable is stored.
        synchronized (drawableCache) {
            Drawable drawable = drawableCache.get(assetPath);
            if (drawable != null) {
                return drawable;
            }
        }
        Bitmap bitmap = null;
        // try-with-resources closes the stream even when decoding throws; the failure is printed
        // and bitmap stays null.
        try (InputStream in = getAssets().open(assetPath)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // decodeStream also returns null for data it cannot decode, so a missing file and a bad
        // file both end here with null, and nothing is cached.
        if (bitmap == null) {
            return null;
        }
        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        if (cache) {
            synchronized (drawableCache) {
                drawableCache.put(assetPath, drawable);
            }
        }
        return drawable;
    }

    public Drawable getDrawable(String assetPath) {
        return getAssetDrawable(assetPath, true);
    }

    /**
     * The map is keyed by subject alone, while the tree also depends on the car type from
     * AppHelper; loadPracticeData() empties it, and that is what lets a car-type change reach this
     * cache.
     */
    public synchronized SparseArray<KnowledgeItem> getKemuGroups(KemuStyle kemuStyle) {
        SparseArray<KnowledgeItem> groups = kemuGroups.get(kemuStyle);
        if (groups == null) {
            groups = QuestionDatabase.getKnowledgeTree(AppHelper.getCarStyle2(), kemuStyle);
            kemuGroups.put(kemuStyle, groups);
        }
        return groups;
    }

    /**
     * Each of the three list getters runs the full load on first need, so one call fills the other
     * two lists as well.
     */
    public synchronized List<CommonListAdapter.ListItem> getChapterItems() {
        if (chapterItems == null) {
            loadPracticeData();
        }
        return chapterItems;
    }

    public synchronized List<CommonListAdapter.ListItem> getPracticeItems() {
        if (practiceItems == null) {
            loadPracticeData();
        }
        return practiceItems;
    }

    public synchronized List<CommonListAdapter.ListItem> getSequenceItems() {
        if (sequenceItems == null) {
            loadPracticeData();
        }
        return sequenceItems;
    }

    /**
     * Rebuilds the chapter, section and special-practice lists for the current car type, subject
     * and city.
     */
    public synchronized void loadPracticeData() {
        // Read once, so the chapter, section and special lists are all built from the same style
        // value.
        int questionStyle = getSettings().getQuestionStyle();
        List<CommonListAdapter.ListItem> chapters = new ArrayList<>();
        List<CommonListAdapter.ListItem> sections = new ArrayList<>();
        // Numbers the chapters from 1 in query order: the third chapter gets indexText "3", and a
        // chapter with 120 questions shows the subTitle "120题".
        int index = 1;
        for (ChapterItem chapter : QuestionDatabase.getChapterList(questionStyle)) {
            CommonListAdapter.ListItem item = new CommonListAdapter.ListItem();
            item.title = chapter.getTitle();
            item.subTitle = chapter.getCount() + "题";
            item.indexText = String.valueOf(index++);
            item.extras.put("chapter", chapter.getId());
            item.extras.put("count", chapter.getCount());
            chapters.add(item);

            // The section list mirrors each chapter but has no index text, and it puts section 0
            // into its extras next to the chapter id.
            CommonListAdapter.ListItem section = new CommonListAdapter.ListItem();
            section.title = chapter.getTitle();
            section.subTitle = chapter.getCount() + "题";
            section.extras.put("chapter", chapter.getId());
            section.extras.put("section", 0);
            sections.add(section);
        }
        // The fields are replaced only after both lists are complete, so a chapter query that
        // throws leaves the previous lists in place.
        chapterItems = chapters;
        practiceItems = sections;
        sequenceItems = QuestionDatabase.getQiangHuaNodes(questionStyle);
        // Cleared so getKemuGroups() reloads the trees for the new settings on its next call.
        kemuGroups.clear();
    }
}
