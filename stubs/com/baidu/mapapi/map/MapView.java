// Stand-in for the unserved Baidu Map SDK: a plain stand-in for the map view (no renderer). It is a
// FrameLayout usable from XML whose BaiduMap keeps the map state, overlays and listeners.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The map of this view; null after onDestroy(). */
    public BaiduMap getMap() {
        return map;
    }

    public void onDestroy() {
        if (map != null) {
            map.clear();
            map = null;
        }
    }
}
