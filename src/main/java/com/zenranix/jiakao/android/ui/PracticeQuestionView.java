/*
 * Renders and scores one question inside a pager. bindQuestion fills every view from a Question
 * and resets the per-question state. Option taps feed answer() or, for multiple choice, a pending
 * bit mask, and render() repaints all marks from the question's finished and selected state,
 * pendingSelection, viewAnswer and canReselect. Video playback is driven from outside through
 * prepareVideo, pause and resume around pager drags, and a delayed stop, all sharing
 * resumeAfterDrag. Event-bus handlers re-render on answer-view toggles, theme and text-size
 * changes and cleared answers. Most methods return early until bindQuestion has set a question.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import cn.mucang.android.comment.view.CommentLayout;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.controller.practice.PracticeThemeManager;
import com.zenranix.jiakao.android.data.KnowledgeItem;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.PracticeThemeConfig;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.event.practice.ChangeViewAnswerStatusEvent;
import com.zenranix.jiakao.android.event.practice.ClearAnswerCardDatasEvent;
import com.zenranix.jiakao.android.event.practice.PracticeChangeTextSizeEvent;
import com.zenranix.jiakao.android.event.practice.UpdatePracticeThemeEvent;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * One question, shown as the header of its PracticeQuestionPanel: stem, picture or video, options
 * by option type, and the answer, explanation and knowledge tags. An option's bit is 16 << index
 * (A=16, B=32, C=64, D=128; a true/false question has 正确=16 and 错误=32); a choice is right when
 * its bits equal the question's answer. Single and true/false questions are answered by a tap,
 * multiple choice by ticking options and "确定". Outside the exam (mode 7, recorded when it is
 * handed in) each answer is recorded in PracticeStore, which also keeps it for the next sync.
 */
public class PracticeQuestionView extends LinearLayout implements View.OnClickListener, Question.MediaReadyListener {

    /**
     * Told after each recorded answer, first or repeated; ticking options of a multiple-choice
     * question before 确定 does not call it.
     */
    public interface OnAnswerListener {
        /**
         * succeed is true for the first answer to the question, false when it is answered again.
         */
        void onAnswered(PracticeQuestionView view, boolean succeed);
    }

    /**
     * Indexed by the question's option type; a type outside 0..2 gets no label in front of the
     * stem.
     */
    private static final String[] TYPE_NAMES = {"判断", "单选", "多选"};
    /**
     * Option row states used by render: plain, pending tick, right answer, or wrongly chosen.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_CHOSEN = 1;
    private static final int STATE_RIGHT = 2;
    private static final int STATE_WRONG = 3;

    private final TextView contentText;
    private final ImageView imageView;
    private final VideoView videoView;
    private final LinearLayout optionPanel;
    private final View confirmButton;
    private final View explainPanel;
    private final TextView answerText;
    private final TextView explainText;
    private final KnowledgeFlowLayout knowledgeLayout;

    private Question question;
    private OnAnswerListener onAnswerListener;
    private String practiceId;
    private int practiceMode;
    private boolean viewAnswer;
    /**
     * false keeps an answered question locked; bindQuestion sets it false for answered exam
     * questions (mode 7), and setCurrentPanelCanReselect changes it.
     */
    private boolean canReselect = true;
    private boolean dragging;
    /**
     * Set only when a playing video was paused for a pager drag, so resumeVideoIfNeed restarts
     * only a video that had been playing.
     */
    private boolean resumeAfterDrag;
    /** Options ticked on a multiple-choice question and not yet confirmed. */
    private int pendingSelection;
    /**
     * The decoded picture of the current question, owned by this view and recycled on the next
     * bind or by recycleImage.
     */
    private Bitmap bitmap;

    /**
     * Clears resumeAfterDrag first, so a later resumeVideoIfNeed does not restart a video that was
     * stopped.
     */
    private final Runnable stopVideoRunnable = new Runnable() {
        @Override
        public void run() {
            resumeAfterDrag = false;
            videoView.stopPlayback();
        }
    };

    public PracticeQuestionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) AppHelper.dpToPx(16);
        setPadding(padding, padding, padding, padding);
        inflate(context, R.layout.practice_question_view, this);
        contentText = (TextView) findViewById(R.id.question_content);
        imageView = (ImageView) findViewById(R.id.question_image);
        videoView = (VideoView) findViewById(R.id.question_video);
        optionPanel = (LinearLayout) findViewById(R.id.question_options);
        confirmButton = findViewById(R.id.question_confirm);
        explainPanel = findViewById(R.id.question_explain_panel);
        answerText = (TextView) findViewById(R.id.question_answer_text);
        explainText = (TextView) findViewById(R.id.question_explain_text);
        knowledgeLayout = (KnowledgeFlowLayout) findViewById(R.id.question_knowledge_layout);
        confirmButton.setOnClickListener(this);
        // Question videos loop until they are stopped.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
    }

    public void setPracticeId(String practiceId) {
        this.practiceId = practiceId;
    }

    public void setOnAnswerListener(OnAnswerListener onAnswerListener) {
        this.onAnswerListener = onAnswerListener;
    }

    public void setPracticeMode(int practiceMode) {
        this.practiceMode = practiceMode;
    }

    /** VIP practice opens the knowledge tags as VIP knowledge points. */
    public void setVipPractice(boolean vipPractice) {
        knowledgeLayout.setVipList(vipPractice);
    }

    public Question getQuestion() {
        return question;
    }

    /**
     * Shows the question; with viewAnswer (recite mode) the right answer and the explanation are
     * shown at once. An answered exam question stays locked.
     */
    public void bindQuestion(Question question, boolean viewAnswer) {
        // A stop still pending from the previous question is dropped, so it can't stop the new
        // question's video.
        removeCallbacks(stopVideoRunnable);
        videoView.stopPlayback();
        // Frees the previous bitmap and leaves bitmap null, so a failed decode below keeps the
        // picture hidden.
        recycleImage();
        this.question = question;
        this.viewAnswer = viewAnswer;
        // Mode 7 is the exam: an exam question answered before is locked again when it is rebound.
        canReselect = !(practiceMode == 7 && question.isFinished());
        pendingSelection = 0;
        resumeAfterDrag = false;

        int optionType = question.getOptionType();
        SpannableStringBuilder content = new SpannableStringBuilder();
        if (optionType >= 0 && optionType < TYPE_NAMES.length) {
            content.append(TYPE_NAMES[optionType]).append("  ");
            // The spans cover the two-character type name, for example 单选, and not the two spaces
            // after it.
            content.setSpan(new ForegroundColorSpan(0xff18b4ed), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        content.append(question.getContent() == null ? "" : question.getContent());
        contentText.setText(content);

        imageView.setVisibility(GONE);
        videoView.setVisibility(GONE);
        String path = question.getMediaFilePath();
        if (question.getMediaType() == Question.MEDIA_TYPE_IMAGE && path != null) {
            try {
                FileInputStream in = new FileInputStream(path);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // decodeStream gives null for a file it can't read, which keeps the picture hidden.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(VISIBLE);
            }
        } else if (question.getMediaType() == Question.MEDIA_TYPE_VIDEO) {
            videoView.setVisibility(VISIBLE);
        }

        optionPanel.removeAllViews();
        String[] answers = question.getAnswers();
        for (int i = 0; answers != null && i < answers.length; i++) {
            if (MiscUtils.isNotEmpty(answers[i])) {
                View row = inflate(getContext(), R.layout.practice_question_option, null);
                // The option's bit is 1 << (i + 4): option C (i = 2) gets 64. Empty answers get no
                // row but keep their index, so the bits still match the answer mask.
                row.setTag(R.id.option_text, 1 << (i + 4));
                ((TextView) row.findViewById(R.id.option_text)).setText(((char) ('A' + i)) + "、" + answers[i]);
                row.setOnClickListener(this);
                optionPanel.addView(row);
            }
        }

        StringBuilder answer = new StringBuilder("答案：");
        // Turns the answer mask into letters by checking the bits of A to G: 80 = 16 + 64 gives
        // 答案：AC.
        for (int i = 0; i < 7; i++) {
            if ((question.getAnswerIndex() & (1 << (i + 4))) != 0) {
                answer.append((char) ('A' + i));
            }
        }
        answerText.setText(answer);
        explainText.setText(MiscUtils.isEmpty(question.getExplain()) ? "暂无解析" : "解析：" + question.getExplain());
        List<KnowledgeItem> knowledgeItems = question.getKnowledgeIds(AppHelper.getKemuStyle2());
        // The knowledge tags are hidden when the current subject has none for this question.
        knowledgeLayout.setVisibility(MiscUtils.isEmpty(knowledgeItems) ? GONE : VISIBLE);
        knowledgeLayout.setQuestionId(question.getQuestionId());
        // Text size comes first so the new option rows are sized; applyTheme ends with render,
        // which marks the rows.
        applyTextSize();
        applyTheme();
    }

    /**
     * True in recite mode, or outside the exam once the question was answered wrongly; a right
     * answer or any exam answer keeps it false.
     */
    public boolean isExplainVisible() {
        return question != null && (viewAnswer || (practiceMode != 7 && question.isFinished()
                && question.getSelectedIndex() != question.getAnswerIndex()));
    }

    /** false locks the answer given (the full exam allows no second try). */
    public void setCurrentPanelCanReselect(boolean canReselect) {
        this.canReselect = canReselect;
        // Re-rendered so the confirm button follows the new lock.
        render();
    }

    /** While the pager is dragged, taps on options are ignored. */
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /** Counts that the question was looked at. */
    public void recordQuestionView() {
        if (question != null) {
            AppHelper.onEvent("做题-浏览题目");
        }
    }

    /** Starts the question's video (looping); a video not yet written to a file starts when it is. */
    public void prepareVideo() {
        if (question == null || question.getMediaType() != Question.MEDIA_TYPE_VIDEO) {
            return;
        }
        removeCallbacks(stopVideoRunnable);
        // No file yet: createVideoFileIfNeed reports back through onMediaReady, which calls this
        // method again.
        if (question.getMediaFilePath() == null) {
            Question.createVideoFileIfNeed(question, this);
            return;
        }
        videoView.setVideoPath(question.getMediaFilePath());
        videoView.start();
    }

    @Override
    public void onMediaReady(final int questionId) {
        // Moved to the UI thread, and the id is checked because the view may have been bound to
        // another question while the file was being written.
        AppRuntime.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (question != null && question.getQuestionId() == questionId) {
                    prepareVideo();
                }
            }
        });
    }

    public void pauseVideoWithFrame() {
        // Only a video that is playing is paused and marked for resume.
        if (videoView.isPlaying()) {
            videoView.pause();
            resumeAfterDrag = true;
        }
    }

    public void resumeVideoIfNeed() {
        if (resumeAfterDrag) {
            resumeAfterDrag = false;
            videoView.start();
        }
    }

    public void stopVideoDelayed(long delay) {
        // A new delay replaces any stop that is still pending.
        removeCallbacks(stopVideoRunnable);
        postDelayed(stopVideoRunnable, delay);
    }

    public void recycleImage() {
        imageView.setImageDrawable(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored in recite mode, while the pager is dragged, and on an answered question
        // that is locked.
        if (question == null || viewAnswer || dragging || (question.isFinished() && !canReselect)) {
            return;
        }
        if (v == confirmButton) {
            // 确定 with nothing ticked does nothing.
            if (pendingSelection != 0) {
                answer(pendingSelection);
            }
        } else if (question.getOptionType() == Question.OPTION_TYPE_MULTI) {
            // XOR toggles the tapped option: ticking B (32) then D (128) gives 160, and tapping B
            // again leaves 128.
            pendingSelection ^= (Integer) v.getTag(R.id.option_text);
            render();
        } else {
            answer((Integer) v.getTag(R.id.option_text));
        }
    }

    private void answer(int selection) {
        // Read before setFinished, so it is true only for the first answer.
        boolean first = !question.isFinished();
        pendingSelection = 0;
        question.setSelectedIndex(selection);
        question.setFinished(true);
        // Needs an exact match: for answer 80 (A and C), choosing only A (16) is wrong.
        boolean right = selection == question.getAnswerIndex();
        // Exam answers are not recorded here; setError marks a wrong practice answer.
        if (practiceMode != 7) {
            if (right) {
                PracticeStore.recordRightAnswer(question.getQuestionId(), question.getChapter(), true);
            } else {
                PracticeStore.recordWrongAnswer(question.getQuestionId(), question.getChapter(), true);
                question.setError(true);
            }
        }
        render();
        if (onAnswerListener != null) {
            onAnswerListener.onAnswered(this, first);
        }
    }

    /** Marks the options, shows or hides the confirm button and the explanation. */
    private void render() {
        if (question == null) {
            return;
        }
        PracticeThemeConfig theme = PracticeThemeManager.getInstance().getThemeConfig();
        // While options are ticked but not yet confirmed, the result marks are hidden so the ticks
        // can be seen.
        boolean showResult = (viewAnswer || question.isFinished()) && pendingSelection == 0;
        int selected = question.isFinished() ? question.getSelectedIndex() : 0;
        int textColor = contentText.getCurrentTextColor();
        for (int i = 0; i < optionPanel.getChildCount(); i++) {
            View row = optionPanel.getChildAt(i);
            int bit = (Integer) row.getTag(R.id.option_text);
            int state = STATE_NORMAL;
            // Right answers are checked first, so a chosen right option shows as right; only
            // chosen options outside the answer show as wrong.
            if (showResult && (question.getAnswerIndex() & bit) != 0) {
                state = STATE_RIGHT;
            } else if (showResult && (selected & bit) != 0) {
                state = STATE_WRONG;
            } else if ((pendingSelection & bit) != 0) {
                state = STATE_CHOSEN;
            }
            TextView icon = (TextView) row.findViewById(R.id.option_icon);
            GradientDrawable badge = new GradientDrawable();
            badge.setShape(GradientDrawable.OVAL);
            int color = state == STATE_RIGHT ? theme.getRightColor() : state == STATE_WRONG ? theme.getErrorColor()
                    : state == STATE_CHOSEN ? 0xff18b4ed : Color.TRANSPARENT;
            badge.setColor(color);
            badge.setStroke((int) AppHelper.dpToPx(1), state == STATE_NORMAL ? theme.getUndoneColor() : color);
            icon.setBackgroundDrawable(badge);
            icon.setTextColor(state == STATE_NORMAL ? theme.getLabelColor() : Color.WHITE);
            // The letter comes from the bit: 64 has 6 trailing zeros, and 6 - 4 = 2 gives C.
            icon.setText(state == STATE_RIGHT ? "✓" : state == STATE_WRONG ? "✗" : String.valueOf((char) ('A' + Integer.numberOfTrailingZeros(bit) - 4)));
            ((TextView) row.findViewById(R.id.option_text)).setTextColor(state == STATE_RIGHT ? theme.getRightColor()
                    : state == STATE_WRONG ? theme.getErrorColor() : textColor);
        }
        // The confirm button shows on an answerable multiple-choice question before its first
        // answer, or afterwards while new ticks are pending.
        boolean answerable = !viewAnswer && (!question.isFinished() || canReselect);
        confirmButton.setVisibility(question.getOptionType() == Question.OPTION_TYPE_MULTI && answerable
                && (!question.isFinished() || pendingSelection != 0) ? VISIBLE : GONE);
        boolean explainVisible = isExplainVisible();
        explainPanel.setVisibility(explainVisible ? VISIBLE : GONE);
        // The comment area of the nearest CommentLayout ancestor opens and closes with the
        // explanation; with no such ancestor nothing more happens.
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof CommentLayout)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            if (explainVisible) {
                ((CommentLayout) parent).showCommentView();
            } else {
                ((CommentLayout) parent).hideCommentView();
            }
        }
    }

    private void applyTheme() {
        boolean night = MyApplication.getInstance().getSettings().isNightStyle();
        // Day or night text colour comes from settings, while the answer line takes the theme's
        // right colour.
        int textColor = getResources().getColor(night ? R.color.jiakao_practice_content_text_color_night
                : R.color.jiakao_practice_content_text_color_day);
        contentText.setTextColor(textColor);
        explainText.setTextColor(textColor);
        answerText.setTextColor(PracticeThemeManager.getInstance().getThemeConfig().getRightColor());
        if (question != null) {
            // Knowledge tags are refilled for the new day or night look; render then repaints the
            // options in the theme colours.
            knowledgeLayout.fillItems(question.getKnowledgeIds(AppHelper.getKemuStyle2()), night, 0);
        }
        render();
    }

    /** The stem's size in sp (stored under practice/text_size, 18 by default); options and explanation follow it. */
    private void applyTextSize() {
        int size = MiscUtils.getIntPreference("practice", "text_size", 18);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        answerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 2);
        explainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 3);
        for (int i = 0; i < optionPanel.getChildCount(); i++) {
            ((TextView) optionPanel.getChildAt(i).findViewById(R.id.option_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 1);
        }
    }

    public void onEvent(ChangeViewAnswerStatusEvent event) {
        // Only views of the same practice react, and any pending ticks are dropped when the answer
        // view is switched.
        if (practiceId != null && practiceId.equals(event.getPracticeId())) {
            viewAnswer = event.isViewAnswer();
            pendingSelection = 0;
            render();
        }
    }

    public void onEvent(UpdatePracticeThemeEvent event) {
        applyTheme();
    }

    public void onEvent(PracticeChangeTextSizeEvent event) {
        applyTextSize();
    }

    /** "Again" has cleared every answer; the shown question drops its marks. */
    public void onEvent(ClearAnswerCardDatasEvent event) {
        // Only the pending ticks are dropped here; render reads the question's own answer state
        // again.
        pendingSelection = 0;
        render();
    }
}
