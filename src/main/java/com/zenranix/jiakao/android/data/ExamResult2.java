/*
 * Plain data holder for the outcome of a finished exam: title, pass flag, section, score, count
 * and the answer cards. It has no logic, so passed is not derived from score and count, and each
 * value must be set by whoever fills it. The answer card list is stored and returned as the same
 * reference.
 */
package com.zenranix.jiakao.android.data;

import java.util.List;

public class ExamResult2 {
    private String title;
    private boolean passed;
    private int section;
    private int score;
    private int count;
    private List<AnswerCardData> answerCards;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<AnswerCardData> getAnswerCards() {
        return answerCards;
    }

    public void setAnswerCards(List<AnswerCardData> answerCards) {
        this.answerCards = answerCards;
    }
}
