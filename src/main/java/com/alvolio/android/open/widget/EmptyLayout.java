package com.alvolio.android.open.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Placeholder overlay for lists: a request error, a loading spinner or a no-data message. It
 * starts hidden; show(state) brings it up and hide() takes it away. Tapping it in the error or
 * no-data state reports that state to the listener, which normally retries.
 */
public class EmptyLayout extends FrameLayout {

    /** The request failed. */
    public static final int NETWORK_ERROR = 1;
    /** Waiting for data. */
    public static final int NETWORK_LOADING = 2;
    /** The request succeeded with nothing to show. */
    public static final int NODATA = 3;

    private ProgressBar progressBar;
    private TextView messageView;
    private int state;
    private OnEmptyLayoutClickListener listener;

    public EmptyLayout(Context context) {
        this(context, null);
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        progressBar = new ProgressBar(context);
        content.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setTextColor(Color.parseColor("#999999"));
        messageView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        content.addView(messageView, textParams);

        addView(content, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Catches taps, so the list underneath is not touched while the overlay is up.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != NETWORK_LOADING && listener != null) {
                    listener.onEmptyLayoutClick(state);
                }
            }
        });
        setVisibility(GONE);
    }

    /**
     * Shows the overlay in a state: 1 request error, 2 loading, 3 no data.
     */
    public void show(int state) {
        this.state = state;
        switch (state) {
            case NETWORK_ERROR:
                progressBar.setVisibility(GONE);
                messageView.setText("加载失败，点击重试");
                break;
            case NETWORK_LOADING:
                progressBar.setVisibility(VISIBLE);
                messageView.setText("加载中…");
                break;
            case NODATA:
            default:
                progressBar.setVisibility(GONE);
                messageView.setText("暂无数据");
                break;
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Shows the state only when the list has no items; otherwise hides the overlay.
     */
    public void updateState(int state, List<?> data) {
        if (data == null || data.isEmpty()) {
            show(state);
        } else {
            hide();
        }
    }

    public void setOnEmptyLayoutClickListener(OnEmptyLayoutClickListener listener) {
        this.listener = listener;
    }

    public interface OnEmptyLayoutClickListener {
        void onEmptyLayoutClick(int state);
    }
}
