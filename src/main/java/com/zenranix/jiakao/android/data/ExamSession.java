/*
 * Mutable holder for the state of one question session: the questions with their answer cards,
 * where the user stopped, counts of right and wrong answers, and flags for ordering, timing,
 * answer viewing, pausing and submission. It has no logic of its own. Each field is read and
 * written through a plain getter and setter, and nothing here keeps the counts, the index or the
 * flags consistent with one another.
 */
package com.zenranix.jiakao.android.data;

import java.util.List;

public class ExamSession {

    private String examName;
    private int practiceMode;
    /**
     * The question list and the answer cards are stored and returned as the same references, so
     * changes a caller makes to either list show through this object.
     */
    private List<Question> questionList;
    private List<AnswerCardData> answerCards;
    /**
     * A plain int with no range check against questionList, so keeping it inside the list is up to
     * the code that sets it.
     */
    private int lastIndex;
    private ExamType examType;
    /**
     * correctCount and errorCount are independent ints and are not derived from answerCards or
     * questionList.
     */
    private int correctCount;
    private boolean collectMode;
    /**
     * This is the only field with a non-default start value, so auto-advance is on unless it is
     * set to false. Every other flag starts false, every number starts at 0 and every reference
     * starts null.
     */
    private boolean autoNext = true;
    private boolean randomOrder;
    private boolean reverseOrder;
    private int progress;
    private boolean viewAnswer;
    private int errorCount;
    private boolean timerEnabled;

    private boolean shuffled;
    private boolean submitted;
    private boolean canRetry;
    private boolean paused;
    /**
     * Both dates are kept as strings, and no format is set or checked here.
     */
    private String startDate;
    private String endDate;

    public String getExamName() {
        return examName;
    }

    public void setExamName(String examName) {
        this.examName = examName;
    }

    public List<Question> getQuestionList() {
        return questionList;
    }

    public void setQuestionList(List<Question> questionList) {
        this.questionList = questionList;
    }

    public List<AnswerCardData> getAnswerCards() {
        return answerCards;
    }

    public void setAnswerCards(List<AnswerCardData> answerCards) {
        this.answerCards = answerCards;
    }

    public int getPracticeMode() {
        return practiceMode;
    }

    public void setPracticeMode(int practiceMode) {
        this.practiceMode = practiceMode;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }

    public boolean isCollectMode() {
        return collectMode;
    }

    public void setCollectMode(boolean collectMode) {
        this.collectMode = collectMode;
    }

    public boolean isAutoNext() {
        return autoNext;
    }

    public void setAutoNext(boolean autoNext) {
        this.autoNext = autoNext;
    }

    public boolean isRandomOrder() {
        return randomOrder;
    }

    public void setRandomOrder(boolean randomOrder) {
        this.randomOrder = randomOrder;
    }

    public boolean isReverseOrder() {
        return reverseOrder;
    }

    public void setReverseOrder(boolean reverseOrder) {
        this.reverseOrder = reverseOrder;
    }

    public ExamType getExamType() {
        return examType;
    }

    public void setExamType(ExamType examType) {
        this.examType = examType;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isViewAnswer() {
        return viewAnswer;
    }

    public void setViewAnswer(boolean viewAnswer) {
        this.viewAnswer = viewAnswer;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    public void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
    }

    public boolean isShuffled() {
        return shuffled;
    }

    public void setShuffled(boolean shuffled) {
        this.shuffled = shuffled;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public void setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
    }
}
