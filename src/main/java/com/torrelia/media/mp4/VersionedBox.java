package com.torrelia.media.mp4;

/**
 * Full-box contract of the mp4 boxes: the version a box writes. isoparser's own FullBox and SampleEntry
 * interfaces ask for more (flags, data reference index) than the boxes here carry.
 */
public interface VersionedBox {
  void setVersion(int version);
}
