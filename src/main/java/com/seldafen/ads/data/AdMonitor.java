/*
 * One tracking URL and report time, built by AdHandler's parsers.
 */
package com.seldafen.ads.data;

import java.io.Serializable;

/**
 * 广告监测
 */
public class AdMonitor implements Serializable {
    public String monitorUrl;
    public int reportTime;
}
