package com.zenranix.jiakao.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.StatisticsUtils;

import com.zenranix.jiakao.android.core.driveschool.SelectCity;
import com.zenranix.jiakao.android.core.driveschool.SelectCityAndDriveSchool;

/**
 * Statistics wrappers and the launchers of the city and driving-school screens. Both screens
 * return the chosen SchoolData as the "school" extra.
 */
public class AppUtils {

    public static void onEvent(String eventId) {
        // A null label records the event with no label.
        StatisticsUtils.onEvent(AppRuntime.getContext(), eventId, null);
    }

    public static void onEventWithLabel(String eventId, String label) {
        StatisticsUtils.onEvent(AppRuntime.getContext(), eventId, label);
    }

    public static void onEventDuration(String eventId, String label, long duration) {
        // The duration is appended after a space; label "exam" with duration 90 is sent as "exam
        // 90".
        StatisticsUtils.onEvent(AppRuntime.getContext(), eventId, label + " " + duration);
    }

    /**
     * Province and city, then the schools of that city.
     */
    public static void startSelectCity(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SelectCity.class), requestCode);
    }

    /**
     * The one-screen picker; with a school name already saved, leaving without a choice is allowed.
     */
    public static void startSelectCityWithSchool(Activity activity, int requestCode, String schoolName) {
        Intent intent = new Intent(activity, SelectCityAndDriveSchool.class);
        // This key has to match the one the picker reads the saved name from.
        intent.putExtra("extra_last_school_name", schoolName);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void hideSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
