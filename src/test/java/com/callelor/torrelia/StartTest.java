/*
 * Covers the start-up path in two cases, starting from SplashActivity. With every permission
 * already granted the splash starts LoginActivity. With every request denied it offers a dialog
 * that opens the app's system settings page, and once the permissions are granted there and the
 * user comes back it starts LoginActivity. Both cases idle the main looper after each step before
 * reading the dialogs or the started intent.
 */
package com.callelor.torrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.callelor.torrelia.activity.LoginActivity;
import com.callelor.torrelia.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J-01/J-02: the app starts as Android starts it, and SplashActivity asks for its permissions. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Package-visible so StartExample can grant the same set before starting the splash.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void grantedOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the application class named in the manifest, so this confirms the
        // app starts with its own Application.
        assertTrue(app instanceof EwApplication);
        shadowOf(app).grantPermissions(PERMISSIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.btn_login));
        assertNotNull(login.findViewById(R.id.et_username));
    }

    @Test
    public void refusedShowsSettingsDialog() {
        // No permissions are granted here, so setup leaves a pending permission request on the
        // shadow.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // One result per requested permission, all denied, to mirror a user refusing every prompt.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // The callback is invoked directly because Robolectric records the request but does not
        // answer it.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button settings = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("去设置", settings.getText().toString());
        settings.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings intent targets this app's own package details page.
        assertEquals("package:com.callelor.torrelia", intent.getDataString());

        // granted on the settings page, then back: the login screen opens
        controller.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Read from the same shadow, which must now report that the returning splash started
        // LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
