/*
 * Turns a practice mode number and the launching Intent into a fully populated ExamSession.
 * buildPracticeParams picks the question source for the mode (intent extras, QuestionDatabase,
 * PracticeStore, the exam builders or saved profile state), sets the session flags and resume
 * index, and for some modes records a timestamp or random order in the UserProfile and saves it.
 * It then attaches one answer card per question: fresh cards for paused sessions, or cards from
 * buildAnswerCards, which merges stored cards for ordinary practice, derives result cards for the
 * answer-view mode and makes blank cards for exams. One lazily created instance is shared.
 */
package com.zenranix.jiakao.android.controller.practice;

import android.content.Intent;

import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.SyncManager;

import com.zenranix.jiakao.android.data.AnswerCardData;
import com.zenranix.jiakao.android.data.ExamSession;
import com.zenranix.jiakao.android.data.ExamType;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.data.QuestionDataList;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.exam.ExamBuilder;
import com.zenranix.jiakao.android.intelligent.IntelligentExamBuilder;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PracticeBuilder {
    /**
     * Mode codes matched by the switch in buildPracticeParams and by buildAnswerCards; the session
     * stores the number exactly as given.
     */
    private static final int TYPE_CHAPTER = 1;
    private static final int TYPE_ORDER = 2;
    private static final int TYPE_RANDOM = 3;
    private static final int TYPE_COLLECTION = 4;
    private static final int TYPE_MISTAKE = 5;
    private static final int TYPE_MOCK_EXAM = 6;
    private static final int TYPE_EXAM = 7;
    private static final int TYPE_QIANG_HUA = 8;
    private static final int TYPE_RELATE = 9;
    private static final int TYPE_VIP_DIFFICULT = 10;
    private static final int TYPE_VIP_KNOWLED_POINT = 11;
    private static final int TYPE_MINE_QUESTION = 12;
    private static final int TYPE_VIP_FALLIBLE = 13;
    private static final int TYPE_NOTIFICATION = 14;

    private static PracticeBuilder instance;

    private PracticeBuilder() {
    }

    /**
     * Created on the first call and the same object is returned on every later call.
     */
    public static PracticeBuilder getInstance() {
        if (instance == null) {
            instance = new PracticeBuilder();
        }
        return instance;
    }

    /**
     * Builds a new session on each call; a mode with no matching case leaves only the mode and
     * paused flag set before the answer cards are built.
     */
    public ExamSession buildPracticeParams(int practiceMode, Intent intent) {
        UserProfile userProfile = MyApplication.getInstance().getSettings();
        ExamSession session = new ExamSession();
        session.setPracticeMode(practiceMode);
        // The intent_just_show_undone flag drives the paused state: in the modes that check it, a
        // paused session takes its questions from the intent's undone data list instead of its
        // normal source, and at the end gets plain answer cards.
        session.setPaused(intent.getBooleanExtra("intent_just_show_undone", false));
        switch (practiceMode) {
            case TYPE_CHAPTER:
                session.setExamName("章节练习");
                // Chapter defaults to 1 and section to 0 when the extras are absent.
                int chapter = intent.getIntExtra("__chapter__", 1);
                int section = intent.getIntExtra("__section__", 0);
                if (session.isPaused()) {
                    session.setQuestionList(intent.<QuestionDataList>getParcelableExtra("intent_just_show_undone_data_list").getQuestionList());
                } else {
                    List<Question> questions = QuestionDatabase.getQuestionIdsOfChapter(chapter, section);
                    session.setQuestionList(questions);
                    // Only freshly loaded lists are marked submitted; the paused branch leaves
                    // that flag at its default.
                    session.setSubmitted(true);
                }
                session.setLastIndex(intent.getIntExtra("__from_index__", 0));
                // The chapter number goes into the correct count field, which buildPracticeParams
                // later passes to buildAnswerCards as the key for PracticeStore.getAnswerCards.
                session.setCorrectCount(chapter);
                session.setCollectMode(true);
                session.setTimerEnabled(true);

                session.setShuffled(true);

                // Records when chapter practice was last opened and persists the profile at once.
                userProfile.setChapterPracticeTime(System.currentTimeMillis());
                userProfile.save();
                break;
            case TYPE_ORDER:
                session.setExamName("顺序练习");
                List<Question> questions;
                if (session.isPaused()) {
                    questions = intent.<QuestionDataList>getParcelableExtra("intent_just_show_undone_data_list").getQuestionList();
                } else {
                    questions = QuestionDatabase.getQuestionIds();
                    session.setSubmitted(true);
                }
                session.setQuestionList(questions);
                session.setLastIndex(intent.getIntExtra("__from_index__", 0));
                // Fixed key 1000 for order practice's stored answer cards; the other modes use
                // their own constants or offsets below.
                session.setCorrectCount(1000);
                session.setCollectMode(true);
                session.setTimerEnabled(true);

                session.setShuffled(true);
                session.setCanRetry(true);

                userProfile.setOrderPracticeTime(System.currentTimeMillis());
                userProfile.save();
                break;
            case TYPE_RANDOM:
                session.setExamName("随机练习");
                // An index of -1 from the intent asks for a new shuffle; any other value is the
                // position to resume at.
                int index = intent.getIntExtra("__from_index__", 0);
                if (session.isPaused()) {
                    questions = intent.<QuestionDataList>getParcelableExtra("intent_just_show_undone_data_list").getQuestionList();
                } else {
                    List<Question> temp = QuestionDatabase.getQuestionIds();
                    // Reuse the stored random order unless a new shuffle is requested or none is stored
                    if (index == -1 || MiscUtils.isEmpty(userProfile.getRandomQuestionIds())) {
                        // Example: with 1,200 questions and index -1, pickRandom is asked for
                        // 1,200 of them, their ids are saved to the profile and the resume index
                        // is reset to 0, so a later launch with any other index replays that same
                        // order.
                        questions = CommonUtils.pickRandom(temp, temp.size());
                        List<Integer> randomIDS = new LinkedList<Integer>();
                        for (Question q : questions) {
                            randomIDS.add(q.getQuestionId());
                        }
                        userProfile.setRandomQuestionIds(randomIDS);
                        index = 0;
                        userProfile.setRandomIndex(index);
                    } else {
                        // Rebuilt Question objects carry only the stored id, in the saved order.
                        questions = new ArrayList<Question>();
                        for (Integer i : userProfile.getRandomQuestionIds()) {
                            questions.add(new Question(i));
                        }
                    }
                    session.setSubmitted(true);
                }
                session.setQuestionList(questions);
                session.setLastIndex(index);

                session.setCorrectCount(2000);
                session.setCollectMode(true);
                session.setTimerEnabled(true);

                session.setShuffled(true);

                // Persists any random ids and index set above.
                userProfile.save();
                break;
            case TYPE_COLLECTION:
                session.setExamName("我的收藏");
                int collectChapter = intent.getIntExtra("__chapter__", 0);
                questions = PracticeStore.getFavoriteQuestions(collectChapter);
                session.setQuestionList(questions);
                session.setCorrectCount(3000);
                session.setCollectMode(true);
                session.setCanRetry(true);
                break;
            case TYPE_MISTAKE:
                session.setExamName("我的错题");
                int errorChapter = intent.getIntExtra("__chapter__", 0);
                questions = PracticeStore.getErrorQuestions(errorChapter);
                session.setQuestionList(questions);
                session.setCorrectCount(4000);
                session.setCollectMode(true);
                session.setCanRetry(true);
                break;
            case TYPE_EXAM:
                session.setExamType((ExamType) intent.getSerializableExtra("__intent_exam_type__"));
                // A question list in the intent takes precedence; only without it are new
                // questions selected, by IntelligentExamBuilder for the intelligent type and by
                // ExamBuilder otherwise.
                QuestionDataList questionDataList = intent.getParcelableExtra("__exam_data_list__");
                if (questionDataList != null) {
                    session.setQuestionList(questionDataList.getQuestionList());
                } else {
                    if (session.getExamType() == ExamType.INTELLIGENT_EXAM) {
                        List<Question> intelligentExamData = IntelligentExamBuilder.selectIntelligentQuestions(AppHelper.getCarStyle2(), AppHelper.getKemuStyle2());
                        session.setQuestionList(intelligentExamData);
                    } else {
                        session.setQuestionList(ExamBuilder.getInstance().getExamQuestions());
                    }
                }
                if (session.getExamType() == ExamType.INTELLIGENT_EXAM) {
                    session.setExamName("智能考试");
                } else {
                    session.setExamName("模拟考试");
                }
                session.setRandomOrder(true);
                session.setReverseOrder(true);
                // Exam and answer-view sessions never use this -1 as a lookup key, because
                // buildAnswerCards handles their modes separately; notification sessions do reach
                // the stored-card lookup with -1.
                session.setCorrectCount(-1);
                session.setCollectMode(false);
                // The progress field receives the time limit in seconds from getTimeLimit.
                session.setProgress(getTimeLimit());
                break;
            case TYPE_MOCK_EXAM:
                session.setViewAnswer(true);
                session.setExamName("查看答案");
                // The custom title extra is carried in the start date field.
                session.setStartDate(intent.getStringExtra("intent_custom_title_name"));
                QuestionDataList data_list = intent.getParcelableExtra("__view_answer_data_list__");
                session.setQuestionList(data_list.getQuestionList());
                session.setLastIndex(intent.getIntExtra("__from_index__", 0));
                session.setCorrectCount(-1);
                session.setCollectMode(false);
                // Defaults to true when the intent omits the result panel extra.
                session.setAutoNext(intent.getBooleanExtra("intent_show_answer_card_reslut_panel", true));
                break;

            case TYPE_QIANG_HUA:
                session.setExamName("强化练习-" + intent.getStringExtra("__intent_title__"));
                // The tag id becomes the card lookup key, -1 when the extra is absent.
                session.setCorrectCount(intent.getIntExtra("__tag_id__", -1));
                if (session.isPaused()) {
                    session.setQuestionList(intent.<QuestionDataList>getParcelableExtra("intent_just_show_undone_data_list").getQuestionList());
                } else {
                    session.setQuestionList(intent.<QuestionDataList>getParcelableExtra("__qiang_hua_data_list__").getQuestionList());
                    session.setSubmitted(true);
                }
                session.setLastIndex(intent.getIntExtra("__from_index__", 0));
                session.setCollectMode(true);
                session.setTimerEnabled(true);
                session.setShuffled(true);
                break;
            case TYPE_RELATE:
                session.setExamName("相关知识点练习");
                int knowledge_id = intent.getIntExtra("intent_knowledge_id", 1);
                session.setQuestionList(com.zenranix.jiakao.android.database.QuestionDatabase.getQuestionsOfKnowledge(knowledge_id));
                // The offset keeps the knowledge id inside the key: knowledge 12 gives 5012 here
                // and 70012 in the VIP case.
                session.setCorrectCount(knowledge_id + 5000);
                // The resume position comes from SyncManager, keyed by the knowledge id as a
                // string plus the subject and vehicle styles.
                session.setLastIndex(SyncManager.getInstance().getKnowledgeIndex(String.valueOf(knowledge_id), AppHelper.getKemuStyle2(), AppHelper.getCarStyle2()));
                break;
            case TYPE_VIP_DIFFICULT:
                session.setExamName("VIP难题攻克练习");
                session.setQuestionList(QuestionDatabase.getTopWrongQuestionIds());
                session.setCorrectCount(60000);
                session.setLastIndex(SyncManager.getInstance().getDifficultIndex(AppHelper.getKemuStyle2(), AppHelper.getCarStyle2()));
                break;
            case TYPE_VIP_KNOWLED_POINT:
                session.setExamName("VIP相关知识点练习");
                int kid = intent.getIntExtra("intent_knowledge_id", 1);
                session.setQuestionList(QuestionDatabase.getQuestionsOfKnowledge(kid));
                session.setCorrectCount(70000 + kid);
                session.setLastIndex(SyncManager.getInstance().getVipKnowledgeIndex(String.valueOf(kid), AppHelper.getKemuStyle2(), AppHelper.getCarStyle2()));
                break;

            case TYPE_VIP_FALLIBLE:
                session.setExamName("VIP易错题集练习");
                session.setQuestionList(QuestionDatabase.getFallibleQuestions());
                session.setCorrectCount(61000);
                session.setLastIndex(SyncManager.getInstance().getFallibleIndex(AppHelper.getKemuStyle2(), AppHelper.getCarStyle2()));
                break;

            case TYPE_MINE_QUESTION:
                session.setExamName("我的对题");
                session.setQuestionList(PracticeStore.getMasteredQuestions(intent.getIntExtra("__chapter__", 0)));
                session.setCorrectCount(80000);
                session.setCollectMode(true);
                break;

            case TYPE_NOTIFICATION:
                session.setExamName("评论推送");
                session.setCorrectCount(-1);

                // A missing question id yields a single Question built with -1.
                int questionId = intent.getIntExtra("intent_comment_push_question_id", -1);
                List<Question> questionList = new ArrayList<Question>();
                questionList.add(new Question(questionId));

                session.setQuestionList(questionList);
                session.setViewAnswer(true);
                // The comment id is carried in the end date field.
                session.setEndDate(intent.getStringExtra("intent_comment_push_comment_id"));
                session.setLastIndex(0);
                break;

        }

        // Paused sessions get one empty card per question and ignore any stored answers; the
        // others go through buildAnswerCards with the mode and the lookup key held in correct
        // count.
        if (session.isPaused()) {
            session.setAnswerCards(buildQuestionAnswerCards(session.getQuestionList()));
        } else {
            session.setAnswerCards(buildAnswerCards(session.getPracticeMode(), session.getCorrectCount(), session.getQuestionList()));
        }
        return session;
    }

    // Exam duration in seconds, depending on the exam category
    private int getTimeLimit() {
        int minutes;
        UserProfile userProfile = MyApplication.getInstance().getSettings();
        switch (userProfile.getCarType()) {
            case 0:
            case 1:
            case 2:
                // Example: car type 1 with a long exam gives 45 minutes, returned as 2,700
                // seconds; a type outside 0 to 7 gives 0.
                minutes = userProfile.isLongExam() ? 45 : 30;
                break;
            case 3:
                minutes = 30;
                break;
            case 4:
            case 5:
                minutes = 60;
                break;
            case 6:
                minutes = 90;
                break;
            case 7:
                minutes = 60;
                break;
            default:
                minutes = 0;
        }
        return minutes * 60;
    }

    /**
     * Returns an empty list when MiscUtils.isEmpty judges the questions empty; otherwise it
     * returns one card per question, in question order.
     */
    public List<AnswerCardData> buildAnswerCards(int practiceMode, int chapter, List<Question> questions) {
        List<AnswerCardData> cards = new ArrayList<AnswerCardData>();
        if (!MiscUtils.isEmpty(questions)) {
            if (practiceMode == TYPE_MOCK_EXAM) {
                cards.addAll(buildErrorAnswerCards(questions));
            } else if (practiceMode == TYPE_EXAM) {
                cards.addAll(buildBlankAnswerCards(questions.size()));
            } else {
                // Stored cards are matched to questions by id. For example, questions 5 and 9 with
                // a stored card for 5 only yield the stored card for 5, then a new card for 9;
                // indexOf returns the first stored card when ids repeat.
                List<AnswerCardData> answerCards = PracticeStore.getAnswerCards(chapter);
                List<Integer> ids = new ArrayList<Integer>();
                for (AnswerCardData card : answerCards) {
                    ids.add(card.getQuestionId());
                }

                for (Question q : questions) {
                    int pos = ids.indexOf(q.getQuestionId());
                    if (pos >= 0) {
                        cards.add(answerCards.get(pos));
                    } else {
                        cards.add(new AnswerCardData(q.getQuestionId()));
                    }
                }
            }
        }
        return cards;
    }

    /**
     * Derives result cards from each question's own selection, without setting a question id on
     * the card.
     */
    private List<AnswerCardData> buildErrorAnswerCards(List<Question> questions) {
        List<AnswerCardData> cards = new ArrayList<AnswerCardData>();
        for (Question q : questions) {
            AnswerCardData card = new AnswerCardData();
            card.setAnswerIndex(q.getSelectedIndex());
            // A question counts as right when its selected index equals its answer index.
            boolean right = q.getAnswerIndex() == q.getSelectedIndex();
            card.setLastError(!right);

            if (right) {
                card.setRightCount(1);
            } else {
                // A wrong but unfinished question is flagged lastError yet gets no error count.
                if (q.isFinished()) {
                    card.setErrorCount(1);
                }
            }
            cards.add(card);
        }
        return cards;
    }

    /**
     * One card per exam question, with no question id or history.
     */
    private List<AnswerCardData> buildBlankAnswerCards(int questionCount) {
        List<AnswerCardData> cards = new ArrayList<AnswerCardData>();
        for (int i = 0; i < questionCount; ++i) {
            cards.add(new AnswerCardData());
        }
        return cards;
    }

    /**
     * Used for paused sessions: each card carries only the question id.
     */
    private List<AnswerCardData> buildQuestionAnswerCards(List<Question> questions) {
        List<AnswerCardData> answerCards = new ArrayList<AnswerCardData>();
        for (Question q : questions) {
            answerCards.add(new AnswerCardData(q.getQuestionId()));
        }
        return answerCards;
    }
}
