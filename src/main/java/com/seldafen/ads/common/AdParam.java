/*
 * String keys for request parameters, grouped by source, user, network and terminal.
 * AdConfig.update uses the source group, and PingReporter uses PF.
 */
package com.seldafen.ads.common;

public class AdParam {
    /* 来源 */
    public static final String APPID = "appid";
    public static final String DATA_STR = "datastr";
    public static final String OPENUDID = "openudid";
    public static final String APPVERSION = "appversion";
    public static final String PF = "pf";
    public static final String GET_TYPE = "get_type";

    /* 用户 */
    public static final String MACADDRESS = "macaddress";
    public static final String ROUTERMACADDRESS = "routermacaddress";
    public static final String HWMACHINE = "hwmachine";
    public static final String HWMODEL = "hwmodel";
    public static final String APPNAME = "appname";
    public static final String SDKVERSION = "sdkversion";
    public static final String ANDROIDID = "androidid";
    /**
     * The constant name differs from the key that is sent: requests carry "mobilenetworkcode".
     */
    public static final String SIMOPERATOR = "mobilenetworkcode";
    public static final String OSVERSION = "osversion";
    public static final String BRANDS = "brands";
    public static final String IMEI = "imei";

    /* 网络状况 */
    public static final String WIFINAME = "wifiname";
    public static final String NETSTATUS = "netstatus";

    /* 终端 */
    public static final String SCREENSIZE = "screensize";
    public static final String RESOLUTION = "resolution";
}
