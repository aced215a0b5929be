/*
 * Draws a filled rectangle from the left edge whose width is the view's width scaled by the
 * clamped progress, and redraws it on every setProgress call. Its height is a thin fixed line
 * unless the parent's measure spec sets another height.
 */
package com.alvolio.android.open.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

/**
 * Thin horizontal page-load progress line (0 to 100) drawn across the top of a web view.
 */
public class WebViewProgressBar extends View {

    private static final int MAX_PROGRESS = 100;

    private final Paint paint;
    private final int lineHeight;
    private int progress;

    public WebViewProgressBar(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#33929A"));
        // Converted once at construction, so on a display density of 3 this becomes 6 pixels,
        // truncated by the int cast.
        lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Also the "progress" property animated by ObjectAnimator.
     */
    public void setProgress(int progress) {
        // Out-of-range values are clamped, so -5 draws nothing and 150 draws the full width.
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Keeps lineHeight unless an exact height is required or an at-most limit is smaller.
        int height = resolveSize(lineHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The float divisor avoids integer truncation: at progress 37 on a 1080-pixel view the bar
        // ends at 399.6.
        canvas.drawRect(0, 0, getWidth() * progress / (float) MAX_PROGRESS, getHeight(), paint);
    }
}
