/*
 * Shows short or long toasts on the application Context that App stores. Calls made off the main
 * thread are posted to the main looper. Nothing is shown until App.init has run.
 */
package com.alvolio.android.open.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alvolio.android.open.App;

/**
 * Toasts on the application Context kept by App.init; callable from any thread.
 */
public final class ToastUtils {

    /**
     * Bound to the main looper when the class loads, so it can post from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void showLong(CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void showShort(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    private static void show(final CharSequence text, final int duration) {
        final Context context = App.getInstance().getContext();
        // Silently drops the toast before App.init.
        if (context == null) {
            return;
        }
        // On the main thread the toast is shown at once; from other threads it is posted to run on
        // the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
