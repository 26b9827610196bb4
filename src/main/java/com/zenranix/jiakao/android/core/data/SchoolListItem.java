/*
 * Wraps either a school row or a section header for one position in a school list, tagged by type
 * and ordered by sortIndex.
 */
package com.zenranix.jiakao.android.core.data;

public class SchoolListItem {
    public static int TYPE_SCHOOL = 1;
    public static int TYPE_HEADER = 0;

    private SchoolData schoolData;
    private TitleItem header;
    private int type;
    private int sortIndex;


    /**
     * Stores only the type tag: schoolData and header stay null and sortIndex stays 0 until set.
     */
    public SchoolListItem(int type) {
        this.type = type;
    }

    /**
     * Sets TYPE_SCHOOL itself, so header stays null; the header constructor below does the reverse
     * and leaves schoolData null.
     */
    public SchoolListItem(SchoolData schoolData, int sortIndex){
        this.type = TYPE_SCHOOL;
        this.schoolData = schoolData;
        this.sortIndex = sortIndex;
    }

    public SchoolListItem(TitleItem header, int sortIndex){
        this.type = TYPE_HEADER;
        this.header = header;
        this.sortIndex = sortIndex;
    }

    public int getType() {
        return this.type;
    }

    public SchoolData getSchoolData() {
        return schoolData;
    }

    public void setSchoolData(SchoolData schoolData) {
        this.schoolData = schoolData;
    }

    public TitleItem getHeader() {
        return header;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }
}
