package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 2.x's XAxis (not served by any registry here); nothing is drawn.
 */
public class XAxis extends AxisBase {

    public void setAvoidFirstLastClipping(boolean enabled) {
    }

    public void setSpaceBetweenLabels(int characters) {
    }
}
