/*
 * Exercises the question data layer against the bank shipped with the app. Papers are built from
 * per-chapter quotas, and a paper should prefer questions not yet practised. Questions and
 * chapters are read and decoded, and the practice store keeps answer cards and favourites. setUp
 * pins the car type to 0, and each test sets the question style; both choose which bank and quotas
 * the calls read. The quota test undoes its table change in finally, so later tests see the
 * shipped quotas.
 */
package com.zenranix.jiakao.android.database;

import com.zenranix.jiakao.android.data.AnswerCardData;
import com.zenranix.jiakao.android.data.ChapterItem;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.exam.ExamBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The data layer on the shipped question bank: papers, questions, chapters and the practice store.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionBankTest {

    /**
     * The profile comes from the application, so changes made here stay visible to code run later
     * in the same process.
     */
    private UserProfile settings;

    @Before
    public void setUp() {
        settings = MyApplication.getInstance().getSettings();
        settings.setCarStyle(0);
    }

    /**
     * A new Question carries only its id; loadQuestion fills in the type, content, explanation and
     * answer read below.
     */
    private static Question load(int id) {
        Question question = new Question(id);
        QuestionLoader.loadQuestion(question);
        return question;
    }

    @Test
    public void subjectFourPaperHasTheQuotaCountsInTypeOrder() {
        // 200 selects the subject-four paper: 50 questions, in a quota of 20 judgement, 20
        // single-choice and 10 multiple-choice.
        settings.setQuestionStyle(200);
        List<Question> paper = ExamBuilder.getInstance().getExamQuestions();
        assertEquals(50, paper.size());
        // Indexed by option type, so every type must be 0 to 2; any other value throws
        // ArrayIndexOutOfBoundsException.
        int[] counts = new int[3];
        int lastType = 0;
        for (Question question : paper) {
            int type = load(question.getQuestionId()).getOptionType();
            // Types may only stay the same or rise along the paper, which holds only if the
            // builder groups questions by type.
            assertTrue("judgement, then single, then multiple choice", type >= lastType);
            lastType = type;
            counts[type]++;
        }
        assertEquals(20, counts[0]);
        assertEquals(20, counts[1]);
        assertEquals(10, counts[2]);
    }

    @Test
    public void paperPrefersQuestionsNotPractisedYet() {
        settings.setQuestionStyle(100);
        List<Integer> practised = new ArrayList<>();
        // Walks chapter 121's judgement questions and marks only the first six as practised.
        for (Question question : QuestionDatabase.getQuestionIdsByType(121, 0, com.zenranix.jiakao.android.exam.data.OptionType.TF)) {
            if (practised.size() < 6) {
                practised.add(question.getQuestionId());
                // Recording an answer marks the question practised; the update below then raises
                // its right count.
                PracticeStore.recordRightAnswer(question.getQuestionId(), 121, false);
                // Practised far more often than any other test's answers, so these weigh least.
                PracticeStore.getDatabase().execSQL("update question_remark set right_count=? where question_id=?",
                        new Object[]{1000, question.getQuestionId()});
            }
        }
        Set<Integer> paperIds = new HashSet<>();
        for (Question question : ExamBuilder.getInstance().getExamQuestions()) {
            paperIds.add(question.getQuestionId());
        }
        // 100 distinct ids means the paper is full and holds no duplicates.
        assertEquals(100, paperIds.size());
        for (Integer id : practised) {
            // All six must be missing from the paper. This holds only while the chapter's quota
            // can be filled from its unpractised questions.
            assertFalse("practised question " + id + " drawn before unpractised ones", paperIds.contains(id));
        }
    }

    @Test
    public void chapterWithFewerQuestionsThanItsQuotaStopsThePaper() {
        settings.setQuestionStyle(100);
        // Raises chapter 121's count2 quota by 999, far above the questions it holds, so the
        // builder has to refuse.
        QuestionDatabase.getDatabase().execSQL("update t_exam_regular set count2=count2+999 where chapter_id=121");
        try {
            ExamBuilder.getInstance().getExamQuestions();
            fail("a quota larger than the chapter must not build a paper");
        } catch (IllegalArgumentException expected) {
            // The message must name the chapter, so a quota that is too large can be traced to its
            // row.
            assertTrue(expected.getMessage().contains("chapter=121"));
        } finally {
            // Runs in finally because later tests share the bank; it runs after both the expected
            // exception and a failed assert.
            QuestionDatabase.getDatabase().execSQL("update t_exam_regular set count2=count2-999 where chapter_id=121");
        }
    }

    @Test
    public void questionsAndChaptersAreReadAndDecoded() {
        settings.setQuestionStyle(100);
        List<ChapterItem> chapters = QuestionDatabase.getChapterList(100);
        // With style 100 the chapter list holds 4 chapters.
        assertEquals(4, chapters.size());
        assertTrue(chapters.get(0).getTitle().length() > 0);

        Question question = load(121001);
        assertTrue(question.getContent().length() > 4);
        assertTrue(question.getExplain().length() > 0);
        assertEquals(Question.OPTION_TYPE_TF, question.getOptionType());
        // A judgement question's answer is one of two values, 16 or 32.
        assertTrue(question.getAnswerIndex() == 16 || question.getAnswerIndex() == 32);
    }

    @Test
    public void answerCardsAndFavouritesAreSavedAndReloaded() {
        settings.setQuestionStyle(100);
        // Three saves on card set 7 give 2 cards. 121002 is saved wrong and then right, so it
        // counts one of each, and its last answer is not an error.
        PracticeStore.saveAnswerCard(121001, 7, 16, true);
        PracticeStore.saveAnswerCard(121002, 7, 32, false);
        PracticeStore.saveAnswerCard(121002, 7, 16, true);
        List<AnswerCardData> cards = PracticeStore.getAnswerCards(7);
        assertEquals(2, cards.size());
        for (AnswerCardData card : cards) {
            if (card.getQuestionId() == 121002) {
                assertEquals(1, card.getRightCount());
                assertEquals(1, card.getErrorCount());
                assertFalse(card.isLastError());
            }
        }
        // The reset empties set 7, leaving no card to read back.
        PracticeStore.resetAnswerCards(7);
        assertTrue(PracticeStore.getAnswerCards(7).isEmpty());

        // Marking a favourite raises the chapter count to 1 and sets the flag on the loaded
        // question; unmarking takes both back.
        PracticeStore.setFavorite(122003, 122, true, false);
        assertEquals(1, PracticeStore.countFavoritesInChapter(122));
        assertTrue(load(122003).isFavor());
        PracticeStore.setFavorite(122003, 122, false, false);
        assertEquals(0, PracticeStore.countFavoritesInChapter(122));

        // Unmarking under another car type leaves this car type's favourite alone.
        PracticeStore.setFavorite(122003, 122, true, false);
        // Car type 1 gets its own favourite, which is marked and unmarked there. Back on car type
        // 0, the earlier favourite must still count as 1.
        settings.setCarStyle(1);
        PracticeStore.setFavorite(122003, 122, true, false);
        PracticeStore.setFavorite(122003, 122, false, false);
        settings.setCarStyle(0);
        assertEquals(1, PracticeStore.countFavoritesInChapter(122));
    }
}
