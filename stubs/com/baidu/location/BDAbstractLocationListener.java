// Stand-in for the unserved Baidu Location SDK: the listener that LocationClient delivers fixes to.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
