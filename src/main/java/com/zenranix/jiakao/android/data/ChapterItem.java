package com.zenranix.jiakao.android.data;

/**
 * A top-level chapter of the question bank (t_chapter): title, id and question count.
 */
public class ChapterItem {

    private String title;
    private int id;
    /**
     * The number of questions in the chapter, which loadPracticeData shows as, e.g., "120题".
     */
    private int count;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
