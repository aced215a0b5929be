/*
 * Keeps a list of live activities in creation order and wraps the Intent boilerplate for starting
 * screens, returning results and unwinding the stack. Most public methods only add a Context check
 * or delegate to another overload under a second name. startHome and finishAll copy the activities
 * they close out of the list while holding its lock, then call finish outside the lock, newest
 * first. The list is emptied at once, so the removeActivity call each closed activity makes later
 * in onDestroy finds nothing and leaves the list unchanged.
 */
package com.alvolio.android.open.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.callelor.torrelia.event.PageEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Context-based navigation helpers over a stack of the open activities (BaseActivity adds itself
 * in onCreate and removes itself in onDestroy). The bottom of the stack is the home screen:
 * startHome closes everything above it.
 */
public final class ActivityNavigator {

    /**
     * Index 0 is the oldest activity still alive. Every read and write locks on this list object.
     */
    private static final List<Activity> activityStack = new ArrayList<>();

    private ActivityNavigator() {
    }

    public static void addActivity(Activity activity) {
        synchronized (activityStack) {
            activityStack.add(activity);
        }
    }

    /**
     * Removing an activity that startHome or finishAll already took out of the list does nothing.
     */
    public static void removeActivity(Activity activity) {
        synchronized (activityStack) {
            activityStack.remove(activity);
        }
    }

    public static void startActivity(Context context, Class<?> clazz) {
        startActivity(context, clazz, null);
    }

    /**
     * With a null bundle the target gets no extras.
     */
    public static void startActivity(Context context, Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(context, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Outside an activity (application context) a new task is needed to start one.
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity Context, such as the application, requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Same as startActivity; the two names are interchangeable.
     */
    public static void openPage(Context context, Class<?> clazz) {
        startActivity(context, clazz);
    }

    public static void openPage(Context context, Class<?> clazz, Bundle bundle) {
        startActivity(context, clazz, bundle);
    }

    public static void startActivityForResult(Activity activity, Class<?> clazz, int requestCode) {
        startActivityForResult(activity, clazz, null, requestCode);
    }

    /**
     * Takes an Activity rather than a Context, so no new-task flag is added, and the result
     * returns to that activity's onActivityResult with requestCode.
     */
    public static void startActivityForResult(Activity activity, Class<?> clazz, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity activity, Class<?> clazz, int requestCode) {
        startActivityForResult(activity, clazz, requestCode);
    }

    public static void startForResultWithBundle(Activity activity, Class<?> clazz, Bundle bundle, int requestCode) {
        startActivityForResult(activity, clazz, bundle, requestCode);
    }

    /**
     * Back to the home screen: finishes every stacked activity above the bottom one, and posts
     * PageEvent so the home switches to the hall tab.
     */
    public static void startHome(Context context) {
        // Example: the list [Home, A, B] gives above = [A, B] and leaves [Home]; B is finished and
        // then A.
        List<Activity> above = new ArrayList<>();
        synchronized (activityStack) {
            if (activityStack.size() > 1) {
                // The subList is a view of the stack, so it is copied before removeAll changes the
                // stack underneath it.
                above.addAll(activityStack.subList(1, activityStack.size()));
                activityStack.removeAll(above);
            }
        }
        for (int i = above.size() - 1; i >= 0; i--) {
            Activity activity = above.get(i);
            // Skips activities already on their way out, so finish is not called twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Posted even when nothing stood above the bottom activity, for example with zero or one
        // entries in the list.
        EventBus.getDefault().post(new PageEvent());
    }

    public static void finishActivity(Context context) {
        // A non-activity Context is ignored without an error.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public static void finish(Context context) {
        finishActivity(context);
    }

    public static void finishCurrent(Context context) {
        finishActivity(context);
    }

    /**
     * Finishes every activity in the stack, top first, and empties it.
     */
    public static void finishAll() {
        List<Activity> all;
        synchronized (activityStack) {
            // The copy is taken and the list cleared under one lock, so an activity added
            // afterwards is neither finished nor lost.
            all = new ArrayList<>(activityStack);
            activityStack.clear();
        }
        for (int i = all.size() - 1; i >= 0; i--) {
            Activity activity = all.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public static void finishAllActivities() {
        finishAll();
    }

    /**
     * Sets the result but leaves the activity open; it is delivered when the activity later
     * finishes.
     */
    public static void setResult(Context context, int resultCode) {
        if (context instanceof Activity) {
            ((Activity) context).setResult(resultCode);
        }
    }

    public static void finishWithResult(Context context, int resultCode) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    public static void finishWithResult(Context context, Bundle bundle, int resultCode) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // An Intent is passed even when bundle is null, so the caller receives an Intent with
            // no extras.
            Intent intent = new Intent();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.setResult(resultCode, intent);
            activity.finish();
        }
    }

    public static void finishWithBundle(Context context, Bundle bundle, int resultCode) {
        finishWithResult(context, bundle, resultCode);
    }

    /**
     * Dialog-like window for a screen that draws its own panel: transparent, full width, placed
     * at the bottom. Call after requestWindowFeature and before the content is shown.
     */
    public static void initWindow(Activity activity) {
        Window window = activity.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With the background now transparent, zero padding removes the inset that would otherwise
        // frame the content.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The window fills the screen; bottom gravity matters only if a layout later makes it
        // shorter.
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }
}
