package com.torrelia.media.mp4;

import com.torrelia.media.mp4.c_2;
import com.googlecode.mp4parser.AbstractContainerBox;

public abstract class FullBox extends AbstractContainerBox implements c_2 {
  protected int version = 1;

  protected FullBox(String displayName) {
    super(displayName);
  }

  public void setVersion(int version) {
    this.version = version;
  }
}
