package com.torrelia.media.mp4;

import com.a.a.a.d_2;
import com.a.a.e_2;
import com.a.a.f;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * 视频样本条目
 */
public final class VisualSampleEntry extends FullBox implements d_2 {
  private long[] reserved = new long[3];
  private int width;
  private int height;
  private double horizontalResolution = 72;
  private double verticalResolution = 72;
  private int frameCount = 1;
  private String compressorName = "";
  private int depth = 24;

  public VisualSampleEntry() {
    super("avc1");
  }

  public VisualSampleEntry(String type) {
    super(type);
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public double getHorizontalResolution() {
    return horizontalResolution;
  }

  public void setHorizontalResolution(double horizontalResolution) {
    this.horizontalResolution = horizontalResolution;
  }

  public double getVerticalResolution() {
    return verticalResolution;
  }

  public void setVerticalResolution(double verticalResolution) {
    this.verticalResolution = verticalResolution;
  }

  public int getFrameCount() {
    return frameCount;
  }

  public void setFrameCount(int frameCount) {
    this.frameCount = frameCount;
  }

  public String getCompressorName() {
    return compressorName;
  }

  public int getDepth() {
    return depth;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  @Override
  public void a(WritableByteChannel writableByteChannel) throws IOException {
    writableByteChannel.write(nO());
    ByteBuffer byteBuffer = ByteBuffer.allocate(78);
    ((Buffer) byteBuffer).position(6);
    e_2.c(byteBuffer, version);
    e_2.c(byteBuffer, 0);
    e_2.c(byteBuffer, 0);
    e_2.b(byteBuffer, reserved[0]);
    e_2.b(byteBuffer, reserved[1]);
    e_2.b(byteBuffer, reserved[2]);
    e_2.c(byteBuffer, getWidth());
    e_2.c(byteBuffer, getHeight());
    e_2.a(byteBuffer, getHorizontalResolution());
    e_2.a(byteBuffer, getVerticalResolution());
    e_2.b(byteBuffer, 0L);                                  // bit(32)
    e_2.c(byteBuffer, getFrameCount());
    e_2.d(byteBuffer, f.aT(getCompressorName()));
    byteBuffer.put(f.aS(getCompressorName()));
    int code = f.aT(getCompressorName());
    while (code < 31) {
      code++;
      byteBuffer.put((byte) 0);
    }
    e_2.c(byteBuffer, getDepth());
    e_2.c(byteBuffer, 65535);            // bit(16)
    writableByteChannel.write((ByteBuffer) ((Buffer) byteBuffer).rewind());
    b(writableByteChannel);
  }

  @Override
  public long getSize() {
    long s = 78 + nQ();
    return s + (8 + s >= 4294967296L || RA ? 16 : 8);
  }
}
