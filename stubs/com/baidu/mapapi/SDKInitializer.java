// Stand-in for the unserved Baidu Map SDK: a plain stand-in (no map engine, no network, no key check).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
        // nothing to set up: the stand-in map classes need no engine
    }
}
