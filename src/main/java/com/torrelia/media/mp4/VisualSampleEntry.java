/*
 * Serializes a visual sample entry box: a fixed 78-byte body holding dimensions, resolutions,
 * frame count, compressor name and depth, followed by any child boxes. getBox writes the header,
 * then the body, then the children. getSize must match that layout: 78 bytes plus the children
 * plus an 8- or 16-byte header. The no-argument constructor uses type avc1.
 */
package com.torrelia.media.mp4;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.Utf8;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * 视频样本条目
 */
public final class VisualSampleEntry extends FullBox implements Container {
  /**
   * Nothing assigns these, so they are always written as 12 zero bytes.
   */
  private long[] reserved = new long[3];
  private int width;
  private int height;
  /**
   * Written as 16.16 fixed point, so 72 becomes integer part 72 with a zero fraction.
   */
  private double horizontalResolution = 72;
  private double verticalResolution = 72;
  private int frameCount = 1;
  /**
   * No setter exists, so the name is written as a zero length byte followed by 31 zero bytes.
   */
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
  public void getBox(WritableByteChannel writableByteChannel) throws IOException {
    writableByteChannel.write(getHeader());
    // The 78 bytes are 6 zero bytes, 2 for version, 2+2+12 zero bytes, 2+2 for size, 4+4 for
    // resolutions, 4 zero, 2 for frame count, a 32-byte name field, 2 for depth and 2 final bytes.
    // The six leading bytes stay zero because allocate zero-fills; the position call goes through
    // Buffer because ByteBuffer overrides it with a different return type on newer Java versions.
    ByteBuffer byteBuffer = ByteBuffer.allocate(78);
    ((Buffer) byteBuffer).position(6);
    IsoTypeWriter.writeUInt16(byteBuffer, version);
    IsoTypeWriter.writeUInt16(byteBuffer, 0);
    IsoTypeWriter.writeUInt16(byteBuffer, 0);
    IsoTypeWriter.writeUInt32(byteBuffer, reserved[0]);
    IsoTypeWriter.writeUInt32(byteBuffer, reserved[1]);
    IsoTypeWriter.writeUInt32(byteBuffer, reserved[2]);
    IsoTypeWriter.writeUInt16(byteBuffer, getWidth());
    IsoTypeWriter.writeUInt16(byteBuffer, getHeight());
    IsoTypeWriter.writeFixedPoint1616(byteBuffer, getHorizontalResolution());
    IsoTypeWriter.writeFixedPoint1616(byteBuffer, getVerticalResolution());
    IsoTypeWriter.writeUInt32(byteBuffer, 0L);                                  // bit(32)
    IsoTypeWriter.writeUInt16(byteBuffer, getFrameCount());
    // A length byte, then the name bytes, then zero padding up to 31 name bytes, so the field is
    // always 32 bytes; a name longer than 31 bytes would not fit in the 78-byte buffer and put
    // would throw.
    IsoTypeWriter.writeUInt8(byteBuffer, Utf8.utf8StringLengthInBytes(getCompressorName()));
    byteBuffer.put(Utf8.convert(getCompressorName()));
    int code = Utf8.utf8StringLengthInBytes(getCompressorName());
    while (code < 31) {
      code++;
      byteBuffer.put((byte) 0);
    }
    IsoTypeWriter.writeUInt16(byteBuffer, getDepth());
    IsoTypeWriter.writeUInt16(byteBuffer, 65535);            // bit(16)
    // Rewinding sets the position back to 0 so all 78 filled bytes are written, not the empty
    // remainder.
    writableByteChannel.write((ByteBuffer) ((Buffer) byteBuffer).rewind());
    // Child boxes follow the body, matching the getContainerSize term in getSize.
    writeContainer(writableByteChannel);
  }

  @Override
  public long getSize() {
    long s = 78 + getContainerSize();
    // The header needs 16 bytes when the total would reach 2^32 or largeBox is set, otherwise 8.
    // For example, 100 bytes of children give s = 178 and a size of 186.
    return s + (8 + s >= 4294967296L || largeBox ? 16 : 8);
  }
}
