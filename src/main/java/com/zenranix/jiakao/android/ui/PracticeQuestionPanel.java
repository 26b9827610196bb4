/*
 * Extends a comment list layout for one practice question with a tips line at the bottom and an
 * optional full-size finish overlay with error review, correct review and restart buttons. State
 * changes arrive as EventBus events, handled by the onEvent methods. These compare the event's
 * question or practice id with questionId and practiceId to decide whether to act. Overlay taps go
 * back out as posted events. reset re-applies the tips and scroll state whenever new comment
 * options are loaded.
 */
package com.zenranix.jiakao.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mucang.android.comment.activity.ReplyCommentLayoutActivity;
import cn.mucang.android.comment.config.CommentOptions;
import cn.mucang.android.comment.view.CommentLayout;
import cn.mucang.android.core.utils.DisplayUtils;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.event.practice.ChangeViewAnswerStatusEvent;
import com.zenranix.jiakao.android.event.practice.ClickFinishViewAgainEvent;
import com.zenranix.jiakao.android.event.practice.ClickFinishViewErrorsEvent;
import com.zenranix.jiakao.android.event.practice.ClickFinishViewRightsEvent;
import com.zenranix.jiakao.android.event.practice.HideCommentEvent;
import com.zenranix.jiakao.android.event.practice.RemoveFinishViewEvent;
import com.zenranix.jiakao.android.event.practice.ShowCommentEvent;
import com.zenranix.jiakao.android.event.practice.ShowFinishViewEvent;
import com.zenranix.jiakao.android.event.practice.UpdatePracticeThemeEvent;
import com.zenranix.jiakao.android.event.practice.UpdateTipsContentEvent;

import de.greenrobot.event.EventBus;

public class PracticeQuestionPanel extends CommentLayout implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Inflated fresh by each showFinishView; hideFinishView removes the view currently held here.
     */
    private View finishView;
    private boolean finishViewShown;
    private EventBus eventBus;

    /**
     * Compared with ids carried by events; ShowFinishViewEvent and HideCommentEvent act only when
     * the ids differ.
     */
    private int questionId;

    private TextView tipsView;
    /**
     * Decides whether reset shows the tips again; setting it true does not show them until the
     * next reset or displayTips.
     */
    private boolean showTips;
    /**
     * Recomputed while the list scrolls; cleared by reset and when the finish overlay appears.
     */
    private boolean commentViewVisible;

    private String practiceId;

    public PracticeQuestionPanel(Context context) {
        super(context);
        initOthers();
    }

    public void setPracticeId(String practiceId) {
        this.practiceId = practiceId;
    }

    /**
     * Removes every child, including the tips view and any finish overlay, before destroy is
     * called on the base layout.
     */
    public void clearViews() {
        removeAllViews();
        destroy();
    }

    public void openReplyPage(Activity activity) {
        Intent intent = new Intent(activity, ReplyCommentLayoutActivity.class);
        intent.putExtra("__place_token__", getCommentOptions().getPlaceToken());
        intent.putExtra("__topic__", getCommentOptions().getTopic());
        activity.startActivity(intent);
    }

    private void initOthers() {
        tipsView = new TextView(getContext());
        tipsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tipsView.setTextColor(0xff999999);
        tipsView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, DisplayUtils.getCurrentDisplayMetrics());
        tipsView.setPadding(0, 0, 0, padding);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        addView(tipsView, params);
    }

    private View getFinishView() {
        // Each call inflates a new overlay and wires its three buttons to this panel's onClick;
        // the result panel is always hidden.
        View view = View.inflate(getContext(), R.layout.practice_finish_view, null);
        view.findViewById(R.id.view_error_question).setOnClickListener(this);
        view.findViewById(R.id.view_right_question).setOnClickListener(this);
        view.findViewById(R.id.practice_again).setOnClickListener(this);

        view.findViewById(R.id.practice_result_panel).setVisibility(GONE);

        // Colour for the enlarged character of the headline; the night branch below replaces it.
        int nameColor = 0xff18b4ed;
        TextView zanText = (TextView) view.findViewById(R.id.zan_text);
        if (MyApplication.getInstance().getSettings().isNightMode()) {
            view.setBackgroundColor(0xff1c222e);
            zanText.setTextColor(0xff686f76);
            ((ImageView) view.findViewById(R.id.zan_image)).setImageResource(R.drawable.jiakao_practise_finish_icon_good_night);

            TextView tvErrors = (TextView) view.findViewById(R.id.view_error_question_text);
            tvErrors.setTextColor(getResources().getColor(R.color.practice_finish_view_text_color_night));
            int errorImageResId = R.drawable.jiakao_practise_finish_btn_false_night;
            tvErrors.setCompoundDrawablesWithIntrinsicBounds(errorImageResId, 0, 0, 0);

            TextView tvRights = (TextView) view.findViewById(R.id.view_right_question_text);
            tvRights.setTextColor(getResources().getColor(R.color.practice_finish_view_text_color_night));
            int rightImageResId = R.drawable.jiakao_practise_finish_btn_true_night;
            tvRights.setCompoundDrawablesWithIntrinsicBounds(rightImageResId, 0, 0, 0);

            TextView tvAgain = (TextView) view.findViewById(R.id.practice_again_question_text);
            tvAgain.setTextColor(getResources().getColor(R.color.practice_finish_view_text_color_night));
            tvAgain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.jiakao_practise_finish_btn_again_night, 0, 0, 0);

            nameColor = 0xff2d4366;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder("好赞，已经全部完成一遍啦");
        // Range 1..2 covers only the second character, which is tinted and set to 30dp
        // (AbsoluteSizeSpan with dip true).
        ssb.setSpan(new ForegroundColorSpan(nameColor), 1, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(30, true), 1, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        zanText.setText(ssb);

        return view;
    }

    private void showFinishView() {
        finishViewShown = true;
        finishView = getFinishView();
        // Added as the last child at full size; each call inflates and adds a new view and
        // replaces the held reference.
        addView(finishView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        commentViewVisible = false;
    }

    private void hideFinishView() {
        finishViewShown = false;
        if (finishView != null) {
            removeView(finishView);
        }
        // Lets ancestors intercept touches again.
        requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Empty override: calling loadData on this panel does nothing.
     */
    @Override
    public void loadData() {

    }

    @Override
    public void reset(CommentOptions options) {
        // Also run by the HideCommentEvent handler; after the base reset, the flags clear and the
        // list returns to row 0.
        super.reset(options);
        finishViewShown = false;
        commentViewVisible = false;
        scrollListToTop();

        if (showTips) {
            tipsView.bringToFront();
            displayTips();
        }
    }

    private void scrollListToTop() {
        try {
            // Looks up the first child of the container with id listView. A missing or differently
            // typed container throws, and the catch below only logs it.
            View listView = ((FrameLayout) findViewById(R.id.listView)).getChildAt(0);
            if (listView == null) {
                return;
            }
            // Only when that child is an instance of this type is its refreshable view moved to
            // row 0; any other child leaves the scroll as it is.
            if (listView instanceof com.handmark.pulltorefresh.comment.e) {
                ((com.handmark.pulltorefresh.comment.e) listView).getRefreshableView().setSelection(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void setTipsText(String text) {
        tipsView.setText(text);
    }

    public void setShowTips(boolean showTips) {
        this.showTips = showTips;
        // false hides the tips with GONE, so they take no space; true only sets the flag.
        if (!showTips) {
            tipsView.setVisibility(View.GONE);
        }
    }

    public void hideTips() {
        // INVISIBLE, unlike setShowTips(false), keeps the tips' space in the layout.
        tipsView.setVisibility(View.INVISIBLE);
    }

    public void displayTips() {
        tipsView.setVisibility(View.VISIBLE);
    }

    public void updateTipsTextColor(boolean nightMode) {
        if (nightMode) {
            tipsView.setTextColor(0xff3f444c);
        } else {
            tipsView.setTextColor(0xff999999);
        }
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public boolean isFinishViewShown() {
        return finishViewShown;
    }

    public boolean isCommentViewVisible() {
        return commentViewVisible;
    }

    public void onEvent(ShowCommentEvent event) {
        // Hides the tips on every panel that receives the event, whatever question it concerns.
        hideTips();
    }

    public void onEvent(HideCommentEvent event) {
        // Only panels for other questions reset and show their tips, even when showTips is false;
        // the panel whose id matches keeps its state.
        if (questionId != event.getQuestionId()) {
            reset(getCommentOptions());
            displayTips();
        }
    }

    public void onEvent(UpdatePracticeThemeEvent event) {
        // Reads the mode from settings rather than from the event. An overlay already shown keeps
        // the colours it was inflated with.
        boolean nightMode = MyApplication.getInstance().getSettings().isNightMode();
        if (nightMode) {
            setUIConfig(getCommentOptions().setNightMode().getUIConfig());
        } else {
            setUIConfig(getCommentOptions().setDayMode().getUIConfig());
        }
        updateTipsTextColor(nightMode);
    }

    public void onEvent(UpdateTipsContentEvent event) {
        tipsView.setText(event.getContent());
    }

    public void onEvent(ShowFinishViewEvent event) {
        // E.g. event id 12 on a panel with questionId 13 shows the overlay; the panel for question
        // 12 does not.
        if (event.getCurrentQuestionId() != questionId) {
            showFinishView();
        }
    }

    public void onEvent(RemoveFinishViewEvent event) {
        hideFinishView();
    }

    public void onEvent(ChangeViewAnswerStatusEvent event) {
        // Hides tips only for this practice and only when the answer is being viewed; a null
        // practiceId never matches.
        if (this.practiceId != null
                && this.practiceId.equals(event.getPracticeId())
                && event.isViewAnswer()) {
            hideTips();
        }
    }

    @Override
    public void onClick(View v) {
        // Posts one event per overlay button; setEventBus must have been called before these taps.
        switch (v.getId()) {
            case R.id.view_error_question:
                eventBus.post(new ClickFinishViewErrorsEvent());
                break;
            case R.id.view_right_question:
                eventBus.post(new ClickFinishViewRightsEvent());
                break;
            case R.id.practice_again:
                eventBus.post(new ClickFinishViewAgainEvent());
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The flag becomes true when the last visible row is at least 3 and the header is a
        // PracticeQuestionView with its explanation visible. E.g. last row 4 gives true, last row
        // 2 gives false.
        int lastItemPosition = view.getLastVisiblePosition();
        View hackView = view.getChildAt(lastItemPosition - 1);
        // Returns without updating the flag when no child exists at that index.
        if (hackView == null) {
            return;
        }
        View header = getHeader();
        PracticeQuestionView practiceQuestionView = header instanceof PracticeQuestionView ? (PracticeQuestionView) header : null;
        boolean explainVisible = practiceQuestionView != null && practiceQuestionView.isExplainVisible();
        boolean show = lastItemPosition >= 3 && explainVisible;
        if (show != commentViewVisible) {
            commentViewVisible = show;
        }
    }

}
