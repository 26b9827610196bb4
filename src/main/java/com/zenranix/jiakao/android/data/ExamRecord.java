/*
 * Bean for one row of the exam-record list, filled through setters; it computes nothing, so counts
 * and texts stay exactly as they were set.
 */
package com.zenranix.jiakao.android.data;

/**
 * One saved mock exam as the record list shows it.
 */
public class ExamRecord {

    private int examId;
    /**
     * result is a plain int; this class gives it no range and does not check it.
     */
    private int result;
    private int errorCount;
    private int rightCount;
    /**
     * rightPercent, usedTime and createTime arrive as text; nothing here derives them from the
     * counts or keeps them in step with them.
     */
    private String rightPercent;
    private String usedTime;
    private String createTime;
    /**
     * index is kept apart from examId; this class does not tie one to the other.
     */
    private int index;
    private String title;

    public int getExamId() {
        return examId;
    }

    public void setExamId(int examId) {
        this.examId = examId;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public int getRightCount() {
        return rightCount;
    }

    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    public void setRightPercent(String rightPercent) {
        this.rightPercent = rightPercent;
    }

    public String getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(String usedTime) {
        this.usedTime = usedTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
