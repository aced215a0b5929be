/*
 * Integer codes 17 to 21 that name image quality levels. The class holds constants only.
 */
package com.callelor.torrelia.common;

public class ImageQuality {
    // 普通
    public static final int GENERAL = 17;
    // 原图
    public static final int ORIGINAL_IMAGE = 18;
    // 标准
    public static final int STANDARD = 19;
    //高清
    public static final int HD = 20;
    //标准2
    public static final int STANDARD2 = 21;
}
