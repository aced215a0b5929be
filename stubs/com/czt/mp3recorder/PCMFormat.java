// Stand-in for the unserved AndroidMP3Recorder library (com.czt.mp3recorder): the PCM sample format the
// recorder reads from the microphone.
package com.czt.mp3recorder;

import android.media.AudioFormat;

public enum PCMFormat {
    PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

    private final int bytesPerFrame;
    private final int audioFormat;

    PCMFormat(int bytesPerFrame, int audioFormat) {
        this.bytesPerFrame = bytesPerFrame;
        this.audioFormat = audioFormat;
    }

    public int getBytesPerFrame() {
        return bytesPerFrame;
    }

    public int getAudioFormat() {
        return audioFormat;
    }
}
