package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

/**
 * Stand-in for MPAndroidChart 2.x's LineChart, which no registry here serves: only the members the
 * app calls. It is a renderer, so it draws nothing, but it holds its data, legend and axes.
 */
public class LineChart extends View {

    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private LineData data;
    private float visibleXRangeMaximum;
    private float lowestVisibleX;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setVisibleXRangeMaximum(float maximum) {
        this.visibleXRangeMaximum = maximum;
    }

    /**
     * Only the position is stored here; MPAndroidChart's chart also scrolls its viewport to that
     * x.
     */
    public void moveViewToX(float xIndex) {
        this.lowestVisibleX = Math.max(0, xIndex);
    }

    /**
     * Only a redraw is scheduled here; MPAndroidChart recomputes its data range, axes and legend
     * from the new data.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /**
     * The text is discarded here; the library's chart keeps it and draws it as the description.
     */
    public void setDescription(String description) {
    }

    public void setNoDataTextDescription(String text) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }
}
