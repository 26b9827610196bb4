/*
 * Builds an intelligent mock exam by scoring each question that the question database returns and
 * keeping the highest-scoring ones as exam questions. A score mixes the question's global error
 * rate, the user's own wrong ratio from practice stats, a boost from related questions the user
 * got wrong, a random factor and a penalty for frequent practice. Related-question rates come from
 * a packaged data file. The static initializer loads an id-to-offset index once, and each lookup
 * extracts the data file from the assets on first use and then reads a fixed-size block at that
 * offset.
 */
package com.zenranix.jiakao.android.intelligent;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.synchronization.style.CarStyle;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.data.QuestionStats;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntelligentExamBuilder {
    /**
     * Maps a question id to the byte offset of its related-rate record in the extracted e_rate
     * data file; filled by the static initializer.
     */
    private static HashMap<String, Integer> errorRateIndex;

    static {
        loadErrorRateIndex();
    }

    /**
     * Only XIAO_CHE with KEMU_1 (100 questions) or KEMU_4 (50 questions) produces a list; every
     * other combination returns null, so callers must handle that.
     */
    public static List<Question> selectIntelligentQuestions(CarStyle carStyle, KemuStyle kemuStyle) {
        long time = System.currentTimeMillis();
        if (carStyle == CarStyle.XIAO_CHE) {
            if (kemuStyle == KemuStyle.KEMU_1) {
                LogUtils.e("devlog", "get Intelligent question: " + (System.currentTimeMillis() - time));
                return pickTopQuestions(100);
            } else if (kemuStyle == KemuStyle.KEMU_4) {
                LogUtils.e("devlog","get Intelligent question: " + (System.currentTimeMillis() - time));

                return pickTopQuestions(50);
            }
        }
        return null;
    }

    /**
     * Returns at most limitSize questions, highest score first, as a subList view of a freshly
     * built list.
     */
    public static List<Question> pickTopQuestions(int limitSize) {
        Map<String, QuestionScore> questionScores = new HashMap<>();
        List<Question> questions = QuestionDatabase.getQuestionsWithErrorRate();
        Map<String, QuestionStats> questionStatsMap = PracticeStore.getQuestionStats();
        // The first pass creates one score per question id so the second pass can add related
        // rates to questions it has not reached yet; duplicate ids share one entry.
        for (Question question : questions) {
            QuestionScore score = new QuestionScore();
            score.errorRate = (float) question.getErrorRate();
            questionScores.put(String.valueOf(question.getQuestionId()), score);
        }
        for (Question question : questions) {
            QuestionScore score = questionScores.get(String.valueOf(question.getQuestionId()));
            score.questionId = String.valueOf(question.getQuestionId());

            // 随机因素
            score.randomFactor = (float) Math.random();

            QuestionStats stats = questionStatsMap.get(score.questionId);
            if (stats != null) {
                score.count = stats.getErrorCount() + stats.getRightCount();
                // errorRatio stays 0 unless the user has at least one wrong answer, e.g. 2 wrong
                // and 6 right give 0.25; related lookups also run only in that case.
                if (stats.getErrorCount() > 0) {
                    score.errorRatio = (1.0f * stats.getErrorCount()) / (stats.getErrorCount() + stats.getRightCount());
                    // 根据关联题目的错误率得到错误率
                    Map<String, Float> relatedRates = getRelatedErrorRates(score.questionId);
                    if (relatedRates != null) {
                        for (Map.Entry<String, Float> rate : relatedRates.entrySet()) {
                            QuestionScore relatedScore = questionScores.get(rate.getKey());
                            // Related ids outside the current question set are skipped.
                            if (relatedScore != null) {
                                // Combines rates like independent probabilities, so relatedRate
                                // stays within 0..1 for percentages up to 100: from 0, a rate of
                                // 40 gives 0.4, then 50 gives 0.4 + 0.6 * 0.5 = 0.7. The boost
                                // goes to the related question, not to the one answered wrong.
                                final float floor = relatedScore.relatedRate + (1 - relatedScore.relatedRate) * rate.getValue() / 100;
                                relatedScore.relatedRate = floor;
                            }
                        }
                    }
                }
            }
        }
        List<Question> sortedList = sortByScore(questionScores);
        return (sortedList.subList(0, Math.min(sortedList.size(), limitSize)));
    }

    /**
     * Returns null when the index is missing or the id is empty or unknown; otherwise returns a
     * map from related question id to rate, which is partial or empty if reading the block throws.
     */
    public static Map<String, Float> getRelatedErrorRates(String questionId) {
        Map<String, Float> retMap = null;
        if (errorRateIndex == null || MiscUtils.isEmpty(questionId)) {
            return retMap;
        }
        Integer pos = errorRateIndex.get(questionId);
        if (pos == null) {
            return retMap;
        }
        retMap = new HashMap<>();
        try {
            byte[] data = readErrorRateBlock(pos);
            String dataStr = new String(data);
            // The limit of 20 fields keeps at most ten id/rate pairs from the 1024-byte block.
            String[] ds = dataStr.split("\t", 20);
            String lastKey = null;
            String lastValue = null;
            // Even indexes store the previous pair and start a new key, odd indexes record the
            // value, and the final pair is stored after the loop.
            for(int i=0;i< ds.length;i++){
                String d = ds[i];
                if(i%2==0){
                    if (MiscUtils.isNotEmpty(lastKey)) {
                        retMap.put(lastKey, AppHelper.parseFloat(lastValue));
                    }
                }else{
                    lastValue = d;
                    d = lastKey;
                }
                lastKey = d;
            }
            if (lastKey != null && lastValue != null) {
                retMap.put(lastKey, AppHelper.parseFloat(lastValue));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retMap;
    }

    private synchronized static void loadErrorRateIndex() {
        // Loads only while the index is null or empty, so later calls return at once.
        if (MiscUtils.isNullOrEmpty(errorRateIndex)) {
            errorRateIndex = new HashMap<>();
        } else {
            return;
        }
        String str = DisplayUtils.readAssetText("data/intelligent_exam/e_rate_index.txt");

        // 索引文件为制表符分隔的 题目ID、偏移量 对
        String[] ds = str.split("\t");
        String lastKey = null;
        String lastValue = null;
        // Tokens pair up as key, value: for 12, 0, 34, 57, index 2 stores 12 -> 0, index 3 records
        // 57, and 34 -> 57 is stored after the loop.
        for(int i=0;i<ds.length;i++){
            String d = ds[i];
            if(i==ds.length-2){
                LogUtils.i("Ga","a");
            }

            if(i%2==0){
                if (MiscUtils.isNotEmpty(lastKey)) {
                    errorRateIndex.put(lastKey, MiscUtils.parseInt(lastValue));
                }
            }else{
                lastValue = d;
                d = lastKey;
            }
            lastKey = d;
        }
        if (lastKey != null && lastValue != null) {
            errorRateIndex.put(lastKey, MiscUtils.parseInt(lastValue));
        }
    }

    private static byte[] readErrorRateBlock(int offset) throws IOException {
        // Does a single read of up to 1024 bytes at the offset; bytes it does not fill stay zero
        // and are returned with the rest.
        RandomAccessFile rf = new RandomAccessFile(getErrorRateFile(), "rw");
        byte[] buffer = new byte[1024];
        try {
            rf.seek(offset);
            rf.read(buffer);
        } finally {
            rf.close();
        }
        return buffer;
    }

    private static File getErrorRateFile() throws IOException {

        File file = DisplayUtils.getDataFile("intelligent_exam/e_rate.text");

        // A zero length covers both a missing and an empty file, so the asset is copied only on
        // first use.
        if (file.length() == 0) {
            InputStream is = AppRuntime.getContext().getAssets().open("data/intelligent_exam/e_rate.txt");
            FileOutputStream fos = new FileOutputStream(file);
            DisplayUtils.copyStream(is, fos);
        }
        return file;
    }


    private static List<Question> sortByScore(Map<String, QuestionScore> questionScores) {
        List<Question> result = new ArrayList<>();
        List<QuestionScore> scoreList = new ArrayList<>(questionScores.values());
        // Sorts by score, descending; computeScore caches its result, so repeated comparisons
        // reuse the score first computed for each entry.
        Collections.sort(scoreList, new Comparator() {
            @Override
            public int compare(Object o, Object t1) {
                QuestionScore q1 = (QuestionScore) o;
                QuestionScore q2 = (QuestionScore) t1;
                return compareQuestionScores(q1, q2);
            }

            public int compareQuestionScores(QuestionScore q1, QuestionScore q2) {
                q1.computeScore();
                q2.computeScore();
                // Sorts in descending order of score.
                return Float.compare(q2.score, q1.score);
            }
        });
        for (QuestionScore score : scoreList) {
            // The returned questions carry only the id and the exam flag, not the database fields,
            // and questionId must parse as an int.
            final Question question = new Question(Integer.parseInt(score.questionId));
            question.setExamQuestion(true);
            result.add(question);
        }
        return result;
    }

    private static class QuestionScore {
        public String questionId;
        public float errorRatio;    // 做错率
        public float errorRate;     // 错误率
        public float relatedRate;   // 关联题目的错误率
        public float randomFactor;  // 随机因素
        public int count;           // 做题次数

        // 计算得分
        public float score;

        /**
         * Computes once and caches, using 0 as the not-yet-computed marker. The practice term c is
         * 1 for unseen questions, 0 for 1 to 3 attempts, -0.5 for 4 or 5, and -count/6 beyond
         * that, e.g. 12 attempts give -2. Example: errorRatio 0.5, errorRate 0.2, relatedRate 0.4,
         * randomFactor 0.3 and 2 attempts give 0.075 + 0.01 + 0.2 + 0.03 = 0.315.
         */
        public float computeScore() {
            if (score == 0) {
                float c;
                if (count == 0) {
                    c = 1.0f;
                } else if (count > 0 && count <= 3) {
                    c = 0.0f;
                } else if (count > 3 && count <= 5) {
                    c = -0.5f;
                } else {
                    c = -count / 6.0f;
                }
                float rate = 0.15f * errorRatio + 0.05f * errorRate + 0.5f * relatedRate + 0.1f * randomFactor;
                score = rate + 0.2f * c;
            }
            return score;
        }
    }
}
