/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * It holds only the members SchoolDashboardFragment and its layout use: it keeps the data sets and
 * LineChart draws them as plain lines.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(24f);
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

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    /**
     * Ignored in this stub, whereas MPAndroidChart turns touch handling on or off here.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    /**
     * Ignored here, whereas MPAndroidChart enables or disables dragging.
     */
    public void setDragEnabled(boolean enabled) {
    }

    /**
     * Redraws at once with no animation, unlike MPAndroidChart, which animates along the x axis
     * over the given milliseconds.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        xMin = xAxis.min(xMin);
        xMax = xAxis.max(xMax);
        yMin = axisLeft.min(yMin);
        yMax = axisLeft.max(yMax);
        float left = 8f, top = 8f, right = getWidth() - 8f, bottom = getHeight() - 64f;
        float xSpan = xMax > xMin ? xMax - xMin : 1f, ySpan = yMax > yMin ? yMax - yMin : 1f;
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, bottom, right, bottom, paint);
        float legendX = left;
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(3f);
            float px = 0, py = 0;
            for (int i = 0; i < set.getEntries().size(); i++) {
                Entry e = set.getEntries().get(i);
                float x = left + (e.getX() - xMin) / xSpan * (right - left);
                float y = bottom - (e.getY() - yMin) / ySpan * (bottom - top);
                if (i > 0) {
                    canvas.drawLine(px, py, x, y, paint);
                }
                if (set.isDrawCirclesEnabled()) {
                    canvas.drawCircle(x, y, 4f, paint);
                }
                px = x;
                py = y;
            }
            if (legend.isEnabled()) {
                canvas.drawText(set.toString(), legendX, getHeight() - 8f, paint);
                legendX += paint.measureText(set.toString()) + 24f;
            }
        }
        if (xAxis.isEnabled() && xAxis.getValueFormatter() != null) {
            paint.setColor(Color.DKGRAY);
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(xMin), left, bottom + 28f, paint);
            String last = xAxis.getValueFormatter().getFormattedValue(xMax);
            canvas.drawText(last, right - paint.measureText(last), bottom + 28f, paint);
        }
    }
}
