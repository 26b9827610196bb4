/*
 * Builds a randomized exam paper from per-chapter quotas read from QuestionDatabase.
 * getExamQuestions hands the quota list to buildQuestionList, which asks selectQuestions for each
 * chapter's TF, Single and Multi picks. selectQuestions gives each candidate a random weight,
 * lowers it for questions with practice records in PracticeStore unless records are ignored, sorts
 * by weight and keeps the top ones. The picks are numbered in draw order, then regrouped so every
 * TF question comes before every Single one, and those before every Multi one.
 */
package com.zenranix.jiakao.android.exam;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.synchronization.style.CarStyle;

import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.exam.data.ChapterQuota;
import com.zenranix.jiakao.android.exam.data.OptionType;
import com.zenranix.jiakao.android.exam.data.WeightedQuestion;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class ExamBuilder {
    /**
     * Car style current when the singleton was constructed, which happens at class load.
     */
    private static CarStyle carStyle;
    private static ExamBuilder instance = new ExamBuilder();

    /**
     * Returns the one instance created when the class loads; every call gets that same object.
     */
    public static ExamBuilder getInstance() {
        if (AppHelper.getCurrentCarStyle() != carStyle) {
        }
        return instance;
    }

    private ExamBuilder() {
        carStyle = AppHelper.getCurrentCarStyle();
    }

    /**
     * Draws a full exam from the quota list with practice history taken into account, since
     * ignoreRecord is false.
     */
    public List<Question> getExamQuestions() {
        List<ChapterQuota> list = QuestionDatabase.getExamChanceList();
        return buildQuestionList(list, false);
    }

    /**
     * Walks the quotas in list order and turns each drawn WeightedQuestion into a fresh Question
     * marked as an exam question with selectedIndex 0. examIndex counts up from 1 across all
     * chapters in draw order and is set before regrouping, so it need not match final position:
     * chapter A drawing TF, TF, Single and chapter B drawing TF gives indexes 1, 2, 3, 4 but final
     * order 1, 2, 4, 3. An empty quota list yields an empty list.
     */
    private List<Question> buildQuestionList(List<ChapterQuota> chapterQuotas, boolean ignoreRecord) {
        List<Question> questionList = new ArrayList<Question>();
        List<Question> firstPartQuestionList = new ArrayList<Question>();
        List<Question> secondPartQuestionList = new ArrayList<Question>();
        List<Question> thirdPartQuestionList = new ArrayList<Question>();
        int questionIndex = 1;
        List<WeightedQuestion> weightedQuestionList;

        long time = System.currentTimeMillis();
        LogUtils.i("info", "time: " + time);
        for (ChapterQuota chapterQuota : chapterQuotas) {
            weightedQuestionList = getChapterQuestions(chapterQuota, ignoreRecord);
            for (WeightedQuestion weightedQuestion : weightedQuestionList) {
                Question question = new Question(weightedQuestion.getQuestionId());
                question.setExamIndex(questionIndex++);
                question.setSelectedIndex(0);
                question.setExamQuestion(true);
                addQuestionToList(firstPartQuestionList, secondPartQuestionList, thirdPartQuestionList, weightedQuestion, question);
            }
        }
        LogUtils.i("info", "SQLtime: " + (System.currentTimeMillis() - time));

        time = System.currentTimeMillis();
        combineAllPartQuestionList(questionList, firstPartQuestionList, secondPartQuestionList, thirdPartQuestionList);
        LogUtils.i("info", "List time: " + (System.currentTimeMillis() - time));
        return questionList;
    }

    /**
     * Appends the three groups in fixed TF, Single, Multi order; the order inside each group is
     * kept.
     */
    private void combineAllPartQuestionList(List<Question> questionList,
                                            List<Question> firstPartQuestionList,
                                            List<Question> secondPartQuestionList,
                                            List<Question> thirdPartQuestionList) {
        questionList.addAll(firstPartQuestionList);
        questionList.addAll(secondPartQuestionList);
        questionList.addAll(thirdPartQuestionList);
    }

    /**
     * Routes the question by the weighted question's option type; a null type matches no branch,
     * so the question is left out.
     */
    private void addQuestionToList(List<Question> firstPartQuestionList,
                                   List<Question> secondPartQuestionList,
                                   List<Question> thirdPartQuestionList,
                                   WeightedQuestion weightedQuestion,
                                   Question question) {
        if (weightedQuestion.getOptionType() == OptionType.TF) {
            firstPartQuestionList.add(question);
        } else if (weightedQuestion.getOptionType() == OptionType.Single) {
            secondPartQuestionList.add(question);
        } else if (weightedQuestion.getOptionType() == OptionType.Multi) {
            thirdPartQuestionList.add(question);
        }
    }


    /**
     * Collects one chapter's picks as TF, then Single, then Multi, each limited by the quota's
     * count. clearChapterIndex runs before any of the three selections, and an
     * IllegalArgumentException from selectQuestions passes straight up.
     */
    private static List<WeightedQuestion> getChapterQuestions(ChapterQuota quota, boolean ignoreRecord) {
        List<WeightedQuestion> resultList = new LinkedList<WeightedQuestion>();

        QuestionDatabase.clearChapterIndex();
        resultList.addAll(selectQuestions(quota.getChapter(), quota.getSection(), ignoreRecord, OptionType.TF, quota.getTfCount()));
        resultList.addAll(selectQuestions(quota.getChapter(), quota.getSection(), ignoreRecord, OptionType.Single, quota.getSingleCount()));
        resultList.addAll(selectQuestions(quota.getChapter(), quota.getSection(), ignoreRecord, OptionType.Multi, quota.getMultiCount()));

        return resultList;
    }

    /**
     * Returns count picks of one type from one chapter and section, highest weight first. A count
     * of zero or less returns an immutable empty list without touching either database. Throws
     * IllegalArgumentException when there are fewer candidates than count.
     */
    private static List<WeightedQuestion> selectQuestions(int chapter, int section, boolean ignoreRecord, OptionType optionType, int count) {
        List<WeightedQuestion> resultList;
        if (count <= 0) {
            resultList = Collections.emptyList();
        } else {
            long time = System.currentTimeMillis();
            List<Question> questionList = QuestionDatabase.getQuestionIdsByType(chapter, section, optionType);
            LogUtils.i("info", "getQuestionList: " + (System.currentTimeMillis() - time));

            time = System.currentTimeMillis();
            List<WeightedQuestion> chapterList = new LinkedList<WeightedQuestion>();
            Random random = new Random();
            for (Question question : questionList) {
                // A first weight lies in 10000..19999, which is above every reweighted value,
                // since those are at most 9999.
                chapterList.add(new WeightedQuestion(question.getQuestionId(), random.nextInt(10000) + 10000, optionType));
            }

            // Only questions that have a question_remark row in this chapter and whose id is among
            // this type's ids get reweighted; the rest keep their first weight.
            if (!ignoreRecord) {
                Cursor cursor = null;
                try {
                    SQLiteDatabase sqLiteDatabase;
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("select question_id, right_count+error_count from question_remark where chapter=")
                            .append(chapter);
                    // Maps TF, Single and Multi to option_type codes 0, 1 and 2 when listing this
                    // type's ids; that lookup filters by chapter only, not section.
                    switch (optionType) {
                        case TF:
                            stringBuilder.append(" and question_id in(")
                                    .append(getQuestionIdsByOptionType(0, chapter))
                                    .append(")");
                            break;
                        case Single:
                            stringBuilder.append(" and question_id in(")
                                    .append(getQuestionIdsByOptionType(1, chapter))
                                    .append(")");
                            break;
                        case Multi:
                            stringBuilder.append(" and question_id in(")
                                    .append(getQuestionIdsByOptionType(2, chapter))
                                    .append(")");
                            break;
                    }
                    sqLiteDatabase = PracticeStore.getDatabase();
                    cursor = sqLiteDatabase.rawQuery(stringBuilder.toString(), null);
                    while (cursor.moveToNext()) {
                        int questionId = cursor.getInt(0);
                        int count2 = cursor.getInt(1);
                        // Linear search for the matching candidate; record ids that are not
                        // candidates are skipped.
                        for (WeightedQuestion weightedQuestion : chapterList) {
                            if (weightedQuestion.getQuestionId() == questionId) {
                                // 做过的次数越多, 权重越低, 越不容易被抽到
                                weightedQuestion.setWeight(random.nextInt(10000) - count2 * 100);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The cursor and the practice store are closed whether or not the query
                    // succeeded.
                    DisplayUtils.closeQuietly(cursor);
                    PracticeStore.close();
                }
            }
            // Sorts in descending weight order through WeightedQuestion.compareTo.
            Collections.sort(chapterList);
            LogUtils.i("info", "sort: " + (System.currentTimeMillis() - time));

            time = System.currentTimeMillis();
            resultList = new ArrayList<WeightedQuestion>();
            // Checked after sorting; the message carries list size, count, chapter and the
            // configured city name.
            if (chapterList.size() < count) {
                throw new IllegalArgumentException("The chapterList.size can not be less than chance count," +
                        "list.size=" + chapterList.size() +
                        ",count=" + count +
                        ",chapter=" + chapter +
                        ",city=" + MyApplication.getInstance().getSettings().getCityName());
            }
            // Keeps the first count entries, which are the highest weights.
            for (int i = 0; i < count; i++) {
                resultList.add(chapterList.get(i));
            }
            LogUtils.i("info", "done: " + (System.currentTimeMillis() - time));
        }
        return resultList;
    }

    /**
     * Returns this chapter's ids for one option_type code as a quoted, comma-separated list such
     * as '12','15'. With no rows, removing the trailing comma at index -1 throws; the exception is
     * printed and an empty string is returned. The question database is closed in finally.
     */
    private static String getQuestionIdsByOptionType(int optionType, int chapterId) {
        long time = System.currentTimeMillis();
        Cursor cur = null;
        StringBuilder sb = new StringBuilder();

        try {
            SQLiteDatabase sqLiteDatabase = QuestionDatabase.getDatabase();
            cur = sqLiteDatabase.rawQuery(
                    "select question_id from t_question" +
                            " where option_type=?" +
                            " and chapter_id=?",
                    new String[]{String.valueOf(optionType),
                            String.valueOf(chapterId)});
            while (cur.moveToNext()) {
                sb.append("'")
                        .append(cur.getString(0))
                        .append("',");
            }
            // Drops the comma after the last id.
            sb.deleteCharAt(sb.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeQuietly(cur);
            QuestionDatabase.closeDatabase();
        }

        LogUtils.i("info", "getQuestionIdsByOptionType time: " + (System.currentTimeMillis() - time));
        return sb.toString();
    }

}
