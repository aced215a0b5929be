// Stand-in for the unserved Baidu Map SDK: something added to the map, with the extra info given to it.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {
    Bundle extraInfo;

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
