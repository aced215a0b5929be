/*
 * Requests an ad by binding to WebService and relays the service's outcome to a YHTAdListener.
 * loadAd hops to the activity's UI thread, creates a fresh request id and, if an app id is
 * configured, binds the service with this object placed in the Intent as a Serializable extra.
 * Once connected, the service receives a wrapper listener that unbinds first and then forwards
 * onFailed or onSuccess. An advertising id is fetched asynchronously at construction and stored
 * when the helper calls back.
 */
package com.seldafen.ads.yhtad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.seldafen.ads.WebService;
import com.seldafen.ads.utils.AdSetting;
import com.seldafen.ads.utils.MiitHelper;
import com.seldafen.ads.utils.SLog;
import com.seldafen.ads.utils.SystemUtil;
import com.seldafen.ads.view.BaseAd;
import com.seldafen.ads.view.BaseAdListener;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONObject;

public class YHTAd implements ServiceConnection, BaseAd, Serializable {
  private static final String TAG = "YHTAd";
  /**
   * Transient fields such as the activity and listener are left out whenever this object is
   * serialized, as when it is put into the service Intent; posId, userTag, oaid, reqId, timeout,
   * platId and showPid go with it.
   */
  private transient Activity mContext;
  private transient YHTAdListener mAdListener;
  private String posId;
  private String userTag;
  private transient JSONObject target;
  public int timeout = 500;
  private static String defaultPosId = "10720";
  private String oaid;
  private String reqId;
  private int platId = -1;
  private transient boolean mBound;
  private transient MiitHelper.AppIdsUpdater appIdsUpdater = new MiitHelper.AppIdsUpdater() {
    @Override
    public void OnIdsAvalid(@NonNull String oaid) {
      SLog.d(TAG, "oaid: " + oaid);
      YHTAd.this.oaid = oaid;
    }
  };

  public static String getDefaultPosId() {
    return defaultPosId;
  }

  private int showPid = 0;

  public YHTAd(Activity context, YHTAdListener listener, int timeout) {
    this(context, listener, defaultPosId, timeout);
  }

  public YHTAd(Activity context, YHTAdListener listener, String posId, int timeout) {
    this.mAdListener = listener;
    this.posId = posId;
    this.timeout = timeout;
    this.mContext = context;
    MiitHelper miitHelper = new MiitHelper(appIdsUpdater);
    miitHelper.getDeviceIds(mContext);

  }

  public void initYHTAd(int requestCount) {
    // Without an app id, no binding is made and the listener gets onFailed at once.
    if (!TextUtils.isEmpty(AdSetting.APPID)) {
      requestWebUrl(mContext);

    } else {
      SLog.e(TAG, "no valid ad");
      if (mAdListener != null) {
        mAdListener.onFailed();
      }
    }
  }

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

  public JSONObject getTarget() {
    return target;
  }

  @Override
  public void setTarget(JSONObject target) {
    this.target = target;
  }

  public String getUserTag() {
    return userTag;
  }

  public int getTimeout() {
    return timeout;
  }

  @Override
  public void setUserTag(String userTag) {
    this.userTag = userTag;
  }

  public String getPosId() {
    return posId;
  }

  public YHTAdListener getmAdListener() {
    return mAdListener;
  }

  public Activity getmContext() {
    return mContext;
  }

  private void init() {
    try {
      // reqId is regenerated on every load, so each request gets its own id; the fallback joins
      // the time, IMEI and a random number with underscores.
      reqId = UUID.randomUUID().toString();
    } catch (Throwable e) {
      reqId = System.currentTimeMillis() + "_" + SystemUtil.getImei() + "_" + Math.random();
    }
    initYHTAd(3);
  }

  private Intent requestWebUrl(Activity activity) {
    Intent intent = new Intent(activity, WebService.class);
    intent.putExtra("YHTAd", this);
    // Any earlier binding is dropped first, so an old connection is not left open; mBound records
    // whether the new bind succeeded.
    unbindWebService();
    mBound = activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    return intent;
  }

  private void unbindWebService() {
    if (mBound && mContext != null) {
      // mBound is cleared before unbinding, so repeated calls from an outcome callback or a new
      // load unbind only once; the IllegalArgumentException thrown for an unregistered connection
      // is only logged.
      mBound = false;
      try {
        mContext.unbindService(this);
      } catch (IllegalArgumentException e) {
        SLog.e(TAG, "unbind failed");
      }
    }
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // The cast requires WebService's LocalBinder, which only works when the service runs in this
    // process.
    WebService.LocalBinder myBinder = (WebService.LocalBinder) service;
    // The wrapper unbinds before forwarding, so the connection is already closed when the outside
    // listener runs.
    myBinder.getService().setAdListener(new YHTAdListener() {
      @Override
      public void onFailed() {
        SLog.e(TAG, "no valid ad");
        unbindWebService();
        if (YHTAd.this.mAdListener != null) {
          YHTAd.this.mAdListener.onFailed();
        }
      }

      @Override
      public void onSuccess() {
        unbindWebService();
        if (YHTAd.this.mAdListener != null) {
          YHTAd.this.mAdListener.onSuccess();
        }
      }
    });
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {

  }

  private void runOnUiThread(Runnable action) {
    // With no activity, the action is dropped and loadAd does nothing.
    if (mContext != null) {
      mContext.runOnUiThread(action);
    }
  }

  @Override
  public void setAdListener(BaseAdListener listener) {
    // Listeners of any other type are ignored, and the current one stays.
    if (listener instanceof YHTAdListener) {
      mAdListener = (YHTAdListener) listener;
    }
  }

  public String getOaid() {

    return oaid;
  }

  public String getReqId() {
    return reqId;
  }

  public int getShowPid() {
    return showPid;
  }

  public int getPlatId() {
    return platId;
  }
}
