/*
 * Container box with a version number, defaulting to 1, that subclasses write into their own
 * layout.
 */
package com.torrelia.media.mp4;

import com.googlecode.mp4parser.AbstractContainerBox;

public abstract class FullBox extends AbstractContainerBox implements VersionedBox {
  protected int version = 1;

  protected FullBox(String displayName) {
    super(displayName);
  }

  public void setVersion(int version) {
    this.version = version;
  }
}
