// Stand-in for the unserved OkGo 3.0.4 library: progress of an upload or a download.
package com.lzy.okgo.model;

public class Progress {

    /** Bytes in all; -1 when the length is not known. */
    public long totalSize = -1;
    /** Bytes done so far. */
    public long currentSize;
    /** currentSize / totalSize, from 0 to 1; -1 while the length is not known. */
    public float fraction;

    public static Progress of(long currentSize, long totalSize) {
        Progress progress = new Progress();
        progress.currentSize = currentSize;
        progress.totalSize = totalSize;
        progress.fraction = totalSize > 0 ? (float) currentSize / totalSize : -1;
        return progress;
    }
}
