/*
 * Checks the upgrade path: the rule's seed replaces the version entry with 4.4.0 carrying a real
 * APK, so the version check offers an upgrade. The download then writes a file whose MD5 matches
 * Configs.DownloadKey.md5. Installing first asks for the unknown-sources setting and then hands
 * the file to the package installer through the app's FileProvider. The APK bytes are read from
 * the file that Robolectric's test config names.
 */
package com.callelor.torrelia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.callelor.torrelia.activity.LoginActivity;
import com.callelor.torrelia.common.Configs;
import com.callelor.torrelia.support.AppRule;
import com.callelor.torrelia.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;

/** The server offers version 4.4.0, whose APK is this app's own resources APK. */
@RunWith(RobolectricTestRunner.class)
public class AccountUpdateTest {

    /**
     * The replace has to match the seed text exactly; if it does not, nothing changes and the
     * server keeps offering 4.3.9. The APK travels in the seed as Base64.
     */
    @Rule
    public final AppRule app = new AppRule(AppRule.seed().replace("\"version\": {\"ver\":\"4.3.9\",\"url\":\"\",\"md5\":\"\"}",
            "\"version\": {\"ver\":\"4.4.0\",\"apk\":\"" + Base64.getEncoder().encodeToString(apk()) + "\"}"));

    /** J-04: the version check finds 4.4.0 and offers the upgrade. */
    @Test
    public void j04VersionCheck() {
        app.startApp();
        AlertDialog dialog = upgradeDialog();
        assertEquals("已有最新版本V4.4.0，请升级后再登录操作。",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The check sends the app's own version, 4.3.9.
        assertEquals("4.3.9", app.server().requests("/api/ver").get(0).param("ver"));
    }

    /** J-05: 升级 downloads the APK; 安装 checks it and hands it to the system installer (after its permission). */
    @Test
    public void j05DownloadAndInstall() {
        // The device's storage is the one the app saw when Configs was first loaded in this process.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Configs.DownloadKey.apkNewPath).getParent().getParent());
        // After 升级 the download runs in the downLoadApkFragment dialog, found by its tag once it
        // is added.
        LoginActivity login = app.startApp();
        upgradeDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRule.waitFor(() -> login.getFragmentManager().findFragmentByTag("downLoadApkFragment") != null);
        DialogFragment download = (DialogFragment) login.getFragmentManager().findFragmentByTag("downLoadApkFragment");
        TextView title = download.getDialog().findViewById(R.id.tv_title);
        // The title reads 下载完成 once the download has finished, and the count then shows 100%.
        AppRule.waitFor(() -> "下载完成".equals(title.getText().toString()));
        assertEquals("100%", ((TextView) download.getDialog().findViewById(R.id.downloaddialog_count)).getText().toString());
        // The downloaded file's MD5 equals the one the app expects.
        assertEquals(Configs.DownloadKey.md5, FileUtils.getFileMd5(Configs.DownloadKey.apkNewPath));

        download.getDialog().findViewById(R.id.tv_install).performClick();
        // The first start asks for permission to install unknown apps; the test grants it and
        // returns RESULT_OK to the screen.
        ShadowActivity.IntentForResult settings = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        shadowOf(login.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(login).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // With the permission granted, the next start is the install intent for the APK.
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.callelor.torrelia.fileprovider", install.getData().getAuthority());
    }

    private static AlertDialog upgradeDialog() {
        // Waits until the latest dialog is the upgrade AlertDialog.
        AppRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The resources APK the build made for this app (named in Robolectric's test config). */
    private static byte[] apk() {
        // The properties file on the test classpath gives the path of the resources APK.
        try (InputStream in = AccountUpdateTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            Properties config = new Properties();
            config.load(in);
            return Files.readAllBytes(new File(config.getProperty("android_resource_apk")).toPath());
        } catch (Exception e) {
            // Any failure to read the config or the APK stops the test class from being set up.
            throw new IllegalStateException(e);
        }
    }
}
