/*
 * Holds one quiz question whose fields are filled lazily. They stay unset until a getter that
 * calls checkInit triggers QuestionLoader, or until fillQuestion copies a database row in
 * directly. fillQuestion unmasks the text blobs and picks the option layout. For exam questions
 * with four options it shuffles them and records the order in lastAnswers, so a later fill with
 * that record shows the same order. Image media is written to a file at once, while video is
 * written on a background thread. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.zenranix.jiakao.android.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.database.QuestionLoader;
import com.zenranix.jiakao.android.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Question implements Parcelable {

    /**
     * Codes for optionType. The null-cursor default in fillQuestion uses OPTION_TYPE_SINGLE.
     */
    public static final int OPTION_TYPE_TF = 0;//判断
    public static final int OPTION_TYPE_SINGLE = 1;//单选
    public static final int OPTION_TYPE_MULTI = 2;//多选

    /**
     * Codes for mediaType. fillQuestion writes image bytes at once, and video bytes go through
     * createVideoFileIfNeed.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;//图片
    public static final int MEDIA_TYPE_VIDEO = 2;//视频

    /**
     * Called by createVideoFileIfNeed on its worker thread, not the caller's, once the video file
     * is written and mediaFilePath is set.
     */
    public interface MediaReadyListener {
        public void onMediaReady(int questionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(questionId);
        dest.writeInt(chapter);
        dest.writeInt(section);
        dest.writeInt(optionType);
        dest.writeInt(mediaType);
        dest.writeString(label);
        dest.writeString(content);
        // Arrays are written as a length followed by their items, and a negative length marks
        // null.
        if (answers != null) {
            dest.writeInt(answers.length);
            for (String answer : answers) {
                dest.writeString(answer);
            }
        } else {
            dest.writeInt(-1);
        }
        if (lastAnswers != null) {
            dest.writeInt(lastAnswers.length);
            for (int lastAnswer : lastAnswers) {
                dest.writeInt(lastAnswer);
            }
        } else {
            // The reader treats any negative length as null, so this -2 means the same as the -1
            // above.
            dest.writeInt(-2);
        }
        dest.writeInt(answerIndex);
        dest.writeString(mediaFilePath);
        dest.writeString(explain);
        dest.writeByte((byte) (favor ? 1 : 0));
        dest.writeByte((byte) (error ? 1 : 0));
        dest.writeInt(examIndex);
        dest.writeInt(selectedIndex);
        dest.writeByte((byte) (initialized ? 1 : 0));
        dest.writeByte((byte) (finished ? 1 : 0));
        dest.writeByte((byte) (isExamQuestion ? 1 : 0));
        dest.writeDouble(errorRate);
    }

    public static final Creator<Question> CREATOR = new Creator<Question>() {

        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. initialized comes back as it was written,
     * so a question that was filled before parcelling is not reloaded.
     */
    public Question(Parcel in) {
        questionId = in.readInt();
        chapter = in.readInt();
        section = in.readInt();
        optionType = in.readInt();
        mediaType = in.readInt();
        label = in.readString();
        content = in.readString();
        int length = in.readInt();
        // Any negative length leaves answers null, matching the marker written for a null array.
        if (length >= 0) {
            answers = new String[length];
            for (int i = 0; i < length; i++) {
                answers[i] = in.readString();
            }
        }
        length = in.readInt();
        if (length >= 0) {
            lastAnswers = new int[length];
            for (int i = 0; i < length; i++) {
                lastAnswers[i] = in.readInt();
            }
        }
        answerIndex = in.readInt();
        mediaFilePath = in.readString();
        explain = in.readString();
        favor = in.readByte() == 1;
        error = in.readByte() == 1;
        examIndex = in.readInt();
        selectedIndex = in.readInt();
        initialized = in.readByte() == 1;
        finished = in.readByte() == 1;
        isExamQuestion = in.readByte() == 1;
        errorRate = in.readDouble();
    }

    private final int questionId;
    private int chapter;
    private int section;
    private int optionType;
    private int mediaType;
    private String label;
    private String content;
    /**
     * Option texts: 7 entries in the general layout and 4 in the exam layout.
     */
    private String[] answers;
    /**
     * Exam shuffle record of 5 ints. Entries 0 to 3 give, for each shown position, the option's
     * index in the original a to d order, and entry 4 holds the shuffled answer mask.
     */
    private int[] lastAnswers;
    /**
     * Bit mask of correct options, where bit i+4 marks option i. For example, 16 is option a alone
     * and 48 is options a and b.
     */
    private int answerIndex;
    private String mediaFilePath;
    private String explain;
    private boolean favor;
    private boolean error;
    private int examIndex;
    private int selectedIndex;
    /**
     * Volatile so that a getter on one thread sees the flag set by fillQuestion or reset on
     * another.
     */
    private volatile boolean initialized;
    private boolean finished;
    private boolean isExamQuestion;
    private double errorRate;

    /**
     * Only the id is set here. The other fields wait for fillQuestion or for the first checked
     * getter.
     */
    public Question(int questionId) {
        this.questionId = questionId;
    }

    /**
     * Copies the cursor's current row into question. isExamQuestion and lastAnswers must already
     * be set, because they choose the option layout. initialized is set only after the text,
     * options and media have been handled.
     */
    public static void fillQuestion(Question question, Cursor cursor, boolean favor, boolean error) {
        // With no cursor, placeholder values are set: four empty options, answerIndex 16 (option
        // a) and an error rate of 0.2. No media is written, and initialized is left as it was.
        if (cursor == null) {
            question.content = "";
            question.chapter = 1;
            question.section = 1;
            question.optionType = Question.OPTION_TYPE_SINGLE;
            question.mediaType = Question.MEDIA_TYPE_IMAGE;
            question.label = "label";
            question.explain = "";
            question.favor = favor;
            question.error = error;
            question.answerIndex = 16;
            question.answers = new String[4];
            for (int i = 0; i < question.answers.length; i++) {
                question.answers[i] = "";
            }
            question.errorRate = 0.2;
            return;
        }
        int chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
        // The section number comes from QuestionDatabase by question id, not from the cursor row.
        int sectionId = QuestionDatabase.getQuestionNumber(question.getQuestionId());
        int optionType = cursor.getInt(cursor.getColumnIndex("option_type"));
        int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
        String label = cursor.getString(cursor.getColumnIndex("label"));
        // The question and explain columns are masked blobs and pass through decodeString. The
        // other columns are read as plain values.
        String content = decodeString(cursor.getBlob(cursor.getColumnIndex("question")));
        byte[] mediaContent = cursor.getBlob(cursor.getColumnIndex("media_content"));
        int answerIndex = cursor.getInt(cursor.getColumnIndex("answer"));

        String a = cursor.getString(cursor.getColumnIndex("option_a"));
        String b = cursor.getString(cursor.getColumnIndex("option_b"));
        String c = cursor.getString(cursor.getColumnIndex("option_c"));
        String d = cursor.getString(cursor.getColumnIndex("option_d"));
        String e = cursor.getString(cursor.getColumnIndex("option_e"));
        String f = cursor.getString(cursor.getColumnIndex("option_f"));
        String g = cursor.getString(cursor.getColumnIndex("option_g"));
        String explain = decodeString(cursor.getBlob(cursor.getColumnIndex("explain")));
        double errorRate = cursor.getDouble(cursor.getColumnIndex("wrong_rate"));

        // The exam layout applies when the row has a third or fourth option, the question is an
        // exam question and there is no fifth option. Every other case takes the seven-option
        // branch at the end.
        if ((!MiscUtils.isEmpty(c) || !MiscUtils.isEmpty(d)) && question.isExamQuestion && !MiscUtils.isNotEmpty(e)) {
            // A saved shuffle is replayed, so reopening the question shows the same order and the
            // same answer mask.
            if (question.lastAnswers != null && question.lastAnswers.length > 0) {
                String[] options = new String[4];
                options[0] = a;
                options[1] = b;
                options[2] = c;
                options[3] = d;
                String[] answers = new String[4];
                // The loop stops before the last entry because that entry is the mask, not an
                // option index. For example, {2,0,3,1,64} gives answers {c,a,d,b} and answerIndex
                // 64, so the third shown option is correct.
                for (int i = 0; i < question.lastAnswers.length - 1; i++) {
                    answers[i] = options[question.lastAnswers[i]];
                }
                question.answers = answers;
                question.answerIndex = question.lastAnswers[4];
            } else {
                // Only a full set of four options is shuffled. With c or d empty, the four options
                // keep their stored order and mask.
                if (MiscUtils.isNotEmpty(c) && MiscUtils.isNotEmpty(d)) {
                    List<String> originOptions = new ArrayList<>(Arrays.asList(a, b, c, d));
                    List<String> answerOptions = new ArrayList<>();
                    question.lastAnswers = new int[5];
                    // Collects the texts of the correct options from the mask. For example,
                    // answerIndex 32 sets bit 5, which selects option b.
                    for (int i = 0; i < originOptions.size(); i++) {
                        int t = 1 << (i + 4);
                        if ((answerIndex & t) != 0) {
                            answerOptions.add(originOptions.get(i));
                        }
                    }
                    // A copy of the original order, taken before the shuffle, used below to map
                    // each shown option back to its original index.
                    List<String> answerOptionsBak = MiscUtils.copyList(originOptions);
                    Collections.shuffle(originOptions);
                    String[] answers = new String[originOptions.size()];
                    int newAnswerIndex = 0;
                    // Rebuilds the mask for the new positions by matching text. If b was correct
                    // and lands at position 2, bit 6 is set and newAnswerIndex is 64. If two
                    // options have the same text and one of them is correct, both positions get a
                    // bit.
                    for (int i = 0; i < answers.length; i++) {
                        String option = originOptions.get(i);
                        if (answerOptions.contains(option)) {
                            newAnswerIndex = newAnswerIndex | (1 << (i + 4));
                        }
                        answers[i] = option;
                    }

                    // 处理答案位置及选项位置变换逻辑
                    question.answerIndex = newAnswerIndex;
                    question.answers = answers;
                    // Records the original index for each shown position, taking the first match
                    // when texts repeat. Together with entry 4, this is what the replay branch
                    // above reads.
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 4; j++) {
                            if (answers[i].equals(answerOptionsBak.get(j))) {
                                question.lastAnswers[i] = j;
                                break;
                            }
                        }
                    }
                    question.lastAnswers[4] = newAnswerIndex;
                } else {
                    question.answerIndex = answerIndex;
                    question.answers = new String[4];
                    question.answers[0] = a;
                    question.answers[1] = b;
                    question.answers[2] = c;
                    question.answers[3] = d;
                }
            }
        } else {
            // General layout: all seven option columns in stored order with the stored mask. Empty
            // or null columns are kept as they are.
            question.answerIndex = answerIndex;
            question.answers = new String[7];
            question.answers[0] = a;
            question.answers[1] = b;
            question.answers[2] = c;
            question.answers[3] = d;
            question.answers[4] = e;
            question.answers[5] = f;
            question.answers[6] = g;
        }

        question.chapter = chapterId;
        question.section = sectionId;
        question.optionType = optionType;
        question.mediaType = mediaType;
        question.label = label;
        question.content = content;
        question.explain = explain;
        question.favor = favor;
        question.error = error;
        question.errorRate = errorRate;

        // The raw bytes are kept so that createVideoFileIfNeed can write them later. For images,
        // the bytes are also written now to a file named from the label, and its path is stored.
        question.mediaData = mediaContent;
        if (mediaContent != null && mediaContent.length > 0
                && mediaType == Question.MEDIA_TYPE_IMAGE) {
            File file = FileUtils.getImageFile(label);
            FileUtils.writeFile(mediaContent, file, false);
            question.mediaFilePath = file.getAbsolutePath();
        }
        // No listener is passed, so for a video mediaFilePath stays unset until the background
        // write finishes.
        createVideoFileIfNeed(question, null);
        question.initialized = true;
    }

    private byte[] mediaData;

    /**
     * Writes the video bytes on a new thread, then sets mediaFilePath, drops mediaData and calls
     * the listener on that thread. It does nothing for non-video questions or when mediaData is
     * null or empty, so a second call after a finished write does nothing.
     */
    public static void createVideoFileIfNeed(final Question question, final MediaReadyListener listener) {
        if (question.mediaType == Question.MEDIA_TYPE_VIDEO && question.mediaData != null && question.mediaData.length > 0) {
            new Thread() {
                @Override
                public void run() {
                    File file = FileUtils.getVideoFile(question.label);
                    file = FileUtils.writeFile(question.mediaData, file, true);
                    question.mediaFilePath = file.getAbsolutePath();
                    question.mediaData = null;
                    if (listener != null) {
                        listener.onMediaReady(question.questionId);
                    }
                }
            }.start();
        }
    }

    /**
     * Synchronized so that getters racing on an unloaded question trigger only one load.
     */
    private synchronized void checkInit() {
        if (!initialized) {
            initByQuestionId();
            initialized = true;
        }
    }

    private void initByQuestionId() {
        QuestionLoader.loadQuestion(this);
    }

    /**
     * Unmasks the bytes by XOR with a fixed key that repeats every key length, then decodes them
     * as UTF-8. The input array is overwritten in place. Returns null for null or empty input, or
     * when decoding throws.
     */
    public static String decodeString(byte[] bytes) {
        try {
            if (bytes != null && bytes.length != 0) {
                byte[] keyBytes = "_quizbank.example_".getBytes("utf8");
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) (bytes[i] ^ keyBytes[i % keyBytes.length]);
                }
                return new String(bytes, "utf8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the fields directly without checkInit, so it shows nulls and zeros for a question that
     * has not been loaded yet.
     */
    public String toString() {
        return label + "|" + content + "|" + Arrays.toString(answers) + "|answerIndex=" + answerIndex;
    }

    public int getOptionType() {
        // Getters for row data call checkInit first so that the row is loaded on demand.
        // questionId and the exam-state getters further down do not.
        checkInit();
        return optionType;
    }

    public int getMediaType() {
        checkInit();
        return mediaType;
    }

    public boolean isFavor() {
        checkInit();
        return favor;
    }

    public void setFavor(boolean favor) {
        // The load happens before the assignment, so a later lazy load cannot overwrite the value
        // just set, unless reset is called.
        checkInit();
        this.favor = favor;
    }

    public boolean isError() {
        checkInit();
        return error;
    }

    public void setError(boolean error) {
        checkInit();
        this.error = error;
    }

    public int getQuestionId() {
        return questionId;
    }

    public int getChapter() {
        checkInit();
        return chapter;
    }

    public int getSection() {
        checkInit();
        return section;
    }

    public int getAnswerIndex() {
        checkInit();
        return answerIndex;
    }

    public String getExplain() {
        checkInit();
        return explain;
    }

    public String[] getAnswers() {
        checkInit();
        return answers;
    }

    public String getContent() {
        checkInit();
        return content;
    }

    public String getLabel() {
        checkInit();
        return label;
    }

    public String getMediaFilePath() {
        checkInit();
        return mediaFilePath;
    }

    private List<KnowledgeItem> knowledgeIds;

    /**
     * Builds the list once from the ids in QuestionDatabase, keeping only ids present in the group
     * map for kemuStyle. Later calls return the cached list whatever kemuStyle they pass.
     */
    public List<KnowledgeItem> getKnowledgeIds(KemuStyle kemuStyle) {
        if (knowledgeIds == null) {
            knowledgeIds = new ArrayList<>();
            // This local variable shadows the field, which is why the field is reached as
            // this.knowledgeIds below.
            List<Integer> knowledgeIds = QuestionDatabase.getKnowledgeIds(questionId);
            SparseArray<KnowledgeItem> knowledgeItemList = MyApplication.getInstance().getKemuGroups(kemuStyle);
            for (Integer id : knowledgeIds) {
                KnowledgeItem knowledgeItem = knowledgeItemList.get(id);
                if (knowledgeItem != null) {
                    this.knowledgeIds.add(knowledgeItem);
                }
            }
        }
        return knowledgeIds;
    }

    public int getExamIndex() {
        return examIndex;
    }

    public void setExamIndex(int examIndex) {
        this.examIndex = examIndex;
    }

    public void setLastAnswers(int[] lastAnswers) {
        this.lastAnswers = lastAnswers;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Joins lastAnswers with commas, so {2,0,3,1,64} becomes "2,0,3,1,64", and returns null when
     * it is unset. It expects at least one entry, because with none there is no trailing comma and
     * deleteCharAt gets -1 and throws.
     */
    public String getLastAnswers() {
        if (lastAnswers == null) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i : lastAnswers) {
                builder.append(i + ",");
            }
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isExamQuestion() {
        return isExamQuestion;
    }

    public void setExamQuestion(boolean isExamQuestion) {
        this.isExamQuestion = isExamQuestion;
    }

    public double getErrorRate() {
        return errorRate;
    }

    public void setErrorRate(double errorRate) {
        this.errorRate = errorRate;
    }

    /**
     * 重置题目，会在下一次获取数据时重新初始化数据
     */
    public void reset() {
        // Only the flag is cleared. The fields keep their old values until a checked getter
        // reloads them, and unchecked getters such as toString still see the old data.
        initialized = false;
    }
}
