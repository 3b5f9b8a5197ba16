package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 2.x's Legend (not served by any registry here); nothing is drawn.
 */
public class Legend {

    public enum LegendForm { SQUARE, CIRCLE, LINE }

    private LegendForm form = LegendForm.SQUARE;
    private int textColor;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
