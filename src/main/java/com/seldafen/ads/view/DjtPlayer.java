/*
 * Plays a video source through a MediaPlayer onto a SurfaceView and reports state changes to a
 * DjtPlayerListener. Playback starts in playStart only once three flags hold: isPrepared from the
 * async prepare, isSurfaceCreated from the surface callback and isUserWantToPlay from play().
 * Whichever of onPrepared, surfaceCreated or play arrives last triggers the start. setSurface is
 * expected before setSource, since the size listener and playStart use the surface. A video size
 * change resizes the surface inside its FrameLayout parent, either filling it with cropping or
 * fitting its width.
 */
package com.seldafen.ads.view;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seldafen.ads.utils.SLog;

public class DjtPlayer {

    private static final String TAG = "DjtPlayer";

    private MediaPlayer mediaPlayer;
    private SurfaceView surface;

    private DjtPlayerListener mListener;

    private boolean isCrop;
    private String source;

    public void setListener(DjtPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Moves the holder callback from the old surface to the new one so that only the current
     * surface drives isSurfaceCreated; a null surface throws.
     */
    public void setSurface(SurfaceView surface) {

        if (this.surface != null && this.surface.getHolder() != null) {
            this.surface.getHolder().removeCallback(callback);
        } else {
            SLog.d(TAG, "surface view wrong");
        }

        this.surface = surface;
        this.surface.getHolder().addCallback(callback);
    }

    /**
     * Any earlier source is dropped: reset returns the player to the idle state that setDataSource
     * requires, and isPrepared stays false until onPrepared fires. Failures from setDataSource or
     * prepareAsync go to onError.
     */
    public void setSource(String source) {

        SLog.d(TAG, "setSource:" + source);
        this.source = source;

        createPlayerIfNeed();
        isPrepared = false;

        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(this.source);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.onError();
            }
        }
    }

    private boolean isPrepared = false;
    private boolean isSurfaceCreated = false;

    private void createPlayerIfNeed() {
        if (mediaPlayer == null) {
            initPlayer();
        }
    }

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setScreenOnWhilePlaying(true);

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                SLog.d(TAG, "onPrepared=" + System.currentTimeMillis());
                isPrepared = true;
                playStart();
            }
        });

        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                // Requires the surface's layout params to be FrameLayout.LayoutParams.
                ViewGroup v = (ViewGroup)surface.getParent();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)surface.getLayoutParams();

                int viewWidgh = v.getWidth();
                int viewHeight = v.getHeight();

                if (width == 0 || height == 0) {
                    return;
                }

                float fVideo = (float)width / height;
                float fView = (float)viewWidgh / viewHeight;

                // Example with a 1080x1920 parent and a 1920x1080 video: fVideo is about 1.78 and
                // fView is 0.5625. Crop sets height 1920, width 3413 and side margins of -1166,
                // centring the overflow, while fit sets width 1080 and height 607.
                if (isCrop) {
                    if (fVideo < fView) {
                        layoutParams.width = viewWidgh;

                        layoutParams.height = (int)(viewWidgh / fVideo);

                        int margin = (viewHeight - layoutParams.height) / 2;
                        layoutParams.setMargins(0, margin, 0, margin);
                    } else {
                        layoutParams.height = viewHeight;
                        layoutParams.width = (int)(viewHeight * fVideo);
                        int margin = (viewWidgh - layoutParams.width) / 2;
                        layoutParams.setMargins(margin, 0, margin, 0);

                    }
                } else {
                    layoutParams.width = viewWidgh;
                    layoutParams.height = (int)(viewWidgh / fVideo);
                }

                surface.setLayoutParams(layoutParams);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onComplete();
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                SLog.d(TAG, "onError what:" + what + ",extra:" + extra);
                if (mListener != null) {
                    mListener.onError();
                }
                // Returning false tells MediaPlayer the error was not handled, so
                // OnCompletionListener and onComplete follow onError.
                return false;
            }
        });
    }

    /**
     * Set by play and cleared by pause; losing the surface does not clear it, so playback resumes
     * when a new surface is created.
     */
    private boolean isUserWantToPlay = false;

    private void playPause() {

        SLog.d(TAG, "playPause");
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            SLog.d(TAG, "pause");
            mediaPlayer.pause();
            if (mListener != null) {
                mListener.onPause();
            }
        } else {
            SLog.d(TAG, "not playing");
        }
    }

    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            SLog.d(TAG, "surfaceChanged=" + System.currentTimeMillis());

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            SLog.d(TAG, "surfaceCreated=" + System.currentTimeMillis());

            // Events from a holder other than the current surface's are ignored.
            if (surface != null && holder == surface.getHolder()) {
                isSurfaceCreated = true;
                playStart();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            SLog.d(TAG, "surfaceDestroyed=" + System.currentTimeMillis());
            if (surface != null && holder == surface.getHolder()) {
                isSurfaceCreated = false;
            }

            // Pauses without onPause and without touching isUserWantToPlay, so surfaceCreated
            // later restarts playback.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                SLog.d(TAG, "surfaceDestroyed is playing");
                mediaPlayer.pause();
            }
        }
    };

    private void playStart() {
        SLog.d(TAG, "playStart");
        SLog.d(TAG, "isPrepared:" + isPrepared + ",isSurfaceCreated" + isSurfaceCreated +
                        ",isUserWantToPlay:" + isUserWantToPlay);
        if (isPrepared && isSurfaceCreated && isUserWantToPlay) {
            // The display is set on every start because the surface may have been recreated since
            // the last one.
            mediaPlayer.setDisplay(surface.getHolder());

            mediaPlayer.start();
            if (mListener != null) {
                mListener.onPlay();
            }
        }
    }

    public void pause() {
        SLog.d(TAG, "do pause");
        isUserWantToPlay = false;
        playPause();
    }

    public void play() {
        SLog.d(TAG, "do play");
        createPlayerIfNeed();
        isUserWantToPlay = true;
        playStart();
    }

    /**
     * stop throws IllegalStateException in states such as idle, so it is guarded. Afterwards the
     * player is null, and a new one needs setSource before play can start.
     */
    public void release() {
        isPrepared = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            if (mListener != null) {
                mListener.onStop();
            }
        }
    }

    /**
     * Read on the next video size change; it does not resize a surface that is already laid out.
     */
    public void setCrop(boolean crop) {
        this.isCrop = crop;
    }

}
