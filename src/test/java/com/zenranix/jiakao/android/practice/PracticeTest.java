/*
 * Drives the practice screen through Robolectric the way a user reaches it: a tap on a home-screen
 * or chapter-list entry gives the started intent, and the practice activity is built from that
 * intent. The helpers advance the main looper after each tap so that posted page turns and store
 * writes have run before anything is asserted. All tests share the static user database. setUp
 * therefore fixes the settings and empties the answer cards for the keys in use, and counts that
 * cannot be emptied are compared with their values before the test acts. The resume checks depend
 * on leave taking the activity through destroy before the next tap reads the stored index.
 */
package com.zenranix.jiakao.android.practice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.mucang.android.comment.view.CommentLayout;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.Practice2;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.main.MainActivity;
import com.zenranix.jiakao.android.ui.PracticeQuestionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Practice on the shipped bank (小车 科目一), each mode started as its caller starts it: answering and the
 * answer card, resume, the random order, favourites and mistakes, and the finish page's "again".
 */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    @Before
    public void setUp() {
        // Car style and question style are set the same way before every test, so each test reads
        // the same bank whatever an earlier test left in the settings.
        MyApplication.getInstance().getSettings().setCarStyle(0);
        MyApplication.getInstance().getSettings().setQuestionStyle(100);
        // Answer cards live in the static user database: start this class's keys (order, random, chapters) empty.
        for (int key : new int[]{1000, 2000, 121, 122, 123, 124}) {
            PracticeStore.resetAnswerCards(key);
        }
    }

    /**
     * Taps the view, then idles the looper so any posted handler runs. It returns the intent the
     * caller started, and consumes it, or null when the tap started nothing (for example, the
     * empty-favourites toast case).
     */
    private static Intent click(Activity caller, int id) {
        caller.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(caller).getNextStartedActivity();
    }

    private static ActivityController<Practice2> open(Intent intent) {
        // setup() takes the activity through create, start and resume. The idle afterwards lets
        // work posted during those steps, such as the first page layout, finish.
        ActivityController<Practice2> controller = Robolectric.buildActivity(Practice2.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static ViewPager pager(Practice2 practice) {
        return (ViewPager) practice.findViewById(R.id.main_panel);
    }

    /**
     * Each pager page is tagged with its position, so looking up the current item's number finds
     * the shown CommentLayout, whose header is the question view.
     */
    private static PracticeQuestionView shown(Practice2 practice) {
        CommentLayout panel = (CommentLayout) pager(practice).findViewWithTag(pager(practice).getCurrentItem());
        return (PracticeQuestionView) panel.getHeader();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the right answer (all its options, then confirm) or a wrong one on the shown question. */
    public static Question answer(Practice2 practice, boolean right) {
        PracticeQuestionView view = shown(practice);
        Question question = view.getQuestion();
        ViewGroup options = (ViewGroup) view.findViewById(R.id.question_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            int bit = (Integer) options.getChildAt(i).getTag(R.id.option_text);
            if (right ? (question.getAnswerIndex() & bit) != 0 : bit != question.getAnswerIndex()) {
                options.getChildAt(i).performClick();
                if (!right) {
                    break;
                }
            }
        }
        // Multi-choice questions only judge the answer after confirm; single-choice ones judge it
        // on the option tap.
        if (question.getOptionType() == Question.OPTION_TYPE_MULTI) {
            view.findViewById(R.id.question_confirm).performClick();
        }
        // The 400 ms idle lets the delayed move to the next page after a right answer take place
        // before the caller reads getCurrentItem().
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        return question;
    }

    /** Back, then the exit summary's back; returns the summary's text. */
    private static String leave(ActivityController<Practice2> controller) {
        controller.get().findViewById(R.id.practice_back).performClick();
        View summary = ShadowDialog.getLatestDialog().findViewById(R.id.practice_exit_dialog_content_text);
        ShadowDialog.getLatestDialog().findViewById(R.id.practice_exit_dialog_back).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        return ((TextView) summary).getText().toString();
    }

    private static Intent clickChapter(ActivityController<CommonList> list, int row) {
        // getView with a null convertView builds a fresh row for the click. The row number also
        // serves as the id, and the returned intent is the one the list started.
        ListView rows = (ListView) list.get().findViewById(R.id.my_list);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        return shadowOf(list.get()).getNextStartedActivity();
    }

    private static ActivityController<CommonList> chapters() {
        // List type 1986 and the title are the extras CommonList reads to show the chapter list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonList.class)
                .putExtra("__list_type__", 1986).putExtra("__title__", "章节练习");
        return Robolectric.buildActivity(CommonList.class, intent).setup();
    }

    @Test
    public void orderPracticeCountsRightAndWrongOnTheCardAndTheStoreAndResumesThere() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<Practice2> controller = open(click(home, R.id.shunxu_lianxi));
        Practice2 practice = controller.get();
        List<Question> bank = QuestionDatabase.getQuestionIds();
        // The adapter holds one page per bank question plus one finish page, hence the size + 1.
        assertEquals("every question, then the finish page", bank.size() + 1, pager(practice).getAdapter().getCount());
        assertEquals(bank.get(0).getQuestionId(), shown(practice).getQuestion().getQuestionId());

        int id = bank.get(0).getQuestionId();
        int[] before = PracticeStore.getRightAndErrorCounts(id);
        // The store's counts persist across tests, so the check below compares with the value read
        // before this answer and not with zero.
        answer(practice, false);
        // Wrong: counted, the explanation shows and the page stays.
        assertEquals(0, pager(practice).getCurrentItem());
        assertTrue(shown(practice).isExplainVisible());
        assertEquals("0", text(practice, R.id.practice_right_count_text));
        assertEquals("1", text(practice, R.id.practice_error_count_text));
        assertEquals(before[1] + 1, PracticeStore.getRightAndErrorCounts(id)[1]);
        assertTrue(PracticeStore.isErrorQuestion(id));

        // Right on the second try: counted, and the card's last answer decides its side; the page moves on.
        answer(practice, true);
        assertEquals(1, pager(practice).getCurrentItem());
        assertEquals(before[0] + 1, PracticeStore.getRightAndErrorCounts(id)[0]);
        assertEquals("1", text(practice, R.id.practice_right_count_text));
        assertEquals("0", text(practice, R.id.practice_error_count_text));
        // The second question is answered right, and the pager advances to index 2; the summary
        // counts 2 done because the first question's card holds its last, right answer.
        answer(practice, true);
        assertEquals(2, pager(practice).getCurrentItem());
        assertEquals("您本次做了2道题，做对2道题，做错0道题~", leave(controller));
        // Key 1000 is order practice's card set, which setUp empties, so exactly the two answered
        // questions are there.
        assertEquals(2, PracticeStore.getAnswerCards(1000).size());

        // The subject page's button resumes at the stored index, with the stored cards.
        Intent again = click(home, R.id.shunxu_lianxi);
        assertEquals(2, again.getIntExtra("__from_index__", 0));
        practice = open(again).get();
        assertEquals(2, pager(practice).getCurrentItem());
        assertEquals(bank.get(2).getQuestionId(), shown(practice).getQuestion().getQuestionId());
        assertEquals("2", text(practice, R.id.practice_right_count_text));
    }

    @Test
    public void randomPracticeKeepsItsShuffleBetweenVisits() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<Practice2> controller = open(click(home, R.id.suiji_lianxi));
        // The shuffle is copied after the screen opens, since the practice screen stores it in the
        // settings; the copy is later compared with what the settings hold after a second visit.
        List<Integer> shuffle = new ArrayList<>(MyApplication.getInstance().getSettings().getRandomQuestionIds());
        List<Integer> bank = new ArrayList<>();
        for (Question question : QuestionDatabase.getQuestionIds()) {
            bank.add(question.getQuestionId());
        }
        assertEquals(bank.size(), shuffle.size());
        // This compares the whole order, so it only fails if the shuffle equals the bank order
        // exactly.
        assertNotEquals("not shuffled", bank, shuffle);
        assertEquals(shuffle.get(0).intValue(), shown(controller.get()).getQuestion().getQuestionId());
        answer(controller.get(), true);
        leave(controller);

        Intent again = click(home, R.id.suiji_lianxi);
        // One answered question leaves the resume index at 1, and the reopened screen shows the
        // shuffle's second id, not the bank's.
        assertEquals(1, again.getIntExtra("__from_index__", 0));
        Practice2 practice = open(again).get();
        assertEquals(1, pager(practice).getCurrentItem());
        assertEquals(shuffle.get(1).intValue(), shown(practice).getQuestion().getQuestionId());
        assertEquals(shuffle, MyApplication.getInstance().getSettings().getRandomQuestionIds());
    }

    @Test
    public void chapterFromTheChapterListPractisesThatChapterAndResumesThere() {
        ActivityController<CommonList> list = chapters();
        Intent intent = clickChapter(list, 0);
        assertEquals(1, intent.getIntExtra("__pratice_mode__", 0));
        int chapter = intent.getIntExtra("__chapter__", 0);
        ActivityController<Practice2> controller = open(intent);
        Practice2 practice = controller.get();
        assertEquals(QuestionDatabase.getQuestionIdsOfChapter(chapter, 0).size() + 1, pager(practice).getAdapter().getCount());
        // The assertion requires the first question's id to lie between chapter × 1000 and chapter
        // × 1000 + 999.
        assertEquals(chapter, answer(practice, true).getQuestionId() / 1000);
        assertEquals(1, pager(practice).getCurrentItem());
        leave(controller);

        Intent again = clickChapter(list, 0);
        // Reopening the same row resumes after the one answered question, with its right count
        // restored from the stored cards.
        assertEquals(1, again.getIntExtra("__from_index__", 0));
        practice = open(again).get();
        assertEquals(1, pager(practice).getCurrentItem());
        assertEquals("1", text(practice, R.id.practice_right_count_text));
    }

    @Test
    public void chapterWithoutQuestionsSavesItsStateAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Practice2.class)
                .putExtra("__pratice_mode__", 1).putExtra("__chapter__", 999);
        ActivityController<Practice2> controller = open(intent);
        // Chapter 999 yields no questions. The test only requires that saving state and taking the
        // screen down to destroy complete without throwing.
        controller.saveInstanceState(new Bundle()).pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void favouritesAndMistakesPractiseTheMarkedQuestionAndRemoveDropsIt() {
        // Both stores are emptied first, so the two buttons below must show their empty toasts and
        // start no activity (click returns null).
        PracticeStore.clearFavorites();
        PracticeStore.clearErrorQuestions();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(click(home, R.id.wode_shoucang));
        assertEquals("当前收藏为空哟！", ShadowToast.getTextOfLatestToast());
        assertNull(click(home, R.id.wode_cuoti));
        assertEquals("当前错题为空哟！", ShadowToast.getTextOfLatestToast());

        // Star the first question of order practice and answer it wrong.
        ActivityController<Practice2> controller = open(click(home, R.id.shunxu_lianxi));
        // The answer-card button stars the shown question before it is answered wrong, which puts
        // it in both favourites and mistakes.
        controller.get().findViewById(R.id.practice_answer_card_super_btn).performClick();
        int id = answer(controller.get(), false).getQuestionId();
        leave(controller);

        int[] modes = {4, 5};
        int[] buttons = {R.id.wode_shoucang, R.id.wode_cuoti};
        // Each pass opens one list: favourites with mode 4, then mistakes with mode 5. The list
        // holds only the marked question, with no finish page, and the button now reads remove.
        // Tapping it empties the list and finishes the screen.
        for (int i = 0; i < 2; i++) {
            Intent intent = click(home, buttons[i]);
            assertEquals(modes[i], intent.getIntExtra("__pratice_mode__", 0));
            Practice2 practice = open(intent).get();
            assertEquals(1, pager(practice).getAdapter().getCount());
            assertEquals(id, shown(practice).getQuestion().getQuestionId());
            assertEquals("移除", text(practice, R.id.practice_answer_card_super_btn));
            practice.findViewById(R.id.practice_answer_card_super_btn).performClick();
            assertTrue("the last question removed closes the list", practice.isFinishing());
        }
        assertEquals(0, PracticeStore.countFavoriteQuestions());
        assertFalse(PracticeStore.isErrorQuestion(id));
    }

    @Test
    public void finishPageAgainClearsTheCards() {
        ActivityController<CommonList> list = chapters();
        Intent intent = clickChapter(list, 3); // the last of the four chapters, the shortest
        int chapter = intent.getIntExtra("__chapter__", 0);
        Practice2 practice = open(intent).get();
        // One page less than the adapter count, because the last page is the finish page.
        int count = pager(practice).getAdapter().getCount() - 1;
        for (int i = 0; i < count; i++) {
            answer(practice, true);
        }
        // The extra second lets the last answer's delayed turn to the finish page complete before
        // the cards and the again button are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(count, PracticeStore.getAnswerCards(chapter).size());
        assertEquals("重新做题", text(practice, R.id.practice_again_question_text));

        practice.findViewById(R.id.practice_again).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // "Again" empties the chapter's stored cards and rebuilds the pager with the same number
        // of pages, unanswered, on the first question, with both counters at zero.
        assertTrue(PracticeStore.getAnswerCards(chapter).isEmpty());
        assertEquals(count + 1, pager(practice).getAdapter().getCount());
        assertEquals(0, pager(practice).getCurrentItem());
        assertFalse(shown(practice).getQuestion().isFinished());
        assertEquals("0", text(practice, R.id.practice_right_count_text));
        assertEquals("0", text(practice, R.id.practice_error_count_text));
    }
}
