/*
 * Lets the user pick one of eight vehicle styles for the question bank, shows a timed update panel
 * with question counts, and on leaving saves the choice and resets practice progress. Each style
 * click writes the style to the shared UserProfile at once, so leaving without saving has to put
 * savedStyleIndex back. Saving does its work through AppRuntime.execute, then broadcasts the
 * change and finishes on the UI thread, starting MainActivity on first login. When no school is
 * set, the school button opens a city picker with request code 1; onActivityResult applies the
 * chosen school and then takes the same save path.
 */
package com.zenranix.jiakao.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.core.AppUtils;
import com.zenranix.jiakao.android.core.data.SchoolData;
import com.zenranix.jiakao.android.core.ui.CheckMarkView;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.main.MainActivity;
import com.zenranix.jiakao.android.ui.LoadingOverlay;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.ExamSyncUtils;

import java.util.Collections;
import java.util.Date;

public class SelectCarStyle extends BaseActivity implements View.OnClickListener {
    private Button selectSchoolButton;
    private int[] styleButtonIds;
    private boolean firstLogin;
    /**
     * Set when a save starts so that further back presses are ignored while the loading overlay is
     * shown; finishWithResult clears it.
     */
    private boolean exiting;
    /**
     * Style index read from the profile when the screen opens; it is the baseline for
     * isStyleChanged and the value put back when the user cancels.
     */
    private int savedStyleIndex;
    /**
     * Subject on entry; buildSummaryText changes the profile's subject while counting and sets it
     * back to this value.
     */
    private int subjectIndex;
    /**
     * Maps a button position to the stored style index; at present position i maps to style i, so
     * this table has to change together with the button order.
     */
    private int[] styleIndexes;
    private UserProfile profile;
    private TextView updateDateView;
    private TextView tipsView;
    private AnimationSet checkMarkAnimation;
    private ProgressBar progressBar;
    private CheckMarkView checkMark;

    @Override
    protected int getLayoutId() {
        return R.layout.select_car_style;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View contentView) {
        super.onViewLoad(savedInstanceState, contentView);
        profile = MyApplication.getInstance().getSettings();
        savedStyleIndex = profile.getCarStyleIndex();
        subjectIndex = profile.getKemu();
        styleIndexes = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        checkMarkAnimation = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.check_mark_duang_duang);
        initUI();
    }

    private void initUI() {
        setTopTitle("设置题库");
        hideRightButton();
        initStyleButtons();
        tipsView = (TextView) findViewById(R.id.tiku_tips);
        updateDateView = (TextView) findViewById(R.id.tiku_update_date);
        progressBar = (ProgressBar) findViewById(R.id.tiku_progress_bar);
        checkMark = (CheckMarkView) findViewById(R.id.check_mark);

        // savedStyleIndex must be in 0–7 or this lookup throws; selectStyle also writes the style
        // back to the profile, records the choice and calls loadData, so a first load starts here
        // as well.
        selectStyle(styleButtonIds[savedStyleIndex]);

        selectSchoolButton = (Button) findViewById(R.id.select_school_panel);
        if (MiscUtils.isNotEmpty(profile.getSchoolName())) {
            selectSchoolButton.setText("完成");
        }
        selectSchoolButton.setOnClickListener(this);

        // If the extra is missing, the field's default of false is kept.
        firstLogin = getIntent().getBooleanExtra("sfirst_login", firstLogin);
        if (firstLogin) {
            hideLeftButton();
        }
        // First login waits 1500 ms before loading, any other entry waits 500 ms.
        long delay = (firstLogin ? 1500 : 500);
        AppRuntime.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Positions above 3, the fifth to eighth buttons, count as qualification banks;
                // for example index 5 passes true.
                loadData(savedStyleIndex > 3);
            }
        }, delay);
    }

    private void loadData(final boolean qualification) {
        // With no daily reset due, the result is shown at once; otherwise the progress state is
        // shown for 1500 ms before the same result.
        if (!AppHelper.needsDailyReset()) {
            checkMark.reset();
            showUpdateResult(qualification);
            return;
        }
        String type = qualification ? "资格证题库" : "题库";
        String styleName = AppHelper.getCarStyle2().getStyleName();
        tipsView.setText("正在为您加载最新的" + styleName + type);
        updateDateView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        checkMark.setVisibility(View.GONE);
        checkMark.reset();
        AppRuntime.postDelayed(new Runnable() {
            @Override
            public void run() {
                showUpdateResult(qualification);
            }
        }, 1500);
    }


    private void showUpdateResult(final boolean qualification) {
        tipsView.setText("已更新至：" + MiscUtils.formatDate(new Date(), "yyyy/MM/dd"));
        updateDateView.setText(buildSummaryText(qualification));
        updateDateView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        checkMark.setVisibility(View.VISIBLE);
        checkMark.startAnimation();
    }

    // Switches the subject temporarily to count its questions, then restores the original subject.
    private String buildSummaryText(final boolean qualification) {
        String carStyleName;
        StringBuilder builder = new StringBuilder();
        // A qualification bank reports a single total with the subject set to 100; any other bank
        // appends a count for subject 100 and then one for subject 200, joined by a comma.
        profile.setKemu(100);
        if (qualification) {
            builder.append("共").append(QuestionDatabase.getQuestionCount())
                    .append("题");
        } else {
            carStyleName = AppHelper.getKemuStyle2().getKemuName();
            builder.append(carStyleName).append("共")
                    .append(QuestionDatabase.getQuestionCount())
                    .append("题，");

            profile.setKemu(200);
            carStyleName = AppHelper.getKemuStyle2().getKemuName();
            builder.append(carStyleName).append("共")
                    .append(QuestionDatabase.getQuestionCount())
                    .append("题");
        }
        // Without this restore the profile would stay on subject 100 or 200 after the summary is
        // built.
        profile.setKemu(subjectIndex);
        return builder.toString();
    }

    private void initStyleButtons() {
        // Order must match styleIndexes and the split at index 3 that selectStyle and initUI use
        // to choose qualification banks.
        int[] ids = styleButtonIds = new int[]{
                R.id.xiaoche,
                R.id.huoche,
                R.id.keche,
                R.id.moto,
                R.id.keyun,
                R.id.huoyun,
                R.id.danger,
                R.id.jiaolian
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    private void selectStyle(final int chosenId) {

        // Walks every button so that only the chosen one ends up selected; an id that is not in
        // the list deselects all of them and changes nothing else.
        for (int idx = 0; idx < styleButtonIds.length; idx++) {
            int id = styleButtonIds[idx];
            View view = findViewById(id);
            if (chosenId == id) {
                view.setSelected(true);
                profile.setCarStyle(styleIndexes[idx]);
                loadData(idx > 3);
                AppHelper.onEvent("选择车型-" + AppHelper.getCarStyle2().getStyleName());
                MyApplication.getInstance().getSettings()
                        .recordCarStyleChoice(styleIndexes[idx],
                                System.currentTimeMillis());
            } else {
                view.setSelected(false);
            }
        }
    }

    @Override
    protected void doButtonLeft() {
        doBack();
    }

    protected void doBack() {
        if (exiting) {
            return;
        }

        // First login always saves without asking; other entries ask only when the style differs
        // from the saved one.
        if (firstLogin) {

            saveSelection();
            AppHelper.onEvent("首次进入流程-设置题库-" + AppHelper.getCarStyle2().getStyleName());

        } else if (isStyleChanged()) {

            // Confirming saves; cancelling writes savedStyleIndex back to the profile, because
            // selectStyle has already overwritten it, and then finishes.
            AppHelper.showConfirmDialog(SelectCarStyle.this,
                    "科目类别已更改，是否保存？", "确定", "取消",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveSelection();
                        }

                    },
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            profile.setCarStyle(savedStyleIndex);
                            finish();
                        }

                    });

        } else {

            finish();
        }
    }

    private boolean isStyleChanged() {
        return profile.getCarStyleIndex() != savedStyleIndex;
    }

    private void saveSelection() {
        saveAndExit();
    }


    private void saveAndExit() {
        RelativeLayout mainPanel = (RelativeLayout) findViewById(R.id.my_main_panel);
        mainPanel.addView(new LoadingOverlay(this),
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
        // Set before the background work starts so that doBack returns early until
        // finishWithResult runs.
        exiting = true;

        AppRuntime.execute(new Runnable() {

            @Override
            public void run() {
                // Nothing to save and not first login: finish without starting MainActivity.
                if (!isStyleChanged() && !firstLogin) {
                    finishWithResult(false);
                    return;
                }
                final long start = System.currentTimeMillis();
                MyApplication.getInstance().loadPracticeData();

                // After the practice data is reloaded, the profile moves to subject 100, clears
                // progress and statistics, marks data as not ready, saves, and then syncs.
                profile.setKemu(100);
                profile.resetProgress();
                profile.resetStatistics();
                profile.setDataReady(false);
                profile.save();
                ExamSyncUtils.sync();
                AppRuntime.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(SelectCarStyle.this)
                                .sendBroadcast(new Intent("com.zenranix,jiakao.android.ACTION.CAR_STYLE_CHANGED"));
                        final long now = System.currentTimeMillis();
                        // For example, work that takes 400 ms is followed by a further 1100 ms
                        // wait; work that takes more than 1500 ms finishes at once.
                        long duration = now - start;
                        // Keep the loading overlay visible for at least 1.5 seconds
                        if (duration > 1500) {
                            finishWithResult(firstLogin);
                            return;
                        }
                        AppRuntime.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finishWithResult(firstLogin);
                            }
                        }, 1500 - duration);

                    }
                });

            }
        });
    }

    /**
     * When st is true, MainActivity is started before this activity finishes; exiting is cleared
     * afterwards.
     */
    private void finishWithResult(boolean st) {
        if (st) {
            startActivity(new Intent(SelectCarStyle.this, MainActivity.class));
        }
        finish();
        exiting = false;
    }

    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        // Back is always consumed; on first login it does nothing at all.
        if (keyCoder == KeyEvent.KEYCODE_BACK) {
            if (!firstLogin) {
                doBack();
            }
            return true;
        }
        return super.onKeyDown(keyCoder, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                doButtonLeft();
                break;


            case R.id.xiaoche:
            case R.id.huoche:
            case R.id.keche:
            case R.id.moto:
            case R.id.keyun:
            case R.id.huoyun:
            case R.id.danger:
            case R.id.jiaolian:
                selectStyle(v.getId());
                break;
            case R.id.select_school_panel:
                // With a school already set, the button saves; otherwise it opens the city picker
                // with request code 1, whose result onActivityResult handles.
                if (MiscUtils.isNotEmpty(profile.getSchoolName())) {
                    saveSelection();
                } else {
                    AppUtils.startSelectCity(this, 1);
                }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // Only results of the city picker that came back with RESULT_OK are handled.
        if (requestCode != 1 || responseCode != RESULT_OK) {
            return;
        }
        SchoolData school = data.getParcelableExtra("school");
        AppHelper.saveSchoolFromIntent(data);

        // Read before the school is applied so that a change in kemu3 regular-exam availability
        // can be seen afterwards.
        boolean oldSpeedCenterStatus = QuestionDatabase.hasRegularExam("kemu3");
        UserProfile settings = MyApplication.getInstance().getSettings();

        int oldSubject = MyApplication.getInstance().getSettings().getKemu();


        // Only when the school's city matches the stored city code, the first available subject
        // among 100, 200 and 300 is set and its practice index, order index and done questions are
        // cleared; the subject is then set back to oldSubject before saving.
        if (MiscUtils.isEqual(settings.getCityCode(), school.cityCode)) {

            if (QuestionDatabase.isKemuAvailable(100)) {
                settings.setKemu(100);
                settings.setPracticeIndex(0);
                settings.setOrderIndex(0);
                settings.setDoneQuestions(Collections.EMPTY_LIST);
            } else if (QuestionDatabase.isKemuAvailable(200)) {
                settings.setKemu(200);
                settings.setPracticeIndex(0);
                settings.setOrderIndex(0);
                settings.setDoneQuestions(Collections.EMPTY_LIST);
            } else if (QuestionDatabase.isKemuAvailable(300)) {
                settings.setKemu(300);
                settings.setPracticeIndex(0);
                settings.setOrderIndex(0);
                settings.setDoneQuestions(Collections.EMPTY_LIST);
            }
        }
        settings.setKemu(oldSubject);
        settings.save();
        // If that availability changed, the practice data is reloaded before saving; otherwise the
        // save runs directly.
        if (oldSpeedCenterStatus != QuestionDatabase.hasRegularExam("kemu3")) {
            reloadQuestionBank();
            return;
        }

        saveSelection();
    }

    /**
     * Shows a progress dialog, reloads practice data through AppRuntime.execute, then on the UI
     * thread dismisses the dialog and runs saveSelection.
     */
    private void reloadQuestionBank() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("切换城市题库，请稍候...");
        progressDialog.show();
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                MyApplication.getInstance().loadPracticeData();

                AppRuntime.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        saveSelection();
                    }
                });
            }
        });
    }

    @Override
    public String getStatName() {
        return "更换题库页面";
    }

}
