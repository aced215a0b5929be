package com.callelor.torrelia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelor.torrelia.R;

/**
 * Title bar used from XML (attributes tb_title and tb_right_text). The back area ll_tb_left
 * finishes the hosting Activity unless the activity sets its own listener on it; the right text
 * is shown only when tb_right_text is set, and a tap on it goes to the RightClickListener.
 */
public class TitleBar extends RelativeLayout {

    private TextView titleText;
    private TextView rightText;
    private RightClickListener rightClickListener;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_title_bar, this, true);
        if (getBackground() == null) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        titleText = findViewById(R.id.tv_tb_title);
        rightText = findViewById(R.id.tv_tb_right);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        String title = a.getString(R.styleable.TitleBar_tb_title);
        String right = a.getString(R.styleable.TitleBar_tb_right_text);
        a.recycle();

        if (title != null) {
            titleText.setText(title);
        }
        if (!TextUtils.isEmpty(right)) {
            rightText.setText(right);
            rightText.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.ll_tb_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = findActivity(getContext());
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        rightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightClickListener != null) {
                    rightClickListener.onRightClick();
                }
            }
        });
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setOnTitleBarClickListener(RightClickListener listener) {
        this.rightClickListener = listener;
    }

    /**
     * A child of the bar's own content, e.g. R.id.ll_tb_left; null if the bar has no such view.
     */
    public View findViewSafe(int id) {
        return findViewById(id);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public interface RightClickListener {
        void onRightClick();
    }
}
