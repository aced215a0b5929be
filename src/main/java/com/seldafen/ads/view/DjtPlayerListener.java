package com.seldafen.ads.view;

/**
 * Within DjtPlayer only onError is called, from the MediaPlayer error listener.
 */
public interface DjtPlayerListener {
    void onPlay();

    void onPause();

    void onStop();

    void onComplete();

    void onError();
}
