/*
 * Shows a bottom-anchored dialog that records audio. The first tap on the status image asks for
 * the record-audio permission and starts a VoiceRecordFile, and the next tap stops it. While
 * recording runs, the recorder's volume callbacks append bars to a horizontal list, and a
 * self-reposting Runnable feeds a Handler that advances an hour:minute:second counter once per
 * run. Stopping builds an AudioDoneEvent from that counter and the file path, then posts it on the
 * default EventBus and dismisses the dialog 500 ms later. onDestroy stops any live recorder and
 * drops all pending Handler work.
 */
package com.callelor.torrelia.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callelor.torrelia.R;
import com.callelor.torrelia.audio.VoiceRecordFile;
import com.callelor.torrelia.audio.adapter.VolumeAdapter;
import com.callelor.torrelia.audio.callback.RecordCallback;
import com.callelor.torrelia.event.AudioDoneEvent;
import com.callelor.torrelia.util.StringUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AudioDialogFragment extends DialogFragment {
    private ImageView statusImage;
    private RecyclerView volumeList;
    private VolumeAdapter volumeAdapter;

    private VoiceRecordFile recorder;
    private TextView recordTimeView;
    /**
     * Counts timer runs since recording began. Each value is sent as the message object before it
     * is incremented, and stopRecording sets it back to 0.
     */
    private int elapsedTicks;
    /**
     * This list is shared with VolumeAdapter, which is built on the same list, so every add or
     * clear here is followed by an adapter notify call.
     */
    private List<Integer> volumes = new ArrayList<>();
    /**
     * False until the first tap; after that tap the same image acts as the stop control.
     */
    private boolean recordingStarted = false;

    /**
     * Elapsed-time fields advanced only by mHandler; they roll over at 60 seconds, 60 minutes and
     * 24 hours.
     */
    private int hour;
    private int minute;
    private int second;

    /**
     * Optional outside listener; notifyDismiss forwards to it only when it is set.
     */
    DialogInterface.OnDismissListener dismissListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither back nor outside touches close the dialog, so it goes away only through the
        // dismiss calls in this class.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnDismissListener((dialog) -> AudioDialogFragment.this.notifyDismiss(dialog));
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.dialog_audio, container);
        statusImage = view.findViewById(R.id.ivAudioStatus);
        volumeList = view.findViewById(R.id.rvAudio);
        recordTimeView = view.findViewById(R.id.tvAudioRecordTime);
        volumeList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        volumeAdapter = new VolumeAdapter(volumes);
        volumeList.setAdapter(volumeAdapter);

        statusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recordingStarted) {
                    // The permission result arrives in the subscribe callback. On refusal a toast
                    // is shown and the dialog is dismissed without recording.
                    new RxPermissions(getActivity()).request(Manifest.permission.RECORD_AUDIO).subscribe((Boolean granted) -> {
                        if (granted) {
                            startRecording();
                        } else {
                            Toast.makeText(getActivity(), "录音权限获取失败", Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    });
                    // The flag is set and the icon switched right after the request is made,
                    // before the result arrives, so the next tap goes to stopRecording.
                    recordingStarted = true;
                    statusImage.setImageResource(R.drawable.ic_audio_done);
                } else {
                    stopRecording();
                }
            }
        });

        return view;
    }

    /**
     * Both the dialog's own dismiss listener and the onDismiss override route through here to
     * reach dismissListener.
     */
    private void notifyDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        notifyDismiss(dialog);
    }

    private void startRecording() {
        // Clears the bars from any earlier take and refreshes the list before the new recording
        // starts.
        volumes.clear();
        volumeList.getAdapter().notifyDataSetChanged();
        // The file name is the current time in milliseconds as a string; the callbacks below are
        // invoked by the recorder.
        recorder = VoiceRecordFile.create(System.currentTimeMillis() + "", new RecordCallback() {
            @Override
            public void onRecordStart() {
                // The timer begins only once the recorder reports that it has started, so the
                // counter tracks actual recording time.
                mHandler.post(timerTask);
            }

            @Override
            public void onRecordFailed() {
                Toast.makeText(getActivity(), "您无录音权限", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onVolumeChanged(int volume) {
                if (getActivity() != null) {
                    // Volume updates are moved onto the UI thread because they change the list and
                    // its adapter; they are skipped once the fragment has no activity.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MainActivity:Recorder", "run: " + volume);
                            volumes.add(volume);
                            // Notifies only the new last position and scrolls to it, so the newest
                            // bar stays in view.
                            volumeList.getAdapter().notifyItemInserted(volumes.size() - 1);
                            volumeList.scrollToPosition(volumes.size() - 1);
                        }
                    });
                }
            }
        });
        try {
            // If start throws IOException, the recorder reference is dropped and the dialog
            // closes.
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            recorder = null;
            dismiss();
        }
    }

    private void stopRecording() {
        final AudioDoneEvent audioDoneEvent = new AudioDoneEvent();
        // Converts the counter to milliseconds: for example, 0 h, 1 min, 5 s gives (0*3600 + 60 +
        // 5) * 1000 = 65000.
        audioDoneEvent.setDuration((hour * 60 *60 + minute * 60 + second) * 1000);
        audioDoneEvent.setPath(recorder.getAbsolutePath());
        audioDoneEvent.setTime(System.currentTimeMillis());
        if (recorder != null) {
            recorder.stop();
            // Removing the timer after the recorder stops freezes the counter at its last value.
            mHandler.removeCallbacks(timerTask);
            checkRecordFile();
            elapsedTicks = 0;

        }
        // The event is posted and the dialog dismissed 500 ms later, on the Handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(audioDoneEvent);
                dismiss();
            }
        }, 500);

    }

    private void checkRecordFile() {
        // Only logs whether the recorded file exists on disk; the result does not change the
        // control flow.
        if (!recorder.recordFile.exists()) {
            Log.e("main", "no exists!");
        } else {
            Log.e("tag", "record success!");
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Anchors the window to the bottom edge at full width with the given animation style; this
        // is applied each time the dialog starts.
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.windowAnimations = R.style.dialog_emoji_animation;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    /**
     * 初始化数据
     *
     * @param view
     */
    private void init(View view) {
        // Called from onViewCreated, after onCreateView has built the view.
        initData();
        initViews(view);
        initEvent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clear();
    }

    /**
     * 停止录音，释放资源
     */
    private void clear() {
        // Stops and releases a recorder that is still running when the fragment is destroyed.
        // Passing null to removeCallbacksAndMessages removes every pending callback and message,
        // including the timer.
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    private void initData() {
    }

    private void initEvent() {
    }

    private void initViews(View view) {
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Acts only on what 3, the code timerTask sends; each such message adds one second.
            if (msg.what == 3) {
                // msg.obj is the elapsedTicks value boxed when the message was built, so the
                // recorder's time label is that count followed by a mark.
                recorder.setTime(msg.obj.toString() + "＂");
                second++;
                // Carry example: 00:00:59 plus one tick becomes 00:01:00, and 00:59:59 becomes
                // 01:00:00; the hour wraps back to 0 at 24.
                if (second == 60) {
                    minute++;
                    second = 0;
                    if (minute == 60) {
                        hour++;
                        minute = 0;
                        if (hour == 24) {
                            hour = 0;
                        }
                    }
                }
                // Each part goes through StringUtil.padZero before the parts are joined with
                // colons.
                recordTimeView.setText(StringUtil.padZero(hour + "") + ":" + StringUtil.padZero(minute + "") + ":" + StringUtil.padZero(second + ""));
            }
        }
    };

    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // The first run happens right away from onRecordStart, so the display reads 00:00:01
            // at once and gains one second with each later run.
            mHandler.sendMessage(Message.obtain(mHandler, 3, elapsedTicks));
            elapsedTicks++;
            // Drops any other pending copy of this Runnable before scheduling the next run one
            // second later, so only the run posted here stays queued.
            mHandler.removeCallbacks(timerTask);
            mHandler.postDelayed(timerTask, 1000);
        }
    };
}
