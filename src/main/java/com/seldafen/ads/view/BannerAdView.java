/*
 * Shows a single-image banner ad and reports its lifecycle through pings and a BannerAdListener.
 * loadAd runs init on the Activity's UI thread; init creates a request id, stops if ads are
 * switched off, then asks AdHandler for an ad. A positive orderId leads to a bitmap download, and
 * on success the image and a corner label are added, exposure pings are sent and a click handler
 * is set. Once hasAd is set, checkVisible polls while the view is attached and sends the
 * first-exposure ping when the view reaches the screen.
 */
package com.seldafen.ads.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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

public class BannerAdView extends FrameLayout implements BaseAd {
	private static final String TAG = "BannerAdView";
	private final int CHECK_FREQUENCE = 300;
	private boolean hasAd;
	AdData data;
	private boolean mVisiblePing;// 曝光只上报一次
	private int mPid;
	String posId;
	String reqId;
	int mOid;
	BannerAdListener mAdListener;
	Context mContext;
	private JSONObject target;// 定向信息
	private String userTag;// 用户自定义信息

	/**
	 * Leaves posId and mContext null; with a null context runOnUiThread drops every action, so
	 * loadAd does nothing for a view built this way.
	 */
	public BannerAdView(Activity context) {
		super(context);
	}

	public BannerAdView(Activity context, String posId) {
		this(context);
		this.posId = posId;
		mContext = context;
	}

	private void clearAction() {
		removeCallbacks(checkVisible);
	}

	/**
	 * Re-posts itself while the view is off screen. On the first visible run it sets mVisiblePing,
	 * which nothing here resets, so the first-exposure ping and onAdPresent fire at most once per
	 * view.
	 */
	private Runnable checkVisible = new Runnable() {

		@Override
		public void run() {
			SLog.d(TAG, "checkVisible");
			if (!isVisible() || mVisiblePing) {
				postDelayed(this, CHECK_FREQUENCE);
			} else {
				SLog.d(TAG, "Visible and ping");
				mVisiblePing = true;
				removeCallbacks(checkVisible);
				PingReporter.exposeFirstPing(data);
				if (mAdListener != null) {
					mAdListener.onAdPresent();
				}
			}
		}
	};

	/**
	 * 请求失败上报
	 */
	final void doEmptyPing(int mPid, final String error) {
		// Reports the empty exposure with the request id from init, then delivers onNoAd on the UI
		// thread.
		PingReporter.exposePingDefault(Constants.SID_BANNER, mPid, posId, reqId);
		if (mAdListener != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mAdListener.onNoAd(error);
				}
			});
		}
	}

	private void init() {
		SLog.e(TAG, "init");

		try {
			// Each load gets a new reqId, which the request pings of that load carry.
			reqId = UUID.randomUUID().toString();
		} catch (Throwable e) {
			// 回退生成请求ID
			reqId = System.currentTimeMillis() + "_" + SystemUtil.getImei()
					+ "_" + String.valueOf(Math.random());
		}

		// 广告全关
		if (!AdConfig.getInstance().isOpenAd) {
			// Ads being switched off is reported as an error ping with pid 0 and an empty
			// position, not as an empty exposure.
			PingReporter.errorPing(ErrorCode.AD_CLOSED, Constants.SID_BANNER, 0, "", reqId);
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

		initBannerAd(Constants.PID_YHT);
	}

	/**
	 * Called from the ad-ready path and from onAttachedToWindow; removing before posting keeps a
	 * single pending check when both happen.
	 */
	private void initAction() {
		// 处理曝光
		if (hasAd) {
			removeCallbacks(checkVisible);
			postDelayed(checkVisible, CHECK_FREQUENCE);
		}
	}

	/**
	 * 判断view是否可见
	 */
	private boolean isVisible() {
		return isVisible(this);
	}

	/**
	 * 判断view是否可见
	 */
	private boolean isVisible(View current) {
		// Visible means shown (the view and its ancestors visible and attached) with an on-screen
		// rectangle that overlaps the Utils.sWidth by Utils.sHeight screen bounds.
		if (current == null) {
			return false;
		}
		if (!current.isShown()) {
			return false;
		}
		SLog.d(TAG, "view width:" + current.getWidth() + ", height:"
				+ current.getHeight());
		Rect mRect = new Rect();
		current.getGlobalVisibleRect(mRect);
		SLog.d(TAG, "rect1:" + mRect.left + "," + mRect.top + "," + mRect.right
				+ "," + mRect.bottom);
		if (mRect.intersect(new Rect(0, 0, Utils.sWidth, Utils.sHeight))) {
			return true;
		}
		return false;
	}

	/**
	 * Needs mContext to be an Activity; without a context the action is dropped rather than run.
	 */
	final void runOnUiThread(Runnable action) {
		if (mContext != null) {
			((Activity) mContext).runOnUiThread(action);
		}
	}

	int platId = -1;

	/**
	 * The parameter mPid shadows the field and is what the inner callbacks pass to the pings.
	 */
	private void initBannerAd(final int mPid) {
		this.mPid = mPid;
		SLog.e(TAG, "initBannerAd");
        if (!TextUtils.isEmpty(AdSetting.APPID)) {
            AdHandler.requestAd(AdSetting.APPID, posId, userTag, target, "", 500, new AdCallback() {
                @Override
                public void onFail(String msg) {
                    SLog.e(TAG, "onFail AdHandler "+msg);
                    doEmptyPing(mPid,"No Ad.");
                }

                @Override
                public void onResponse(Object response) {
                    SLog.e(TAG, "onResponse");
                    // A response of any other type is ignored, with no ping or listener call.
                    if (response instanceof AdData) {
                        SLog.e(TAG, "instanceof AdData"+mOid);
                        data = (AdData)response;
                        mOid = data.orderId;
                        // Only a positive orderId counts as an ad; zero or a negative value ends
                        // with an empty ping.
                        if (mOid > 0) {
                            new BitmapLoader(data.resourceUrl, new BitmapLoader.LoadCallback() {
                                @Override
                                public void onSuccess(final Bitmap bitmap) {
                                    // View changes must happen on the UI thread, so they are
                                    // posted through runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ImageView iv = new ImageView(mContext);
                                            iv.setImageBitmap(bitmap);
                                            iv.setScaleType(ImageView.ScaleType.FIT_XY);
                                            iv.setAdjustViewBounds(true);
                                            addView(iv);
                                            TextView tw = new TextView(mContext);
                                            tw.setTextColor(-2894893);
                                            // The label is always added, but its text stays empty
                                            // when disableAdFlag is set.
                                            if (!data.disableAdFlag) {
                                                tw.setText("广告");
                                            }
                                            tw.setPadding(2, 2, 2, 2);
                                            tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                                            LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                            flp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                                            addView(tw, flp);
                                            platId = 3;
                                            // hasAd must be set before initAction, which only
                                            // starts the visibility polling when it is true.
                                            hasAd = true;
                                            initAction();
                                            if (mAdListener != null) {
                                                mAdListener.onAdReceive(data);
                                            }
                                            // 曝光和点击ping
                                            PingReporter.exposeAllPings(Constants.SID_BANNER, mPid, posId, reqId, data);
                                            setOnClickListener(new OnClickListener() {
                                                public void onClick(View v) {
                                                    String dpUrl = data.landingPageUrl;
                                                    // The listener can take over the click by returning
                                                    // true; clicks are pinged either way.
                                                    if (mAdListener == null || !mAdListener.onAdClicked(dpUrl)) {
                                                        Utils.jumpLandingPage(mContext, dpUrl);
                                                    }
                                                    PingReporter.clickAllPings(Constants.SID_BANNER, mPid, posId, reqId, data);
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onFail() {
                                    SLog.e(TAG, "onFail ImageLoader");
                                    // 图片加载失败，发空ping
                                    doEmptyPing(mPid,"onFail ImageLoader");
                                }
                            });
                        } else {
                            SLog.e(TAG, "no valid ad");
                            doEmptyPing(mPid,"No Ad.");
                        }
                    }
                }
            });
        } else {
            SLog.e(TAG, "no valid ad");
            doEmptyPing(mPid,"No Ad.");
        }
	}

	public int getPlatId() {
		return platId;
	}

	/**
	 * Each call starts a new request with a new reqId, and init runs on the UI thread.
	 */
	@Override
	public void loadAd() {
		SLog.e(TAG, "loadAd");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				init();
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		SLog.d(TAG, "onAttachedToWindow");
		super.onAttachedToWindow();
		// Resumes visibility polling when the view is reattached, but only after an ad has been
		// shown.
		initAction();
	}

	@Override
	protected void onDetachedFromWindow() {
		SLog.d(TAG, "onDetachedFromWindow");
		super.onDetachedFromWindow();
		clearAction();
	}

	@Override
	public void setAdListener(BaseAdListener listener) {
		// Listeners that are not a BannerAdListener are ignored and leave any earlier one in
		// place.
		if (listener instanceof BannerAdListener) {
			mAdListener = (BannerAdListener) listener;
		}
	}

	@Override
	public void setTarget(JSONObject target) {
		// Passed to AdHandler.requestAd, so it must be set before loadAd to take effect.
		this.target = target; 
	}

	@Override
	public void setUserTag(String userTag) {
		this.userTag = userTag;
	}
}
