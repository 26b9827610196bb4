/*
 * Holds a single title string for a list section header.
 */
package com.zenranix.jiakao.android.core.data;

public class TitleItem {
    private String title;

    public TitleItem(String title){
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
