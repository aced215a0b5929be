/*
 * Groups fixed integer codes in one final class: the SID values run 1 to 4 and the STREAM values 1
 * to 6, each distinct within its group, while PID_YHT and PF stand alone.
 */
package com.seldafen.ads.utils;

public final class Constants {

    public static final int PID_YHT = 3;

    public static final int SID_SPLASH = 1;
    public static final int SID_BANNER = 2;
    public static final int SID_STREAM = 3;
    public static final int SID_VIDEO  = 4;

    public static final int PF = 2;

    public static final int STREAM_BIGPIC = 1;
    public static final int STREAM_THREEPIC = 2;
    public static final int STREAM_NATIVE_LP = 3;
    public static final int STREAM_NATIVE_LT = 4;
    public static final int STREAM_TEXT = 5;
    public static final int STREAM_VIDEO = 6;
}
