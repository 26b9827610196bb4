/*
 * Pairs a light id with a status and maps the id to a display label.
 */
package com.zenranix.jiakao.android.data;

public class TrafficLight {

    public int id;
    public int status;

    /**
     * Ids 1 to 8 map to the labels for lights one to eight. Any other id, including 0, gives an
     * empty string, and status is not used.
     */
    public String getText() {
        String text = "";

        switch (id) {
            case 1:
                text = "灯光一";
                break;
            case 2:
                text = "灯光二";
                break;
            case 3:
                text = "灯光三";
                break;
            case 4:
                text = "灯光四";
                break;
            case 5:
                text = "灯光五";
                break;
            case 6:
                text = "灯光六";
                break;
            case 7:
                text = "灯光七";
                break;
            case 8:
                text = "灯光八";
                break;
        }
        return text;
    }
}
