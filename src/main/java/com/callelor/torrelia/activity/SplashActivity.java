/*
 * Launch screen that asks for six runtime permissions and, once all are granted, waits briefly and
 * opens the login screen. A refusal shows a dialog that can send the user to this app's system
 * settings page. settingsOpened and loginStarted then let onRestart ask again on return, and let
 * onStop close the task's activities once login has been started.
 */
package com.callelor.torrelia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.alvolio.android.open.tool.ActivityNavigator;

public class SplashActivity extends AppCompatActivity {
    private Context mContext;
    /**
     * Set after LoginActivity is started. onStop uses it to finish this activity together with
     * others of the same affinity, and onRestart uses it to avoid asking again.
     */
    private boolean loginStarted;
    /**
     * Set only when the settings intent was started without an exception, so a failed launch never
     * triggers a new request on return. onRestart clears it.
     */
    private boolean settingsOpened;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = SplashActivity.this;
        requestPermissions();
    }

    @SuppressLint("CheckResult")
    private void requestPermissions() {
        //动态请求权限
        new RxPermissions(this).request(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(granted -> {
                    // granted is false if any of the six permissions is refused. The request is
                    // made from onCreate and again when coming back from the settings page.
                    if (granted) {
                        onPermissionGranted();
                    } else {
                        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setMessage("需要存储，定位权限否则将无法正常使用示例应用")
                                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent intent = new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package",
                                                    getPackageName(), null));
                                            startActivity(intent);
                                            settingsOpened = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).create();
                        // 设置点击屏幕Dialog不消失
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                });
    }

    private void onPermissionGranted() {
        navigateToLogin(false);
    }

    private void navigateToLogin(boolean isCheckToken) {
        try {
            // Blocks the thread that delivered the permission result for 800 ms before the login
            // screen is started.
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ActivityNavigator.startActivity(mContext, LoginActivity.class);
        loginStarted = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the settings page repeats the whole request once. The flag is cleared
        // first, so later restarts don't ask again unless settings is opened again.
        if (settingsOpened && !loginStarted) {
            settingsOpened = false;
            requestPermissions();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Checked here rather than right after starting login, so this screen closes only once the
        // login screen has covered it.
        if (loginStarted) finishAffinity();
    }
}
