package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 2.x's YAxis (not served by any registry here): its range; nothing is
 * drawn.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    private float axisMaxValue;
    private float axisMinValue;

    public void setAxisMaxValue(float max) {
        this.axisMaxValue = max;
    }

    public void setAxisMinValue(float min) {
        this.axisMinValue = min;
    }

    public void setStartAtZero(boolean startAtZero) {
    }
}
