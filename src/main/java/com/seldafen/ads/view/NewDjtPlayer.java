/*
 * Plays one video source on a TextureView and resizes the view to match the video's aspect ratio.
 * The constructor only registers a surface listener. Once the texture becomes available, a Surface
 * is wrapped around it and a MediaPlayer is built, prepared synchronously and started. When the
 * texture is destroyed, the player and the Surface are released and nulled, so a later available
 * callback builds a fresh player. Failures while opening or playing are reported through the
 * optional DjtPlayerListener's onError.
 */
package com.seldafen.ads.view;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seldafen.ads.utils.SLog;

public class NewDjtPlayer {

    private static final String TAG = "NewDjtPlayer";
    private MediaPlayer mediaPlayer;
    private int position;
    private boolean paused;
    private Surface mSurface;
    private TextureView mTextureView;
    private String source;
    /**
     * When true, the video fills the parent and the overflow is cut off by negative margins; when
     * false, it is fitted to the parent's width.
     */
    private boolean isCrop = true;// 是否裁剪
    private boolean isUserPlay;
    private DjtPlayerListener mListener;

    /**
     * Playback does not begin here; it waits for onSurfaceTextureAvailable on the given view.
     */
    public NewDjtPlayer(TextureView textureView, String source) {
        mTextureView = textureView;
        this.source = source;
        mTextureView.setSurfaceTextureListener(listener);
    }

    public void setListener(DjtPlayerListener listener) {
        mListener = listener;
    }

    private TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                int height) {
            mSurface = new Surface(surface);
            initPlayer();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            // Returning true lets the TextureView release the SurfaceTexture itself, since no more
            // frames will be drawn into it.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                SLog.d(TAG, "onPrepared=" + System.currentTimeMillis());
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
                // Zero sizes are skipped, since they would make the ratio below zero or infinite.
                if (w == 0 || h == 0) {
                    return;
                }
                ViewGroup mp_parent = (ViewGroup) mTextureView.getParent();
                // The cast expects FrameLayout params, which the margins set below rely on.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTextureView.getLayoutParams();
                int parentWidth = mp_parent.getWidth();
                int parentHeight = mp_parent.getHeight();
                // 影片本身的宽高比
                float videoProportion = (float) w / (float) h;
                // 父布局的宽高比
                float screenProportion = (float) parentWidth / (float) parentHeight;

                if (isCrop) {
                    // Example: a 1920x1080 parent and a 1080x1920 video give 0.5625 < 1.778, so
                    // the width is 1920, the height is 3413, and the top and bottom margins are
                    // (1080-3413)/2 = -1166, which centres the view and crops the overflow.
                    if (videoProportion < screenProportion) {// 上下裁剪
                        params.width = parentWidth;
                        params.height = (int) ((float) parentWidth / videoProportion);
                        int margin = (parentHeight - params.height) / 2;
                        params.setMargins(0, margin, 0, margin);
                    } else { // 左右裁剪
                        params.height = parentHeight;
                        params.width = (int) ((float) parentHeight * videoProportion);
                        int margin = (parentWidth - params.width) / 2;
                        params.setMargins(margin, 0, margin, 0);
                    }
                } else {// 不裁剪，按父布局宽度显示
                    // Margins are left as they were, so the height may end up shorter or taller
                    // than the parent.
                    params.width = parentWidth;
                    params.height = (int) ((float) parentWidth / videoProportion);
                }

                mTextureView.setLayoutParams(params);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                SLog.d(TAG, "onError what:" + what + ",extra:" + extra);
                if (mListener != null) {
                    mListener.onError();
                }
                // Returning false makes MediaPlayer also call the completion listener, which does
                // nothing here.
                return false;
            }
        });
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.setSurface(mSurface);
            // prepare blocks the calling thread, here the UI thread running the surface callback,
            // until the source is ready to start.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            if (mListener != null) {
                mListener.onError();
            }
        }
    }
}
