/*
 * Requests one splash ad and shows it full-screen in the host's container, as a cached mp4 video
 * or a downloaded image, with a skip countdown that ticks about once a second. loadAd requests and
 * shows in one pass. loadAdOnly only fetches and reports onADLoaded, and showAd later builds the
 * view from the stored data. Both paths go through createCountdown, which clears the container,
 * sends exposure pings, calls onAdPresent and starts the timer on mContainer. Timer end, skip tap,
 * back press, activity destroy and player error all lead to removeCountdown, which reports the
 * dismissal once. Failures reach the host as onNoAd through doEmptyPing.
 */
package com.seldafen.ads.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.seldafen.ads.R;
import com.seldafen.ads.net.AdCallback;
import com.seldafen.ads.net.BitmapLoader;
import com.seldafen.ads.ping.PingReporter;
import com.seldafen.ads.common.AdConfig;
import com.seldafen.ads.common.AdManager;
import com.seldafen.ads.data.AdData;
import com.seldafen.ads.data.AdHandler;
import com.seldafen.ads.utils.AdSetting;
import com.seldafen.ads.utils.CacheUtils;
import com.seldafen.ads.utils.Constants;
import com.seldafen.ads.utils.ErrorCode;
import com.seldafen.ads.utils.SLog;
import com.seldafen.ads.utils.SystemUtil;
import com.seldafen.ads.utils.Utils;
import com.seldafen.ads.view.BaseAd;
import com.seldafen.ads.view.BaseAdListener;
import com.seldafen.ads.view.DjtPlayerListener;
import com.seldafen.ads.view.NewDjtPlayer;

import java.util.UUID;

import org.json.JSONObject;

public class SplashAd implements BaseAd {

    private static final String TAG = "SplashAd";

    /**
     * Static, so every constructor call overwrites it for all instances; 500 holds only until a
     * constructor runs. It is passed to AdHandler.requestAd in the timeout position.
     */
    private static int timeout = 500;

    /**
     * Ad position used by the four-argument constructor.
     */
    private static String defaultPosId = "10720";

    private Context mContext;

    private ViewGroup mContainer;

    /**
     * Countdown length in ticks of about one second. The video branches replace it with
     * data.duration before building the view, while images keep the value already held (5 by
     * default).
     */
    int duration = 5;

    private int mPid;

    String posId;

    String reqId;

    /**
     * Last ad returned by a request. The show paths, doVisiblePing and the later showAd after
     * loadAdOnly all read this field.
     */
    AdData data;

    /**
     * Becomes 3 when a response arrives: in initSplashAd even when orderId is not positive, in
     * initSplashAdWithoutShow only for a positive one, and in showAd when data is null. Otherwise
     * it stays -1.
     */
    int platId = -1;

    int mOid;

    /**
     * Nulled by removeCountdown once the dismissal is reported, so later onNoAd, onAdClicked or
     * onAdPresent calls skip the host.
     */
    SplashAdListener mAdListener;

    /**
     * userTag and target are read only when initSplashAd or initSplashAdWithoutShow builds the
     * request, so set them before the work posted by loadAd or loadAdOnly runs.
     */
    private String userTag;

    private JSONObject target;

    /**
     * Holds the player created by the latest playVideo call; each call replaces it.
     */
    private NewDjtPlayer player;

    /**
     * Runnable of the current countdown. It is kept in a field so removeCountdown and the
     * landing-page click can cancel it with removeCallbacks on mContainer.
     */
    private Runnable countdownRunnable;




    /**
     * Only onError acts: a failed video stops the countdown and dismisses the splash through
     * removeCountdown. The other playback events leave the timer running.
     */
    private DjtPlayerListener mPlayerListener = new DjtPlayerListener() {

        @Override
        public void onStop() {
        }

        @Override
        public void onPlay() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onError() {
            SLog.d(TAG, "removeCountdown 5");
            removeCountdown();

        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * the platform id of ad display.
     */
    private int showPid = 0;

    public SplashAd(Activity activity, ViewGroup container, SplashAdListener adListener,
                    int fetchDelay) {
        // Uses defaultPosId as the ad position.
        this(activity, container, adListener, defaultPosId, fetchDelay);
    }

    /**
     * Stores the host pieces but makes no request. The Activity is kept as mContext, which
     * runOnUiThread and showAd later cast back to Activity.
     */
    public SplashAd(Activity activity, ViewGroup container, SplashAdListener adListener,
                    String posId, int fetchDelay) {
        this.mAdListener = adListener;
        this.posId = posId;
        // Writes the shared static field, so the most recently constructed instance sets the
        // timeout for all.
        this.timeout = fetchDelay;
        mContainer = container;
        mContext = activity;

        // Back press and destroy end the splash through removeCountdown, so the host hears of
        // the dismissal once.
        AdManager.getInstance().setSplashActivityDelegate(new SplashActivityDelegate() {

            @Override
            public void onResume() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onDestroy() {
                removeCountdown();
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {

            }

            @Override
            public void onBeforeCreate(Bundle bundle) {

            }

            @Override
            public void onBackPressed() {
                removeCountdown();
            }

            @Override
            public void onAfterCreate(Bundle bundle) {

            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

            }

            @Override
            public void onStop() {

            }
        });
    }

    /**
     * Puts a prepared full-screen layout into container and starts the skip timer. The inflated
     * skip view is added to layout last, so it draws above the video or image added earlier. Taps
     * on the rest of layout open the landing page. The first tick is posted 10 ms after the
     * exposure pings and onAdPresent.
     */
    final void createCountdown(final Activity activity, final ViewGroup container,
                               final FrameLayout layout, final AdData info, final int pid) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.tv_skip, container, false);
        final TextView tv_count = view.findViewById(R.id.tv_count);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        // Top and right margins of 30 dp, converted to pixels with Utils.sDensity; for example, a
        // density of 3.0 gives 90 px.
        params.rightMargin = params.topMargin = (int) (30 * Utils.sDensity);

        // Each run shows the remaining seconds and reposts itself a second later. With duration 5
        // the ticks show 5s, 4s, 3s, 2s and 1s at about 0, 1, 2, 3 and 4 s after the 10 ms start,
        // and the sixth run, about 5 s in, calls removeCountdown.
        countdownRunnable = new Runnable() {

            // Captured when the runnable is created, so a later change to duration does not affect
            // a running countdown. A duration of 0 or less dismisses on the first run.
            int countdown = duration;

            @Override
            public void run() {
                if (countdown > 0) {
                    SLog.d(TAG, "countdown:" + countdown);
                    countdown--;
                    String count = (String.valueOf(countdown + 1) + "  跳过");
                    SpannableStringBuilder spannableString = new SpannableStringBuilder(
                            "  跳过  ");
                    spannableString.setSpan(
                            new ForegroundColorSpan(Color.WHITE), 0,
                            String.valueOf(countdown + 1).length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // countdown was just decremented, so countdown + 1 is the value that remained
                    // before this tick.
                    tv_count.setText(String.valueOf(countdown + 1) + "s");
                    // Posted on container while removeCountdown removes from mContainer; the two
                    // match because every shown caller passes mContainer as container.
                    container.postDelayed(this, 1000);
                } else {
                    removeCountdown();
                    SLog.d(TAG, "removeCountdown 3");
                }
            }
        };

        // The skip view consumes its own taps, so tapping it dismisses without also firing the
        // layout's landing-page click.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SLog.d(TAG, "removeCountdown 4");
                removeCountdown();
            }
        });

        layout.addView(view, params);
        // Ad click sends the click pings first, then offers the URL to the host. Only when there
        // is no listener, or onAdClicked returns false, does this stop the timer and open the
        // landing page itself; this handler does not send onAdDismissed.
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PingReporter.clickAllPings(Constants.SID_SPLASH, pid,
                        posId, reqId, info);
                String url = info.landingPageUrl;
                if (mAdListener == null || !mAdListener.onAdClicked(url)) {
                    SLog.d(TAG, "removeCountdown:");
                    // Cancelling the tick keeps the timer from dismissing the splash while the
                    // landing page is open; the listener stays set.
                    mContainer.removeCallbacks(countdownRunnable);
                    Utils.jumpLandingPage(activity, url);
                }
            }
        });

        // Clears whatever the host container held, so the ad layout becomes its only child.
        container.removeAllViews();
        container.addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Exposure pings, the first-display ping and onAdPresent are sent each time this method
        // runs, before the first tick.
        PingReporter.exposeAllPings(Constants.SID_SPLASH, pid, posId,
                reqId, info);
        doVisiblePing();
        if (mAdListener != null) {
            mAdListener.onAdPresent();
        }
        // The first tick comes 10 ms later rather than a full second later, so the count appears
        // almost at once and the ad stays up for about duration seconds.
        container.postDelayed(countdownRunnable, 10);

    }

    /**
     * Builds its own TextView in place of the inflated skip view. The label starts grey on
     * translucent black and switches to white text on the drawable background at the first tick.
     * Unlike createCountdown, it adds layout without clearing container, and its ad click leaves
     * the timer running.
     */
    private void createCountdown1(final Activity activity, final ViewGroup container,
                                  final FrameLayout layout, final AdData info, final int pid) {
        final TextView countdownTextView = new TextView(activity);
        countdownTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        countdownTextView.setTextColor(Color.GRAY);
        countdownTextView.setText("跳过广告");
        // An alpha of 0xBB over black is 187 of 255, about 73% opaque.
        countdownTextView.setBackgroundColor(0xBB000000);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.rightMargin = params.topMargin = (int) (10 * Utils.sDensity);
        // Padding is in raw pixels, unlike the density-scaled margins above.
        countdownTextView.setPadding(25, 5, 25, 5);

        countdownRunnable = new Runnable() {

            int countdown = duration;

            @Override
            public void run() {
                if (countdown > 0) {
                    SLog.d(TAG, "countdown:" + countdown);
                    countdown--;
                    String count = (String.valueOf(countdown + 1) + "  跳过");
                    SpannableStringBuilder spannableString = new SpannableStringBuilder(
                            "  跳过  ");
                    spannableString.setSpan(
                            new ForegroundColorSpan(Color.WHITE), 0,
                            String.valueOf(countdown + 1).length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    countdownTextView.setTextColor(Color.WHITE);
                    countdownTextView
                            .setBackgroundResource(R.drawable.djt_textview);
                    countdownTextView.setText(spannableString);

                    container.postDelayed(this, 1000);
                } else {
                    removeCountdown();
                    SLog.d(TAG, "removeCountdown 3");
                }
            }
        };

        countdownTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SLog.d(TAG, "removeCountdown 4");
                removeCountdown();
            }
        });

        layout.addView(countdownTextView, params);
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PingReporter.clickAllPings(Constants.SID_SPLASH, pid,
                        posId, reqId, info);
                String url = info.landingPageUrl;
                if (mAdListener == null || !mAdListener.onAdClicked(url)) {
                    Utils.jumpLandingPage(activity, url);
                }
            }
        });

        container.addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        PingReporter.exposeAllPings(Constants.SID_SPLASH, pid, posId,
                reqId, info);
        doVisiblePing();
        if (mAdListener != null) {
            mAdListener.onAdPresent();
        }
        container.postDelayed(countdownRunnable, 10);

    }

    /**
     * Reports that this request shows no ad. It sends the default exposure ping with the current
     * reqId, then posts onNoAd with error to the UI thread.
     */
    final void doEmptyPing(final int pid, final String error) {
        PingReporter.exposePingDefault(Constants.SID_SPLASH, pid, posId,
                reqId);
        if (mAdListener != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Re-reads the field on the UI thread, because removeCountdown may have nulled
                    // it between posting and running.
                    SplashAdListener listener = mAdListener;
                    if (listener != null) {
                        listener.onNoAd(error);
                    }
                }
            });
        }
    }

    /**
     * Uses the data field rather than the AdData passed to createCountdown; in every shown call
     * they are the same object.
     */
    private void doVisiblePing() {
        PingReporter.exposeFirstPing(data);
    }

    /**
     * Starts a load that displays at once; loadAd runs it on the UI thread. The fresh reqId ties
     * together every ping of this request.
     */
    private void init() {
        try {
            reqId = UUID.randomUUID().toString();
        } catch (Throwable e) {
            // Fallback id when UUID generation throws: it joins the current time,
            // SystemUtil.getImei() and a random number.
            reqId = System.currentTimeMillis() + "_" + SystemUtil.getImei() + "_"
                    + String.valueOf(Math.random());
        }
        // When ads are switched off in AdConfig, no request is made. An error ping is sent, and
        // onNoAd arrives on a UI-thread run.
        if (AdConfig.getInstance().isOpenAd) {
            // The cast holds because both constructors only take an Activity.
            initSplashAd((Activity) mContext, mContainer, Constants.PID_YHT);
        } else {
            PingReporter.errorPing(ErrorCode.AD_CLOSED, Constants.SID_SPLASH, 0, "",
                    reqId);
            if (mAdListener != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAdListener.onNoAd("AD closed.");
                    }
                });
            }
        }
    }

    /**
     * Requests one ad for posId and, if its orderId is positive, builds the view at once. An mp4
     * resource is played only when it is already in CacheUtils; otherwise the download is started
     * and this load reports onNoAd. Any other suffix is fetched by BitmapLoader. A missing APPID,
     * a failed request or a non-positive orderId all end in doEmptyPing.
     */
    private void initSplashAd(final Activity activity, final ViewGroup container,
                              final int pid) {
        mPid = pid;
        if (!TextUtils.isEmpty(AdSetting.APPID)) {
            AdHandler.requestAd(AdSetting.APPID, posId, userTag, target,
                    "", timeout, new AdCallback() {

                        @Override
                        public void onResponse(Object orig) {
                            // A response of any other type is ignored: no view, no ping and no
                            // listener call.
                            if (orig instanceof AdData) {
                                data = (AdData) orig;
                                mOid = data.orderId;
                                platId = 3;
                                if (data.orderId > 0) {
                                    final String resUrl = data.resourceUrl;
                                    // Lower-cased so MP4 or Mp4 also takes the video branch; a
                                    // null suffix falls to the image branch.
                                    String suffix = Utils.getSuffix(resUrl);
                                    if (suffix != null)
                                        suffix = suffix.toLowerCase();
                                    SLog.d(TAG, "suffix" + suffix);
                                    SLog.d(TAG, "DJL" + data.DJL);
                                    SLog.d(TAG, "DJSC" + data.DJSC);
                                    SLog.d(TAG, "XYG" + data.XYG);
                                    if ("mp4".equals(suffix)) {// video
                                        if (CacheUtils.isFileExist(resUrl)) {
                                            SLog.d(TAG, "video cached");
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    String filePath = CacheUtils
                                                            .getPath(resUrl);
                                                    // Video ads count down for the ad's own duration
                                                    // instead of the value already held.
                                                    duration = data.duration;
                                                    FrameLayout layout = new FrameLayout(
                                                            activity) {

                                                        @Override
                                                        protected void onDetachedFromWindow() {
                                                            super.onDetachedFromWindow();
                                                        }

                                                    };

                                                    // The video surface is added before createCountdown
                                                    // adds the skip view, so the skip view draws on top.
                                                    playVideo(layout, filePath);
                                                    createCountdown(activity,
                                                            container, layout,
                                                            data, pid);
                                                }
                                            });
                                        } else {
                                            SLog.d(TAG, "video not cached");
                                            CacheUtils.download(resUrl);
                                            doEmptyPing(pid, "video not cached.");
                                        }
                                    } else {// image
                                        // On success, the bitmap is stretched with FIT_XY to fill
                                        // the layout, ignoring its aspect ratio. On failure, the
                                        // host gets onNoAd.
                                        BitmapLoader bitmapLoader = new BitmapLoader(data.resourceUrl, new BitmapLoader.LoadCallback() {

                                            @Override
                                            public void onSuccess(final Bitmap bm) {
                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        FrameLayout layout = new FrameLayout(
                                                                activity) {

                                                            @Override
                                                            protected void onDetachedFromWindow() {
                                                                super.onDetachedFromWindow();
                                                                SLog.d(TAG, "removeCountdown 2");
                                                            }

                                                        };
                                                        ImageView imgView = new ImageView(
                                                                activity);
                                                        imgView.setImageBitmap(bm);
                                                        imgView.setScaleType(ScaleType.FIT_XY);
                                                        layout.addView(
                                                                imgView,
                                                                new FrameLayout.LayoutParams(
                                                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                                                        FrameLayout.LayoutParams.MATCH_PARENT));
                                                        createCountdown(activity,
                                                                container, layout,
                                                                data, pid);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFail() {
                                                SLog.d(TAG, "image loader onFail");
                                                doEmptyPing(pid, "image loader onFail");
                                            }
                                        });
                                    }
                                    // Runs as soon as either media branch has been started,
                                    // without waiting for the image load or the posted view work;
                                    // it is also reached on the video cache-miss path.
                                    if (mAdListener != null) {
                                        mAdListener.onAdReceive(data);
                                    }
                                } else {
                                    SLog.e(TAG, "no valid ad");
                                    doEmptyPing(pid,"No Ad.");
                                }
                            }
                        }

                        @Override
                        public void onFail(String msg) {
                            // Request failure: sends an error ping with fixed codes and this
                            // request's ids, then reports onNoAd.
                            PingReporter
                                    .errorPing(101,
                                            2, pid, posId,
                                            reqId);
                            SLog.e(TAG, "no valid ad");
                            doEmptyPing(pid,"No Ad.");
                        }
                    });
        } else {
            SLog.e(TAG, "no valid ad");
            doEmptyPing(pid,"No Ad.");
        }

    }

    /**
     * Same request as initSplashAd but builds no view. A positive orderId sets showPid to 3 and
     * reports onADLoaded, leaving data for showAd; otherwise showPid goes back to 0 and the host
     * gets onNoAd.
     */
    private void initSplashAdWithoutShow(final Activity activity, final ViewGroup container,
                                         final int pid) {
        mPid = pid;
        if (!TextUtils.isEmpty(AdSetting.APPID)) {
            AdHandler.requestAd(AdSetting.APPID, posId, userTag, target,
                    "", timeout, new AdCallback() {

                        @Override
                        public void onResponse(Object orig) {
                            if (orig instanceof AdData) {
                                data = (AdData) orig;
                                mOid = data.orderId;
                                if (data.orderId > 0) {
                                    platId = 3;
                                    showPid = 3;
                                    if (mAdListener != null) {
                                        // Called directly in the response callback, not posted to
                                        // the UI thread as onNoAd is by doEmptyPing.
                                        mAdListener.onADLoaded();
                                    }
                                } else {
                                    showPid = 0;
                                    SLog.e(TAG, "no valid ad");
                                    doEmptyPing(pid,"No Ad.");
                                }
                            }
                        }

                        @Override
                        public void onFail(String msg) {
                            PingReporter
                                    .errorPing(101,
                                            2, pid, posId,
                                            reqId);
                            SLog.e(TAG, "no valid ad");
                            doEmptyPing(pid,"No Ad.");
                        }
                    });
        } else {
            SLog.e(TAG, "no valid ad");
            doEmptyPing(pid,"No Ad.");
        }

    }

    /**
     * Counterpart of init for loadAdOnly: it makes a new reqId and applies the same ads-off check,
     * then runs a fetch that does not display.
     */
    private void initWithoutShow() {
        try {
            reqId = UUID.randomUUID().toString();
        } catch (Throwable e) {
            reqId = System.currentTimeMillis() + "_" + SystemUtil.getImei() + "_"
                    + String.valueOf(Math.random());
        }
        if (AdConfig.getInstance().isOpenAd) {
            initSplashAdWithoutShow((Activity) mContext, mContainer, Constants.PID_YHT);
        } else {
            PingReporter.errorPing(ErrorCode.AD_CLOSED, Constants.SID_SPLASH, 0, "",
                    reqId);
            if (mAdListener != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAdListener.onNoAd("AD closed.");
                    }
                });
            }
        }
    }

    /**
     * Adds a full-size TextureView to container and hands it, with the cached file path, to
     * NewDjtPlayer. Playback events go to mPlayerListener, whose onError ends the splash.
     */
    final void playVideo(final ViewGroup container,
                         final String filePath) {
        TextureView videoView = new TextureView(mContext);
        container.addView(videoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        player = new NewDjtPlayer(videoView, filePath);
        player.setListener(mPlayerListener);
    }

    /**
     * Exit point for the splash: cancels any pending tick, reports onAdDismissed, then nulls the
     * listener. Timer end, skip tap, back press, destroy and player error therefore produce a
     * single dismissal, and later calls only repeat removeCallbacks. The ad views stay in
     * mContainer.
     */
    private void removeCountdown() {
        SLog.d(TAG, "removeCountdown:");
        mContainer.removeCallbacks(countdownRunnable);
        if (mAdListener != null) {
            mAdListener.onAdDismissed();
            mAdListener = null;
        }
    }

    /**
     * Does nothing when mContext is null. Otherwise Activity.runOnUiThread runs r at once if
     * already on the UI thread, or posts it to that thread.
     */
    final void runOnUiThread(Runnable r) {
        if (null != mContext) {
            ((Activity) mContext).runOnUiThread(r);
        }
    }

    /**
     * @return the platId
     */
    public int getPlatId() {
        // Stays -1 until a response or showAd sets it to 3.
        return platId;
    }

    @Override
    public void loadAd() {
        SLog.e(TAG, "loadAd");
        // Posts init to the UI thread, so reqId and the request are created there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                init();
            }
        });
    }

    /**
     * Fetch-only entry point; call showAd after onADLoaded to display the stored ad.
     */
    public void loadAdOnly() {
        SLog.e(TAG, "loadAdWithoutShow");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                initWithoutShow();
            }
        });
    }

    @Override
    public void setAdListener(BaseAdListener listener) {
        // A listener of any other BaseAdListener type is ignored, and the current one is kept.
        if (listener instanceof SplashAdListener) {
            mAdListener = (SplashAdListener) listener;
        }
    }

    @Override
    public void setTarget(JSONObject target) {
        this.target = target;
    }

    @Override
    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    /**
     * Builds and shows the ad fetched by loadAdOnly with the same cached-video and image rules as
     * initSplashAd, using mContext, mContainer and Constants.PID_YHT. It does nothing before
     * onADLoaded, since showPid is 3 only then.
     */
    public void showAd() {
        SLog.e(TAG, "showAd");
        if (showPid == 3) {
            if (data == null) {
                platId = 3;
                if (mAdListener != null) {
                    mAdListener.onNoAd("No AD.");
                }
            }
            final String resUrl = data.resourceUrl;
            String suffix = Utils.getSuffix(resUrl);
            if (suffix != null)
                suffix = suffix.toLowerCase();
            SLog.d(TAG, "suffix" + suffix);
            if ("mp4".equals(suffix)) {// video
                if (CacheUtils.isFileExist(resUrl)) {
                    SLog.d(TAG, "video cached");
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            String filePath = CacheUtils.getPath(resUrl);
                            // Taken from the ad before createCountdown runs, because the countdown
                            // runnable captures duration when it is built.
                            duration = data.duration;
                            FrameLayout container = new FrameLayout(mContext) {

                                @Override
                                protected void onDetachedFromWindow() {
                                    super.onDetachedFromWindow();
                                }

                            }
                                    ;
                            playVideo(container, filePath);
                            createCountdown((Activity) mContext, mContainer, container, data,
                                    Constants.PID_YHT);
                        }
                    });
                } else {
                    SLog.d(TAG, "video not cached");
                    // On a cache miss, the download starts and this call reports onNoAd instead of
                    // showing. showPid stays 3, so a later showAd checks the cache again.
                    CacheUtils.download(resUrl);
                    doEmptyPing(Constants.PID_YHT,"video not cached.");
                }
            } else {// image
                BitmapLoader bitmapLoader = new BitmapLoader(data.resourceUrl,
                        new BitmapLoader.LoadCallback() {

                            @Override
                            public void onSuccess(final Bitmap bm) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        FrameLayout container = new FrameLayout(mContext) {

                                            @Override
                                            protected void onDetachedFromWindow() {
                                                super.onDetachedFromWindow();
                                            }

                                        }
                                                ;
                                        ImageView imgView = new ImageView(mContext);
                                        imgView.setImageBitmap(bm);
                                        imgView.setScaleType(ScaleType.FIT_XY);
                                        container.addView(imgView,
                                                new FrameLayout.LayoutParams(
                                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                                        FrameLayout.LayoutParams.MATCH_PARENT));
                                        // Passes mContainer as the target, which keeps the timer
                                        // posted on the same view that removeCountdown cancels on.
                                        createCountdown((Activity) mContext, mContainer,
                                                container, data, Constants.PID_YHT);
                                    }
                                });
                            }

                            @Override
                            public void onFail() {
                                SLog.d(TAG, "image loader onFail");
                                doEmptyPing(Constants.PID_YHT,"image loader onFail");
                            }
                        });
            }
            if (mAdListener != null) {
                // Sent right after the media branch starts, not after the view appears.
                mAdListener.onAdReceive(data);
            }
        }
    }

}
