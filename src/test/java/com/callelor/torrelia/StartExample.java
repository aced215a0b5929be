/*
 * Walks the same path as a real start: it takes the intent the splash screen started, builds that
 * activity from it and prints every visible text in its window and in any dialog still showing.
 */
package com.callelor.torrelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callelor.torrelia.activity.SplashActivity;
import com.callelor.torrelia.support.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start example (not part of the test run): starts the stand-in server with seed.json, then the
 * app as Android does (EwApplication, then the launcher SplashActivity), grants the permissions as a user would,
 * follows the screen that opens and prints its name and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Rule
    public final AppRule server = new AppRule();

    @Test
    public void start() {
        // Shares the permission list with StartTest; granting it beforehand lets the splash move
        // on without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs what is queued on the main looper, so navigation the splash posts after setup has
        // happened before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashActivity opened " + next.getComponent().getShortClassName());
        // Built with the started intent itself, so the next screen sees the same extras the splash
        // gave it.
        Activity screen = Robolectric.buildActivity(asActivity(next), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(screen.getClass().getSimpleName() + " shows:");
        printTexts(screen.getWindow().getDecorView(), "  ");
        // getShownDialogs also lists dialogs already dismissed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("and over it a dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> asActivity(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An invisible view skips its whole subtree. Text wins over hint, and a view with neither
     * prints nothing. Buttons and edit fields print too, being TextViews. Depth does not change
     * the indent.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(hint) " + text.getHint() : null;
            if (shown != null) System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
