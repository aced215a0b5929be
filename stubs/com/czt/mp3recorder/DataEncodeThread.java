// Stand-in for the unserved AndroidMP3Recorder library (com.czt.mp3recorder): the thread that takes the
// PCM blocks read from the microphone and writes them to the MP3 file, encoded through LameUtil. Blocks
// are encoded at each periodic notification of the AudioRecord and, all that are left, when the stop
// message arrives; then the file is closed and the thread ends.
package com.czt.mp3recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataEncodeThread extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {

    private static final String TAG = "DataEncodeThread";
    private static final int PROCESS_STOP = 1;

    private final FileOutputStream outputStream;
    private final byte[] mp3Buffer;
    private final List<short[]> tasks = Collections.synchronizedList(new ArrayList<short[]>());
    private Handler handler;

    /**
     * @param file       the MP3 file written
     * @param bufferSize the most samples one block holds
     */
    public DataEncodeThread(File file, int bufferSize) throws FileNotFoundException {
        super(TAG);
        outputStream = new FileOutputStream(file);
        // LAME's documented worst case for the output of num_samples samples: 1.25 * num_samples + 7200.
        mp3Buffer = new byte[(int) (7200 + bufferSize * 2 * 1.25)];
    }

    /** Handler of this thread; call after start(). */
    public synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == PROCESS_STOP) {
                        while (processData() > 0) {
                            // encodes every block still queued
                        }
                        removeCallbacksAndMessages(null);
                        flushAndRelease();
                        Looper looper = getLooper();
                        looper.quit();
                    }
                }
            };
        }
        return handler;
    }

    /** Asks the thread to encode what is left, close the file and end. */
    public void sendStopMessage() {
        getHandler().sendEmptyMessage(PROCESS_STOP);
    }

    /** Queues the first readSize samples of rawData (copied, so the caller may reuse its buffer). */
    public void addTask(short[] rawData, int readSize) {
        short[] data = new short[readSize];
        System.arraycopy(rawData, 0, data, 0, readSize);
        tasks.add(data);
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        processData();
    }

    /** Encodes the oldest queued block; returns its sample count, 0 when none was queued. */
    private int processData() {
        if (tasks.isEmpty()) {
            return 0;
        }
        short[] data = tasks.remove(0);
        int encodedSize = LameUtil.encode(data, data, data.length, mp3Buffer);
        if (encodedSize > 0) {
            try {
                outputStream.write(mp3Buffer, 0, encodedSize);
            } catch (IOException e) {
                Log.e(TAG, "writing the MP3 file failed", e);
            }
        }
        return data.length;
    }

    private void flushAndRelease() {
        int flushResult = LameUtil.flush(mp3Buffer);
        try {
            if (flushResult > 0) {
                outputStream.write(mp3Buffer, 0, flushResult);
            }
        } catch (IOException e) {
            Log.e(TAG, "writing the MP3 file failed", e);
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "closing the MP3 file failed", e);
            }
            LameUtil.close();
        }
    }
}
