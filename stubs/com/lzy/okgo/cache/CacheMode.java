// Stand-in for the unserved OkGo 3.0.4 library: cache modes. The stand-in keeps no response cache, so
// NO_CACHE, the only mode the app sets, is the only one.
package com.lzy.okgo.cache;

public enum CacheMode {
    /** Every request goes to the network; nothing is cached. */
    NO_CACHE
}
