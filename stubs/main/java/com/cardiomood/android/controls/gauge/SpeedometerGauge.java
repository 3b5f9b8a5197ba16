/*
 * Each setter only stores its value in a field, and getColoredRanges returns the live list, so
 * later adds and clears show through to a caller holding it.
 */
package com.cardiomood.android.controls.gauge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CardioMood's SpeedometerGauge, which no registry here serves: only the members the
 * app calls. It is a renderer, so it draws nothing, but it keeps the gauge's state (speed, scale,
 * coloured ranges).
 */
public class SpeedometerGauge extends View {

    public interface LabelConverter {
        String getLabelFor(double progress, double maxProgress);
    }

    /** A band of the scale: {start, end, colour}. */
    public static class ColoredRange {
        public final double begin;
        public final double end;
        public final int color;

        ColoredRange(double begin, double end, int color) {
            this.begin = begin;
            this.end = end;
            this.color = color;
        }
    }

    private final List<ColoredRange> coloredRanges = new ArrayList<>();
    private LabelConverter labelConverter;
    private double speed;
    private double maxSpeed = 100;
    private double majorTickStep = 20;
    private int minorTicks = 1;
    private int defaultColor;
    private int labelTextSize;

    public SpeedometerGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setMajorTickStep(double majorTickStep) {
        this.majorTickStep = majorTickStep;
    }

    public void setMinorTicks(int minorTicks) {
        this.minorTicks = minorTicks;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    public void setLabelTextSize(int labelTextSize) {
        this.labelTextSize = labelTextSize;
    }

    public void clearColoredRanges() {
        coloredRanges.clear();
    }

    public void addColoredRange(double begin, double end, int color) {
        coloredRanges.add(new ColoredRange(begin, end, color));
    }

    public List<ColoredRange> getColoredRanges() {
        return coloredRanges;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getSpeed() {
        return speed;
    }
}
