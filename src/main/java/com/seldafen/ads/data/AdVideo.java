package com.seldafen.ads.data;

import java.io.Serializable;

/**
 * 广告视频数据
 */
public class AdVideo implements Serializable {
}
