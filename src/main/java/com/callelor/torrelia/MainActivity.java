/*
 * Home screen that hosts the tab bar from NavFragment and drives three background jobs. A Baidu
 * location listener is attached in onStart and detached in onStop; each valid fix is copied into
 * the static Location fields, and the first fix posts a TaskUpdateEvent. initEvent uploads every
 * ErrorRecord stored in LitePal and deletes each one the server accepts, then asks for the unread
 * message count that sets the dot on the personal-center tab. EventBus is registered in initView
 * and unregistered in onDestroy. While registered, MessageCountEvent refetches the count and
 * PageEvent switches to the second tab.
 */
package com.callelor.torrelia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.ErrorRecord;
import com.callelor.torrelia.entity.MessageCount;
import com.callelor.torrelia.event.MessageCountEvent;
import com.callelor.torrelia.event.PageEvent;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.callelor.torrelia.fragment.NavFragment;
import com.callelor.torrelia.page.ActionCallback;
import com.callelor.torrelia.service.LocationHelper;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.widget.NavigationButton;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.lzy.okgo.request.base.Request;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ToastUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class MainActivity extends BaseActivity implements NavFragment.OnTabChangeListener {

    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * toast.
     */
    private long lastBackPressTime;


    /**
     * Cleared after the first valid fix, so TaskUpdateEvent is posted at most once per activity
     * instance.
     */
    private boolean isFirstLocation = true;
    private FragmentManager mFragmentManager;
    private NavFragment navFragment;

    /*****
     * 定位服务
     */
    private LocationHelper locationService;
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A fix counts as valid only when it is non-null, is not TypeServerError, and has
            // neither coordinate equal to Double.MIN_VALUE.
            if (location!=null&&location.getLocType()!=BDLocation.TypeServerError&&location.getLatitude()!=Double.MIN_VALUE&&location.getLongitude()!=Double.MIN_VALUE) {
                // These static fields are how other screens read the current position and address.
                Location.longitude=location.getLongitude();
                Location.latitude=location.getLatitude();
                Location.address=location.getAddrStr();
                Log.d(TAG,"定位成功：经度："+location.getLongitude()+" 纬度："+location.getLatitude()+" code："+location.getLocType());
                Logger.i("onReceiveLocation--->latitude:"+Location.latitude+" longitude"+Location.longitude+" address"+Location.address);

                if (isFirstLocation){
                    // The no-argument Handler uses the looper of the thread running this callback
                    // and posts the event 2*1000 = 2000 ms later.
                    new Handler().postDelayed(() -> EventBus.getDefault().post(new TaskUpdateEvent()), 2*1000);
                    isFirstLocation = !isFirstLocation;

                }

            }else {
                // On a failed fix only the coordinates are reset to 0; Location.address keeps its
                // previous value.
                Location.longitude=0;
                Location.latitude=0;
                Log.d(TAG,"定位失败： "+" code："+(location != null ? location.getLocType() : null));

            }

        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest intent, not the one
        // that first launched the activity.
        setIntent(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {
        mFragmentManager = getSupportFragmentManager();
        // The layout must contain a NavFragment with id fag_nav, otherwise the cast or the setup
        // call below fails.
        navFragment = (NavFragment) mFragmentManager.findFragmentById(R.id.fag_nav);
        // Passes this activity as the tab listener, so onTabSelected and onTabReselected receive
        // the tab events.
        navFragment.setup(this, mFragmentManager, R.id.main_container, this);
        initLocation();
        // Must be paired with the unregister in onDestroy, which assumes this registration
        // happened.
        EventBus.getDefault().register(this);
    }



    private void initLocation() {
        locationService=new LocationHelper(this);
        locationService.setOption(locationService.getDefaultOption());
    }

    @Override
    public void initData() {
    }

    @Override
    public void initEvent() {

        // Each stored record is sent in its own request; a record is deleted only when its upload
        // succeeds, so failed ones stay stored for the next time initEvent runs.
        List<ErrorRecord> errorRecords = LitePal.findAll(ErrorRecord.class);
        if (errorRecords != null && errorRecords.size() > 0) {
            for (ErrorRecord entity : errorRecords) {
                uploadErrorRecord(this, entity);
            }
        }

        requestMessageCount();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skipped when initLocation has not created the helper yet or onDestroy has nulled it. The
        // listener is added before start so the first fix is not missed.
        if (locationService!=null) {
            locationService.addListener(locationListener);
            locationService.start();
            Log.d("test","开始定位");
            Logger.i("开始定位");
        }
    }

    //消息推送
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageCountEvent event) {
        // Each push event triggers a fresh count request instead of changing the dot locally.
        requestMessageCount();
    }
    //请求消息数量
    private void requestMessageCount() {

        // The request asks for a count of messages with status 2 and sends the stored token as
        // auth-token; tagging with mContext groups the request under this activity.
        com.lzy.okgo.OkGo.<AMBaseDto<MessageCount>>get(Constants.messageUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("status", 2)
                .params("type", "count")
                .execute(new NewsCallback<AMBaseDto<MessageCount>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<MessageCount>, ? extends Request> request) {
                        super.onStart(request);
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<MessageCount>> response) {
                        int code = response.body().code;
                        // Only code 1 counts as success; any other code clears the dot.
                        if (code == 1) {
                            int unreadCount = response.body().data.getCount();
                            // A positive count is shown on the personal-center tab, for example 3
                            // unread gives a dot showing 3; zero or less clears it.
                            if (unreadCount > 0) {
                                if (navFragment.getPersonalCenterItem()!=null){
                                    navFragment.getPersonalCenterItem().setDotCount(unreadCount);
                                }
                            } else {
                                navFragment.getPersonalCenterItem().setDotCount(0);
                            }
                        } else {
                            navFragment.getPersonalCenterItem().setDotCount(0);
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<MessageCount>> response) {
                        super.onError(response);
                    }

                });
    }
    @Override
    protected void onStop() {
        super.onStop();
        stopLocation();
    }

    @Override
    public void onBackPressed() {

        //按两次后退键退出
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            ToastUtils.showShort("再按一次离开");
            lastBackPressTime = System.currentTimeMillis();

        }else {
            super.onBackPressed();
        }
    }



    /**
     * 在主页上点击（选中）的时候回调
     *
     * @param tabId
     */
    @Override
    public void onTabSelected(NavigationButton tabId) {

    }

    /**
     * 在主页上点击（再次被选中）的时候回调
     *
     * @param tabId
     */
    @Override
    public void onTabReselected(NavigationButton tabId) {
        // Reselecting a tab runs its fragment's ActionCallback, if the fragment implements one;
        // other fragments ignore the reselect.
        Fragment fragment = tabId.getFragment();
        //点击tab时执行的操作
        if(fragment instanceof ActionCallback){
            ((ActionCallback) fragment).execute();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PageEvent event) {
        // Index 1 is the second tab of NavFragment.
        if (navFragment != null)
            navFragment.setCurrentItem(1);
    }
    /**
     * 停止定位
     */
    private void stopLocation() {
        // Stops updates before removing the listener, the reverse of the order in onStart.
        if(locationService!=null) {
            locationService.stop();
            locationService.removeListener(locationListener);
            Log.d("test","销毁定位控件");
            Logger.i("销毁定位控件");
        }
    }
    @Override
    public void onDestroy() {

        // Dropping the helper makes onStart and stopLocation skip it from here on; updates already
        // stopped in onStop.
        locationService=null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    //上报错误信息
    public void uploadErrorRecord(Context context,ErrorRecord errorRecord){
        // Sends every field of the record as a form parameter, tagged with the given context.
        com.lzy.okgo.OkGo.<AMBaseDto<Empty>>post(Constants.err)
                .tag(context)
                .headers("auth-token", UserCache.token(context))
                .params("op_type",errorRecord.getOp_type())
                .params("op_content",errorRecord.getOp_content())
                .params("exc_time",errorRecord.getExc_time())
                .params("upload_time",errorRecord.getUpload_time())
                .params("response",errorRecord.getResponse())
                .params("device_info",errorRecord.getDevice_info())
                .params("brand",errorRecord.getBrand())
                .params("model",errorRecord.getModel())
                .params("netinfo",errorRecord.getNetinfo())
                .params("netop",errorRecord.getNetop())
                .params("os",errorRecord.getOs())
                .params("free",errorRecord.getFree())
                .params("mem",errorRecord.getMem())
                .params("mem_used",errorRecord.getMem_used())
                .params("process_num",errorRecord.getProcess_num())
                .params("total_size",errorRecord.getTotal_size())
                .params("ver",errorRecord.getVer())
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                        super.onStart(request);
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        // Removes the LitePal row only after the server accepted it, so a failed
                        // upload keeps the record for a later retry.
                        errorRecord.delete();
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        super.onError(response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }
}
