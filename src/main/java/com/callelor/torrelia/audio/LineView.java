/*
 * Draws one vertical bar centred in the view, with the stroke as wide as the view and the bar's
 * height set by length relative to max (180). setLength stores the value and invalidates, so the
 * next onDraw redraws the bar from the width and height cached in onSizeChanged.
 */
package com.callelor.torrelia.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class LineView extends View {

    private Paint paint;
    private Path path;
    private int height;
    private int width;
    private int length;
    private int max = 180;

    public LineView(Context context) {
        this(context, null);
    }

    public LineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#d81e06"));
        paint.setStyle(Paint.Style.STROKE);

        path = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStrokeWidth(width);
        // Fraction of full height: length 90 in a 100-pixel view gives a = 0.5, drawing from y =
        // 25 to y = 75; a above 1 puts the ends outside the view.
        float a = length * 1.0f / max;

        path.reset();
        path.moveTo(0.5f * width, 0.5f * height * (1 - a));
        path.lineTo(0.5f * width, 0.5f * height * (1 + a));
        path.close();
        canvas.drawPath(path, paint);
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
        invalidate();
    }
}
