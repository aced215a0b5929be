/*
 * Marks listeners for stream ads and adds no methods to BaseAdListener.
 */
package com.seldafen.ads.view;

public interface StreamAdListener extends BaseAdListener {
}
