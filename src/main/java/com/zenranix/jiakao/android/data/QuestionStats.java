package com.zenranix.jiakao.android.data;

/**
 * How often a question was answered right and wrong (question_remark).
 */
public class QuestionStats {

    /**
     * Both counts are 0 until they are set.
     */
    private int rightCount;
    private int errorCount;

    public int getRightCount() {
        return rightCount;
    }

    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
}
