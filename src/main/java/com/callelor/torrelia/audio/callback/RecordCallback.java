/*
 * Recorder events; onVolumeChanged arrives on the recording reader thread, not the caller's
 * thread.
 */
package com.callelor.torrelia.audio.callback;

public interface RecordCallback {

    void onRecordStart();

    void onRecordFailed();

    void onVolumeChanged(int volume);


}
