// Stand-in for the unserved Baidu Map SDK: a marker image, from a resource id or drawn from a view.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The bitmap drawn by fromView; null for a descriptor made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The resource of fromResource; 0 for a descriptor drawn from a view. */
    public int getResourceId() {
        return resourceId;
    }
}
