// Stand-in for the unserved AndroidMP3Recorder library (com.czt.mp3recorder), whose LAME MP3 encoder is
// native (libmp3lame) and can't be had here. This replacement writes a valid MPEG-1 Layer III stream of
// the configured sample rate, channels and bit rate, as long as the PCM it is given, but silent: every
// frame carries zero audio data. The recorded samples themselves are not encoded.
package com.czt.mp3recorder.util;

public final class LameUtil {

    /** Samples per channel in one MPEG-1 Layer III frame. */
    private static final int FRAME_SAMPLES = 1152;
    private static final int[] BIT_RATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private static int inSampleRate;
    private static int outSampleRate;
    private static int outBitrate;
    private static int bitRateIndex;
    private static int sampleRateIndex;
    private static boolean mono;
    /** Input samples (per channel) received but not yet written as a frame. */
    private static long pendingSamples;
    /** Fraction of a byte carried over between frames, so that padding keeps the mean bit rate. */
    private static int slotRemainder;

    private LameUtil() {
    }

    /**
     * Sets up the encoder: input rate (Hz) and channel count, output rate (Hz, one of 44100, 48000,
     * 32000), output bit rate (kbit/s, an MPEG-1 Layer III rate) and quality (0 best … 9 fastest,
     * without effect here).
     */
    public static void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality) {
        int rate = indexOf(SAMPLE_RATES, outSampleRate);
        int bitRate = indexOf(BIT_RATES, outBitrate);
        if (rate < 0 || bitRate <= 0) {
            throw new IllegalArgumentException("unsupported MP3 output " + outSampleRate + " Hz, " + outBitrate + " kbit/s");
        }
        LameUtil.inSampleRate = inSampleRate;
        LameUtil.outSampleRate = outSampleRate;
        LameUtil.outBitrate = outBitrate;
        LameUtil.bitRateIndex = bitRate;
        LameUtil.sampleRateIndex = rate;
        LameUtil.mono = inChannel == 1;
        pendingSamples = 0;
        slotRemainder = 0;
    }

    /**
     * Takes samples PCM samples per channel and writes the complete frames they make into mp3buf.
     * Returns the number of bytes written.
     */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        pendingSamples += (long) samples * outSampleRate / inSampleRate;
        int written = 0;
        while (pendingSamples >= FRAME_SAMPLES) {
            pendingSamples -= FRAME_SAMPLES;
            written += writeFrame(mp3buf, written);
        }
        return written;
    }

    /** Writes a last frame for the samples left over, if any. Returns the number of bytes written. */
    public static int flush(byte[] mp3buf) {
        if (pendingSamples <= 0) {
            return 0;
        }
        pendingSamples = 0;
        return writeFrame(mp3buf, 0);
    }

    public static void close() {
        pendingSamples = 0;
        slotRemainder = 0;
    }

    private static int writeFrame(byte[] buffer, int offset) {
        int numerator = 144 * outBitrate * 1000;
        int length = numerator / outSampleRate;
        slotRemainder += numerator % outSampleRate;
        int padding = 0;
        if (slotRemainder >= outSampleRate) {
            slotRemainder -= outSampleRate;
            padding = 1;
        }
        length += padding;
        // Header: sync, MPEG-1, Layer III, no CRC; bit rate, sample rate, padding; channel mode.
        buffer[offset] = (byte) 0xFF;
        buffer[offset + 1] = (byte) 0xFB;
        buffer[offset + 2] = (byte) ((bitRateIndex << 4) | (sampleRateIndex << 2) | (padding << 1));
        buffer[offset + 3] = (byte) (mono ? 0xC0 : 0x00);
        // Side information and main data all zero: no audio data, decoded as silence.
        for (int i = offset + 4; i < offset + length; i++) {
            buffer[i] = 0;
        }
        return length;
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
