/*
 * The three question types; ExamBuilder groups exam questions in this same order.
 */
package com.zenranix.jiakao.android.exam.data;

public enum OptionType {
    TF,
    Single,
    Multi
}
