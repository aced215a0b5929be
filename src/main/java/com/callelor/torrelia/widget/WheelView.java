/*
 * Shows a list of strings as fixed-height text rows inside a ScrollView that is measured to
 * exactly OFFSET * 2 + 1 rows tall, and treats the row under the middle slot as the selection.
 * setItems rebuilds the padded rows and returns to the top. onScrollChanged rounds each scroll
 * offset to an item index, recolors the rows and notifies the listener when the index changes.
 * After a touch ends, a delayed task polls the scroll position until it stops moving, then
 * smooth-scrolls to the nearest row boundary. draw overlays two divider lines around the middle
 * slot.
 */
package com.callelor.torrelia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: rows of text in a ScrollView, the middle row being the selection.
 * The row list is padded with OFFSET blank rows at both ends, so scrolling to the top of row i
 * of getViews() selects item i, and the listener reports that item as index i + OFFSET.
 */
public class WheelView extends ScrollView {

    /** Blank rows above and below the items; the wheel shows OFFSET * 2 + 1 rows. */
    public static final int OFFSET = 1;

    /**
     * Row height before density scaling; measuring, selection rounding, snapping and the divider
     * lines all use the scaled itemHeight.
     */
    private static final int ITEM_HEIGHT_DP = 40;
    /**
     * Polling interval for detecting that a fling has stopped.
     */
    private static final int SETTLE_CHECK_MS = 50;

    private LinearLayout views;
    private List<String> items = new ArrayList<>();
    /** Index into the unpadded item list. */
    private int selected = 0;
    private int itemHeight;
    private Paint linePaint;
    private OnWheelViewListener onWheelViewListener;

    private int lastScrollY;
    /**
     * The poll ends only when two reads taken SETTLE_CHECK_MS apart see the same scroll position;
     * until then it records the new position and posts itself again.
     */
    private final Runnable settleTask = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() == lastScrollY) {
                snapToRow();
            } else {
                lastScrollY = getScrollY();
                postDelayed(this, SETTLE_CHECK_MS);
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Converts 40 dp to pixels; at density 2.0 this gives 80 px rows.
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT_DP,
                getResources().getDisplayMetrics());
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.parseColor("#E5E5E5"));
        // One fortieth of the row height, at least 1 px: 80 px rows give 2 px lines.
        linePaint.setStrokeWidth(Math.max(1, itemHeight / 40));
    }

    public void setItems(List<String> list) {
        // Copies the caller's list, so later changes to it do not alter the rows or the reported
        // items.
        items = new ArrayList<>(list);
        views.removeAllViews();
        for (int i = 0; i < OFFSET; i++) {
            views.addView(createRow(""));
        }
        for (String item : items) {
            views.addView(createRow(item));
        }
        for (int i = 0; i < OFFSET; i++) {
            views.addView(createRow(""));
        }
        // Resetting to item 0 before scrollTo means the onScrollChanged this may trigger computes
        // index 0, equal to selected, so the listener is not called for a new list.
        selected = 0;
        scrollTo(0, 0);
        // Highlights row OFFSET, the first real item, and greys the blank padding rows.
        refreshRows();
        requestLayout();
    }

    /** The row container; its children are the padded rows, top to bottom. */
    public ViewGroup getViews() {
        return views;
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.onWheelViewListener = listener;
    }

    private TextView createRow(String text) {
        TextView row = new TextView(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        row.setGravity(Gravity.CENTER);
        row.setSingleLine(true);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setText(text);
        return row;
    }

    private void refreshRows() {
        for (int i = 0; i < views.getChildCount(); i++) {
            View child = views.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(i == selected + OFFSET
                        ? Color.parseColor("#333333") : Color.parseColor("#BBBBBB"));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's height and forces exactly three rows with OFFSET 1, so one padded
        // row shows above and below the selection.
        int height = itemHeight * (OFFSET * 2 + 1);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no items, items.size() - 1 would be -1 and items.get would fail, so scrolling is
        // ignored.
        if (items.isEmpty()) {
            return;
        }
        // Rounds to the nearest row: with 80 px rows, t = 119 gives 1.49 and index 1, t = 120
        // gives 1.5 and index 2; the result is then clamped to a valid item index.
        int index = Math.round((float) t / itemHeight);
        if (index < 0) {
            index = 0;
        } else if (index > items.size() - 1) {
            index = items.size() - 1;
        }
        if (index != selected) {
            selected = index;
            refreshRows();
            if (onWheelViewListener != null) {
                // Fires once per row boundary crossed during a scroll or fling, with the index
                // shifted by OFFSET.
                onWheelViewListener.onSelected(selected + OFFSET, items.get(selected));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ScrollView handles the drag and starts any fling first; only the end of a gesture starts
        // settle polling, and the earlier removeCallbacks keeps at most one poll pending.
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastScrollY = getScrollY();
            removeCallbacks(settleTask);
            postDelayed(settleTask, SETTLE_CHECK_MS);
        }
        return handled;
    }

    /** Once a scroll or fling has stopped, aligns the nearest row with the middle slot. */
    private void snapToRow() {
        // Example with 80 px rows: scrollY 130 gives 1.625, rounds to 2, target 160; the smooth
        // scroll then drives onScrollChanged to the matching selection.
        int target = Math.round((float) getScrollY() / itemHeight) * itemHeight;
        if (target != getScrollY()) {
            smoothScrollTo(0, target);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The canvas is in content coordinates, so adding scrollY keeps the lines fixed on screen
        // around the middle slot.
        float top = getScrollY() + itemHeight * OFFSET;
        float bottom = top + itemHeight;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a pending settle poll so it does not scroll the view after it leaves the window.
        removeCallbacks(settleTask);
        super.onDetachedFromWindow();
    }

    public interface OnWheelViewListener {
        /**
         * @param selectedIndex the chosen item's position counted with the blank rows above it,
         *                      so the first item is OFFSET (1)
         */
        void onSelected(int selectedIndex, String item);
    }
}
