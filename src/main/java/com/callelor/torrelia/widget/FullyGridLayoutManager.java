package com.callelor.torrelia.widget;

import android.content.Context;

import com.alvolio.android.open.widget.CustomGridLayoutManager;

/**
 * The grid manager under the name ExecutionFixActivity uses; the behaviour (a grid nested in a
 * scrolling page) is CustomGridLayoutManager's, this only adds the orientation/reverse form of
 * the constructor.
 */
public class FullyGridLayoutManager extends CustomGridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount);
        setOrientation(orientation);
        setReverseLayout(reverseLayout);
    }
}
