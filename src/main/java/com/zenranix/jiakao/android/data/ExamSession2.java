/*
 * Holds the state of one exam attempt as plain fields with getters and setters and no logic of its
 * own: the hosting Activity, the question list and the page being shown, the exam type and id, the
 * right, wrong and answered counts and the score, and whether the paper is handed in, can be
 * retried and its saved JSON record. Other code fills and reads these values. Nothing here checks
 * that the counts agree with the list or that currentIndex lies within it.
 */
package com.zenranix.jiakao.android.data;

import android.app.Activity;

import java.util.List;

public class ExamSession2 {

    // 当前页
    private int currentIndex;

    // 所有题目
    private List<Question> questionList;

    // 考试类型
    private ExamType examType;

    // 是否已交卷
    private boolean finished;

    // 错题数目
    private int errorCount;

    // 考试Id
    private int examId;

    private Activity activity;

    /**
     * The Activity is fixed at construction and has no setter, so a session stays tied to the
     * screen that created it.
     */
    public ExamSession2(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public List<Question> getQuestionList() {
        return questionList;
    }

    public void setQuestionList(List<Question> questionList) {
        this.questionList = questionList;
    }

    public ExamType getExamType() {
        return examType;
    }

    public void setExamType(ExamType examType) {
        this.examType = examType;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public int getExamId() {
        return examId;
    }

    public void setExamId(int examId) {
        this.examId = examId;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public int getRightCount() {
        return rightCount;
    }

    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    private int rightCount;

    // 得分
    private int score;

    // 已答题数
    private int answeredCount;

    // 能否重做
    private boolean canRetry;

    // 保存后的考试记录(JSON)
    private String examData;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getAnsweredCount() {
        return answeredCount;
    }

    /**
     * The setter for answeredCount is named setDoneCount, while its reader is getAnsweredCount.
     */
    public void setDoneCount(int answeredCount) {
        this.answeredCount = answeredCount;
    }

    public void setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
    }

    public void setExamData(String examData) {
        this.examData = examData;
    }
}
