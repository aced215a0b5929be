package com.seldafen.ads.data;

import java.io.Serializable;

/**
 * 广告文本数据
 */
public class AdText implements Serializable {
}
