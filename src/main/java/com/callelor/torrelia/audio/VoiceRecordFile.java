/*
 * Extends AudioRecorder with a target file in a fixed recorder folder on external storage, built
 * by the static create factory from a key.
 */
package com.callelor.torrelia.audio;

import android.os.Environment;

import com.callelor.torrelia.EwApplication;
import com.callelor.torrelia.audio.callback.RecordCallback;

import java.io.File;

public class VoiceRecordFile extends AudioRecorder {
    /**
     * Computed once at class load, so EwApplication.getInstance() must already return the
     * application when this class is first used.
     */
    public static String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + EwApplication.getInstance().getPackageName() + File.separator + ".Recorder";
    public File recordFile;
    private static VoiceRecordFile instance;
    private static String key;
    private String time = "1\uff02";


    public VoiceRecordFile(File file, RecordCallback callback) {
        super(file, callback);
        this.recordFile = file;
    }


    public String getAbsolutePath() {
        return recordFile.getAbsolutePath();
    }

    /**
     * Each call builds a new recorder for key plus .mp3, creating the folder if it is absent, and
     * replaces the static instance and key; the same key always yields the same path.
     */
    public static VoiceRecordFile create(String key, RecordCallback voiceRecordCallback) {
                synchronized (VoiceRecordFile.class) {
                    VoiceRecordFile.key = key + ".mp3";
                    File dirFile = new File(storagePath);
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }
                    final File file = new File(storagePath, key + ".mp3");
                    instance = new VoiceRecordFile(file, voiceRecordCallback);
                }
            return instance;
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * A null argument throws NullPointerException.
     */
    public void setTime(String time) {
        this.time = time.equals("0\uff02") ? "1\uff02" : time;
    }


}
