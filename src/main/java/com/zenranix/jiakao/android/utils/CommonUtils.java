/*
 * Small static helpers for lists and text: joining numbers or strings with a separator, copying
 * lists, picking random elements without repeats, formatting a seconds count, and building an
 * encoded id from the device id and the product string.
 */
package com.zenranix.jiakao.android.utils;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.EncodeUtils;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CommonUtils {
    public static String getUserId() {
        String data = MiscUtils.getDeviceId();
        // The encoded input is the device id, a dot, then the product string resource.
        return EncodeUtils.encode(data + "." + AppRuntime.getContext().getString(R.string.product));
    }

    public static ArrayList<String> toArrayList(String[] data) {
        ArrayList<String> result = new ArrayList<>(data.length);
        for (String d : data) {
            result.add(d);
        }
        return result;
    }

    public static String joinIntegers(List<Integer> imgs) {
        if (MiscUtils.isEmptyList(imgs)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Integer i : imgs) {
            sb.append(i).append(",");
        }
        // Drops the trailing separator the loop leaves, so [1, 2, 3] gives "1,2,3"; an empty list
        // returns "" before this point.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Same as joinIntegers but with "@" as the separator: ["a", "b"] gives "a@b".
     */
    public static String joinStrings(List<String> imgs) {
        if (MiscUtils.isEmptyList(imgs)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String i : imgs) {
            sb.append(i).append("@");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }


    /**
     * Splits the count by 60 into a quotient and a remainder and zero-pads each to two digits: 125
     * gives "02:05".
     */
    public static String formatTime(int secondValue) {
        StringBuilder sb = new StringBuilder();
        int hourValue = secondValue / 60;
        int minuteValue = secondValue - hourValue * 60;
        if (hourValue < 10) {
            sb.append("0");
        }
        sb.append(hourValue).append(":");
        if (minuteValue < 10) {
            sb.append("0");
        }
        sb.append(minuteValue);
        return sb.toString();
    }

    /**
     * Shallow copy: the new list holds the same element references.
     */
    public static <T> List<T> copyList(List<T> imgs) {
        List<T> result = new ArrayList<>();
        for (T t : imgs) {
            result.add(t);
        }
        return result;
    }

    /**
     * Each pick is removed from a working copy, so no position is chosen twice and the source list
     * is untouched. A count equal to the size returns every element in shuffled order.
     */
    public static <T> List<T> pickRandom(List<T> source, int count) {
        if (source.size() < count) {
            throw new IllegalArgumentException("the count must be less than the source size");
        }
        List<T> leftSource = copyList(source);

        List<T> result = new ArrayList<>();
        Random rand = new Random(System.currentTimeMillis());
        for (int i = 0; i < count; i++) {
            int index = rand.nextInt(leftSource.size());
            T t = leftSource.get(index);
            result.add(t);
            leftSource.remove(index);
        }
        return result;
    }
}
