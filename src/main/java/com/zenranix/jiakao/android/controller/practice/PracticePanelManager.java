package com.zenranix.jiakao.android.controller.practice;

import android.app.Activity;

import com.zenranix.jiakao.android.event.practice.ChangeViewAnswerStatusEvent;
import com.zenranix.jiakao.android.event.practice.ClearAnswerCardDatasEvent;
import com.zenranix.jiakao.android.event.practice.HideCommentEvent;
import com.zenranix.jiakao.android.event.practice.RemoveFinishViewEvent;
import com.zenranix.jiakao.android.event.practice.ShowFinishViewEvent;
import com.zenranix.jiakao.android.event.practice.UpdatePracticeThemeEvent;
import com.zenranix.jiakao.android.event.practice.UpdateTipsContentEvent;
import com.zenranix.jiakao.android.ui.PracticeQuestionPanel;
import com.zenranix.jiakao.android.ui.PracticeQuestionView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Pools the question pages of one practice screen: each page is a PracticeQuestionPanel with a
 * PracticeQuestionView as its header, both registered once on the screen's EventBus, and the post
 * methods reach them all through that bus.
 */
public class PracticePanelManager {

    /** Live managers, so that the static postHideComment reaches every practice screen. */
    private static final List<PracticePanelManager> managers = new ArrayList<>();

    /**
     * Every page this manager ever built, whether in use or idle. destroy() walks this list, so a
     * page must enter it exactly once, when it is built.
     */
    private final List<PracticeQuestionPanel> panels = new ArrayList<>();
    /**
     * Pages waiting for reuse. This is always a subset of panels, and the contains check in
     * recycleQuestionPanel keeps each page in it at most once.
     */
    private final List<PracticeQuestionPanel> idlePanels = new ArrayList<>();
    /**
     * Null until the first obtainQuestionPanel call, so any post before then is dropped.
     */
    private EventBus eventBus;

    public PracticePanelManager() {
        // The manager stays in the static list until destroy(). Until then postHideComment keeps
        // reaching it.
        managers.add(this);
    }

    /**
     * Reuses a recycled page or builds a new one. The exam flags need no handling here: the
     * question view learns the exam from its practice mode.
     */
    public PracticeQuestionPanel obtainQuestionPanel(Activity activity, String practiceId, boolean reverseOrder,
                                                     boolean randomOrder, EventBus eventBus,
                                                     PracticeQuestionView.OnAnswerListener listener) {
        // The bus given last is the one post() uses and the one destroy() unregisters from.
        this.eventBus = eventBus;
        PracticeQuestionPanel panel;
        if (idlePanels.isEmpty()) {
            panel = new PracticeQuestionPanel(activity);
            panel.setHeader(new PracticeQuestionView(activity));
            panel.setEventBus(eventBus);
            // Pages are registered only when built. A reused page keeps its registration, so
            // recycling must not unregister it.
            eventBus.register(panel);
            eventBus.register(panel.getHeader());
            panels.add(panel);
        } else {
            // Takes the page recycled most recently.
            panel = idlePanels.remove(idlePanels.size() - 1);
        }
        PracticeQuestionView view = (PracticeQuestionView) panel.getHeader();
        panel.setPracticeId(practiceId);
        view.setPracticeId(practiceId);
        view.setOnAnswerListener(listener);
        // A reused page may carry the other day/night style.
        panel.onEvent(new UpdatePracticeThemeEvent());
        return panel;
    }

    public void recycleQuestionPanel(PracticeQuestionPanel panel) {
        ((PracticeQuestionView) panel.getHeader()).stopVideoDelayed(0);
        // Without this guard, a page recycled twice would sit in the list twice and be handed to
        // two callers.
        if (!idlePanels.contains(panel)) {
            idlePanels.add(panel);
        }
    }

    public void destroy() {
        for (PracticeQuestionPanel panel : panels) {
            PracticeQuestionView view = (PracticeQuestionView) panel.getHeader();
            view.stopVideoDelayed(0);
            view.recycleImage();
            if (eventBus != null) {
                eventBus.unregister(panel);
                eventBus.unregister(view);
            }
            panel.clearViews();
        }
        panels.clear();
        idlePanels.clear();
        managers.remove(this);
    }

    private void post(Object event) {
        if (eventBus != null) {
            eventBus.post(event);
        }
    }

    public void postUpdatePracticeTheme() {
        post(new UpdatePracticeThemeEvent());
    }

    public void postUpdateTipsContent(String content) {
        post(new UpdateTipsContentEvent(content));
    }

    public void postShowFinishView(int currentQuestionId) {
        post(new ShowFinishViewEvent(currentQuestionId));
    }

    public void postRemoveFinishView() {
        post(new RemoveFinishViewEvent());
    }

    public void postChangeViewAnswerStatus(ChangeViewAnswerStatusEvent event) {
        post(event);
    }

    public void postClearAnswerCardDatas() {
        post(new ClearAnswerCardDatasEvent());
    }

    /** Every panel not showing this question (all of them for 0) hides its comments. */
    public static void postHideComment(int questionId) {
        // Iterates a copy, so a manager created or destroyed while the events are delivered does
        // not break the loop.
        for (PracticePanelManager manager : new ArrayList<>(managers)) {
            manager.post(new HideCommentEvent(questionId));
        }
    }
}
