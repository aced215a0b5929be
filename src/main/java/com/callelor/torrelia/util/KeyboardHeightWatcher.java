/*
 * Infers when the soft keyboard opens or closes from changes in the visible height of an
 * activity's window. A global layout listener on the decor view calls checkKeyboard on each layout
 * pass. The first pass only records the height; later passes compare against the stored height and
 * notify the listener when it drops or rises by more than 200 pixels. attach is the only way to
 * supply a listener, and the watcher stays reachable through the layout listener it registers.
 */
package com.callelor.torrelia.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

public class KeyboardHeightWatcher {


    public interface KeyboardListener {
        // 可见区域高度增加超过200时回调
        void onKeyboardClosed(int height);

        // 可见区域高度减少超过200时回调
        void onKeyboardOpened(int height);
    }


    private KeyboardListener listener;
    private View rootView;
    int prevHeight;


    public KeyboardHeightWatcher(Activity activity) {
        rootView = activity.getWindow().getDecorView();

        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> checkKeyboard());
    }


    private void checkKeyboard() {

        Rect rect = new Rect();
        // This fills rect with the part of the window left visible, so its height shrinks when the
        // keyboard covers the bottom of the screen.
        rootView.getWindowVisibleDisplayFrame(rect);

        int height = rect.height();
        System.out.println("" + height);
        // prevHeight starts at 0, so the first layout only sets the baseline and fires nothing.
        if (prevHeight == 0)
            prevHeight = height;
        else {
            if (prevHeight == height)
                return;
            else {
                // A change of exactly 200 px or less leaves prevHeight as it was, so small drifts
                // are still measured against the old baseline. For example, 1920 to 1100 (the
                // keyboard covers the bottom) reports an opened keyboard of 820.
                if ((prevHeight - height) > 200) {
                    // With no listener set, the change is still absorbed into prevHeight below, so
                    // it is not reported later.
                    if (listener != null)
                        listener.onKeyboardOpened((prevHeight - height));
                    prevHeight = height;
                    return;
                }

                if ((height - prevHeight) > 200) {
                    if (listener != null)
                        listener.onKeyboardClosed((height - prevHeight));
                    prevHeight = height;
                    return;
                }
            }
        }
    }


    private void setListener(KeyboardListener listener) {
        this.listener = listener;
    }


    public static void attach(Activity activity, KeyboardListener listener) {
        new KeyboardHeightWatcher(activity).setListener(listener);
    }


}
