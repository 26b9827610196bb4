/*
 * Declares the two count kinds, UV and PV, as enum constants.
 */
package com.zenranix.jiakao.android.practice_statistics.data;

public enum CountType {
    UV, PV
}
