// Stand-in for the unserved AndroidMP3Recorder library (com.czt.mp3recorder), whose LAME MP3 encoder is
// native (libmp3lame) and can't be had here. The same LAME calls are handed on to jump3r, LAME ported to
// Java (de.sciss.jump3r): the recorded 16-bit PCM samples are encoded into MP3 frames at the output sample
// rate, bit rate (CBR) and quality asked, so the file the app names holds real MP3.
package com.czt.mp3recorder.util;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public final class LameUtil {

    private static int channels = 1;
    private static LameEncoder encoder;

    private LameUtil() {
    }

    /**
     * Sets up the encoder: input rate (Hz) and channel count, output rate (Hz), output bit rate
     * (kbit/s) and quality (0 best … 9 fastest).
     */
    public static void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality) {
        channels = inChannel;
        Map<String, Object> target = new HashMap<>();
        target.put(LameEncoder.P_BITRATE, outBitrate);
        target.put(LameEncoder.P_QUALITY, quality);
        int any = AudioSystem.NOT_SPECIFIED;
        encoder = new LameEncoder(new AudioFormat(inSampleRate, 16, inChannel, true, false),
                new AudioFormat(LameEncoder.MPEG1L3, outSampleRate, any, inChannel, any, any, false, target));
    }

    /**
     * Takes samples PCM samples per channel and writes the MP3 frames they complete into mp3buf. Returns
     * the number of bytes written.
     */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int length = 0;
        for (int i = 0; i < samples; i++) {
            length = put(pcm, length, bufferLeft[i]);
            if (channels == 2) {
                length = put(pcm, length, bufferRight[i]);
            }
        }
        return encoder.encodeBuffer(pcm, 0, length, mp3buf);
    }

    /** Writes the last frames, the samples still held padded out, into mp3buf. Returns the bytes written. */
    public static int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public static void close() {
        encoder.close();
    }

    private static int put(byte[] buffer, int offset, short sample) {
        buffer[offset] = (byte) sample;
        buffer[offset + 1] = (byte) (sample >> 8);
        return offset + 2;
    }
}
