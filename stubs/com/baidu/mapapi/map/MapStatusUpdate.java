// Stand-in for the unserved Baidu Map SDK: a change to apply to the map status.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    private final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }

    MapStatus apply(MapStatus current) {
        return status != null ? status : current;
    }
}
