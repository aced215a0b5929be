/*
 * Runs the account flows through the real screens under Robolectric against the server AppRule
 * provides: privacy agreement, support contacts, login checks, choosing among accounts that share
 * a phone, registration, password reset, expired sessions and resent error reports. Each test
 * clicks views, waits with AppRule.waitFor for asynchronous results, then checks the screen,
 * toasts, preferences and what the server received or stores. Started activities are only
 * recorded, so helpers build each new screen with Robolectric from its recorded intent. The
 * helpers at the end find shown dialogs, fill forms and walk view trees.
 */
package com.callelor.torrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alvolio.android.open.widget.X5ProgressBarWebView;
import com.callelor.torrelia.activity.ExecutionTaskActivity;
import com.callelor.torrelia.activity.LoginActivity;
import com.callelor.torrelia.activity.RegisterActivity;
import com.callelor.torrelia.activity.ResetPasswordActivity;
import com.callelor.torrelia.adapter.TaskAdapter;
import com.callelor.torrelia.common.AddressHelper;
import com.callelor.torrelia.common.Configs;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.ErrorRecord;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.support.AppRule;
import com.callelor.torrelia.util.ConfigPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.appserver.Request;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A new AppRule for each test supplies the app start, the server with its seeded accounts and
     * tasks, login and the waits.
     */
    @Rule
    public final AppRule app = new AppRule();

    /** J-03: the first run shows the privacy agreement; declining closes the login screen, accepting keeps it. */
    @Test
    public void j03PrivacyAgreement() {
        // Unlike the tests that call startApp(), this one passes false, and the dialog holding
        // web_view appears; tv_cancel declines it.
        LoginActivity first = app.startApp(false);
        dialogWith(R.id.web_view).findViewById(R.id.tv_cancel).performClick();
        assertTrue(first.isFinishing());

        // Declining stored no acceptance, so a second start shows the agreement again.
        LoginActivity login = app.startApp(false);
        Dialog dialog = dialogWith(R.id.web_view);
        assertEquals(Constants.agreementPrivateUrl, ((X5ProgressBarWebView) dialog.findViewById(R.id.web_view)).getUrl());
        dialog.findViewById(R.id.tv_submit).performClick();
        assertFalse(dialog.isShowing());
        // Accepting stores PrivateAgreement as true in ConfigPrefs.
        assertTrue(ConfigPrefs.getBoolean(login, "PrivateAgreement", false));
        assertFalse(login.isFinishing());
    }

    /** J-06: the login screen shows the support contacts and keeps them for later error messages. */
    @Test
    public void j06SupportContacts() {
        LoginActivity login = app.startApp();
        TextView contacts = login.findViewById(R.id.tvContacts);
        // The contacts text is filled in only after an asynchronous answer, so the test waits
        // until it is non-empty.
        AppRule.waitFor(() -> contacts.getText().length() > 0);
        assertEquals("技术支持：加微信torrelia_help或电话400-000-0000", contacts.getText().toString());
        // The WeChat id and phone are also kept under the Configs.DeviceInfo keys, where later
        // error messages read them.
        assertEquals("torrelia_help", ConfigPrefs.getString(login, Configs.DeviceInfo.wx));
        assertEquals("400-000-0000", ConfigPrefs.getString(login, Configs.DeviceInfo.tel));
    }

    /** J-07 rules: the phone and password are checked before anything is sent; the server's refusal is shown. */
    @Test
    public void j07LoginInputChecks() {
        LoginActivity login = app.startApp();
        // typeLogin clears the toasts first, so each check sees only the message from its own
        // click.
        assertEquals("请输入手机号", typeLogin(login, "", "123456"));
        // Ten digits are refused as not being a phone number.
        assertEquals("请输入正确的手机号", typeLogin(login, "1380000000", "123456"));
        // A password of only a space counts as no password.
        assertEquals("请输入密码", typeLogin(login, "13800000006", " "));
        // None of the three refused attempts reached the server.
        assertTrue(app.server().requests("/api/user/login").isEmpty());

        // A well-formed wrong password is sent; the refusal arrives later as a toast, so the test
        // waits for it instead of reading the return value.
        typeLogin(login, "13800000006", "654321");
        AppRule.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserCache.isUserLogin(login));
    }

    /** J-08: a phone with several accounts asks which one; the chosen account logs in. */
    @Test
    public void j08ChooseOneOfSeveralAccounts() {
        LoginActivity login = app.startApp();
        // This phone belongs to several seeded accounts, so the account dialog appears instead of
        // the main screen.
        typeLogin(login, "13800000007", AppRule.PASSWORD);
        Dialog dialog = dialogWith(R.id.nsMultiUser);
        TextView spinner = dialog.findViewById(R.id.nsMultiUser);
        // The first account is preselected.
        assertEquals("监测员(甲方监测公司)", spinner.getText().toString());
        spinner.performClick();
        // The dropdown's rows are the content of the latest popup window; clicking row 1 picks the
        // second account.
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        assertEquals("维修员(乙方维修公司)", spinner.getText().toString());
        dialog.findViewById(R.id.tv_confirm).performClick();

        AppRule.waitForStart(MainActivity.class);
        // Index 1 is the second login request, the one sent after the choice, which carries the
        // chosen account's userid.
        assertEquals("107", app.server().requests("/api/user/login").get(1).param("userid"));
        // The chosen account's role is what UserCache stores.
        assertEquals(96, UserCache.role(login));
    }

    /** J-09: register with an SMS code and a region; the server holds the new account and the screen closes. */
    @Test
    public void j09Register() {
        RegisterActivity register = openRegister();
        // Fills the form with the agreement ticked and the region set.
        fillRegister(register, "13800000101", true);
        register.findViewById(R.id.btn_register).performClick();
        AppRule.waitFor(register::isFinishing);

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        Request sent = app.server().requests("/api/user/regist").get(0);
        // The region is sent as the id array of the picked entries.
        assertEquals("[1,2,52,503]", sent.param("region"));
        // The server now holds the account under the new phone with the typed name and password.
        assertEquals("新用户", app.server().user("13800000101").get("name").getAsString());
        assertEquals(AppRule.PASSWORD, app.server().user("13800000101").get("passwd").getAsString());
    }

    /** J-09 rules: the agreement must be ticked; a wrong SMS code and a phone already registered are refused. */
    @Test
    public void j09RegisterRefusals() {
        RegisterActivity register = openRegister();
        // Everything is filled except the agreement tick, so the refusal comes before any request.
        fillRegister(register, "13800000102", false);
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("请勾选软件许可及服务协议", ShadowToast.getTextOfLatestToast());
        assertTrue(app.server().requests("/api/user/regist").isEmpty());

        ((CheckBox) register.findViewById(R.id.cb_agreement)).setChecked(true);
        // Picks a code certain to differ from the one the server sent: 111111 if the real code is
        // 000000, otherwise 000000.
        String code = app.server().lastSmsCode("13800000102");
        setText(register, R.id.et_verification_code, code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.btn_register).performClick();
        AppRule.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        // Switches to a phone that is already registered and asks for a fresh code for it, so only
        // the duplicate check can refuse.
        setText(register, R.id.et_username, "13800000006");
        register.findViewById(R.id.tv_get_verification_code).performClick();
        AppRule.waitFor(() -> app.server().lastSmsCode("13800000006") != null);
        setText(register, R.id.et_verification_code, app.server().lastSmsCode("13800000006"));
        register.findViewById(R.id.btn_register).performClick();
        AppRule.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open, and the existing account's name is untouched.
        assertFalse(register.isFinishing());
        assertEquals("王监测", app.server().user("13800000006").get("name").getAsString());
    }

    /** J-10: reset a forgotten password with an SMS code; the server holds the new password and the screen closes. */
    @Test
    public void j10ResetPassword() {
        // openReset has already typed the phone, the SMS code and 654321 into both password
        // fields.
        ResetPasswordActivity reset = openReset("13800000006");
        reset.findViewById(R.id.btn_next_step).performClick();
        AppRule.waitFor(reset::isFinishing);
        // The new password reached the server's stored user.
        assertEquals("654321", app.server().user("13800000006").get("passwd").getAsString());
    }

    /** J-10: when several accounts share the phone, the chosen one gets the new password. */
    @Test
    public void j10ResetPasswordOfOneOfSeveralAccounts() {
        ResetPasswordActivity reset = openReset("13800000007");
        reset.findViewById(R.id.btn_next_step).performClick();
        // Confirms the preselected account in the dialog.
        dialogWith(R.id.nsMultiUser).findViewById(R.id.tv_confirm).performClick();
        AppRule.waitFor(reset::isFinishing);
        // The second reset request, sent after the choice, names the chosen account.
        assertEquals("106", app.server().requests("/api/user/resetpwd").get(1).param("user_id"));
        assertEquals("654321", app.server().user("13800000007").get("passwd").getAsString());
    }

    /** J-11: a call answered with 402 (the session expired on the server) closes the app's screens for the login screen. */
    @Test
    public void j11ExpiredSession() {
        MainActivity main = app.login("13800000006", AppRule.PASSWORD);
        // Any call after this is answered as an expired session.
        app.server().expireSessions();
        // Opening the personal centre makes a call, which meets the expired session.
        main.findViewById(R.id.nav_item_personal_center).performClick();
        Intent intent = AppRule.waitForStart(LoginActivity.class);
        assertTrue(main.isFinishing());
        // The login screen is built from the recorded intent, to show that the phone is passed
        // along and typed in again.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("13800000006", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
    }

    /**
     * J-13, J-12: an upload fails (the session expired) and so does its error report, which is kept and sent again,
     * then dropped, at the next login. Task 7201 (no shoot rules) is the execution area's seeded task.
     */
    @Test
    public void j13ReportKeptThenResentAtNextLogin() throws Exception {
        // Places the device before login, as the execution screen is opened from the task list
        // afterwards.
        AppRule.locate(39.983, 116.316);
        MainActivity main = app.login("13800000006", AppRule.PASSWORD);
        RecyclerView[] list = new RecyclerView[1];
        // Searches the whole window for a shown RecyclerView with a TaskAdapter and at least one
        // row; the one-element array lets the lambda hand the list out.
        AppRule.waitFor(() -> (list[0] = (RecyclerView) views(main.getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(v -> v instanceof RecyclerView && v.isShown() && ((RecyclerView) v).getAdapter() instanceof TaskAdapter
                        && ((RecyclerView) v).getChildCount() > 0).findFirst().orElse(null)) != null);
        List<Task.TaskModel> tasks = ((TaskAdapter) list[0].getAdapter()).getData();
        // get() fails the test if task 7201 is not in the list.
        int position = tasks.indexOf(tasks.stream().filter(task -> task.getId() == 7201).findFirst().get());
        // Off-screen rows have no view holder, so the test scrolls and waits until the row is
        // bound.
        list[0].scrollToPosition(position);
        AppRule.waitFor(() -> list[0].findViewHolderForAdapterPosition(position) != null);
        list[0].findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_operate).performClick();
        Activity screen = Robolectric.buildActivity(ExecutionTaskActivity.class,
                AppRule.waitForStart(ExecutionTaskActivity.class)).setup().get();
        // Expiring now makes both the upload and its error report fail, so the report stays in
        // LitePal as an ErrorRecord.
        app.server().expireSessions();
        screen.findViewById(R.id.btn_immediately_upload).performClick();
        AppRule.waitFor(() -> !LitePal.findAll(ErrorRecord.class).isEmpty());
        ErrorRecord kept = LitePal.findAll(ErrorRecord.class).get(0);
        assertEquals("立即上传", kept.getOp_content());

        // The next login sends the kept records again and deletes them once sent.
        app.login("13800000006", AppRule.PASSWORD);
        AppRule.waitFor(() -> LitePal.findAll(ErrorRecord.class).isEmpty());
        List<Request> sent = app.server().requests("/api/err");
        // Two reports arrive: the failed one at upload time and the one resent at login.
        assertEquals(2, sent.size());
        // Index 1 is the resent report, carrying the kept record's response and device info.
        assertEquals(kept.getResponse(), sent.get(1).param("response"));
        assertEquals(kept.getDevice_info(), sent.get(1).param("device_info"));
    }

    /** The showing dialog that holds the view (once shown). */
    private static Dialog dialogWith(int id) {
        // The array lets the lambda store its find; when several shown dialogs hold the view, the
        // last one wins.
        Dialog[] found = new Dialog[1];
        AppRule.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(id) != null) found[0] = dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String typeLogin(LoginActivity login, String mobile, String password) {
        // Clears earlier toasts, so the toast returned belongs to this click only.
        ShadowToast.reset();
        setText(login, R.id.et_username, mobile);
        setText(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private RegisterActivity openRegister() {
        LoginActivity login = app.startApp();
        login.findViewById(R.id.tv_register).performClick();
        // The tap only records the start; building from that intent gives a live register screen.
        return Robolectric.buildActivity(RegisterActivity.class, AppRule.waitForStart(RegisterActivity.class)).setup().get();
    }

    /** Types the form, asks for the SMS code and types it, and picks 北京市 - 北京市 - 海淀区. */
    private void fillRegister(RegisterActivity register, String mobile, boolean agree) {
        setText(register, R.id.et_nickname, "新用户");
        setText(register, R.id.et_username, mobile);
        setText(register, R.id.et_password, AppRule.PASSWORD);
        TextView getCode = register.findViewById(R.id.tv_get_verification_code);
        getCode.performClick();
        // The button turning disabled marks the code request as done, before the code is read from
        // the server.
        AppRule.waitFor(() -> !getCode.isEnabled());
        setText(register, R.id.et_verification_code, app.server().lastSmsCode(mobile));

        // The region picker lists AddressHelper's options, which load asynchronously.
        AppRule.waitFor(() -> !AddressHelper.getInstance().getOptions1Items().isEmpty());
        register.findViewById(R.id.tv_region).performClick();
        List<View> picker = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        // Sets the third picker column to value 3, which gives the district shown in the assertion
        // below.
        picker.stream().filter(v -> v instanceof NumberPicker).skip(2).findFirst().map(v -> (NumberPicker) v).get().setValue(3);
        // The picker is confirmed through its TextView labelled 确定.
        picker.stream().filter(v -> v instanceof TextView && "确定".equals(((TextView) v).getText().toString()))
                .findFirst().get().performClick();
        assertEquals("北京市 - 北京市 - 海淀区", ((TextView) register.findViewById(R.id.tv_region)).getText().toString());
        ((CheckBox) register.findViewById(R.id.cb_agreement)).setChecked(agree);
    }

    private ResetPasswordActivity openReset(String mobile) {
        LoginActivity login = app.startApp();
        login.findViewById(R.id.tv_forgot_password).performClick();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                AppRule.waitForStart(ResetPasswordActivity.class)).setup().get();
        setText(reset, R.id.et_username, mobile);
        reset.findViewById(R.id.tv_get_verification_code).performClick();
        // The server records the code it sends, so the test waits for it and types it in.
        AppRule.waitFor(() -> app.server().lastSmsCode(mobile) != null);
        setText(reset, R.id.et_verification_code, app.server().lastSmsCode(mobile));
        setText(reset, R.id.et_new_password, "654321");
        setText(reset, R.id.et_again_new_password, "654321");
        return reset;
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Walks depth first, adding the root before its children, into the list given, and returns
     * that same list.
     */
    private static List<View> views(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }
}
