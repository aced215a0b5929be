/*
 * Callback pair reporting the outcome of an ad request; it is Serializable.
 */
package com.seldafen.ads.yhtad;

import java.io.Serializable;

public interface YHTAdListener extends Serializable {
  void onFailed();
  void onSuccess();
}
