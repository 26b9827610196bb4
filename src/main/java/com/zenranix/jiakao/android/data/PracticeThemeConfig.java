/*
 * Immutable holder of the four colour ints of one practice theme, set once by the constructor.
 */
package com.zenranix.jiakao.android.data;

/**
 * The colours of one practice theme (day or night): labels, right, wrong and undone answers.
 */
public class PracticeThemeConfig {

    private final int labelColor;
    private final int rightColor;
    private final int errorColor;
    private final int undoneColor;

    /**
     * The arguments go in the order label, right, error, undone; callers pass them by position, so
     * a swap changes colours without any error.
     */
    public PracticeThemeConfig(int labelColor, int rightColor, int errorColor, int undoneColor) {
        this.labelColor = labelColor;
        this.rightColor = rightColor;
        this.errorColor = errorColor;
        this.undoneColor = undoneColor;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public int getRightColor() {
        return rightColor;
    }

    public int getErrorColor() {
        return errorColor;
    }

    public int getUndoneColor() {
        return undoneColor;
    }
}
