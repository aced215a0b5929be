/*
 * Plays a media file named by the "path" intent extra in a VideoView and keeps the screen on while
 * the view is shown. A standard MediaController supplies the on-screen controls, and the back icon
 * finishes the activity. All setup happens in initView; initData and initEvent are empty.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.callelor.torrelia.R;
import com.alvolio.android.open.base.BaseActivity;

public class AudioPlayActivity extends BaseActivity {

    private VideoView videoView;
    @Override
    public int getLayoutId() {
        return R.layout.activity_audio_play;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        String path = getIntent().getStringExtra("path");

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoView = findViewById(R.id.vvAudio);
        videoView.setKeepScreenOn(true);
        videoView.setVideoPath(path);
        MediaController mc = new MediaController(this);
        videoView.setMediaController(mc);
    }

    @Override
    public void initEvent() {

    }


}
