/*
 * Reports this app's cache, data and code sizes to a single SizeCallback through a lazily created
 * singleton. init picks the path by Android version. From 8.0 on, it asks StorageStatsManager
 * about each storage volume. Below that, it calls the hidden PackageManager.getPackageSizeInfo
 * through reflection, passing an observer. Results go only to the callback set when they arrive,
 * so set it before init; on the 8.0 path the callback can fire once for each volume whose stats
 * can be read.
 */
package com.callelor.torrelia.util.cache;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.annotation.RequiresApi;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class CacheSizeHelper {

    private static CacheSizeHelper instance = null;
    public SizeCallback callback;

    private CacheSizeHelper() {
    }

    /**
     * 单例初始化
     */
    public static CacheSizeHelper getInstance() {
        // The outer test skips locking once the instance exists. The inner test stops two threads
        // that both saw null from each building an instance.
        if (instance == null) {
            synchronized (CacheSizeHelper.class) {
                if (instance == null) {
                    instance = new CacheSizeHelper();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0以上
            queryStorageStats(context);
        } else {
            queryPackageSize(context);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void queryStorageStats(Context context) {
        StorageStatsManager storageStatsManager = (StorageStatsManager)
                context.getSystemService(Context.STORAGE_STATS_SERVICE);

        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        for (StorageVolume storageVolume : storageManager.getStorageVolumes()) {

            UUID uuid;
            String strUUID = storageVolume.getUuid();

            // A null UUID is treated as the primary internal volume, which maps to
            // StorageManager.UUID_DEFAULT.
            if (strUUID == null) {
                uuid = StorageManager.UUID_DEFAULT;
            } else
                try {
                    uuid = UUID.fromString(strUUID);
                } catch (Exception e) {
                    // A UUID string that does not parse skips that volume instead of ending the
                    // whole loop.
                    continue;
                }

            // getUid returns -1 when the package is not found, and the query below then runs with
            // that value.
            int uid = getUid(context, context.getPackageName());

            StorageStats storageStats = null;
            try {
                storageStats = storageStatsManager.queryStatsForUid(uuid, uid);
            } catch (IOException e) {
                // An IOException leaves storageStats null, so the callback is skipped for this
                // volume.
                e.printStackTrace();
            }


            if (callback != null && storageStats != null) {
                // The arguments go in the order cache bytes, data bytes, app bytes, matching the
                // cacheSize, dataSize and appSzie parameters.
                callback.onSizeResult(storageStats.getCacheBytes(), storageStats.getDataBytes(), storageStats.getAppBytes());
            }
        }

    }

    public int getUid(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }


    public void queryPackageSize(Context context) {
        try {
            // getMethod throws NoSuchMethodException rather than returning null when the method is
            // absent; the catch below handles it, and no callback fires.
            Method method = PackageManager.class.getMethod("getPackageSizeInfo",
                    String.class, IPackageStatsObserver.class);

            if (method != null)

                method.invoke(context.getPackageManager(), context.getPackageName(),
                        new IPackageStatsObserver.Stub() {
                            @Override
                            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                                if (callback != null) {
                                    // codeSize takes the third slot, the same slot the 8.0 path
                                    // fills with app bytes.
                                    callback.onSizeResult(pStats.cacheSize, pStats.dataSize, pStats.codeSize);
                                }
                            }
                        });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public CacheSizeHelper setCallback(SizeCallback callback) {
        this.callback = callback;
        // Returns this, so setCallback can be chained straight into init.
        return this;
    }

    public interface SizeCallback {
        /**
         * All three sizes are in bytes on both paths.
         */
        void onSizeResult(long cacheSize, long dataSize, long appSzie);
    }

}
