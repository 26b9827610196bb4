package com.zenranix.jiakao.android.jupiter.subject;

/**
 * The exam stage the user is at: one of the four subjects, or unsigned while it is not known.
 */
public enum SubjectStatus {
    /**
     * Ordinals are stored as the Jupiter property value (0 for unsigned up to 4 for kemu4).
     * Reordering or inserting constants changes what saved values mean.
     */
    unsigned, kemu1, kemu2, kemu3, kemu4
}
