package com.seldafen.ads.data;

import java.io.Serializable;

/**
 * 广告图片数据
 */
public class AdImage implements Serializable {
}
