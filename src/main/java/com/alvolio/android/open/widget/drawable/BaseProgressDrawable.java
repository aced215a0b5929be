/*
 * Subclasses supply the two draw steps, setProgress and onRefresh. The base owns both paints,
 * applies alpha and colour filters to both, and runs a frame loop that reschedules itself through
 * the drawable's callback. start schedules the first frame, each frame schedules the next one 16
 * milliseconds later, and stop clears the running flag and removes any pending frame. Frames
 * arrive only while the drawable has a callback, such as the view it is set on.
 */
package com.alvolio.android.open.widget.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Base of the progress drawables: a background and a foreground stroke paint, drawn background
 * first. While running (start/stop), each frame calls onRefresh for one animation step and
 * redraws.
 */
public abstract class BaseProgressDrawable extends Drawable implements ProgressAnimatable {

    /**
     * Delay between frames in milliseconds; 1000 / 16 gives roughly 62 frames per second.
     */
    private static final long FRAME_DURATION = 16;
    /**
     * Stroke width in pixels for both paints until a subclass changes it.
     */
    private static final float DEFAULT_LINE_SIZE = 8f;

    protected Paint foregroundPaint;
    protected Paint backgroundPaint;

    private boolean running;

    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            // A frame that runs after stop ends the loop here without scheduling another.
            if (!running) {
                return;
            }
            onRefresh();
            invalidateSelf();
            // The next frame is timed from when this one ran, so slow frames push later ones back
            // rather than keeping a fixed rate.
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DURATION);
        }
    };

    public BaseProgressDrawable() {
        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(DEFAULT_LINE_SIZE);
        foregroundPaint.setColor(Color.parseColor("#33929A"));

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(DEFAULT_LINE_SIZE);
        backgroundPaint.setColor(Color.parseColor("#E6E6E6"));
    }

    /**
     * Shows a fixed progress, 0 to 1.
     */
    protected abstract void setProgress(float progress);

    /**
     * One animation step while running.
     */
    protected abstract void onRefresh();

    protected abstract void drawBackground(Canvas canvas, Paint backPaint);

    protected abstract void drawForeground(Canvas canvas, Paint forePaint);

    /**
     * Called by subclasses when one sweep cycle of the animation ends; nothing by default.
     */
    protected void onSweepCycleEnd() {
    }

    /**
     * Read back from the paint, so it reflects any stroke width a subclass has set.
     */
    public float getForegroundLineSize() {
        return foregroundPaint.getStrokeWidth();
    }

    public float getBackgroundLineSize() {
        return backgroundPaint.getStrokeWidth();
    }

    @Override
    public void draw(Canvas canvas) {
        // The foreground is drawn second so that it paints over the background track.
        drawBackground(canvas, backgroundPaint);
        drawForeground(canvas, foregroundPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        foregroundPaint.setAlpha(alpha);
        backgroundPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        foregroundPaint.setColorFilter(colorFilter);
        backgroundPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Translucent because the strokes cover only part of the bounds and alpha can be lowered.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // Prevents a second frame chain, which would run the animation at double speed.
        if (running) {
            return;
        }
        running = true;
        scheduleSelf(frameRunnable, SystemClock.uptimeMillis() + FRAME_DURATION);
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(frameRunnable);
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
