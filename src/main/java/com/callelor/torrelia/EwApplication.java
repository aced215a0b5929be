/*
 * Runs once when the app process starts and sets up the libraries the rest of the app relies on.
 * onCreate initializes, in order, the base framework, the OkGo HTTP client, the vibrator service
 * and Baidu map SDK, the address helper, the LitePal database, Bugly crash reporting, the logger
 * and JPush push. It then registers a receiver that stays registered for the life of the
 * application object. That receiver reacts to a broadcast with action com.callelor.torrelia by
 * dropping the push alias, closing every activity and opening the login screen. MultiDex is
 * installed in attachBaseContext, which the platform calls before onCreate.
 */
package com.callelor.torrelia;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.support.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;

import com.callelor.torrelia.activity.LoginActivity;
import com.callelor.torrelia.common.AddressHelper;
import com.callelor.torrelia.common.JpushUtils;
import com.callelor.torrelia.service.LocationHelper;
import com.callelor.torrelia.util.Logger;
import com.baidu.mapapi.SDKInitializer;
import com.tencent.bugly.crashreport.CrashReport;
import com.alvolio.android.open.App;
import com.alvolio.android.open.base.BaseApplication;
import com.alvolio.android.open.tool.ActivityNavigator;

import java.util.List;

import org.litepal.LitePal;

public class EwApplication extends BaseApplication {
    //================================================================================
    // 定义全局变量
    //================================================================================
    public LocationHelper locationService;
    /**
     * Looked up once in initVibratorAndMap and kept public so other code can reach it through the
     * application object.
     */
    public Vibrator mVibrator; //震动管理
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here rather than in onCreate because classes from secondary dex files must be
        // loadable before any initialization code touches them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The base framework is initialized first so that helpers used later, such as
        // ActivityNavigator and ToastUtils, already have the application context.
        App.getInstance().init(this);
        initImageLoader();
        /***
         * 初始化震动服务和百度地图sdk
         */
        initVibratorAndMap();
        //初始化
        AddressHelper.getInstance().init();
        // LitePal must be initialized before any code reads or writes its models, such as the
        // ErrorRecord rows MainActivity loads.
        LitePal.initialize(this);
        //================================================================================
        //                              初始化Bugly                                            //
        //================================================================================
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // Turns off log output from Logger.
        new Logger.LoggerConfig().setShowLog(false);
        //================================================================================
        //                              初始化极光推送开始                                          //
        //================================================================================
        //初始化极光推送
        JPushInterface.setDebugMode(true); //开启调试模式
        // JPush starts here; the alias that the logout receiver removes is registered and deleted
        // through JpushUtils.
        JPushInterface.init(this);
        getProcessName(this);
        //用户信息过期（NewsCallback 收到 402）：同设置中的退出登录
        BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The alias is deleted before the screens close, so this device stops getting
                // pushes meant for the logged-out user; finishAll then clears the back stack so
                // the login screen is the only activity left.
                JpushUtils.delJpushAlias(context);
                ActivityNavigator.finishAll();
                ActivityNavigator.startActivity(context, LoginActivity.class);
            }
        };
        // The filter matches only broadcasts whose action string equals the package name, so
        // senders must use exactly this action.
        IntentFilter logoutFilter = new IntentFilter("com.callelor.torrelia");
        // The overload that takes RECEIVER_NOT_EXPORTED exists only from API 33. On that level and
        // above, other apps cannot deliver this broadcast; older versions use the two-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(logoutReceiver, logoutFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(logoutReceiver, logoutFilter);
        }
    }

   /**
    * Finds this process's name by matching its pid against the running-process list. It returns
    * null when the system gives no list, or when no entry has a matching pid and a non-null name.
    */
   private String getProcessName(Context cxt) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid && procInfo.processName != null ) {

                return procInfo.processName;
            }
        }
        return null;
    }
    //================================================================================
    //                              初始化网络请求开始                                            //
    //================================================================================
    private void initImageLoader() {
        // Configures the shared OkGo client so requests are not cached and a failed request is
        // retried once.
        com.lzy.okgo.OkGo.getInstance().init(this)
                .setCacheMode(com.lzy.okgo.cache.CacheMode.NO_CACHE)
                .setCacheTime(-1L)
                .setRetryCount(1)
        ;
    }
    //================================================================================
    //                              初始化网络请求结束                                            //
    //================================================================================
    //================================================================================
    //                               程序震动和百度地图开始                                           //
    //================================================================================
    private void initVibratorAndMap() {
        /*** 获取震动服务*/
        mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        /***初始化百度地图sdk*/
        SDKInitializer.initialize(this);
    }
    //================================================================================
    //                               程序震动和百度地图结束                                           //
    //================================================================================
}
