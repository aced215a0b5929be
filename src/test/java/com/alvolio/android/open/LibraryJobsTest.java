/*
 * Robolectric tests that drive the library's widgets and helpers the way the app's screens use
 * them: a dialog's window gravity and size, loading dialogs that ignore the back key, a web view's
 * progress bar and page title, an arc progress drawable both fixed and spinning, an options list
 * dialog, keyboard height detection, and preference, colored-text and shell helpers. Tests build a
 * fully set-up AboutUsActivity with screen() and advance the paused main looper with idle() so
 * posted and delayed work runs before each assertion.
 */
package com.alvolio.android.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvolio.android.open.widget.GravityDialog;
import com.alvolio.android.open.widget.LoadingContentDialog;
import com.alvolio.android.open.widget.LoadingDialog;
import com.alvolio.android.open.widget.WebViewProgressBar;
import com.alvolio.android.open.widget.X5ProgressBarWebView;
import com.alvolio.android.open.widget.drawable.ArcProgressDrawable;
import com.callelor.torrelia.PrefsHelper;
import com.callelor.torrelia.activity.AboutUsActivity;
import com.callelor.torrelia.activity.WebPageActivity;
import com.callelor.torrelia.util.ColorTextUtil;
import com.callelor.torrelia.util.ConfigPrefs;
import com.callelor.torrelia.util.KeyboardHeightWatcher;
import com.callelor.torrelia.util.ShellUtil;
import com.callelor.torrelia.widget.OptionsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The library's jobs J-120 … J-125, driven as the app's screens call them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * setup() takes the activity through create, start and resume, so its views and window exist;
     * each call gives a new activity.
     */
    private static AboutUsActivity screen() {
        return Robolectric.buildActivity(AboutUsActivity.class).setup().get();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void j120GravityDialogSitsAtItsGravityFullWidth() {
        GravityDialog dialog = new GravityDialog(screen(), 0.6f, Gravity.BOTTOM);
        // fitWidth is called before show; the window attributes are read after show, once the
        // dialog is on screen.
        dialog.fitWidth();
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        assertEquals(Gravity.BOTTOM, lp.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, lp.height);
    }

    @Test
    public void j121LoadingDialogsBlockUntilDismissedAndShowProgress() {
        AboutUsActivity activity = screen();
        activity.showLoading();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        // The back key must not close the loading dialog; only dismissLoading does.
        loading.onBackPressed();
        assertTrue(loading.isShowing());
        activity.dismissLoading();
        assertFalse(loading.isShowing());

        // as video compression (J-52) reports its percentage
        LoadingContentDialog compressing = new LoadingContentDialog(activity);
        compressing.show();
        // 42.9 is expected to show as 42, so fractional progress is truncated rather than rounded.
        compressing.setProgress(42.9f);
        assertEquals(42, ((ProgressBar) compressing.findViewById(R.id.bgaPrograssbar)).getProgress());
        compressing.onBackPressed();
        assertTrue(compressing.isShowing());
    }

    @Test
    public void j122WebViewBarFollowsProgressAndTitleFillsTheTitleBar() {
        // A blank page keeps the test off the network.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPageActivity.class)
                .putExtra("url", "about:blank");
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        X5ProgressBarWebView web = page.findViewById(R.id.web_view);
        android.webkit.WebView engineView = (android.webkit.WebView) web.getView();
        // the page engine reports as the browser would
        WebChromeClient engine = shadowOf(engineView).getWebChromeClient();
        View bar = findBar(web);

        engine.onProgressChanged(engineView, 60);
        // Each progress report gets 600 ms so any delayed show or hide has finished: at 60 the bar
        // is visible, at 100 it is gone.
        idle(600);
        assertEquals(View.VISIBLE, bar.getVisibility());
        engine.onProgressChanged(engineView, 100);
        idle(600);
        assertEquals(View.GONE, bar.getVisibility());

        engine.onReceivedTitle(engineView, "帮助中心");
        // An empty title must not replace the title already shown.
        engine.onReceivedTitle(engineView, "");
        assertEquals("帮助中心", ((TextView) page.findViewById(R.id.tv_tb_title)).getText().toString());
    }

    /**
     * Depth-first search for the first WebViewProgressBar under the group; null if there is none.
     */
    private static View findBar(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebViewProgressBar) {
                return child;
            }
            if (child instanceof ViewGroup && findBar((ViewGroup) child) != null) {
                return findBar((ViewGroup) child);
            }
        }
        return null;
    }

    /** Records the arcs a drawable paints: {left, top, right, bottom, start, sweep}. */
    private static List<float[]> arcs(ArcProgressDrawable drawable) {
        final List<float[]> arcs = new ArrayList<>();
        // A Canvas subclass with no backing bitmap that records each drawArc call instead of
        // painting.
        drawable.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                arcs.add(new float[]{oval.left, oval.top, oval.right, oval.bottom, start, sweep});
            }
        });
        return arcs;
    }

    @Test
    public void j123ArcDrawableFixedAndSpinning() {
        // The instance initializer sets a quarter of progress before the first draw.
        ArcProgressDrawable fixed = new ArcProgressDrawable(30, 40) {
            {
                setProgress(0.25f);
            }
        };
        // The intrinsic width is the first constructor argument.
        assertEquals(30, fixed.getIntrinsicWidth());
        fixed.setBounds(0, 0, 100, 80);
        List<float[]> drawn = arcs(fixed);
        // the full ring first, then a quarter from 0 degrees, inset by half the 8 px stroke + 1
        assertEquals(2, drawn.size());
        assertEquals(360f, drawn.get(0)[5], 0f);
        // Bottom 75 is 80 minus the 5 px inset; left is 15 rather than 5, so the arc's oval is not
        // simply the bounds inset on every side.
        assertEquals(15f, drawn.get(1)[0], 0f);
        assertEquals(75f, drawn.get(1)[3], 0f);
        assertEquals(0f, drawn.get(1)[4], 0f);
        // A quarter of progress gives a sweep of 90 degrees drawn counterclockwise.
        assertEquals(-90f, drawn.get(1)[5], 0f);

        AboutUsActivity activity = screen();
        ArcProgressDrawable spinning = new ArcProgressDrawable(56, 56);
        ImageView image = new ImageView(activity);
        image.setImageDrawable(spinning);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(image);
        spinning.start();
        idle(500);
        assertTrue(spinning.isRunning());
        float[] moving = arcs(spinning).get(1);
        // After 500 ms of spinning, the start angle has moved past 0 and the arc has grown beyond
        // 3 degrees.
        assertTrue(moving[4] > 0 && moving[5] < -3);
        spinning.stop();
        idle(500);
        // After stop, a further 500 ms leaves the start angle unchanged, so the animation is
        // frozen.
        assertEquals(moving[4], arcs(spinning).get(1)[4], 0f);
    }

    @Test
    public void j124OptionsDialogReportsTheTappedOptionAndCloses() {
        OptionsDialog dialog = new OptionsDialog(screen());
        final List<Integer> picked = new ArrayList<>();
        dialog.setOptions(new String[]{"拍照", "录像", "录音"}, (d, position) -> picked.add(position));
        dialog.show();
        // Gives the RecyclerView a chance to lay out its rows before they are counted.
        idle(100);
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        assertEquals(3, list.getChildCount());
        assertEquals("录像", ((TextView) list.getChildAt(1)).getText().toString());
        // Tapping the second row reports position 1 and also dismisses the dialog.
        list.getChildAt(1).performClick();
        assertEquals(1, (int) picked.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void j125KeyboardWatcherReportsOpenedAndClosedHeights() {
        AboutUsActivity activity = screen();
        final StringBuilder events = new StringBuilder();
        KeyboardHeightWatcher.attach(activity, new KeyboardHeightWatcher.KeyboardListener() {
            @Override
            public void onKeyboardClosed(int height) {
                events.append("closed ").append(height).append(';');
            }

            @Override
            public void onKeyboardOpened(int height) {
                events.append("opened ").append(height).append(';');
            }
        });
        View decor = activity.getWindow().getDecorView();
        // The first layout pass records the height with the keyboard closed and must report
        // nothing.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // the keyboard covers the bottom 300 px of the visible frame, then goes away
        ShadowDisplay display = Shadow.extract(ShadowDisplay.getDefaultDisplay());
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        // Shrinking the display by 300 px stands for the keyboard opening; restoring it must
        // report a close with the same 300 px height.
        display.setHeight(height - 300);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        display.setHeight(height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("opened 300;closed 300;", events.toString());
    }

    @Test
    public void j125PrefsTextAndShellHelpers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An unset string reads as empty, and an unset boolean reads as the given default.
        assertEquals("", ConfigPrefs.getString(context, "wx"));
        ConfigPrefs.saveString(context, "wx", "torrelia01");
        assertEquals("torrelia01", ConfigPrefs.getString(context, "wx"));
        assertFalse(ConfigPrefs.getBoolean(context, "PrivateAgreement", false));
        ConfigPrefs.saveBoolean(context, "PrivateAgreement", true);
        assertTrue(ConfigPrefs.getBoolean(context, "PrivateAgreement", false));

        // Without a stored value the image quality reads as 19.
        assertEquals(19, PrefsHelper.getImageQuality(context));
        PrefsHelper.setImageQuality(context, 21);
        assertEquals(21, PrefsHelper.getImageQuality(context));
        PrefsHelper.setJpushAlias(context, "13800000000");
        // The alias check matches only the exact number stored.
        assertTrue(PrefsHelper.isJpushAlias(context, "13800000000"));
        assertFalse(PrefsHelper.isJpushAlias(context, "13900000000"));

        // The span covers characters 2 up to but not including 15, and the hex color given equals
        // Color.BLUE.
        SpannableString text = ColorTextUtil.highlightText(context, "张三(13800000000)", 2, 15, "#0000ff");
        ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.BLUE, span.getForegroundColor());
        assertEquals(2, text.getSpanStart(span));
        assertEquals(15, text.getSpanEnd(span));

        // "cd /" carries over to the next command, so pwd prints "/"; the null entry does not stop
        // the later echo, and the two outputs are joined with no separator, giving "/ok".
        ShellUtil.CommandResult result = ShellUtil.runCommands(new String[]{"cd /", "pwd", null, "echo ok"}, false, true);
        assertEquals(0, result.result);
        assertEquals("/ok", result.output);
        // The result field carries the command's exit status, which is 1 for false.
        assertEquals(1, ShellUtil.execute("false", false).result);
        // More output than a pipe holds (109 kB) stops the shell neither when read nor when not.
        String[] large = {"seq 1 20000"};
        // 88894 is the digit count of 1 to 20000 (9 + 180 + 2700 + 36000 + 50005) with no line
        // breaks; the 20 s wait on the future fails the test if the shell hangs instead of
        // blocking it forever.
        assertEquals(88894, CompletableFuture.supplyAsync(() -> ShellUtil.runCommands(large, false, true))
                .get(20, TimeUnit.SECONDS).output.length());
        // With the last flag false, the same large output must still let the shell finish with
        // exit status 0.
        assertEquals(0, CompletableFuture.supplyAsync(() -> ShellUtil.runCommands(large, false, false))
                .get(20, TimeUnit.SECONDS).result);
    }
}
