/*
 * Circular progress drawable that draws a full ring as the background and a rounded arc on top.
 * The arc size comes from onBoundsChange, which fits a square inside the bounds. setProgress sets
 * a fixed arc. Each onRefresh turns the arc and makes it grow and shrink for an animated spinner.
 */
package com.alvolio.android.open.widget.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class ArcProgressDrawable extends BaseProgressDrawable {


    private static int defaultSize = 56;
    private RectF arcBounds;
    private float startAngle;
    private float sweepAngle;
    private int sweepStep;

    private int maxSize;
    private int minSize;


    /**
     * 默认ArcProgressDrawable
     */
    public ArcProgressDrawable() {
        arcBounds = new RectF();
        minSize = maxSize = defaultSize;
        startAngle = 0;
        sweepAngle = 0;
        // The negative start step means the first refreshes push a zero sweep up to the minimum of
        // 3, after which the direction flips to growing.
        sweepStep = -3;
        foregroundPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * 限制ArcProgressDrawable的最大最小尺寸，影响getIntrinsicHeight(),getIntrinsicWidth()
     * @param minSize 最小尺寸，单位px
     * @param maxSize 最大尺寸，单位px
     */
    public ArcProgressDrawable(int minSize, int maxSize) {
        this.maxSize = this.minSize = defaultSize;
        arcBounds = new RectF();
        startAngle = 0;
        sweepAngle = 0;
        sweepStep = -3;
        this.minSize = minSize;
        this.maxSize = maxSize;
    }

    /**
     * 固有高度，限制在最小与最大尺寸之间
     */
    @Override
    public int getIntrinsicHeight() {
        // A ring needs room for two stroke widths plus 10 px. The result is clamped with max taken
        // first, so maxSize wins: a stroke of 8 gives 26, which becomes 56 with the defaults.
        int linesize = (int) (Math.max(backgroundPaint.getStrokeWidth() , foregroundPaint.getStrokeWidth() ) * 2 + 10);
        return Math.min(maxSize, Math.max(linesize, minSize));
    }

    /**
     * 固有宽度，限制在最小与最大尺寸之间
     */
    @Override
    public int getIntrinsicWidth() {
        int linesize = (int) (Math.max(backgroundPaint.getStrokeWidth() , foregroundPaint.getStrokeWidth()) * 2 + 10);
        return Math.min(maxSize, Math.max(linesize, minSize));
    }



    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Empty bounds leave arcBounds as it was.
        if (bounds.left == 0 && bounds.top == 0 && bounds.right == 0 && bounds.bottom == 0) {
            return;
        }
        int centerX = bounds.centerX();
        int centerY = bounds.centerY();
        // The shift halves the shorter side: bounds of 100×80 with an 8 px line give radius 40,
        // minus 4 + 1, so 35.
        int radius = Math.min(bounds.height(), bounds.width()) >> 1;
        int lineWidth = (int) Math.max(getForegroundLineSize(), getBackgroundLineSize()) >> 1;
        // compensate half line width
        radius -= (lineWidth + 1);
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    protected void setProgress(float progress) {
        startAngle = 0;
        // Progress is a fraction of the full circle, so 0.25 sweeps 90 degrees.
        sweepAngle = progress * 360;
    }

    @Override
    protected void onRefresh() {
        // Start angle moves 5 degrees per refresh and wraps past 360.
        startAngle += 5;
        startAngle = startAngle > 360 ? startAngle-360 : startAngle;
        // Starting from 3, the sweep grows by 3 to 258, turns back at 255 and shrinks to 3; at
        // exactly 3 the step flips again and onSweepCycleEnd marks a finished cycle.
        if (sweepAngle > 255) {
            sweepStep = -Math.abs(sweepStep);
        } else if (sweepAngle < 3) {
            sweepAngle = 3;
            return;
        } else if (sweepAngle == 3) {
            sweepStep = -sweepStep;
            onSweepCycleEnd();
        }
        sweepAngle += sweepStep;
    }

    @Override
    protected void drawBackground(Canvas canvas, Paint backPaint) {
        //画完整圆环，360度
        canvas.drawArc(arcBounds, 0, 360, false, backPaint);
    }

    @Override
    protected void drawForeground(Canvas canvas, Paint forePaint) {
        // The negative sweep draws the arc counter-clockwise from startAngle.
        canvas.drawArc(arcBounds, startAngle, -sweepAngle, false, forePaint);
    }
}
