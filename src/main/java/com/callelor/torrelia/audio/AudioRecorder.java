/*
 * Records mono microphone PCM at 44100 Hz and streams it into an MP3 encoder thread that writes to
 * the given file, reporting start, failure and volume through a RecordCallback. start prepares the
 * recorder and encoder, then a reader thread feeds each sample block to the encoder and computes
 * its volume until stop clears isRecording. After that the thread releases the recorder and stops
 * the encoder.
 */
package com.callelor.torrelia.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.callelor.torrelia.audio.callback.RecordCallback;
import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {

    private AudioRecord audioRecord = null;
    /**
     * Shared between the caller and the reader thread: stop writes false and the reader loop polls
     * it.
     */
    private boolean isRecording = false; //是否录制
    private short[] audioBuffer;
    private com.czt.mp3recorder.DataEncodeThread mp3Encoder;
    private int mBufferSize;
    private File file;
    private RecordCallback callback;
    private int volume;
    private static final com.czt.mp3recorder.PCMFormat RECORD_FORMAT = com.czt.mp3recorder.PCMFormat.PCM_16BIT; //PCM格式


    public AudioRecorder(File file, RecordCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    public void start() throws IOException {
        if (isRecording) {
            return;
        }
        isRecording = true;
        // Must run before startRecording, since it creates audioRecord, the buffer and the encoder
        // thread used below.
        prepareRecorder();
        //录音
        audioRecord.startRecording();
        // If the recorder did not enter the recording state, the recorder and the encoder are
        // released, only onRecordFailed fires and no reader thread starts.
        if(!isRecordingState()) {
            isRecording = false;
            audioRecord.release();
            audioRecord = null;
            mp3Encoder.sendStopMessage();
            callback.onRecordFailed();
        } else {
            callback.onRecordStart();
            new Thread() {
                @Override
                public void run() {
                    //设置线程级别
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    // Exits only after stop clears the flag; reads returning zero or a negative
                    // error code are skipped rather than ending the loop.
                    while (isRecording) {
                        int bufferReadResult = audioRecord.read(audioBuffer, 0, mBufferSize);
                        if (bufferReadResult > 0) {
                            //交给编码器处理
                            mp3Encoder.addTask(audioBuffer, bufferReadResult);
                            calculateVolume(audioBuffer, bufferReadResult);
                        }
                    }
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                    mp3Encoder.sendStopMessage();
                }

                // Computes the root mean square of the block: samples 3 and 4 give sqrt(25 / 2) ≈
                // 3.54, stored as 3. Each square fits in an int, since 32768² is below 2³¹.
                private void calculateVolume(short[] buffer, int bufferReadResult) {
                    double sum = 0;
                    for (int j = 0; j < bufferReadResult; j++) {
                        sum += buffer[j] * buffer[j];
                    }
                    if (bufferReadResult > 0) {
                        volume = (int) Math.sqrt(sum / bufferReadResult);
                        if(callback != null) {
                            callback.onVolumeChanged(getVolume());
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Caps the reported level at 2000; the stored volume itself is not clamped.
     */
    public int getVolume() {
        if(volume >= 2000) {
            return 2000;
        }
        return volume;
    }

    public void stop() {
        isRecording = false;
    }

    /**
     * 准备
     */
    private void prepareRecorder() throws IOException {
        //先获取设备支持的最小音频缓存区
        mBufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO,
                RECORD_FORMAT.getAudioFormat());
        int bytesPerFrame = RECORD_FORMAT.getBytesPerFrame();
        int frameSize = mBufferSize / bytesPerFrame;
        // Rounds the frame count up to a multiple of 160: a 3584-byte minimum at 2 bytes per frame
        // is 1792 frames, padded by 128 to 1920, giving 3840 bytes.
        if (frameSize % 160 != 0) {
            //frameSize应为160的整数倍
            frameSize += (160 - frameSize % 160);
            mBufferSize = frameSize * bytesPerFrame;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO,
                RECORD_FORMAT.getAudioFormat(), mBufferSize);
        audioBuffer = new short[mBufferSize];
        LameUtil.init(44100, 1, 44100, 32, 7);
        mp3Encoder = new com.czt.mp3recorder.DataEncodeThread(file, mBufferSize);
        mp3Encoder.start();
        audioRecord.setRecordPositionUpdateListener(mp3Encoder, mp3Encoder
                .getHandler());
        // The encoder is notified every 160 frames, which matches the padded buffer size.
        audioRecord.setPositionNotificationPeriod(160);
    }


    //判断是否正在录音
    public boolean isRecordingState(){
        if(audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
            return true;
        }
        return false;
    }
}
