package com.torrelia.media.mp4;

import com.torrelia.media.mp4.c_2;
import com.b.a.b_2;

public abstract class FullBox extends b_2 implements c_2 {
  protected int version = 1;

  protected FullBox(String displayName) {
    super(displayName);
  }

  public void setVersion(int version) {
    this.version = version;
  }
}
