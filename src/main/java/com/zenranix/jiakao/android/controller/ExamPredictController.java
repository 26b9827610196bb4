/*
 * Predicts an exam score for a car type and subject and stores it, so that each prediction is
 * blended with the one saved before it. predictScore reads the current answer counts, turns them
 * into a right-answer percentage and a completion fraction, and then uses either the practice
 * formula or the exam formula. It scales the result by a coefficient that grows with completion
 * and writes it back to shared preferences under a key built from car type and subject.
 */
package com.zenranix.jiakao.android.controller;

import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.style.CarStyle;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.utils.AuthUtils;

public class ExamPredictController {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ExamPredictController instance = new ExamPredictController();

    public static ExamPredictController getInstance() {
        return instance;
    }

    public static enum PredictType {
        Practice, Exam
    }

    private ExamPredictController() {

    }

    public int predictByExam(CarStyle carStyle, KemuStyle kemuStyle, int examScore) {
        LogUtils.i("gaoyang", "getExamPredictScore");
        return predictScore(PredictType.Exam, examScore, carStyle, kemuStyle);
    }

    public int predictByPractice(CarStyle carStyle, KemuStyle kemuStyle) {
        LogUtils.i("gaoyang", "getPracticePredictScore");
        return predictScore(PredictType.Practice, 0, carStyle, kemuStyle);
    }

    /**
     * Reads the count array as [right, wrong, not done]. For example, with {30, 10, 60} and a
     * previous score of 80, the right rate is 30/40 = 75, completion is 1 - 60/100 = 0.4 and the
     * coefficient is 0.916, so practice gives (80*0.8 + 75*0.2) * 0.916 = 72 after truncation.
     */
    private int predictScore(PredictType predictType, int examScore, CarStyle carStyle, KemuStyle kemuStyle) {
        int predictScore = 0;
        int[] pieChartData = AuthUtils.getCurrentPieChartData();
        LogUtils.i("gaoyang", "pieChartData: " + pieChartData[0] + "--" + pieChartData[1] + "--" + pieChartData[2]);
        // Truncates to a whole percentage, so 0.756 becomes 75; callers receive it on a 0 to 100
        // scale even though the parameter type is float.
        int rightRateValue = (int) (getRightRate(pieChartData) * 100);// 0~100
        LogUtils.i("gaoyang", "rightRateValue: " + rightRateValue);
        float practiceDoneRate = getPracticeDoneRate(pieChartData);// 0~1.0
        LogUtils.i("gaoyang", "getPracticeDoneRate: " + practiceDoneRate);
        if (predictType == PredictType.Practice) {
            predictScore = calculatePracticeScore(rightRateValue, practiceDoneRate, carStyle, kemuStyle);
            LogUtils.i("gaoyang", "calculatePracticePredictScore: " + predictScore);
        } else if (predictType == PredictType.Exam) {
            predictScore = calculateExamScore(rightRateValue, practiceDoneRate, examScore, carStyle, kemuStyle);
            LogUtils.i("gaoyang", "calculateExamPredictScore: " + predictScore);
        }
        // Saves the result under the same key that loadPredictScore reads, so it becomes the base
        // for the next call.
        savePredictScore(carStyle, kemuStyle, predictScore);
        return predictScore;
    }

    /**
     * Weights the previous prediction 0.5, the right rate 0.2 and the exam score 0.3. With
     * previous 80, rate 75, exam 90 and completion 0.4: 40 + 15 + 27 = 82, and 82 * 0.916 gives
     * 75.
     */
    private int calculateExamScore(float rightRate, float practiceDoneRate, int examScore, CarStyle carStyle, KemuStyle kemuStyle) {
        double predictScore = loadPredictScore(carStyle, kemuStyle);
        double examPredictScore = predictScore * 0.5 + rightRate * 0.2 + examScore * 0.3;
        return (int) (examPredictScore * getPredictCoefficient(practiceDoneRate));
    }

    /**
     * 成绩预测分 = 上次预测分结果 * 0.8 + 正确率 * 0.2
     *
     * @return 预测分数
     */
    private int calculatePracticeScore(float rightRate, float practiceDoneRate, CarStyle carStyle, KemuStyle kemuStyle) {
        // With no saved score the base is 0, so a first practice prediction is only 0.2 of the
        // right rate before scaling.
        double predictScore = loadPredictScore(carStyle, kemuStyle);
        predictScore = predictScore * 0.8 + rightRate * 0.2;
        return (int) (predictScore * getPredictCoefficient(practiceDoneRate));
    }

    private float getRightRate(int[] pieChartData) {
        int currentTotalCount = pieChartData[0] + pieChartData[1];
        // When right plus wrong is 0 this is 0/0 in float, giving NaN; the int cast in
        // predictScore then turns it into 0.
        float currentRightRate = 1f * pieChartData[0] / currentTotalCount;
        return currentRightRate;
    }

    // 做题量完成度
    private float getPracticeDoneRate(int[] pieChartData) {
        int totalQuestionCount = pieChartData[0] + pieChartData[1] + pieChartData[2];
        int unDoneQuestionCount = pieChartData[2];
        // When all three counts are 0 this gives NaN, the coefficient becomes NaN and the int cast
        // yields a prediction of 0.
        float rate = 1 - 1f * unDoneQuestionCount / totalQuestionCount;
        return rate;
    }

    private float getPredictCoefficient(float practiceDoneRate) {
        // Maps completion from 0 to 1 onto a multiplier from 0.86 to 1.0, so untouched questions
        // cut the score by up to 14%.
        float coefficient = (float) (0.86 + 0.14 * practiceDoneRate);
        LogUtils.i("gaoyang", "getPredictCoefficient: " + coefficient);
        return coefficient;
    }

    public int loadPredictScore(CarStyle carStyle, KemuStyle kemuStyle) {
        // The key joins car style, "-", subject style and a fixed suffix in one preference file,
        // so each car and subject pair has its own score; the default is 0.
        return MiscUtils.getSharedInt("predict_share_name", carStyle.getCarStyle() + "-" + kemuStyle.getKemuStyle() + "predict_share_key", 0);//默认成绩zhi
    }

    private void savePredictScore(CarStyle carStyle, KemuStyle kemuStyle, int predictScore) {
        MiscUtils.putSharedInt("predict_share_name", carStyle.getCarStyle() + "-" + kemuStyle.getKemuStyle() + "predict_share_key", predictScore);
    }

}
