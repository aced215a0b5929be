package com.seldafen.ads.net;

/**
 * Result of an ad request (AdHandler.requestAd): onResponse gets the parsed ad (an AdData for a single
 * ad), onFail the reason. Both are called on the request's worker thread.
 */
public interface AdCallback {
    void onResponse(Object response);

    void onFail(String msg);
}
