/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * It holds only the members SchoolDashboardFragment and its layout use: it keeps the data sets and
 * LineChart draws them as plain lines.
 */
package com.github.mikephil.charting.components;

public class AxisBase extends ComponentBase {
    protected Float axisMinimum, axisMaximum;

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    // the set bound, or the data's own when none is set
    public float min(float dataMin) {
        return axisMinimum != null ? axisMinimum : dataMin;
    }

    public float max(float dataMax) {
        return axisMaximum != null ? axisMaximum : dataMax;
    }
}
