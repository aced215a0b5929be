/*
 * Marker interface that adds no methods to Animatable.
 */
package com.alvolio.android.open.widget.drawable;

import android.graphics.drawable.Animatable;

public interface ProgressAnimatable extends Animatable {
}
