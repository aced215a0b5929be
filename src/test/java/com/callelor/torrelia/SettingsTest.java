/*
 * Drives the settings, help-centre, about and web-page screens end to end and asserts what each
 * one shows and stores. Every test logs in through AppRule, then reaches its screen by clicking
 * through the personal centre with the openX helpers. Each newly started activity is built by open
 * from the intent the app actually started. Dialog buttons are pressed through press, and a PDF is
 * read only after shownPdf has seen pages. The helpers share the logged-in main activity, so login
 * must run before any of them.
 */
package com.callelor.torrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvolio.android.open.widget.WebViewProgressBar;
import com.alvolio.android.open.widget.X5ProgressBarWebView;
import com.callelor.torrelia.activity.AboutUsActivity;
import com.callelor.torrelia.activity.HelpCenterActivity;
import com.callelor.torrelia.activity.LoginActivity;
import com.callelor.torrelia.activity.PDFActivity;
import com.callelor.torrelia.activity.SettingCenterActivity;
import com.callelor.torrelia.activity.WebPageActivity;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.support.AppRule;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Account name used both to log in and as the expected push alias and kept login name.
     */
    private static final String MONITOR = "13800000006";

    @Rule
    public final AppRule app = new AppRule();

    /**
     * Set by each test's login and read by openPersonalCenter, so it must be assigned before any
     * navigation helper runs.
     */
    private MainActivity main;

    // J-92: the cache row adds up files, cache and external cache; confirming empties all three.
    @Test
    public void j92ClearCacheShowsSizeThenEmptiesIt() throws IOException {
        main = app.login(MONITOR, AppRule.PASSWORD);
        File[] dirs = {main.getFilesDir(), new File(main.getCacheDir(), "nested"), main.getExternalCacheDir()};
        // The three files add up to 1 MB + 0.5 MB + 0.5 MB = 2 MB, which the row must show as
        // "2.00MB".
        write(dirs[0], 1024 * 1024);
        // The file sits in a subfolder of the cache dir, so the size and the wipe must both reach
        // nested folders.
        write(dirs[1], 512 * 1024);
        write(dirs[2], 512 * 1024);
        SettingCenterActivity settings = openSettings();
        assertEquals("2.00MB", text(settings, R.id.tv_cache_size));

        settings.findViewById(R.id.ll_wipe_cache).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("0KB", text(settings, R.id.tv_cache_size));
        for (File dir : dirs) assertFalse(new File(dir, "cache.bin").exists());
        // Checks the cache dirs themselves are empty, so the "nested" subfolder must be removed
        // too, not just its file.
        assertEquals(0, main.getCacheDir().list().length);
        assertEquals(0, main.getExternalCacheDir().list().length);
    }

    // J-92 rules: cancelling keeps the cache; the settings screen opened again measures what is there now.
    @Test
    public void j92CancelKeepsCacheAndReopeningMeasuresAgain() throws IOException {
        main = app.login(MONITOR, AppRule.PASSWORD);
        write(main.getCacheDir(), 3 * 1024 * 1024);
        SettingCenterActivity settings = openSettings();
        settings.findViewById(R.id.ll_wipe_cache).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        // The size label is not recomputed or cleared when the dialog is cancelled.
        assertEquals("3.00MB", text(settings, R.id.tv_cache_size));
        assertTrue(new File(main.getCacheDir(), "cache.bin").exists());

        settings.findViewById(R.id.ll_wipe_cache).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Written after the wipe, 1536 KB in a two-level subfolder, so a freshly opened screen
        // must report 1.50MB and not the old or zero value.
        write(new File(main.getExternalCacheDir(), "a/b"), 1536 * 1024);
        assertEquals("1.50MB", text(openSettings(), R.id.tv_cache_size));
    }

    // J-93: the chosen picture quality is stored as its code and shown again when the settings reopen.
    @Test
    public void j93UploadPictureQuality() {
        main = app.login(MONITOR, AppRule.PASSWORD);
        SettingCenterActivity settings = openSettings();
        settings.findViewById(R.id.ll_upload_image_quality).performClick();
        AppRule.waitFor(() -> true);
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // The third row (adapter position 2) is the one whose stored code and label are asserted
        // below.
        options.findViewHolderForAdapterPosition(2).itemView.performClick();
        AppRule.waitFor(() -> true);

        // The preference holds the option's code rather than its position in the list.
        assertEquals(21, PrefsHelper.getImageQuality(settings));
        assertEquals("标清二（1280x960/720P）", text(openSettings(), R.id.tv_upload_image_quality));
    }

    // J-94: log out drops the push alias, closes the screens and opens the login screen with the account kept.
    @Test
    public void j94LogOut() {
        main = app.login(MONITOR, AppRule.PASSWORD);
        // Login must already have set the alias to the account name before logout can be shown to
        // drop it.
        assertEquals(MONITOR, pushAlias());
        SettingCenterActivity settings = openSettings();
        settings.findViewById(R.id.btn_logout).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        // The logout must have started LoginActivity; open fails otherwise.
        LoginActivity login = open(LoginActivity.class);
        assertNull(pushAlias());
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        // The login form is prefilled with the account that just logged out.
        assertEquals(MONITOR, ((EditText) login.findViewById(R.id.et_username)).getText().toString());
    }

    // J-95: the help centre's handbook and FAQ rows download their PDFs from the server and show them.
    @Test
    public void j95HandbookAndFaq() {
        main = app.login(MONITOR, AppRule.PASSWORD);
        HelpCenterActivity help = openHelpCenter();
        help.findViewById(R.id.ll_browse_book).performClick();
        PDFActivity book = open(PDFActivity.class);
        assertEquals("监测员手册", text(book, R.id.tv_tb_title));
        assertEquals(3, shownPdf(book).getPageCount());
        // Exactly one request for the handbook path, so showing it once downloads it once.
        assertEquals(1, app.server().requests("/uistatic/监测员手册.pdf").size());

        // The book screen is finished first so that the FAQ click is handled from the help centre
        // again.
        book.finish();
        help.findViewById(R.id.ll_browse_FAQ).performClick();
        PDFActivity faq = open(PDFActivity.class);
        assertEquals("FAQ", text(faq, R.id.tv_tb_title));
        assertEquals(2, shownPdf(faq).getPageCount());
    }

    // J-96: 关于我们 in the personal centre shows the about page; the settings' 关于我们 opens AboutUsActivity.
    @Test
    public void j96AboutUs() {
        main = app.login(MONITOR, AppRule.PASSWORD);
        openPersonalCenter().findViewById(R.id.ll_about_us).performClick();
        WebPageActivity page = open(WebPageActivity.class);
        assertEquals("关于我们", text(page, R.id.tv_tb_title));
        // The about page URL carries the app version and the os as query parameters.
        assertEquals(Constants.MAIN_ENGINE + "/aboutUs/aboutUs.php?v=4.3.9&os=android", web(page).getLastLoadedUrl());

        openSettings().findViewById(R.id.ll_about_us).performClick();
        AboutUsActivity about = open(AboutUsActivity.class);
        about.findViewById(R.id.btn_check_version).performClick();
        // The check-version button reports through a toast.
        assertEquals("暂无新版本", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.ll_agreement).performClick();
        WebPageActivity agreement = open(WebPageActivity.class);
        assertEquals(about.getString(R.string.app_agreement), text(agreement, R.id.tv_tb_title));
        assertEquals(Constants.agreementPrivateUrl, web(agreement).getLastLoadedUrl());
    }

    // J-97: the web page shows load progress, hands tel:/mailto: links to other apps and walks back through history.
    @Test
    public void j97WebPageLinksProgressAndBack() {
        main = app.login(MONITOR, AppRule.PASSWORD);
        openPersonalCenter().findViewById(R.id.ll_about_us).performClick();
        WebPageActivity page = open(WebPageActivity.class);
        X5ProgressBarWebView view = page.findViewById(R.id.web_view);
        // X5ProgressBarWebView wraps an engine view; the cast takes the platform WebView so
        // Robolectric's shadow exposes the clients the page set on it.
        android.webkit.WebView engine = (android.webkit.WebView) view.getView();
        ShadowWebView shadow = shadowOf(engine);

        // Calling the page's chrome client directly stands in for the engine reporting 40 %
        // loaded.
        shadow.getWebChromeClient().onProgressChanged(engine, 40);
        View bar = progressBar(view);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(engine, 100);
        // At 100 % the bar is hidden, possibly later than the call, so the test waits for GONE
        // instead of asserting at once.
        AppRule.waitFor(() -> bar.getVisibility() == View.GONE);

        // True means the page handled the link itself by starting another app with the link as its
        // data.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(engine, "tel:400-000-0000"));
        assertEquals("tel:400-000-0000", shadowOf(page).getNextStartedActivity().getDataString());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(engine, "mailto:help@example.com"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
        String next = Constants.MAIN_ENGINE + "/aboutUs/team.php";
        // An ordinary page link returns false so the engine loads it in place.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(engine, next));

        shadow.pushEntryToHistory(shadow.getLastLoadedUrl()); // the engine's history: the page, then the link followed
        shadow.pushEntryToHistory(next);
        // With two history entries, back goes back inside the engine once (one goBack call) and
        // keeps the activity open.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertEquals(1, shadow.getGoBackInvocations());
        // With one entry left there is no history to go back through, so back finishes the
        // activity.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    // J-98: the PDF is saved under taskAttachment and shown from its first page; a missing file shows 加载失败.
    @Test
    public void j98PdfDownloadedAndShown() {
        main = app.login(MONITOR, AppRule.PASSWORD);
        HelpCenterActivity help = openHelpCenter();
        help.findViewById(R.id.ll_browse_FAQ).performClick();
        PDFActivity faq = open(PDFActivity.class);
        PDFView pdf = shownPdf(faq);
        // The download is saved under a file name that differs from the row's title.
        assertTrue(new File(faq.getExternalFilesDir("taskAttachment"), "监测员FAQ.pdf").isFile());
        assertEquals(0, pdf.getCurrentPage());
        // The scroll handle is taken as the viewer's last child; it numbers pages from 1, so page
        // index 0 shows "1".
        assertEquals("1", ((DefaultScrollHandle) pdf.getChildAt(pdf.getChildCount() - 1)).getText().toString());
        assertEquals("加载成功", ShadowToast.getTextOfLatestToast());

        // Starts the viewer from the help centre with a URL the server has no file for.
        PDFActivity.newInstance(help, "FAQ", Constants.MAIN_ENGINE + "/uistatic/missing.pdf");
        PDFActivity missing = open(PDFActivity.class);
        AppRule.waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed download leaves the viewer with no pages.
        assertEquals(0, ((PDFView) missing.findViewById(R.id.pdf_view)).getPageCount());
    }

    /**
     * Clicks the personal-centre tab and waits until its settings row is in the view tree, i.e.
     * until the tab's layout is attached.
     */
    private MainActivity openPersonalCenter() {
        main.findViewById(R.id.nav_item_personal_center).performClick();
        AppRule.waitFor(() -> main.findViewById(R.id.ll_setting_center) != null);
        return main;
    }

    private SettingCenterActivity openSettings() {
        openPersonalCenter().findViewById(R.id.ll_setting_center).performClick();
        return open(SettingCenterActivity.class);
    }

    private HelpCenterActivity openHelpCenter() {
        openPersonalCenter().findViewById(R.id.ll_help_center).performClick();
        return open(HelpCenterActivity.class);
    }

    /**
     * AppRule.waitForStart supplies the intent the app started for that class, so the activity is
     * built with the extras the app put in it; setup runs the create-start-resume lifecycle and
     * visible makes its window visible for clicks.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, AppRule.waitForStart(type)).setup().visible().get();
    }

    /** The viewer once the download has been shown. */
    private static PDFView shownPdf(PDFActivity activity) {
        PDFView pdf = activity.findViewById(R.id.pdf_view);
        AppRule.waitFor(() -> pdf.getPageCount() > 0);
        return pdf;
    }

    private static ShadowWebView web(WebPageActivity page) {
        // Takes the page's engine through the wrapper and returns its Robolectric shadow, which
        // records the URLs loaded.
        return shadowOf((android.webkit.WebView) ((X5ProgressBarWebView) page.findViewById(R.id.web_view)).getView());
    }

    /**
     * Depth-first search for the first WebViewProgressBar in the tree; returns null when there is
     * none. The loop condition re-checks for ViewGroup, so a leaf view ends the loop at once.
     */
    private static View progressBar(View view) {
        if (view instanceof WebViewProgressBar) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View bar = progressBar(((ViewGroup) view).getChildAt(i));
            if (bar != null) return bar;
        }
        return null;
    }

    /**
     * Needs the latest dialog to be an AlertDialog; any other dialog type fails the cast.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppRule.waitFor(() -> true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String pushAlias() {
        // Reads the alias key from that preferences file; null means no alias is set.
        return RuntimeEnvironment.getApplication().getSharedPreferences("jpush_standin", 0).getString("alias", null);
    }

    /**
     * Creates the folder with its parents and writes cache.bin of the given size filled with
     * zeros, replacing any earlier cache.bin in that folder.
     */
    private static void write(File dir, int bytes) throws IOException {
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "cache.bin"))) {
            out.write(new byte[bytes]);
        }
    }
}
