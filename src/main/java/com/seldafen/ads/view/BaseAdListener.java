/*
 * Callbacks an ad view sends to its host app for the load result, exposure and click.
 */
package com.seldafen.ads.view;

import com.seldafen.ads.data.AdData;

public interface BaseAdListener {

	// 加载成功
	public void onAdReceive(AdData data);

	// 加载失败
	public void onNoAd(String error);

	// 进入可显示状态被曝光
	public void onAdPresent();

	// 广告被点击，如果return true则表示自己处理不跳转了
	public boolean onAdClicked(String landingPage);

}
