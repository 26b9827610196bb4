/*
 * A question id with its option type and a sortable weight; ExamBuilder sorts lists of these and
 * keeps the heaviest.
 */
package com.zenranix.jiakao.android.exam.data;

public class WeightedQuestion implements Comparable {

    private int questionId;
    private int weight;
    private OptionType optionType;

    @Override
    public int compareTo(Object aThat) {
        // The cast means that comparing against any other type throws ClassCastException.
        WeightedQuestion that = (WeightedQuestion) aThat;
        return this.compareWeight(that);
    }

    public WeightedQuestion(int questionId, int weight, OptionType optionType) {
        this.questionId = questionId;
        this.weight = weight;
        this.optionType = optionType;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public OptionType getOptionType() {
        return optionType;
    }

    // 按权重从高到低排序
    public int compareWeight(WeightedQuestion weightedQuestion) {
        // Subtracting this weight from the other's sorts heavier first: 15000 against 9000 gives
        // -6000, so 15000 comes first.
        return weightedQuestion.weight - this.weight;
    }
}
