// Stand-in for the unserved Baidu Map SDK: a plain stand-in for the map view (no renderer). It is a
// FrameLayout usable from XML whose BaiduMap keeps the map state, overlays and listeners; each marker is
// shown as a child image (its icon) that reports a tap to the map's marker listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MapView extends FrameLayout {
    private BaiduMap map = new BaiduMap(this);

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

    /** Adds the marker's image; tapping it tells the map's marker listener. */
    void showMarker(final Marker marker) {
        ImageView view = new ImageView(getContext());
        if (marker.icon != null && marker.icon.getBitmap() != null) {
            view.setImageBitmap(marker.icon.getBitmap());
        } else if (marker.icon != null) {
            view.setImageResource(marker.icon.getResourceId());
        }
        view.setTag(marker);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.markerClicked(marker);
                }
            }
        });
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Removes the markers' images. */
    void clearMarkers() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i).getTag() instanceof Marker) {
                removeViewAt(i);
            }
        }
    }

    public void onDestroy() {
        if (map != null) {
            map.clear();
            map = null;
        }
    }
}
