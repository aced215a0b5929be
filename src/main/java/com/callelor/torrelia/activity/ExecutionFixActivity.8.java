package com.callelor.torrelia.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Configs;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.CheckItemValues;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.ErrorRecord;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.callelor.torrelia.service.LocationHelper;
import com.callelor.torrelia.util.ConfigPrefs;
import com.callelor.torrelia.util.DeviceUtils;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.util.Md5Utils;
import com.callelor.torrelia.util.NetworkInfoUtils;
import com.callelor.torrelia.util.cache.CacheSizeHelper;
import com.alvolio.android.open.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecutionFixActivity extends BaseActivity implements View.OnClickListener {

    private LocationHelper locationService;
    private int cameraPixels;
    private List<MediaInfo> allMediaList = new ArrayList<>();
    private long total_size;
    private String wx;
    private String tel;
    private TaskUploadQueue uploadQueue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is added only when a location service exists. destroyLocationService
        // removes it under the same check.
        if (locationService != null) {
            locationService.addListener(locationListener);
            // 注册监听函数
            Log.d("onReceiveLocation", "开始定位");
            Logger.i("开始定位");
        }

        CacheSizeHelper.getInstance().setCallback(new CacheSizeHelper.SizeCallback() {
            @Override
            public void onSizeResult(long totalSize, long cacheSize, long webviewCacheSize) {
                // Sum of the three sizes the helper reports. Until this callback runs, total_size
                // stays 0, and uploadErr sends whatever value is current.
                total_size = totalSize + cacheSize + webviewCacheSize;
            }
        }).init(this);

        //获取微信号和联系方式
        wx = ConfigPrefs.getString(this, Configs.DeviceInfo.wx);
        tel = ConfigPrefs.getString(this, Configs.DeviceInfo.tel);

    }

    @Override
    protected void onPause() {
        super.onPause();
        clearEditFocus();
    }

    private void destroyLocationService() {
        if (locationService != null) {
            locationService.removeListener(locationListener);
            Log.d("onReceiveLocation", "销毁定位控件");
            Logger.i("销毁定位控件");
        }
    }


    private boolean hasCompleteItems(List<CheckItemValues> checkItems) {
        List<CheckItemValues> list = new ArrayList<>();
        for (CheckItemValues checkItem :
                checkItems) {

            if (checkItem.getItem_id() == 3) {
                if (!TextUtils.isEmpty(checkItem.getItem_value())) {
                    list.add(checkItem);
                }
            }
            if (checkItem.getItem_id() == 4) {
                if (!TextUtils.isEmpty(checkItem.getItem_value())) {
                    String[] temp = checkItem.getItem_value().split(",");
                    // Item 4 must read "a,b" with both parts above zero. "12.5,30.1" counts, while
                    // "0,30" or "1,2,3" do not. A non-numeric part makes Double.valueOf throw
                    // NumberFormatException out of this method.
                    if (temp.length == 2 && Double.valueOf(temp[0]) > 0 && Double.valueOf(temp[1]) > 0) {
                        list.add(checkItem);
                    }
                }
            }
        }
        // True only when exactly two entries qualify: an item 3 with a non-empty value and an item
        // 4 holding two positive numbers. Two qualifying entries with the same id also give true,
        // and three give false.
        return list.size() == 2;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyLocationService();
        // The registration check keeps unregister from running for an instance that never
        // subscribed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void uploadErr(Context context, String op_type, String op_content, String exc_time, String upload_time,
                          String response) {
        JSONObject jsonObject = new JSONObject();
        String mac = Md5Utils.encode(DeviceUtils.getMac(mContext));
        String imei;
        try {
            // The MAC key is always written, as an empty string when no hash is available, so
            // device_info keeps the same keys.
            if (!TextUtils.isEmpty(mac))
                jsonObject.put("MAC", mac);
            else
                jsonObject.put("MAC", "");
            //IMEI
            imei = Md5Utils.encode(DeviceUtils.getImei(mContext));
            // IMEI follows the same rule: a null hash is written as an empty string.
            if (imei != null) {
                jsonObject.put("IMEI", imei);
            } else {
                jsonObject.put("IMEI", "");
            }
            String android_id = DeviceUtils.getAndroidId(mContext);
            jsonObject.put("ANDROIDID", android_id);
        } catch (JSONException e) {
            Logger.i(e.getMessage());
            e.printStackTrace();
        }
        //网络类型
        final String netop = NetworkInfoUtils.getNetworkOperator(mContext);
        final String netinfo = NetworkInfoUtils.getNetworkType(mContext);
        //手机型号
        final String brand = DeviceUtils.getManufacturer();
        final String model = DeviceUtils.getModel();

        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long totalBlocks = stat.getBlockCount();
        long blockSize = stat.getBlockSize();
        long mTotalBlocks = stat.getAvailableBlocks();
        long sFree = stat.getFreeBlocks();
        // Bytes free on external storage is the free block count times the block size, e.g. 1,000
        // blocks × 4,096 bytes = 4,096,000 bytes.
        final long free = sFree * blockSize;

        ActivityManager activityManager = (ActivityManager) getSystemService(
                ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        final long mem = info.totalMem;
        // Used memory is total minus available, e.g. 4 GB total with 1.5 GB available gives 2.5
        // GB.
        final long memused = info.totalMem - info.availMem;

        final int mProcess_num = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses().size();

        com.c.a.j.c_2 postRequest = com.c.a.a_2.bc(Constants.err)
                .F(context)
                .A("auth-token", UserCache.token(context))
                .b("op_type", op_type)
                .b("op_content", op_content)
                .b("exc_time", exc_time)
                .b("upload_time", upload_time)
                .b("response", response)
                .b("device_info", jsonObject.toString())
                .b("brand", brand)
                .b("model", model)
                .b("netinfo", netinfo)
                .b("netop", netop)
                .b("os", "Android")
                .b("free", free)
                .b("mem", mem)
                .b("mem_used", memused)
                .b("process_num", mProcess_num)
                .b("total_size", total_size)
                .b("ver", "Android APP V4.3.9");
        NewsCallback<AMBaseDto<Empty>> responseNewsCallback = new NewsCallback<AMBaseDto<Empty>>() {
            @Override
            public void onStart(com.c.a.j.a.d_2<AMBaseDto<Empty>, ? extends com.c.a.j.a.d_2> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(com.c.a.i.d_2<AMBaseDto<Empty>> result) {
                // Any response code other than 1 counts as a failed upload, so the report is kept
                // locally as an ErrorRecord with the same fields that were posted.
                if (result.qv().code != 1) {
                    //错误记录
                    ErrorRecord errorRecord = new ErrorRecord();
                    errorRecord.setOp_type(op_type);
                    errorRecord.setOp_content(op_content);
                    errorRecord.setExc_time(exc_time);
                    errorRecord.setUpload_time(upload_time);
                    errorRecord.setResponse(response);
                    errorRecord.setDevice_info(jsonObject.toString());
                    errorRecord.setBrand(brand);
                    errorRecord.setModel(model);
                    errorRecord.setNetinfo(netinfo);
                    errorRecord.setNetop(netop);
                    errorRecord.setOs("Android");
                    errorRecord.setFree(free);
                    errorRecord.setMem(mem);
                    errorRecord.setMem_used(memused);
                    errorRecord.setProcess_num(mProcess_num);
                    errorRecord.setTotal_size(total_size);
                    // This version string is repeated in the request and in both ErrorRecord
                    // blocks. All three copies must change together.
                    errorRecord.setVer("Android APP V4.3.9");
                    errorRecord.save();
                }
            }

            @Override
            public void onError(com.c.a.i.d_2<AMBaseDto<Empty>> result) {
                // A failed request stores the same ErrorRecord as a rejected response, so a report
                // is kept in both cases.
                super.onError(result);
                //错误记录
                ErrorRecord errorRecord = new ErrorRecord();
                errorRecord.setOp_type(op_type);
                errorRecord.setOp_content(op_content);
                errorRecord.setExc_time(exc_time);
                errorRecord.setUpload_time(upload_time);
                errorRecord.setResponse(response);
                errorRecord.setDevice_info(jsonObject.toString());
                errorRecord.setBrand(brand);
                errorRecord.setModel(model);
                errorRecord.setNetinfo(netinfo);
                errorRecord.setNetop(netop);
                errorRecord.setOs("Android");
                errorRecord.setFree(free);
                errorRecord.setMem(mem);
                errorRecord.setMem_used(memused);
                errorRecord.setProcess_num(mProcess_num);
                errorRecord.setTotal_size(total_size);
                errorRecord.setVer("Android APP V4.3.9");
                errorRecord.save();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        };
        postRequest.a(responseNewsCallback);
    }

    /**
     * 读取相机最高像素
     */
    private void readMaxPictureSize() {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // the camera is only needed for reading its parameters
        camera.release();
        List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
        int max = 0;
        // The largest single dimension over all supported sizes is kept. Sizes 4000x3000 and
        // 1920x1080 give 4000, and a null or empty list gives 0.
        if (sizeList != null && sizeList.size() > 0) {
            max = Math.max(sizeList.get(0).height, sizeList.get(0).width);
            for (int i = 1; i < sizeList.size(); i++) {
                int w = sizeList.get(i).width;
                if (w > max) {
                    max = w;
                }
                int h = sizeList.get(i).height;
                if (h > max) {
                    max = h;
                }
            }
            cameraPixels = max;
        } else {
            cameraPixels = 0;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            List<MediaInfo> temp = new ArrayList<>();
            // Media already in the upload queue must keep their files, so they are collected first
            // and skipped below.
            if (uploadQueue!= null && uploadQueue.getMedia() != null) {
                temp.addAll(uploadQueue.getMedia());
            }

            for (MediaInfo media :
                    allMediaList) {
                // Membership uses MediaInfo equality. Any item not found has its original, cut and
                // compressed files deleted.
                if (!temp.contains(media)) {
                    File file = new File(media.getPath());
                    if (file.exists() || file.isFile())
                        file.delete();
                    File fileT = new File(media.getCutPath());
                    if (fileT.exists() || fileT.isFile())
                        fileT.delete();
                    File fileZ = new File(media.getCompressPath());
                    if (fileZ.exists() || fileZ.isFile())
                        fileZ.delete();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Files are deleted before the default back handling runs.
        super.onBackPressed();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_execution_fix;
    }
}
