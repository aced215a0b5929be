/*
 * Computes great-circle distances from longitude/latitude pairs, formats them as metres or
 * kilometres, and opens a driving route in either of two map apps by package name. The route
 * methods build a deep-link URI with coordinate strings inserted as given and place names
 * URI-encoded. startMapApp then sends the URI in a VIEW intent restricted to the chosen package.
 * isAppInstalled depends on App.init having stored a Context and can be used to choose between the
 * apps before launching.
 */
package com.alvolio.android.open.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.alvolio.android.open.App;

/**
 * Distances between coordinates (longitude first) and the hand-off of a route to the Baidu Map or
 * AMap app.
 */
public final class GeoUtil {

    /**
     * Equatorial radius in metres, used as the radius of a perfect sphere.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    private static final String BAIDU_MAP_PACKAGE = "com.baidu.BaiduMap";
    private static final String AMAP_PACKAGE = "com.autonavi.minimap";

    private GeoUtil() {
    }

    /**
     * Great-circle distance in metres between two points given as longitude, latitude.
     */
    public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double dLat = radLat1 - radLat2;
        double dLng = Math.toRadians(lng1) - Math.toRadians(lng2);
        // Haversine central angle in radians. Example: two points one degree of latitude apart on
        // the same meridian give s = π/180 ≈ 0.017453 rad, times EARTH_RADIUS ≈ 111319 m.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(dLng / 2), 2)));
        return s * EARTH_RADIUS;
    }

    /**
     * Metres below 1 km ("850m"), else kilometres with two decimals ("1.25km").
     */
    public static String formatDistance(double metres) {
        if (metres < 1000) {
            // The cast truncates: 999.9 gives "999m".
            return (int) metres + "m";
        }
        // Half-up rounding to two places: 1234.5 m becomes 1.2345 and is shown as "1.23km".
        return NumberUtils.format(metres / 1000, 2) + "km";
    }

    public static String formatDistance(double lng1, double lat1, double lng2, double lat2) {
        return formatDistance(getDistance(lng1, lat1, lng2, lat2));
    }

    /**
     * Whether a package is installed, looked up with the application Context kept by App.
     */
    public static boolean isAppInstalled(String packageName) {
        Context context = App.getInstance().getContext();
        // Returns false while App has no Context, which is the case before init runs.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; only that
            // exception means the app is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a driving route in the Baidu Map app (Baidu bd09ll coordinates).
     */
    public static void openBaiduNavigation(Context context, String srcLat, String srcLng, String srcName,
                                           String dstLat, String dstLng, String dstName) {
        // Each end is "latlng:lat,lng", prefixed with "name:<encoded>|" when a name is given; the
        // coordinates use the bd09ll system and go into the URI unencoded.
        String uri = "baidumap://map/direction?origin=" + point(srcName, "latlng:" + srcLat + "," + srcLng)
                + "&destination=" + point(dstName, "latlng:" + dstLat + "," + dstLng)
                + "&coord_type=bd09ll&mode=driving&src=" + Uri.encode(context.getPackageName());
        startMapApp(context, uri, BAIDU_MAP_PACKAGE);
    }

    /**
     * Opens a driving route in the AMap app.
     */
    public static void openAmapNavigation(Context context, String srcLat, String srcLng, String srcName,
                                          String dstLat, String dstLng, String dstName) {
        // Latitude and longitude go into separate parameters unencoded; a null name becomes an
        // empty parameter.
        String uri = "amapuri://route/plan/?sourceApplication=" + Uri.encode(context.getPackageName())
                + "&slat=" + srcLat + "&slon=" + srcLng + "&sname=" + encode(srcName)
                + "&dlat=" + dstLat + "&dlon=" + dstLng + "&dname=" + encode(dstName)
                + "&dev=0&t=0";
        startMapApp(context, uri, AMAP_PACKAGE);
    }

    private static String point(String name, String latLng) {
        // A null or empty name leaves only the coordinate part.
        return TextUtils.isEmpty(name) ? latLng : "name:" + Uri.encode(name) + "|" + latLng;
    }

    private static String encode(String text) {
        // Returns an empty string for null, so the URI never contains the word "null".
        return text == null ? "" : Uri.encode(text);
    }

    private static void startMapApp(Context context, String uri, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the named package may handle the intent; when it is not installed, startActivity
        // throws ActivityNotFoundException.
        intent.setPackage(packageName);
        if (!(context instanceof Activity)) {
            // A non-activity Context needs a new task to start another app's screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
