package com.callelor.torrelia.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import com.callelor.torrelia.MainActivity;
import com.callelor.torrelia.R;
import com.callelor.torrelia.activity.LoginActivity;
import com.callelor.torrelia.activity.SplashActivity;
import com.callelor.torrelia.util.ConfigPrefs;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.appserver.AppServer;

/**
 * Runs a test against the app's stand-in server: starts it (on the port of Constants.MAIN_ENGINE) with
 * seed.json or a given seed before the test and stops it after; starts the app as Android does and logs in
 * through the login screen.
 */
public class AppRule extends ExternalResource {

    /** Every seeded account has this password. */
    public static final String PASSWORD = "123456";
    static final String[] PERMISSIONS = {
            android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    private final String seed;
    private AppServer server;

    public AppRule() {
        this(seed());
    }

    /** With a seed of its own, e.g. seed().replace(...). */
    public AppRule(String seed) {
        this.seed = seed;
    }

    /** The text of src/test/resources/seed.json. */
    public static String seed() {
        try (InputStream in = AppRule.class.getResourceAsStream("/seed.json")) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public AppServer server() {
        return server;
    }

    @Override
    protected void before() throws Throwable {
        int port = URI.create(System.getProperty("torrelia.server")).getPort();
        // Another test run on this machine may hold the port for a while (up to 2 minutes here).
        for (int tries = 0; server == null; tries++) {
            try {
                server = AppServer.start(port, seed);
            } catch (BindException e) {
                if (tries == 600) throw e;
                Thread.sleep(200);
            }
        }
    }

    @Override
    protected void after() {
        server.stop();
        // Screens of this test are never destroyed: their windows are closed, so that a late layout request
        // (e.g. an image loaded) doesn't lay them out while Robolectric sets up the next test, and a fresh
        // EventBus keeps them from reacting to the next test's events.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (List<View> open; !(open = windows.getWindowViews()).isEmpty(); ) {
            windows.removeView(open.get(open.size() - 1), true);
        }
        try {
            java.lang.reflect.Field instance = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app with the permissions granted and the privacy agreement accepted: the login screen. */
    public LoginActivity startApp() {
        return startApp(true);
    }

    /** Starts the app with the permissions granted; the login screen shows the agreement unless accepted. */
    public LoginActivity startApp(boolean agreementAccepted) {
        ConfigPrefs.saveBoolean(RuntimeEnvironment.getApplication(), "PrivateAgreement", agreementAccepted);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent login = waitForStart(LoginActivity.class);
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    /** Starts the app and logs in as a user types it; returns the main screen that opens. */
    public MainActivity login(String mobile, String password) {
        LoginActivity login = startApp();
        ((EditText) login.findViewById(R.id.et_username)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        Intent main = waitForStart(MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Waits for the app to start an activity of the class and returns its intent (other starts are passed over). */
    public static Intent waitForStart(Class<? extends Activity> activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Gives the device a GPS fix at this position, as its location provider would. */
    public static void locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /** Runs the main looper (and its clock, 10 ms a step) until the condition holds; fails after 1000 steps. */
    public static void waitFor(BooleanSupplier condition) {
        for (int step = 0; !condition.getAsBoolean(); step++) {
            if (step == 1000) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
