/*
 * Holds two public static int codes, 101 and 201, which are not final.
 */
package com.seldafen.ads.utils;

public final class ErrorCode {

    // ad closed
    public static int AD_CLOSED = 101;
    // failed
    public static int FAILED = 201;

}
