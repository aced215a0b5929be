/*
 * Static holder for the last known longitude, latitude and address text, shared across the
 * process.
 */
package com.callelor.torrelia.common;

public class Location {
    public static double longitude;//经度
    public static double latitude;//纬度
    public static String address = "";//地址
}
