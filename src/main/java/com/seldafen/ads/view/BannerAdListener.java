/*
 * Extends the base ad callbacks with a banner close event, onADClosed.
 */
package com.seldafen.ads.view;

public interface BannerAdListener extends BaseAdListener {

	void onADClosed();
}
