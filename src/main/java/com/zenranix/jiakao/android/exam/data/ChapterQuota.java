/*
 * Immutable per-chapter exam quota holding the chapter, the section and how many TF, Single and
 * Multi questions ExamBuilder draws from it; a count of zero or less draws none of that type.
 */
package com.zenranix.jiakao.android.exam.data;

public class ChapterQuota {

    private int chapter;
    private int section;
    private int tfCount;
    private int singleCount;
    private int multiCount;

    public ChapterQuota(int chapter, int section, int tfCount, int singleCount, int multiCount) {
        this.chapter = chapter;
        this.section = section;
        this.tfCount = tfCount;
        this.singleCount = singleCount;
        this.multiCount = multiCount;
    }

    public int getChapter() {
        return chapter;
    }

    public int getSection() {
        return section;
    }

    public int getTfCount() {
        return tfCount;
    }

    public int getSingleCount() {
        return singleCount;
    }

    public int getMultiCount() {
        return multiCount;
    }
}
