package com.zenranix.jiakao.android.data;

/**
 * Plain holder of three public text fields. drawable is kept as a String.
 */
public class ExamSkill {
    public String title;
    public String subtitle;
    public String drawable;
    /** Page file under data/skill/ (third field of skill.txt). */
    public String fileName;
}
