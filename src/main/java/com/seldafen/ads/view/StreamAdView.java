/*
 * Shows one feed ad inside a FrameLayout. loadAd moves to the UI thread, init makes a request id
 * and checks the global ad switch, and initStreamAd asks AdHandler for an ad. When the order id is
 * positive, it fills the caller's layout or inflates a built-in layout chosen by data.subType,
 * sends the exposure pings and wires a click to the landing page. While the ad is attached, a
 * Runnable repeats every CHECK_FREQUENCE ms and sends the first-exposure ping once the view
 * reaches the screen. For video ads a second poll drives a DjtPlayer, and a volume receiver tracks
 * the music volume so detach can restore it. An Application lifecycle callback pauses the video
 * when the host activity pauses and releases it when that activity is destroyed. The listener,
 * target and user tag are read when the request is built, so set them before loadAd.
 */
package com.seldafen.ads.view;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldafen.ads.R;
import com.seldafen.ads.common.AdConfig;
import com.seldafen.ads.data.AdData;
import com.seldafen.ads.data.AdHandler;
import com.seldafen.ads.net.AdCallback;
import com.seldafen.ads.net.BitmapLoader;
import com.seldafen.ads.ping.PingReporter;
import com.seldafen.ads.utils.AdSetting;
import com.seldafen.ads.utils.Constants;
import com.seldafen.ads.utils.ErrorCode;
import com.seldafen.ads.utils.SLog;
import com.seldafen.ads.utils.SystemUtil;
import com.seldafen.ads.utils.Utils;

import java.util.UUID;

import org.json.JSONObject;

/**
 * feeds流广告view
 */

public class StreamAdView extends FrameLayout implements BaseAd {

    private static final String TAG = "StreamAdView";
    /**
     * Used to inflate layouts, reach the audio service, register the volume receiver and, cast to
     * Activity, run code on the UI thread. Only the constructors that take posId set it, so with
     * the one-argument constructor runOnUiThread posts nothing.
     */
    Context mContext;
    /**
     * Set true by doVisibleCheck when an ad with a positive order id arrives, and cleared when the
     * caller's layout cannot show the subtype. initAction restarts the exposure poll only while it
     * is true.
     */
    private boolean hasAd;
    /**
     * Targeting JSON from setTarget, passed as given to AdHandler.requestAd; null if setTarget was
     * never called.
     */
    private JSONObject target;

    /**
     * Ad position id sent with the request and with every exposure and click ping.
     */
    String posId;
    /**
     * 广告回调
     */
    StreamAdListener mAdListener;
    /**
     * Title text size and colour. Only the textSize constructor sets them, and they apply only to
     * titles of the built-in layouts.
     */
    float mTextSize;
    int mTextColor;
    /**
     * Caller's view placed under the built-in ad inside a vertical LinearLayout. It is ignored
     * when mLayout is given, because that path never reads it.
     */
    ViewGroup mBottomLayout;
    /**
     * Caller's own ad layout. When it is non-null the built-in layouts are skipped, and only the
     * native, big-picture and text subtypes can be shown.
     */
    ViewGroup mLayout;
    /**
     * Caller's views inside mLayout, filled with the picture, data.title and data.adTitle; any of
     * them may be null and is then skipped.
     */
    ImageView mImg;
    TextView mTilte;
    TextView mLabel;
    /**
     * Lets play and pause act once per change of state, even though the video poll calls them
     * every CHECK_FREQUENCE ms.
     */
    private boolean isPlaying;
    /**
     * Set on detach so a video check that is already queued stops re-posting itself; initAction
     * clears it.
     */
    private boolean stop = false;

    /**
     * Surface of the current video ad. Being non-null is also what makes initAction start the
     * video poll and the volume receiver.
     */
    SurfaceView mVideoView;

    /**
     * Sound toggle. Selected marks the muted state: play selects it, and the volume receiver
     * selects it when the music volume reaches 0.
     */
    ImageView videoSound;
    //可见性检测间隔（毫秒）
    private final int CHECK_FREQUENCE = 300;
    /**
     * One player per video ad. A new video ad releases the previous one, and the host's
     * destruction releases it through releaseVideo.
     */
    private DjtPlayer player;

    /**
     * Result of the latest on-screen test of the video surface.
     */
    private boolean isVideoVisible;

    /**
     * 广告数据
     */
    AdData data;

    /**
     * New id on every init, attached to every ping of that request.
     */
    String reqId;
    private int mPid;
    private boolean mDetached;

    /**
     * Sets only the activity used for lifecycle callbacks. mContext and posId stay null here, and
     * the other constructors fill them in after chaining to this one.
     */
    public StreamAdView(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    /**
     * Uses the built-in layouts with their own text style and no bottom view.
     */
    public StreamAdView(Activity activity, String posId) {
        this(activity);
        this.posId = posId;
        this.mActivity = activity;
        mContext = activity;
    }

    /**
     * Built-in layouts, with the title's size and colour overridden and bottomLayout stacked under
     * the ad.
     */
    public StreamAdView(Activity activity, String posId, float textSize
            , int textColor, ViewGroup bottomLayout) {
        this(activity);
        this.posId = posId;
        this.mActivity = activity;
        mContext = activity;
        mTextSize = textSize;
        mTextColor = textColor;
        mBottomLayout = bottomLayout;
    }

    /**
     * Shows the ad in the caller's layout instead of a built-in one; image, title and label are
     * views inside that layout.
     */
    public StreamAdView(Activity activity, String posId, ViewGroup layout, ImageView image
            , TextView title, TextView label) {
        this(activity);
        this.posId = posId;
        this.mActivity = activity;
        mContext = activity;
        mLayout = layout;
        mImg = image;
        mTilte = title;
        mLabel = label;
    }

    /**
     * 检测广告是否展示在用户可视范围内
     */
    private Runnable checkVisible = new Runnable() {
        // Posted on this view by doVisibleCheck and initAction. The first run that finds the view
        // on screen sets mVisiblePing, so the first-exposure ping and onAdPresent fire once.
        @Override
        public void run() {
            SLog.d(TAG, "checkVisible");
            // check the view is in screen
            if (isVisible() && !mVisiblePing) {
                SLog.d(TAG, "Visible and ping");
                // view is visible, send ping
                mVisiblePing = true;
                // Drops any other queued copy of this runnable. doVisibleCheck posts without
                // removing first, so a second copy may be waiting.
                removeCallbacks(checkVisible);

                PingReporter.exposeFirstPing(data);
                if (mAdListener != null) {
                    mAdListener.onAdPresent();
                }
            } else {
                // Reached when the view is off screen or the ping was already sent; the runnable
                // posts itself again.
                postDelayed(this, CHECK_FREQUENCE);
            }
        }
    };

    /**
     * Set true by the first successful visibility check. Nothing in this class clears it, so the
     * first-exposure ping goes out at most once per view instance.
     */
    private boolean mVisiblePing;
    /**
     * 检测视频广告是否可见
     */
    private Runnable checkVideoVisible = new Runnable() {
        // Plays only when the surface is fully on screen and pauses only when it is fully off
        // screen. A partly shown video keeps its current state: half scrolled in, a paused video
        // stays paused and a playing one keeps playing.
        @Override
        public void run() {
            if (!stop) {

                isVideoVisible = isVisible(mVideoView);
                if (isVideoVisible && isFullVisible(mVideoView)) {
                    play();
                } else if (!isVideoVisible) {
                    pause();
                }
                // Posted on mVideoView rather than on this view, so onDetachedFromWindow removes
                // it through mVideoView.removeCallbacks.
                mVideoView.postDelayed(this, CHECK_FREQUENCE);
            }
        }
    };

    /**
     * 判断视图是否已显示在用户可视范围
     *
     * @return 显示：true，未显示：false
     */
    private boolean isVisible() {
        // Runs the on-screen test on the ad view itself, which checkVisible uses for the exposure
        // ping.
        return isVisible(StreamAdView.this);
    }

    /**
     * 判断视图是否已显示在用户可视范围
     *
     * @param view 被检测的view
     * @return 显示：true，未显示：false
     */
    private boolean isVisible(View view) {
        // A null view or one that is not shown, for example one with a hidden ancestor, never
        // counts as visible.
        if (view == null) {
            return false;
        }
        if (!view.isShown()) {
            return false;
        }
        SLog.d(TAG, "view width:" + view.getWidth() + ", height:" + view.getHeight());
        Rect rect = new Rect();
        // The boolean result is not used. An empty rect from a fully clipped view fails the
        // intersect below.
        view.getGlobalVisibleRect(rect);
        SLog.d(TAG, "rect1:" + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom);
        Rect screenRect = new Rect(0, 0, Utils.sWidth, Utils.sHeight);

        // Any overlap counts. On a 1080x1920 screen, a rect of (0,1800,1080,2100) overlaps by 120
        // px and returns true. intersect also shrinks rect to the overlap.
        return rect.intersect(screenRect);
    }

    /**
     * Compares the view's locally visible rect with its full height. For a 400 px tall surface,
     * (top 0, bottom 400) returns true, while 100 px scrolled off the top gives top 100 and
     * returns false. Horizontal clipping is not checked.
     */
    private boolean isFullVisible(View view) {
        Rect rect = new Rect();
        view.getLocalVisibleRect(rect);
        if (rect.top == 0 && rect.bottom == view.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * 显示广告内容前的检测，判断是否请求广告
     */
    private void init() {
        SLog.i(TAG, "init");
        try {
            // A fresh UUID per call, so each loadAd reports under its own request id.
            reqId = UUID.randomUUID().toString();
        } catch (Throwable t) {
            // Used only if UUID generation throws: time in ms, IMEI and a random number, joined by
            // underscores.
            reqId = System.currentTimeMillis() + "_" + SystemUtil.getImei() + "_" + String.valueOf(Math.random());
        }
        //不请求广告
        if (!AdConfig.getInstance().isOpenAd) {
            PingReporter.errorPing(ErrorCode.AD_CLOSED, Constants.SID_STREAM, 0, "",
                    reqId);
            if (mAdListener != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdListener.onNoAd("AD closed.");
                    }
                });

            }
            return;
        }
        // Every request from this view uses the PID_YHT position type as its pid.
        initStreamAd(mContext, Constants.PID_YHT);
    }

    /**
     * Registered once, on attach, and removed when the host is destroyed, so a view detached
     * before then still releases its player. The Application holds this view while the callback
     * is registered.
     */
    private void addCallback() {
        SLog.d(TAG, "addCallback");
        // Unregisters first, because onAttachedToWindow calls this on every attach; that leaves
        // one registration at a time.
        removeCallback();
        mActivity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    private void removeCallback() {
        SLog.d(TAG, "removeCallback");
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);

    }

    /**
     * 处理feeds流广告的广告位
     */
    private void initStreamAd(final Context context, final int pid) {
        SLog.i(TAG, "initStreamAd");
        mPid = pid;
        // With an empty APPID nothing is requested, and the listener gets no callback either.
        if (!TextUtils.isEmpty(AdSetting.APPID)) {
            AdHandler.requestAd(AdSetting.APPID, posId,
                    userTag,
                    target, "", 2000, new AdCallback() {
                        @Override
                        public void onResponse(Object ads) {
                            SLog.i(TAG, "onResponse");
                            // A response that is not AdData is ignored, with no ping and no
                            // listener call.
                            if (ads instanceof AdData) {
                                SLog.i(TAG, "instanceof AdData");
                                data = (AdData) ads;
                                // Only a positive order id counts as an ad; zero or less goes to
                                // doEmptyPing as "No Ad.".
                                if (data.orderId > 0) {
                                    // Starts the exposure poll right away. The poll checks this
                                    // view, so it only succeeds once the ad content posted below
                                    // gives it a size on screen.
                                    doVisibleCheck();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A new ad replaces the one shown before, and the caller's
                                            // bottom view leaves the old ad's wrapper.
                                            removeAllViews();
                                            if (mBottomLayout != null && mBottomLayout.getParent() != null) {
                                                ((ViewGroup) mBottomLayout.getParent()).removeView(mBottomLayout);
                                            }
                                            //自定义布局
                                            if (mLayout != null) {
                                                // With a caller layout, the image subtypes get the
                                                // picture, title and adTitle, and the text subtype
                                                // gets only the title. Three-picture and video ads
                                                // fall to the unsupported branch.
                                                if (data.subType == Constants.STREAM_NATIVE_LP || data
                                                        .subType == Constants.STREAM_BIGPIC || data
                                                        .subType == Constants.STREAM_NATIVE_LT) {
                                                    addView(mLayout);
                                                    if (mImg != null) {
                                                        loadImage(data.resourceUrl, mImg);
                                                    }
                                                    if (mTilte != null) {
                                                        mTilte.setText(data.title);
                                                    }
                                                    if (mLabel != null) {
                                                        mLabel.setText(data.adTitle);
                                                    }
                                                } else if (data.subType == Constants.STREAM_TEXT) {
                                                    addView(mLayout);

                                                    if (mTilte != null) {
                                                        mTilte.setText(data.title);
                                                    }
                                                } else {
                                                    SLog.d(TAG, "customized layout not supported");
                                                    // No ad is shown: the visibility check started
                                                    // above stops too.
                                                    hasAd = false;
                                                    removeCallbacks(checkVisible);
                                                    if (mAdListener != null) {
                                                        mAdListener.onNoAd("customized layout not " +
                                                                "supported");
                                                    }
                                                    return;
                                                }
                                            } else {
                                                // Built-in layouts: v holds the inflated ad and
                                                // title its title view, so the shared text style and
                                                // bottom-layout steps below can apply to every
                                                // subtype.
                                                RelativeLayout v = null;
                                                TextView title = null;
                                                if (data.subType == Constants.STREAM_NATIVE_LP ||
                                                        data.subType == Constants.STREAM_NATIVE_LT) {
                                                    //原生广告
                                                    if (mLayout != null) {
                                                        addView(mLayout);
                                                        if (mImg != null) {
                                                            loadImage(data.resourceUrl, mImg);
                                                        }
                                                        if (mTilte != null) {
                                                            mTilte.setText(data.title);
                                                        }
                                                        if (mLabel != null) {
                                                            mLabel.setText(data.adTitle);
                                                        }
                                                    }
                                                    // Both native kinds fill stream_title and stream_img
                                                    // and differ only in the layout inflated.
                                                    if (data.subType == Constants.STREAM_NATIVE_LP) {
                                                        v = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout
                                                                .djt_stream_native_lp, null);
                                                    } else {
                                                        v = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout
                                                                .djt_stream_native_lt, null);
                                                    }
                                                    title = v.findViewById(R.id.stream_title);
                                                    SLog.d("title:" + data.title);
                                                    title.setText(data.title);
                                                    ImageView img = null;
                                                    img = v.findViewById(R.id.stream_img);
                                                    final String url = data.resourceUrl;
                                                    loadImage(url, img);
                                                } else if (data.subType == Constants.STREAM_BIGPIC ){
                                                    //大图广告
                                                    ImageView img = null;
                                                    // djt_stream_ad is shared with three-picture ads,
                                                    // and each subtype makes its own image area visible.
                                                    v = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout
                                                            .djt_stream_ad, null);
                                                    title = v.findViewById(R.id.stream_title);
                                                    title.setText(data.title);

                                                    if (data.subType == Constants.STREAM_BIGPIC) {
                                                        img = v.findViewById(R.id.stream_bigimg);
                                                        img.setVisibility(View.VISIBLE);
                                                        final String url = data.resourceUrl;
                                                        loadImage(url, img);
                                                    }
                                                } else if (data.subType == Constants.STREAM_THREEPIC) {
                                                    //多图广告
                                                    v = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout
                                                            .djt_stream_ad, null);
                                                    title = v.findViewById(R.id.stream_title);
                                                    title.setText(data.title);
                                                    LinearLayout imgList = v.findViewById(R.id
                                                            .stream_img_list);
                                                    imgList.setVisibility(View.VISIBLE);
                                                    ImageView img1 = v.findViewById(R.id
                                                            .stream_img1);
                                                    ImageView img2 = v.findViewById(R.id
                                                            .stream_img2);
                                                    ImageView img3 = v.findViewById(R.id
                                                            .stream_img3);
                                                    // Fills at most three slots in list order; extra
                                                    // URLs are skipped, and missing ones leave slots
                                                    // empty. A list of five loads entries 0, 1 and 2
                                                    // only.
                                                    for (int i = 0; i < data.resList.size(); i++) {
                                                        String url = data.resList.get(i);
                                                        if (i == 0) {
                                                            loadImage(url, img1);
                                                        } else if (i == 1) {
                                                            loadImage(url, img2);
                                                        } else if (i == 2) {
                                                            loadImage(url, img3);
                                                        }
                                                    }
                                                } else if(data.subType == Constants.STREAM_TEXT){
                                                    //文本链广告
                                                    v = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout
                                                            .djt_stream_txt, null);
                                                    title = v.findViewById(R.id.stream_title);
                                                    title.setText(data.title);
                                                } else if (data.subType == Constants.STREAM_VIDEO) {
                                                    //视频广告
                                                    v = (RelativeLayout) LayoutInflater.from(mContext).inflate
                                                            (R.layout.djt_stream_video, null);
                                                    title = v.findViewById(R.id.stream_title);
                                                    title.setText(data.title);
                                                    // Cover picture shown until play hides it.
                                                    cover = v.findViewById(R.id.stream_img);
                                                    final String url = data.cover;
                                                    loadImage(url, cover);
                                                    mVideoView = v.findViewById(R.id
                                                            .stream_video);
                                                    mVideoUrl = data.resourceUrl;
                                                    // the player that play()/pause() drive, on this ad's
                                                    // surface; the previous ad's player is released first
                                                    if (player != null) {
                                                        player.release();
                                                        isPlaying = false;
                                                    }
                                                    player = new DjtPlayer();
                                                    player.setSurface(mVideoView);
                                                    player.setSource(mVideoUrl);

                                                    videoSound = v.findViewById(R.id
                                                            .video_sound);
                                                    // Starts selected, because play always begins muted.
                                                    videoSound.setSelected(true);
                                                    videoSound.setOnClickListener(new OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // If the music volume is above 0, mutes it and sets
                                                            // mMute. Otherwise it restores mSystemVolume. At
                                                            // volume 7 a click sets 0, and the next click sets
                                                            // the stored 7 back, since the receiver does not
                                                            // overwrite that value while muted.
                                                            videoSound.setSelected(!videoSound.isSelected
                                                                    ());
                                                            int volume = getVolume();
                                                            if (volume > 0) {
                                                                setAdVolume(0);
                                                                mMute = true;
                                                            } else {

                                                                setAdVolume(mSystemVolume);
                                                                mMute = false;
                                                            }
                                                        }
                                                    });
                                                    //不允许点击关闭
                                                    data.close = false;
                                                    // A view attached before its ad arrived starts
                                                    // the video check here.
                                                    if (isAttachedToWindow()) {
                                                        initAction();
                                                    }
                                                } else {
                                                    // Unknown subtype: reports no ad and returns before
                                                    // onAdReceive, the pings and the click handler.
                                                    if (mAdListener != null) {
                                                        mAdListener.onNoAd("no ad!");
                                                    }
                                                    return;
                                                }

                                                // Only the image subtypes fill the ad tag, the ad
                                                // title and the owner views.
                                                if (data.subType == Constants.STREAM_NATIVE_LP ||
                                                        data.subType == Constants.STREAM_NATIVE_LT || data.subType ==
                                                        Constants.STREAM_BIGPIC ||
                                                        data.subType == Constants.STREAM_THREEPIC) {
                                                    TextView adTagText = v.findViewById(R.id
                                                            .stream_ad_des);
                                                    // A closable ad gets a bordered blue tag and a
                                                    // visible close button that removes this view from
                                                    // its parent. Otherwise the tag is grey and there is
                                                    // no close button.
                                                    if (data.close) {
                                                        adTagText.setBackgroundResource(R.drawable
                                                                .djt_textview_border);
                                                        adTagText.setTextColor(0xFF1E90FF);

                                                        ImageView cancel = v.findViewById(R.id
                                                                .stream_ad_close);
                                                        cancel.setVisibility(VISIBLE);
                                                        cancel.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                closeAd();
                                                            }
                                                        });
                                                    } else {
                                                        adTagText.setTextColor(0xFFD3D3D3);
                                                    }
                                                    // disableAdFlag hides the tag whatever close chose
                                                    // above.
                                                    if (data.disableAdFlag) {
                                                        adTagText.setVisibility(View.GONE);
                                                    }

                                                    TextView adTitle = v.findViewById(R.id
                                                            .stream_ad_title);
                                                    adTitle.setText(data.adTitle);
                                                    TextView owner = v.findViewById(R.id
                                                            .stream_ad_owner);
                                                    owner.setText(data.owner);
                                                }
                                                if (title != null) {
                                                    // Only a positive size and a non-zero colour are
                                                    // applied. The field default of 0 keeps the
                                                    // layout's own size and colour.
                                                    if (mTextSize > 0) {
                                                        title.setTextSize(mTextSize);
                                                    }
                                                    if (mTextColor != 0) {
                                                        title.setTextColor(mTextColor);
                                                    }
                                                }
                                                if (v != null) {
                                                    // The bottom view goes under the ad in a new
                                                    // vertical wrapper. The removal at the top of this
                                                    // runnable detaches it from an earlier wrapper
                                                    // first, since a view can have only one parent.
                                                    if (mBottomLayout != null) {
                                                        LinearLayout parent = new LinearLayout(mContext);
                                                        parent.setOrientation(LinearLayout.VERTICAL);
                                                        parent.addView(v);
                                                        parent.addView(mBottomLayout);
                                                        addView(parent);
                                                    } else {
                                                        addView(v);
                                                    }
                                                }
                                            }
                                            // Runs on the UI thread after the content is added,
                                            // for both the caller's layout and the built-in
                                            // layouts.
                                            if (mAdListener != null) {
                                                mAdListener.onAdReceive(data);
                                            }

                                            mOid = data.orderId;
                                            // Sent as soon as the ad is placed, separately from
                                            // the first-exposure ping that checkVisible sends when
                                            // the view reaches the screen.
                                            PingReporter.exposeAllPings(Constants.SID_STREAM, pid, posId, reqId, data);

                                            // The whole ad area is clickable. A listener that
                                            // returns true from onAdClicked handles the URL
                                            // itself; otherwise the landing page opens. Click
                                            // pings are sent either way.
                                            setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    final String url = data.landingPageUrl;
                                                    if (mAdListener == null || !mAdListener.onAdClicked
                                                            (url)) {
                                                        Utils.jumpLandingPage(context, url);
                                                    }
                                                    PingReporter.clickAllPings(Constants.SID_STREAM, pid, posId, reqId,
                                                            data);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    doEmptyPing(pid, "No Ad.");
                                }
                            }
                        }


                        @Override
                        public void onFail(String s) {
                            SLog.i(TAG, "onFail AdHandler " + s);
                            // A failed request is reported like an empty one: a default exposure
                            // ping, then onNoAd with the failure text.
                            doEmptyPing(pid, s);
                        }
                    });

        }
    }

    /**
     * Marks that an ad exists, so later attaches restart the exposure poll, and queues the first
     * check.
     */
    final void doVisibleCheck() {
        hasAd = true;
        postDelayed(checkVisible, CHECK_FREQUENCE);
    }

    /**
     * Sends an exposure ping with no order data, then onNoAd on the UI thread if a listener is
     * set.
     */
    final void doEmptyPing(final int pid, final String error) {
        PingReporter.exposePingDefault(Constants.SID_STREAM, pid, posId, reqId);
        if (mAdListener != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdListener.onNoAd(error);
                }
            });
        }
    }

    /**
     * 加载广告图片
     *
     * @param url   ad图片url
     * @param image 待渲染图片view
     */
    final void loadImage(String url, final ImageView image) {
        // The bitmap is set on the UI thread. A failure is only logged, and the ImageView keeps
        // what it showed before.
        new BitmapLoader(url, new BitmapLoader.LoadCallback() {

            @Override
            public void onSuccess(final Bitmap bmp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        image.setImageBitmap(bmp);
                    }
                });
            }

            @Override
            public void onFail() {
                SLog.i(TAG, "onFail ImageLoader");
            }
        });
    }

    ImageView cover;
    /**
     * Music volume to restore on unmute and on detach. It is read when the volume receiver is
     * first registered, then updated by the receiver while not muted.
     */
    int mSystemVolume;
    /**
     * True after this view set the music volume to 0, so the receiver does not take that 0 as the
     * volume to restore.
     */
    boolean mMute;
    /**
     * 视频广告播放地址
     */
    String mVideoUrl;
    /**
     * Non-null from registration until detach unregisters it. initAction registers only when it is
     * null, and detach unregisters and restores the volume only when it is non-null.
     */
    private BroadcastReceiver mVolumeReceiver;
    /**
     * 广告来源订单id
     */
    int mOid;

    /**
     * 播放广告视频
     */
    private void play() {
        // Every start is muted. The volume goes to 0, the sound icon is selected and the cover is
        // hidden. If there is no player, isPlaying stays false and nothing happens.
        if(isPlaying){
            return;
        }
        SLog.d(TAG,"is not playing");
        SLog.d(TAG,"start play");
        if (player != null) {
            isPlaying = true;
            setAdVolume(0);
            mMute = true;
            videoSound.setSelected(true);
            player.play();
            if(cover != null){
                cover.setVisibility(GONE);
            }

        }
    }

    private void pause(){
        // Only a playing video with a player is paused, so repeated calls from the poll or from
        // the lifecycle callback do nothing.
        if(!isPlaying){
            return;
        }
        SLog.d(TAG,"pause is playing");
        SLog.d(TAG,"start pause");
        if(player != null){
            player.pause();
            isPlaying = false;
        }
    }

    /**
     * Music-stream volume, or 0 when there is no AudioManager; the sound toggle treats 0 as muted.
     */
    final int getVolume() {
        AudioManager mAudioManager = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE));
        if (mAudioManager != null) {
            return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return 0;
    }

    final void setAdVolume(int volume) {
        SLog.v("setAdVolume:" + volume);
        AudioManager mAudioManager = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE));
        if (mAudioManager != null) {
            // Flags of 0 change the volume without showing the system volume UI.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }


    /**
     * Watches the system volume-change broadcast for the music stream only.
     */
    private class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Missing extras give -1, which matches no stream type, so the broadcast is ignored.
            int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
            if (streamType == AudioManager.STREAM_MUSIC) {
                int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                SLog.d(TAG, "VolumeReceiver volume:" + volume);
                // A value equal to the stored volume changes nothing, including the icon.
                if (volume == mSystemVolume) {
                    return;
                }
                // While muted, changes keep the stored volume, so our own drop to 0 does not
                // replace it. With 7 stored, play's drop to 0 keeps 7 and selects the icon. If the
                // user later sets 5 while unmuted, 5 is stored and the icon is deselected.
                if (!mMute) {
                    mSystemVolume = volume;
                }
                if (videoSound != null) {
                    videoSound.setSelected(volume > 0 ? false : true);
                }
            }
        }
    }

    /**
     * Uses Activity.runOnUiThread, which runs at once on the UI thread and posts otherwise. With a
     * null mContext the runnable is dropped.
     */
    final void runOnUiThread(final Runnable runnable) {
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(runnable);
        }
    }

    final void closeAd() {
        // Removing the view from its parent detaches it, and onDetachedFromWindow then stops the
        // polls and restores the volume.
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Restarts the visibility checks on every attach, so a view that is detached and reattached
     * resumes them, and keeps the lifecycle callback registered.
     */
    @Override
    protected void onAttachedToWindow() {
        SLog.d(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();

        addCallback();
        initAction();
    }

    /**
     * Restarts the exposure poll when an ad exists. For a video ad it also clears stop, restarts
     * the video poll, and registers the volume receiver once. It runs on attach and when a video
     * ad arrives on a view that is already attached.
     */
    private void initAction() {
        if (hasAd) {
            removeCallbacks(checkVisible);
            postDelayed(checkVisible, CHECK_FREQUENCE);
        }

        if (mVideoView != null) {
            stop = false;
            // Remove-then-post keeps a single video poll loop when initAction runs more than once.
            mVideoView.removeCallbacks(checkVideoVisible);
            mVideoView.postDelayed(checkVideoVisible, CHECK_FREQUENCE);

            if (mVolumeReceiver == null) {
                mVolumeReceiver = new VolumeReceiver();
                try {
                    // 记录当前系统音量，离开时据此恢复
                    mSystemVolume = getVolume();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.media.VOLUME_CHANGED_ACTION");
                    mContext.registerReceiver(mVolumeReceiver, filter);
                    SLog.v(TAG, "registerVolumeReceiver:");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else {
            SLog.d(TAG, "mVideoView null");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        SLog.d(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        // pause runs first, while isPlaying still reflects the player. Setting stop then makes any
        // queued video check exit, and isPlaying is cleared even when there was no player.
        pause();
        stop = true;
        isPlaying = false;
        removeCallbacks(checkVisible);
        if (mVideoView != null) {
            mVideoView.removeCallbacks(checkVideoVisible);
        }
        if (mVolumeReceiver != null) {
            try {
                mContext.unregisterReceiver(mVolumeReceiver);
                mVolumeReceiver = null;
                SLog.d(TAG, "unregister VolumeReceiver");
            } catch (Throwable e) {
            }
            // Restores the volume saved before muting. This happens only when a receiver was
            // registered, which means a video ad.
            setAdVolume(mSystemVolume);
        }
    }

    /**
     * Host activity; lifecycle events from other activities are ignored by comparing against it.
     */
    private Activity mActivity;

    /**
     * Registered with the Application, and acts only on pause and destroy of the host activity.
     */
    Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (mActivity == null) {
                return;
            }
            if (mActivity == activity) {
            }


        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (mActivity == null) {
                return;
            }
            if (mActivity == activity) {
                SLog.d(TAG, "onActivityPaused");

                // Pauses through the UI thread; if nothing is playing, this does nothing.
                pauseVideo();
            }

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (mActivity == null) {
                return;
            }
            if (mActivity == activity) {
                SLog.d(TAG, "onActivityDestroyed");
                // Releases the player, then unregisters, which drops the Application's reference
                // to this view.
                releaseVideo();
                removeCallback();
            }
        }
    };

    /**
     * Posts pause to the UI thread, so it can be called from any thread.
     */
    public void pauseVideo() {
        SLog.d(TAG, "pauseVideo");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pause();
            }
        });
    }

    /**
     * Releases the current player if there is one. The player field and isPlaying are left as they
     * are.
     */
    public void releaseVideo() {
        SLog.d(TAG, "releaseVideo");
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void loadAd() {
        SLog.i(TAG, "loadAd");
        // init runs on the UI thread, and each call starts a new request with a new reqId.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }

    @Override
    public void setAdListener(final BaseAdListener adListener) {
        // Only a StreamAdListener is taken; any other listener type leaves the previous one in
        // place.
        if (adListener instanceof StreamAdListener) {
            mAdListener = (StreamAdListener) adListener;
        }
    }

    @Override
    public void setTarget(JSONObject target) {
        this.target = target;
    }

    /**
     * 用户标签
     *
     * @param tag 用户标签
     */
    @Override
    public void setUserTag(String tag) {
        userTag = tag;
    }

    /**
     * User tag sent with the ad request; null if setUserTag was never called.
     */
    private String userTag;
}
