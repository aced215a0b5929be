// Stand-in for the unserved AndroidMP3Recorder library (com.czt.mp3recorder), whose LAME MP3 encoder is
// native (libmp3lame) and can't be had here. MP3 encoding is not rebuilt: "encoding" hands back the
// recorded PCM samples as they are, 16-bit little-endian (left and right interleaved for two channels),
// so the file the app names holds what was recorded, as raw PCM at the input sample rate.
package com.czt.mp3recorder.util;

public final class LameUtil {

    private static int channels = 1;

    private LameUtil() {
    }

    /**
     * Sets up the encoder: input rate (Hz) and channel count, output rate (Hz), output bit rate
     * (kbit/s) and quality (0 best … 9 fastest). Only the channel count matters here.
     */
    public static void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality) {
        channels = inChannel;
    }

    /**
     * Takes samples PCM samples per channel and writes them into mp3buf. Returns the number of bytes
     * written.
     */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        int written = 0;
        for (int i = 0; i < samples; i++) {
            written = put(mp3buf, written, bufferLeft[i]);
            if (channels == 2) {
                written = put(mp3buf, written, bufferRight[i]);
            }
        }
        return written;
    }

    /** Nothing is held back between calls, so there is nothing left to write. */
    public static int flush(byte[] mp3buf) {
        return 0;
    }

    public static void close() {
    }

    private static int put(byte[] buffer, int offset, short sample) {
        buffer[offset] = (byte) sample;
        buffer[offset + 1] = (byte) (sample >> 8);
        return offset + 2;
    }
}
