package com.seldafen.ads.view;

/**
 * DjtPlayer calls onPlay when playback starts, onPause when it pauses, onComplete at the end, onStop
 * on release and onError from the MediaPlayer error listener or when setSource fails. NewDjtPlayer calls
 * only onError.
 */
public interface DjtPlayerListener {
    void onPlay();

    void onPause();

    void onStop();

    void onComplete();

    void onError();
}
