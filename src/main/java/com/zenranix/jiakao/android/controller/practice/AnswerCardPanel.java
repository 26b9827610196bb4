/*
 * Drives a sliding-up answer card for a practice session, showing one cell per AnswerCardData in
 * either a GridView or a RecyclerView. In the RecyclerView form the cells are grouped into chapter
 * rows, and a sticky chapter header is drawn over the list. Card taps, the mode-dependent action
 * button and the comment input are reported as events on the shared EventBus. Callers push state
 * in through goToPosition, refreshCounts, refreshTheme and resetAnswers. currentPosition is the
 * shared cursor read by the indicator text, the slide listener and the row lookup; the header
 * decoration writes headerHeight, which later jumps use as their scroll offset.
 */
package com.zenranix.jiakao.android.controller.practice;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.DisplayUtils;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.adapter.AnswerCardAdapter;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.adapter.RecordCardRecyclerAdapter;
import com.zenranix.jiakao.android.data.AnswerCardData;
import com.zenranix.jiakao.android.data.ExamResult2;
import com.zenranix.jiakao.android.data.ItemViewFactory;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.event.practice.ChangeProgressBarVisibilityEvent;
import com.zenranix.jiakao.android.event.practice.ClickDeleteButtonEvent;
import com.zenranix.jiakao.android.event.practice.ClickFavorButtonEvent;
import com.zenranix.jiakao.android.event.practice.ClickSubmitExamButtonEvent;
import com.zenranix.jiakao.android.event.practice.OnClickCardViewItemEvent;
import com.zenranix.jiakao.android.event.practice.StartSendCommentEvent;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves as the click listener for the action button and comment input, the item
 * listener for both grid and recycler taps, and the listener for the end of the comment-view
 * animation.
 */
public class AnswerCardPanel implements View.OnClickListener, Animation.AnimationListener, AdapterView.OnItemClickListener {
    /**
     * True while the comment input panel is showing in place of the close view; onAnimationEnd
     * reads it to choose which drag handle to install.
     */
    private boolean commentViewVisible;
    /**
     * Fixed at construction and checked by every later method, so only one of answerGridView and
     * answerRecyclerView is ever assigned; the other field stays null.
     */
    private boolean useRecyclerView;

    private EventBus eventBus;
    /**
     * Held by reference: resetAnswers mutates these items in place, and the indicator uses its
     * size as the total.
     */
    private List<AnswerCardData> dataList;
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Modes 4 and 5 turn the action button into the one posting ClickDeleteButtonEvent, mode 7
     * into the one posting ClickSubmitExamButtonEvent, and any other value leaves it as a favorite
     * toggle.
     */
    private int practiceMode;
    /**
     * Starts at 40dp and is overwritten with the measured sticky header height once the decoration
     * lays out a header, so recycler jumps land just below the pinned header.
     */
    private int headerHeight = (int) AppHelper.dpToPx(40);

    private UserProfile practiceConfig;

    private GridView answerGridView;
    private RecyclerView answerRecyclerView;
    /**
     * Zero-based index into dataList of the question being shown.
     */
    private int currentPosition;
    /**
     * Index in chapterGroups of the row containing currentPosition; only goToPosition recomputes
     * it, and onPanelCollapsed scrolls back to it.
     */
    private int currentGroupIndex;
    /**
     * Flat row list handed to the recycler adapter by reference. ExamResult2 fields are reused
     * here: passed marks a chapter title row, section holds the chapter id, count the cards in a
     * row, and score the dataList index of the row's first card.
     */
    private List<ExamResult2> chapterGroups;
    private AnswerCardStickyHeaderDecoration stickyHeaderDecoration;

    /**
     * Builds everything immediately through init, so the panel layout must already contain the ids
     * looked up below.
     */
    public AnswerCardPanel(EventBus eventBus, SlidingUpPanelLayout slidingPanel, List<AnswerCardData> dataList, int practiceMode, boolean useRecyclerView) {
        this.eventBus = eventBus;
        this.dataList = dataList;
        this.slidingPanel = slidingPanel;
        this.practiceMode = practiceMode;
        this.useRecyclerView = useRecyclerView;

        // Read once; the theme and question-style checks throughout this class all consult this
        // same settings object.
        practiceConfig = MyApplication.getInstance().getSettings();

        init();
    }

    /**
     * The list view is created first because bindPanelListeners registers it as the scrollable
     * view and refreshTheme reaches into its adapter.
     */
    private void init() {
        if (useRecyclerView) {
            setupRecyclerView();
        } else {
            answerGridView = (GridView) slidingPanel.findViewById(R.id.card_grid_view);
            setupGridView();
        }

        bindPanelListeners();

        refreshTheme();
        refreshCounts();
    }

    private void bindPanelListeners() {
        slidingPanel.setPanelSlideListener(new AnswerCardPanelSlideListener());
        if (useRecyclerView) {
            // Registering the list as the scrollable view lets the sliding panel tell list
            // scrolling apart from a panel drag.
            slidingPanel.setScrollableView(answerRecyclerView);
        } else {
            slidingPanel.setScrollableView(answerGridView);
        }

        // One checkbox serves as the delete, submit or favorite button depending on practiceMode;
        // in favorite modes its label is set later by updateFavorButton.
        CheckBox checkBox = (CheckBox) slidingPanel.findViewById(R.id.practice_answer_card_super_btn);
        if (practiceMode == 5 || practiceMode == 4) {
            checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.jiakao_practice_delete_btn_bg, 0, 0, 0);
            checkBox.setText("移除");
        } else if (practiceMode == 7) {
            checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.jiakao_practice_submit_btn_bg, 0, 0, 0);
            checkBox.setText("交卷");
        }
        checkBox.setOnClickListener(this);

        // The comment input view is only a tap target; onClick turns a tap into
        // StartSendCommentEvent.
        slidingPanel.findViewById(R.id.comment_input_view).setOnClickListener(this);
    }

    private void setupGridView() {
        // A transparent selector suppresses the grid's default pressed highlight.
        answerGridView.setSelector(R.drawable.transparent);
        answerGridView.setAdapter(new AnswerCardAdapter(dataList));
        answerGridView.setOnItemClickListener(this);
    }

    /**
     * which is the position reported by the adapter; in grid mode it equals the dataList index. An
     * expanded panel is collapsed before the event is posted, and the analytics label is chosen by
     * the question style setting.
     */
    private void onCardItemClicked(int which) {
        if (practiceConfig.isDefaultQuestionStyle()) {
            AppHelper.onEvent("驾考首页-科目一-答题卡-点击（跳转）");
        } else {
            AppHelper.onEvent("驾考首页-科目四-点击（跳转）");
        }
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        eventBus.post(new OnClickCardViewItemEvent(which));
    }

    /**
     * Chapter rows are built first because the adapter receives chapterGroups by reference. The
     * new RecyclerView replaces every child of card_view_group, so anything previously in that
     * container is removed.
     */
    private void setupRecyclerView() {
        buildChapterGroups();

        answerRecyclerView = new RecyclerView(slidingPanel.getContext());
        answerRecyclerView.setClickable(false);
        answerRecyclerView.setLayoutManager(new LinearLayoutManager(slidingPanel.getContext()));
        RecordCardRecyclerAdapter adapter = new RecordCardRecyclerAdapter(chapterGroups);
        adapter.setOnItemClickListener(this);
        answerRecyclerView.setAdapter(adapter);
        ViewGroup parent = (ViewGroup) slidingPanel.findViewById(R.id.card_view_group);
        parent.removeAllViews();
        // -1 for both dimensions is MATCH_PARENT, filling the container.
        parent.addView(answerRecyclerView, new ViewGroup.LayoutParams(-1, -1));

        // The adapter also implements ItemViewFactory, so it supplies the sticky header views.
        stickyHeaderDecoration = new AnswerCardStickyHeaderDecoration(adapter);
        answerRecyclerView.addItemDecoration(stickyHeaderDecoration);
    }

    /**
     * A single pass over dataList emits a title row whenever the chapter id changes, and a card
     * row after every sixth card, at a chapter change, or at the last card. For example, chapter A
     * at indices 0..7 followed by chapter B at 8..9 yields title A, row(score 0, count 6),
     * row(score 6, count 2), title B, row(score 8, count 2). An empty dataList yields an empty
     * list. A first card whose chapter id is -1 matches the initial lastParentId, so no title row
     * is emitted for it.
     */
    private void buildChapterGroups() {
        int lastParentId = -1;
        String chapterName = null;
        List<AnswerCardData> children = new ArrayList<>();
        int chapterOffset = 0;

        // The existing list is cleared rather than replaced so that the adapter's reference stays
        // valid when rebuildRecyclerData calls this again.
        if (chapterGroups == null) {
            chapterGroups = new ArrayList<>();
        } else {
            chapterGroups.clear();
        }

        // getChapterIdOfQuestion is only called between loading the chapter index here and
        // clearing it after the loop.
        QuestionDatabase.loadQuestionChapterIndex(false);
        for (int i = 0; i < dataList.size(); i++) {
            AnswerCardData card = dataList.get(i);

            int parentId = QuestionDatabase.getChapterIdOfQuestion(card.getQuestionId());
            if (lastParentId != parentId) {
                if (children.size() > 0) {
                    ExamResult2 g2 = new ExamResult2();
                    g2.setSection(lastParentId);
                    g2.setCount(children.size());
                    g2.setScore(chapterOffset);
                    g2.setAnswerCards(children);
                    g2.setTitle(chapterName);
                    children = new ArrayList<>();

                    chapterGroups.add(g2);
                }

                ExamResult2 g1 = new ExamResult2();
                g1.setPassed(true);
                g1.setSection(parentId);
                chapterName = findChapterTitle(parentId);
                g1.setTitle(chapterName);
                chapterGroups.add(g1);
            } else {
                parentId = lastParentId;
            }

            // Records the dataList index of each row's first card; updateCurrentGroupIndex matches
            // positions against it.
            if (children.size() == 0) {
                chapterOffset = i;
            }
            children.add(card);
            // Flushing at the last index guarantees that no cards are left behind in children when
            // the loop ends.
            if (children.size() == 6 || i == dataList.size() - 1) {
                ExamResult2 g2 = new ExamResult2();
                g2.setSection(parentId);
                g2.setCount(children.size());
                g2.setScore(chapterOffset);
                g2.setAnswerCards(children);
                g2.setTitle(chapterName);
                children = new ArrayList<>();

                chapterGroups.add(g2);
            }

            lastParentId = parentId;
        }
        QuestionDatabase.clearChapterIndex();
    }

    /**
     * Linear search of the application's chapter items, comparing each item's chapter extra to the
     * id with equals. It returns the empty string when no item matches.
     */
    private String findChapterTitle(Integer integer) {
        for (CommonListAdapter.ListItem item : MyApplication.getInstance().getChapterItems()) {
            if (item.extras.get("chapter").equals(integer)) {
                return item.title;
            }
        }
        return "";
    }

    /**
     * Recolors the panel's fixed views and then has the active adapter redraw. In recycler mode,
     * the cached sticky header is also handed back to the adapter through releaseHeaderView. The
     * indicator is rebuilt because its span colors are theme-dependent.
     */
    public void refreshTheme() {
        boolean nightStyle = practiceConfig.isNightStyle();
        CheckBox favorButton = (CheckBox) slidingPanel.findViewById(R.id.practice_answer_card_super_btn);
        TextView correctCount = (TextView) slidingPanel.findViewById(R.id.practice_right_count_text);
        TextView errorCount = (TextView) slidingPanel.findViewById(R.id.practice_error_count_text);
        View commentInputPanel = slidingPanel.findViewById(R.id.comment_input_panel);
        View splitLine = slidingPanel.findViewById(R.id.split_line);
        TextView editViewButton = (TextView) slidingPanel.findViewById(R.id.comment_input_view);
        if (nightStyle) {
            favorButton.setTextColor(slidingPanel.getResources().getColor(R.color.jiakao_practice_favor_btn_color_night));
            correctCount.setTextColor(slidingPanel.getResources().getColor(R.color.practice_right_count_text_color_night));
            errorCount.setTextColor(slidingPanel.getResources().getColor(R.color.practice_error_count_text_color_night));
            slidingPanel.findViewById(R.id.answer_card_layout).setBackgroundResource(R.color.practice_result_panel_bg_color_night);

            // The comment bar colors are fixed ARGB literals rather than color resources.
            commentInputPanel.setBackgroundColor(0xFF181F2B);
            splitLine.setBackgroundColor(0xFF3F444C);
            editViewButton.setBackgroundResource(R.drawable.practice_comment_edit_bg_night);
            editViewButton.setTextColor(0xFF3F444C);
        } else {
            favorButton.setTextColor(slidingPanel.getResources().getColor(R.color.jiakao_practice_favor_btn_color_day));
            correctCount.setTextColor(slidingPanel.getResources().getColor(R.color.practice_right_count_text_color_day));
            errorCount.setTextColor(slidingPanel.getResources().getColor(R.color.practice_error_count_text_color_day));
            slidingPanel.findViewById(R.id.answer_card_layout).setBackgroundResource(R.color.practice_result_panel_bg_color_day);

            commentInputPanel.setBackgroundColor(0xFFFFFFFF);
            splitLine.setBackgroundColor(0xFFDEDFE0);
            editViewButton.setBackgroundResource(R.drawable.practice_comment_edit_bg_day);
            editViewButton.setTextColor(0xFFC7C7C7);
        }
        if (useRecyclerView) {
            ((RecordCardRecyclerAdapter) answerRecyclerView.getAdapter()).refreshTheme();
            stickyHeaderDecoration.releaseHeaderView();
        } else {
            ((AnswerCardAdapter) answerGridView.getAdapter()).notifyDataSetChanged();
        }
        updateIndicatorText();
        // The selected state carries the night flag to the state-list drawables of these icons.
        slidingPanel.findViewById(R.id.practice_answer_card_super_btn).setSelected(nightStyle);
        slidingPanel.findViewById(R.id.practice_right_count_image).setSelected(nightStyle);
        slidingPanel.findViewById(R.id.practice_error_count_image).setSelected(nightStyle);
        slidingPanel.findViewById(R.id.practice_indicator_image).setSelected(nightStyle);
    }

    /**
     * countRightAndError returns the right count at index 0 and the error count at index 1.
     */
    public void refreshCounts() {
        int[] counts = countRightAndError();
        ((TextView) slidingPanel.findViewById(R.id.practice_right_count_text)).setText(String.valueOf(counts[0]));
        ((TextView) slidingPanel.findViewById(R.id.practice_error_count_text)).setText(String.valueOf(counts[1]));
    }

    /**
     * In recycler mode the view scrolls to the row holding position, offset by headerHeight so the
     * row is not covered by the sticky header. starred only affects the button in favorite modes.
     */
    public void goToPosition(int position, boolean starred) {
        currentPosition = position;
        updateIndicatorText();
        updateFavorButton(starred);

        if (useRecyclerView) {
            updateCurrentGroupIndex();
            ((LinearLayoutManager) answerRecyclerView.getLayoutManager()).scrollToPositionWithOffset(currentGroupIndex, headerHeight);
        } else {
            answerGridView.setSelection(position);
        }
    }

    /**
     * Does nothing in grid mode; only the chapter rows are rebuilt from the current dataList.
     */
    public void rebuildRecyclerData() {
        if (useRecyclerView) {
            buildChapterGroups();
            answerRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Acts only when the value changes, so repeated calls never restart the animations. Visibility
     * is set before the animations start, and only hideAnim carries the listener whose end
     * callback swaps the drag handle.
     */
    public void setCommentViewVisible(boolean visible) {
        if (commentViewVisible != visible) {
            commentViewVisible = visible;

            Animation hideAnim;
            Animation showAnim;

            if (visible) {
                hideAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.practice_left_out);
                showAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.practice_right_in);
                slidingPanel.findViewById(R.id.comment_input_panel).setVisibility(View.VISIBLE);
            } else {
                hideAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.left_in);
                showAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.right_out);
                slidingPanel.findViewById(R.id.comment_input_panel).setVisibility(View.GONE);
            }
            hideAnim.setInterpolator(new DecelerateInterpolator(2f));
            showAnim.setInterpolator(new DecelerateInterpolator(2f));
            hideAnim.setAnimationListener(this);
            slidingPanel.findViewById(R.id.answer_card_close_view).startAnimation(hideAnim);
            slidingPanel.findViewById(R.id.comment_input_panel).startAnimation(showAnim);
        }
    }

    public boolean isCommentViewVisible() {
        return commentViewVisible;
    }

    /**
     * Scans rows in order, skipping title rows, until it finds the row whose index range covers
     * currentPosition. With the rows from the buildChapterGroups example, position 7 falls in
     * 6..7, giving index 2. If no row covers the position, currentGroupIndex keeps its previous
     * value.
     */
    private void updateCurrentGroupIndex() {
        int groupIndex = 0;
        for (ExamResult2 group : chapterGroups) {
            if (!group.isPassed()) {
                int currentRangeStart = group.getScore();
                int currentRangeEnd = currentRangeStart + group.getCount() - 1;
                if (currentRangeStart <= currentPosition && currentRangeEnd >= currentPosition) {
                    currentGroupIndex = groupIndex;
                    break;
                }
            }
            groupIndex += 1;
        }
    }

    /**
     * Zeroes each card's counters and last-error flag in place, redraws the list and the counts,
     * and moves the cursor back to the first question.
     */
    public void resetAnswers() {
        for (AnswerCardData data : dataList) {
            data.setErrorCount(0);
            data.setRightCount(0);
            data.setLastError(false);
        }
        if (useRecyclerView) {
            answerRecyclerView.getAdapter().notifyDataSetChanged();
        } else {
            ((BaseAdapter) answerGridView.getAdapter()).notifyDataSetChanged();
        }
        refreshCounts();
        currentPosition = 0;
        updateIndicatorText();

        // The scroll back to the top runs 100 ms after this method returns rather than
        // immediately; the recycler goes to row 0 with zero offset.
        AppRuntime.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (useRecyclerView) {
                    ((LinearLayoutManager) answerRecyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                } else {
                    answerGridView.setSelection(currentPosition);
                }
            }
        }, 100);
    }

    /**
     * Builds the "n/total" text with n in bold color1 and the rest in color2. The indicator
     * image's right margin then follows the text length: over 8 chars gives 85dp, 5 or fewer gives
     * 60dp, and otherwise 77dp. For example, "1/50" (4 chars) gives 60dp, "10/100" (6) gives 77dp,
     * and "1000/1000" (9) gives 85dp.
     */
    private void updateIndicatorText() {
        int color1;
        int color2;
        if (practiceConfig.isNightStyle()) {
            color1 = slidingPanel.getResources().getColor(R.color.practice_indicator_text_color_night_1);
            color2 = slidingPanel.getResources().getColor(R.color.practice_indicator_text_color_night_2);
        } else {
            color1 = slidingPanel.getResources().getColor(R.color.practice_indicator_text_color_day_1);
            color2 = slidingPanel.getResources().getColor(R.color.practice_indicator_text_color_day_2);
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(String.valueOf(currentPosition + 1));
        int index = builder.length();
        builder.setSpan(new ForegroundColorSpan(color1), 0, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append("/").append(String.valueOf(dataList.size()));
        builder.setSpan(new ForegroundColorSpan(color2), index, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ((TextView) slidingPanel.findViewById(R.id.practice_indicator_text)).setText(builder);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) slidingPanel.findViewById(R.id.practice_indicator_image).getLayoutParams();
        if (builder.length() > 8) {
            lp.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, DisplayUtils.getCurrentDisplayMetrics());
        } else if (builder.length() <= 5) {
            lp.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, DisplayUtils.getCurrentDisplayMetrics());
        } else {
            lp.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 77, DisplayUtils.getCurrentDisplayMetrics());
        }
        slidingPanel.findViewById(R.id.practice_indicator_image).setLayoutParams(lp);
    }

    /**
     * The early return for modes 7, 5 and 4 keeps the labels set in bindPanelListeners from being
     * overwritten.
     */
    private void updateFavorButton(boolean isStarred) {
        if (practiceMode == 7
                || practiceMode == 5
                || practiceMode == 4) {
            return;
        }
        CheckBox favorButton = (CheckBox) slidingPanel.findViewById(R.id.practice_answer_card_super_btn);
        favorButton.setChecked(isStarred);
        if (isStarred) {
            favorButton.setText("已收藏");
        } else {
            favorButton.setText("收藏");
        }
    }

    /**
     * A card counts only once it has been answered at least once; its last-error flag then decides
     * which tally it joins. Untouched cards fall in neither.
     */
    public int[] countRightAndError() {
        int countRight = 0;
        int countError = 0;
        for (AnswerCardData data : dataList) {
            if (data.getRightCount() + data.getErrorCount() > 0) {
                if (data.isLastError()) {
                    ++countError;
                } else {
                    ++countRight;
                }
            }
        }
        return new int[]{countRight, countError};
    }

    public void expandPanel() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * The return value tells the caller whether a collapse actually happened.
     */
    public boolean collapsePanelIfExpanded() {
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return true;
        }
        return false;
    }

    /** After "again": the finish page had locked the panel; it slides again, collapsed. */
    public void clearCards() {
        // Touch is re-enabled before collapsing; in grid mode the rebuild step does nothing.
        setSlideEnabled(true);
        collapsePanelIfExpanded();
        rebuildRecyclerData();
    }

    public void setSlideEnabled(boolean enabled) {
        slidingPanel.setTouchEnabled(enabled);
    }

    /**
     * INVISIBLE keeps the close view's layout space while hidden_view takes over as the drag
     * handle. setupCloseViewDrag does not restore a zeroed panel height.
     */
    public void setupHiddenDragView(boolean zeroPanelHeight) {
        slidingPanel.findViewById(R.id.answer_card_close_view).setVisibility(View.INVISIBLE);
        slidingPanel.setDragView(slidingPanel.findViewById(R.id.hidden_view));
        if (zeroPanelHeight) {
            slidingPanel.setPanelHeight(0);
        }
    }

    public void setupCloseViewDrag() {
        slidingPanel.findViewById(R.id.answer_card_close_view).setVisibility(View.VISIBLE);
        slidingPanel.setDragView(slidingPanel.findViewById(R.id.answer_card_close_view));
    }

    @Override
    public void onClick(View v) {
        // A CheckBox has already toggled its checked state when this runs, so in favorite mode the
        // label follows the new state before the event is posted.
        if (v.getId() == R.id.practice_answer_card_super_btn) {
            if (practiceMode == 5 || practiceMode == 4) {
                eventBus.post(new ClickDeleteButtonEvent());
            } else if (practiceMode == 7) {
                eventBus.post(new ClickSubmitExamButtonEvent());
            } else {
                updateFavorButton(((CheckBox) v).isChecked());
                eventBus.post(new ClickFavorButtonEvent());
            }
        } else if (v.getId() == R.id.comment_input_view) {
            eventBus.post(new StartSendCommentEvent());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        onCardItemClicked(i);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (commentViewVisible) {
            setupHiddenDragView(false);
        } else {
            setupCloseViewDrag();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * slideStarted makes the work in onPanelSlide run once per drag rather than on every offset
     * change. onPanelCollapsed and onPanelHidden re-arm it.
     */
    private class AnswerCardPanelSlideListener extends SlidingUpPanelLayout.SimplePanelSlideListener {
        /**
         * Set on the first onPanelSlide callback of a drag and cleared on collapse or hide.
         */
        private boolean slideStarted;

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            if (!slideStarted) {
                // Hides the progress bar while the panel moves; onPanelCollapsed shows it again.
                eventBus.post(new ChangeProgressBarVisibilityEvent(false));
                slideStarted = true;

                if (useRecyclerView) {
                    RecordCardRecyclerAdapter adapter = (RecordCardRecyclerAdapter) answerRecyclerView.getAdapter();
                    // Marks the current question's card in the adapter so the open card highlights
                    // it.
                    adapter.setCurrentIndex(currentPosition);
                    adapter.notifyDataSetChanged();
                } else {
                    AnswerCardAdapter adapter = (AnswerCardAdapter) answerGridView.getAdapter();
                    adapter.setCurrentIndex(currentPosition);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onPanelCollapsed(View panel) {
            // On collapse, the list is scrolled back to the current row or selection so it is
            // ready for the next opening.
            eventBus.post(new ChangeProgressBarVisibilityEvent(true));
            slideStarted = false;

            if (useRecyclerView) {
                ((LinearLayoutManager) answerRecyclerView.getLayoutManager()).scrollToPositionWithOffset(currentGroupIndex, headerHeight);
            } else {
                answerGridView.setSelection(currentPosition);
            }
        }

        @Override
        public void onPanelExpanded(View panel) {

        }

        @Override
        public void onPanelAnchored(View panel) {

        }

        @Override
        public void onPanelHidden(View panel) {
            // Re-arms the listener even when the panel is hidden without passing through the
            // collapsed state.
            slideStarted = false;
        }
    }

    /**
     * Draws a detached copy of the header for the first visible child's position over the list.
     * When the first later child that isItemEnabled reports false for reaches the header's bottom,
     * the header is shifted up by the overlap.
     */
    class AnswerCardStickyHeaderDecoration extends RecyclerView.ItemDecoration {
        /**
         * Caches the item type the header was last built for, so a new header is only created when
         * the first visible child's type changes.
         */
        private int currentHeaderId = -1;
        private View headerView;

        private ItemViewFactory headerProvider;

        public AnswerCardStickyHeaderDecoration(ItemViewFactory headerProvider) {
            this.headerProvider = headerProvider;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Drawing in onDrawOver, after the children, keeps the header on top of the rows.
            super.onDrawOver(c, parent, state);
            if (headerProvider != null) {
                int topOfSectionHeader = 0;
                boolean shouldDrawHeaderView = true;

                for (int i = 0; i < parent.getChildCount(); ++i) {
                    View child = parent.getChildAt(i);
                    int position = parent.getChildAdapterPosition(child);
                    int headerId = headerProvider.getItemType(position);

                    // 判断第一个可见的View，它就是header View的候选对象
                    if (i == 0) {
                        if (headerId == -2) {
                            // 类型为-2时不绘制悬停的header View
                            shouldDrawHeaderView = false;
                        } else if (currentHeaderId != headerId) {
                            // Passes the previous header to createItemView so the factory can
                            // reuse it.
                            headerView = headerProvider.createItemView(parent.getContext(), position, headerView);
                            // The header is never attached to a view hierarchy, so it is measured
                            // here at the list's exact width with unbounded height and laid out at
                            // the origin.
                            headerView.measure(
                                    View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());

                            currentHeaderId = headerId;
                            // Publishing the measured height updates the scroll offset used by
                            // goToPosition and onPanelCollapsed.
                            headerHeight = headerView.getMeasuredHeight();
                        }
                    }

                    // The first child only feeds the header choice; later children for which
                    // isItemEnabled returns true are skipped.
                    if (i == 0 || !headerProvider.isItemEnabled(position)) {
                        continue;
                    }

                    // 下一个分组的View到达headerView底部时，
                    // 就开始截断headerView的绘制区域，造成往上顶的视觉效果
                    int pageTop = child.getTop();
                    // With a 40px header and that child's top at 25px, topOfSectionHeader becomes
                    // -15, drawing the header 15px higher and partly off the top.
                    if (headerView != null && pageTop < headerView.getMeasuredHeight()) {
                        topOfSectionHeader = (int) (pageTop - headerView.getMeasuredHeight());
                    }
                    // Only the first such child after the top one is examined.
                    break;
                }

                if (shouldDrawHeaderView && headerView != null) {
                    // Save and restore keep the translation from affecting drawing after the
                    // header.
                    int restoreCount = c.save();
                    c.translate(0, topOfSectionHeader);
                    headerView.draw(c);
                    c.restoreToCount(restoreCount);
                }
            }
        }

        /**
         * Hands the header back to the provider through recycleItemView; headerView and
         * currentHeaderId are not cleared here.
         */
        public void releaseHeaderView() {
            if (headerView != null) {
                headerProvider.recycleItemView(headerView);
            }
        }
    }
}
