package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart 2.x's LineDataSet (not served by any registry here): it holds the
 * entries and the line colour; the other style setters only matter to drawing, which it does not do.
 */
public class LineDataSet {

    private final List<Entry> entries;
    private final String label;
    private int color;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = (entries == null) ? new ArrayList<Entry>() : entries;
        this.label = label;
    }

    public void addEntry(Entry e) {
        entries.add(e);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setFillColor(int color) {
    }

    public void setCircleColor(int color) {
    }

    public void setLineWidth(float width) {
    }

    public void setCircleSize(float size) {
    }

    public void setFillAlpha(int alpha) {
    }

    public void setHighLightColor(int color) {
    }

    public void setValueTextColor(int color) {
    }

    public void setValueTextSize(float size) {
    }

    public void setDrawValues(boolean enabled) {
    }
}
