/*
 * Robolectric tests that log in through the app, move from the personal centre into the message,
 * profile, binding, certification, password and feedback screens, and check what each screen shows
 * against what the in-process server recorded in its request log and user records. Each test logs
 * in through personalCenter, which keeps the resulting MainActivity in the field main for later
 * checks on the centre. A tapped screen is not launched by itself: it is built from the intent
 * that AppRule.waitForStart returns, either through open or through Robolectric.buildActivity.
 * Screens started for a result get their result back only through returnResult. Dialogs are found
 * through ShadowDialog.getLatestDialog, so each dialog helper must run right after the tap that
 * shows its dialog.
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
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.callelor.torrelia.activity.AliPayBindingActivity;
import com.callelor.torrelia.activity.AuthenticationActivity;
import com.callelor.torrelia.activity.AuthenticationAuditResultActivity;
import com.callelor.torrelia.activity.EditPasswordActivity;
import com.callelor.torrelia.activity.EditPersonalInformationActivity;
import com.callelor.torrelia.activity.EmailBindingActivity;
import com.callelor.torrelia.activity.ExclusiveCertificationActivity;
import com.callelor.torrelia.activity.FeedbackActivity;
import com.callelor.torrelia.activity.LoginActivity;
import com.callelor.torrelia.activity.MessageNoticeActivity;
import com.callelor.torrelia.activity.ModifyPasswordActivity;
import com.callelor.torrelia.activity.MyFixDetailsActivity;
import com.callelor.torrelia.activity.MyTaskDetailsActivity;
import com.callelor.torrelia.activity.PhoneNumberBindingActivity;
import com.callelor.torrelia.activity.ResetPasswordActivity;
import com.callelor.torrelia.activity.WechatBindingActivity;
import com.callelor.torrelia.activity.ZipCodeBindingActivity;
import com.callelor.torrelia.common.AddressHelper;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.support.AppRule;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Messages, push alias and the personal centre's profile screens; the monitor 王监测 (103) unless told. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Login phone of the seeded user whose user_id is "103", the owner of the extra read messages;
     * other tests log in with other seeded numbers.
     */
    private static final String MONITOR = "13800000006";

    /** The seed with eleven more read messages (ids 7601-7611) for the monitor, to page through. */
    @Rule
    public final AppRule app = new AppRule(AppRule.seed().replace("\"messages\": [", "\"messages\": [" + readMessages()));

    /**
     * Set by every personalCenter call, so it always holds the activity from the latest login;
     * message-count checks read the count view from it.
     */
    private MainActivity main;

    // J-76: unread and read tabs; the read tab's second page comes as the list is scrolled to its end.
    @Test
    public void j76BrowseMessagesWithPaging() {
        // The screen opens on the unread tab, which for this user holds two rows with the
        // maintenance notice first.
        MessageNoticeActivity notice = openMessages(MONITOR).get();
        RecyclerView list = notice.findViewById(R.id.recycler_view);
        assertEquals("系统将于今晚维护", rowText(list, 0, R.id.tv_message_content));
        assertEquals(2, rows(list));

        ((TabLayout) notice.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Tab index 1 is the read tab; its first page stops at ten rows although more read
        // messages exist, so a second page is needed.
        AppRule.waitFor(() -> rows(list) == 10);
        // Position 10 is just past the ten loaded rows, so scrolling there reaches the end of the
        // list and should fetch the next page.
        list.scrollToPosition(10);
        // Twelve rows after the second page, two more than the first page held.
        AppRule.waitFor(() -> rows(list) == 12);
        // Keeps only read-tab requests (status "1"), and reduce((a, b) -> b) picks the last of
        // them, which must have asked for page "2"; get() throws if no read-tab request was made.
        assertEquals("2", app.server().requests("/api/user/message").stream()
                .filter(r -> "1".equals(r.param("status"))).reduce((a, b) -> b).get().param("page"));
    }

    // J-77, J-79: a system message is read in a dialog; closing it marks it read, it leaves the unread list and
    // the personal centre's count drops when the message screen closes.
    @Test
    public void j77j79ReadSystemMessage() {
        // The controller is kept, not only its activity, so the message screen can be closed
        // through its lifecycle at the end.
        ActivityController<MessageNoticeActivity> controller = openMessages(MONITOR);
        // Before anything is read, the count in the personal centre matches the two unread rows.
        AppRule.waitFor(() -> "2".equals(text(main, R.id.tvMessageCount)));
        MessageNoticeActivity notice = controller.get();
        RecyclerView list = notice.findViewById(R.id.recycler_view);
        // Tapping a system message opens a dialog instead of another screen, so the dialog is then
        // taken from ShadowDialog.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("系统将于今晚维护", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("2026-12-05 08:00:00", ((TextView) dialog.findViewById(R.id.tv_date)).getText().toString());
        // Closing the dialog is what marks the message read; the unread list then drops to one
        // row.
        dialog.findViewById(R.id.iv_close).performClick();
        AppRule.waitFor(() -> rows(list) == 1);

        // The number of list requests is recorded before the refresh, so the wait below can tell
        // that a new request went out.
        long asked = listRequests();
        notice.refresh();
        SwipeRefreshLayout swipe = notice.findViewById(R.id.swipe_refresh_layout);
        // Both conditions are needed: the new request only shows that a refresh began, and the
        // swipe layout must stop refreshing before the rows reflect the reply.
        AppRule.waitFor(() -> listRequests() > asked && !swipe.isRefreshing());
        // Still one row after a fresh load, so the server itself marked the message read and the
        // list does not only hide it locally.
        assertEquals(1, rows(list));
        assertEquals("您的任务S1004被驳回", rowText(list, 0, R.id.tv_message_content));
        // The centre's count drops to one only after the message screen is paused, stopped and
        // destroyed.
        controller.pause().stop().destroy();
        AppRule.waitFor(() -> "1".equals(text(main, R.id.tvMessageCount)));
    }

    // J-78: a message about a task opens the task's details and is marked read; a repairman's opens the repair order.
    @Test
    public void j78OpenTaskBehindMessage() {
        // Row 1 is the rejection message about task S1004, the second unread row.
        RecyclerView list = openMessages(MONITOR).get().findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The details screen receives the task as a serializable Task.TaskModel under the key
        // "taskDetails".
        Intent details = AppRule.waitForStart(MyTaskDetailsActivity.class);
        assertEquals(1004, ((Task.TaskModel) details.getSerializableExtra("taskDetails")).getId());
        AppRule.waitFor(() -> rows(list) == 1);
        // The first status request carries id "2", the message that was tapped.
        assertEquals("2", app.server().requests("/api/user/message/status").get(0).param("id"));
        // The task behind the message is fetched from /api/task using its slot_id 1004.
        assertTrue(app.server().requests("/api/task").stream().anyMatch(r -> "1004".equals(r.param("slot_id"))));

        // A second login in the same test, with a repairman's number; its first row leads to the
        // repair order screen instead.
        RecyclerView fixes = openMessages("13800000096").get().findViewById(R.id.recycler_view);
        fixes.findViewHolderForAdapterPosition(0).itemView.performClick();
        details = AppRule.waitForStart(MyFixDetailsActivity.class);
        assertEquals(2004, ((Task.TaskModel) details.getSerializableExtra("taskDetails")).getId());
    }

    // J-81: a repair supervisor's personal centre: role label, no money, report, certification, help or VIP mark.
    @Test
    public void j81PersonalCenterOfRepairSupervisor() {
        // This number belongs to a repair supervisor, whose name and role label are checked below.
        personalCenter("13800000095");
        assertEquals("孙维修主管", text(main, R.id.tv_user_name));
        assertEquals("维修主管", text(main, R.id.tv_role));
        // Each of these five rows must be hidden for this role.
        for (int id : new int[]{R.id.ll_amount_info, R.id.ll_business_report, R.id.ll_exclusive_certification,
                R.id.ll_help_center, R.id.iv_vip}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        // Feedback stays visible, so the centre is shown for this role but without the hidden
        // rows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_feedback).getVisibility());
    }

    // J-82: a picture picked from the gallery becomes the avatar on the server and in the cached user.
    @Test
    public void j82ChangeAvatar() throws IOException {
        // The avatar row opens a chooser dialog; option 1 leads to the gallery intent that
        // pickPicture answers.
        EditPersonalInformationActivity edit = openEdit(MONITOR);
        edit.findViewById(R.id.ll_select_avatar).performClick();
        pickOption(1);
        pickPicture(edit, "avatar.jpg");

        // The upload is complete once the server's avatar field is no longer empty.
        AppRule.waitFor(() -> !app.server().user(MONITOR).get("avatar").getAsString().isEmpty());
        String avatar = app.server().user(MONITOR).get("avatar").getAsString();
        // The stored name ends with "_avatar.jpg", which comes from the picked file's name
        // "avatar.jpg".
        assertTrue(avatar.endsWith("_avatar.jpg"));
        // The cached user must pick up the same avatar value that the server holds.
        AppRule.waitFor(() -> avatar.equals(UserCache.user(edit).getAvatar()));
    }

    // J-83: gender, birthday and region are sent one by one and shown; picking the gender held sends nothing.
    @Test
    public void j83GenderBirthdayAndRegion() {
        EditPersonalInformationActivity edit = openEdit(MONITOR);
        // Option 1 of the gender dialog is 女; the server stores it as "F".
        edit.findViewById(R.id.ll_select_gender).performClick();
        pickOption(1);
        AppRule.waitFor(() -> "女".equals(text(edit, R.id.tv_gender)));
        // The same option is picked again; it is the gender already held, so no request may
        // follow, as the count of three at the end shows.
        edit.findViewById(R.id.ll_select_gender).performClick();
        pickOption(1);

        edit.findViewById(R.id.ll_select_birthday).performClick();
        // wheels returns the pickers in view order: year, month and day.
        List<NumberPicker> wheels = wheels();
        wheels.get(0).setValue(1992);
        wheels.get(1).setValue(3);
        wheels.get(2).setValue(4);
        // Nothing is sent until 确定 is clicked in the picker.
        submitPicker();
        AppRule.waitFor(() -> "1992-03-04".equals(text(edit, R.id.tv_birthday)));

        // The region picker is filled from AddressHelper, so its options must be loaded before the
        // row is tapped, or the first wheel would have nothing to pick.
        AppRule.waitFor(() -> !AddressHelper.getInstance().getOptions1Items().isEmpty());
        edit.findViewById(R.id.ll_district).performClick();
        // Index 1 on the first wheel with the other wheels at their default gives 上海市上海市黄浦区.
        wheels().get(0).setValue(1);
        submitPicker();
        AppRule.waitFor(() -> "上海市上海市黄浦区".equals(text(edit, R.id.tv_district)));

        JsonObject user = app.server().user(MONITOR);
        assertEquals("F", user.get("gender").getAsString());
        assertEquals("1992-03-04", user.get("birth").getAsString());
        // Regions are stored as a JSON array of ids; toString gives the compact form, so spacing
        // matters for the comparison.
        assertEquals("[1,3,321,2703]", user.get("regions").toString());
        // Three update requests: gender, birthday and region. The repeated gender pick added none.
        assertEquals(3, app.server().requests("/api/user").size());
    }

    // J-84: both ID-card sides are needed; once sent, the profile shows the check as under review.
    @Test
    public void j84VerifyIdentity() throws IOException {
        // This user has no ID card on file, so the row invites verification with 去认证.
        EditPersonalInformationActivity edit = openEdit("13800000005");
        assertEquals("去认证", text(edit, R.id.tv_authentication));
        edit.findViewById(R.id.ll_authentication).performClick();
        Intent started = AppRule.waitForStart(AuthenticationActivity.class);
        // Built from the started intent so that any extras it carries reach the verification
        // screen.
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, started).setup().get();
        assertEquals("提交", text(auth, R.id.btn_commit));
        auth.findViewById(R.id.iv_id_card_positive).performClick();
        pickOption(1);
        pickPicture(auth, "front.jpg");
        auth.findViewById(R.id.btn_commit).performClick();
        // The commit happens with only the front side picked; the check that follows expects no
        // update request.
        AppRule.waitFor(() -> true);
        assertTrue(app.server().requests("/api/user").isEmpty());

        auth.findViewById(R.id.iv_id_card_reverse).performClick();
        pickOption(1);
        pickPicture(auth, "back.jpg");
        auth.findViewById(R.id.btn_commit).performClick();
        // The verification screen was started for a result, so its result must be handed back to
        // the profile screen before the profile is checked.
        returnResult(edit, started, auth);

        // The row now reads 审核中, the status of a card under review.
        assertEquals("审核中", text(edit, R.id.tv_authentication));
        JsonObject card = app.server().user("13800000005").getAsJsonArray("id_cards").get(0).getAsJsonObject();
        assertTrue(card.get("front_url").getAsString().endsWith("_front.jpg"));
        assertTrue(card.get("back_url").getAsString().endsWith("_back.jpg"));
        // A status of 0 in the cached card matches the under-review text shown above.
        assertEquals(0, UserCache.user(edit).getIdCards().get(0).getStatus());
    }

    // J-85: with an ID card on file the row shows the audit result; 重新认证 opens the verification again.
    @Test
    public void j85AuditResult() {
        // The monitor already has an approved card, so the row shows 已认证 and leads to the result
        // screen, not to verification.
        EditPersonalInformationActivity edit = openEdit(MONITOR);
        assertEquals("已认证", text(edit, R.id.tv_authentication));
        edit.findViewById(R.id.ll_authentication).performClick();
        AuthenticationAuditResultActivity result = open(AuthenticationAuditResultActivity.class);
        assertEquals(View.VISIBLE, result.findViewById(R.id.ll_approved).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.ll_audit_did_not_pass).getVisibility());

        // The recertify button opens verification again and closes the result screen.
        result.findViewById(R.id.btn_recertification).performClick();
        // The verification screen opened this way labels its button 重新认证 instead of 提交.
        assertEquals("重新认证", text(open(AuthenticationActivity.class), R.id.btn_commit));
        assertTrue(result.isFinishing());
    }

    // J-86, J-80: the push alias is the phone after login; rebinding the phone drops the alias and the login.
    @Test
    public void j86j80RebindPhone() {
        EditPersonalInformationActivity edit = openEdit(MONITOR);
        // Right after login the push alias equals the login phone.
        assertEquals(MONITOR, pushAlias());
        edit.findViewById(R.id.ll_phone_number_binding).performClick();
        PhoneNumberBindingActivity bind = open(PhoneNumberBindingActivity.class);
        assertEquals(MONITOR, text(bind, R.id.et_username));
        // The prefilled phone is replaced by a new number before the code is requested for it.
        setText(bind, R.id.et_username, "13900000111");
        requestCode(bind, "13900000111");
        bind.findViewById(R.id.btn_ok).performClick();
        // The binding is confirmed in an AlertDialog, so the wait needs both the right dialog type
        // and the dialog showing.
        AppRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);

        // A confirmed rebind logs the user out: the login screen starts, the cached user is
        // cleared and the alias is removed.
        AppRule.waitForStart(LoginActivity.class);
        assertNull(UserCache.user(edit));
        assertNull(pushAlias());
        // The server moved user 103 to the new number instead of creating another user.
        assertEquals("103", app.server().user("13900000111").get("user_id").getAsString());
    }

    // J-86 rules: the phone must have 11 digits and the code must be given; the code button counts down 60 s.
    @Test
    public void j86PhoneAndCodeRulesAndCountdown() {
        openEdit(MONITOR).findViewById(R.id.ll_phone_number_binding).performClick();
        PhoneNumberBindingActivity bind = open(PhoneNumberBindingActivity.class);
        // Ten digits, one short of a valid phone number.
        setText(bind, R.id.et_username, "1390000011");
        // The code button and the OK button reject the number with the same toast, and no SMS
        // request is sent.
        bind.findViewById(R.id.tv_get_verification_code).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        bind.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(app.server().requests("/api/sms/verify").isEmpty());

        setText(bind, R.id.et_username, "13900000111");
        TextView button = bind.findViewById(R.id.tv_get_verification_code);
        button.performClick();
        // The button is disabled once the code request starts, which is the start of the
        // countdown.
        AppRule.waitFor(() -> !button.isEnabled());
        // Either 59 or 60 is accepted, because one tick may already have run when the text is
        // read.
        assertTrue(text(bind, R.id.tv_get_verification_code).matches("(59|60)秒"));
        // A valid phone with an empty code is refused before anything is sent.
        bind.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // Idling the main looper for 61 seconds runs the whole 60-second countdown, after which
        // the button is enabled again and reads 重新获取.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(button.isEnabled());
        assertEquals("重新获取", text(bind, R.id.tv_get_verification_code));
        assertTrue(app.server().requests("/api/user").isEmpty());
    }

    // J-87: email, zip code, WeChat and Alipay come back from their screens and are saved on the server.
    @Test
    public void j87Bindings() {
        EditPersonalInformationActivity edit = openEdit(MONITOR);
        // Each bind call finishes one binding screen and waits for its value on the profile before
        // the next starts, so the four screens never overlap.
        bind(edit, R.id.ll_email_binding, EmailBindingActivity.class, R.id.et_email, "new@example.com");
        bind(edit, R.id.ll_zip_code_binding, ZipCodeBindingActivity.class, R.id.et_zip_code, "200001");
        bind(edit, R.id.ll_wechat_binding, WechatBindingActivity.class, R.id.et_wechat_id, "wx_new");
        bind(edit, R.id.ll_ali_pay_binding, AliPayBindingActivity.class, R.id.et_ali_pay_id, "ali@example.com");

        JsonObject user = app.server().user(MONITOR);
        // The server's field names differ from the screens' names: post_code, weixin and alipay.
        assertEquals("new@example.com", user.get("email").getAsString());
        assertEquals("200001", user.get("post_code").getAsString());
        assertEquals("wx_new", user.get("weixin").getAsString());
        assertEquals("ali@example.com", user.get("alipay").getAsString());
        assertEquals("200001", text(edit, R.id.tv_zip_code));
        // The cached user is updated along with the server, as shown for Alipay.
        assertEquals("ali@example.com", UserCache.user(edit).getAlipay());
    }

    // J-87 rules: an empty email, zip code or WeChat id is refused; an unchanged email closes with no change sent.
    @Test
    public void j87RequiredFieldsAndUnchangedValue() {
        EditPersonalInformationActivity edit = openEdit(MONITOR);
        edit.findViewById(R.id.ll_email_binding).performClick();
        EmailBindingActivity email = open(EmailBindingActivity.class);
        // The email screen opens prefilled with the current address.
        assertEquals("wang@example.com", text(email, R.id.et_email));
        // OK with the value unchanged closes the screen with RESULT_CANCELED, so the profile gets
        // no change to send.
        email.findViewById(R.id.btn_ok).performClick();
        assertTrue(email.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(email).getResultCode());
        // A single space is refused like an empty field, so the value is trimmed before the check.
        setText(email, R.id.et_email, " ");
        email.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.ll_zip_code_binding).performClick();
        ZipCodeBindingActivity zip = open(ZipCodeBindingActivity.class);
        setText(zip, R.id.et_zip_code, "");
        zip.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入邮编", ShadowToast.getTextOfLatestToast());
        // A refused zip code keeps its screen open.
        assertFalse(zip.isFinishing());

        edit.findViewById(R.id.ll_wechat_binding).performClick();
        WechatBindingActivity wechat = open(WechatBindingActivity.class);
        setText(wechat, R.id.et_wechat_id, "");
        wechat.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入微信号", ShadowToast.getTextOfLatestToast());
        // No field on any of these screens reached the server.
        assertTrue(app.server().requests("/api/user").isEmpty());
    }

    // J-87 rule: an auditor's profile has no bank card, WeChat or Alipay rows.
    @Test
    public void j87AuditorHasNoPaymentRows() {
        // This number is an auditor's.
        EditPersonalInformationActivity edit = openEdit("13800000004");
        // All three payment rows are hidden for this role, while the email row below stays
        // visible.
        for (int id : new int[]{R.id.ll_bank_card_binding, R.id.ll_wechat_binding, R.id.ll_ali_pay_binding}) {
            assertEquals(View.GONE, edit.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ll_email_binding).getVisibility());
    }

    // J-88: an account code certifies a medium (list replaced by the server's); 解绑 removes one on the server and
    // from the cached user.
    @Test
    public void j88CertifyAndUnbindExclusiveAccount() {
        // The monitor's centre shows the certification row that the repair supervisor's lacked.
        personalCenter(MONITOR);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_exclusive_certification).getVisibility());
        main.findViewById(R.id.ll_exclusive_certification).performClick();
        ExclusiveCertificationActivity cert = open(ExclusiveCertificationActivity.class);
        RecyclerView media = cert.findViewById(R.id.recycler_view_type1);
        // Row 0 of the media list is the medium the seed already certifies.
        assertEquals("城市媒体", rowText(media, 0, R.id.tv_name));

        // The director button with an empty code only shows a toast.
        cert.findViewById(R.id.tv_director_certification).performClick();
        assertEquals("请输入主管认证码", ShadowToast.getTextOfLatestToast());
        // An account code is confirmed in a dialog before it is sent; the server rejects this one
        // with 认证码错误.
        setText(cert, R.id.et_account_certification, "WRONG");
        cert.findViewById(R.id.tv_account_certification).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppRule.waitFor(() -> "认证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A valid code adds 地铁媒体; the list shows the server's reply, so it has two rows and the
        // cached user has two authorizations.
        setText(cert, R.id.et_account_certification, "M1002");
        cert.findViewById(R.id.tv_account_certification).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppRule.waitFor(() -> rows(media) == 2);
        assertEquals("地铁媒体", rowText(media, 1, R.id.tv_name));
        assertEquals(2, UserCache.user(cert).getAuthorizes().size());

        // btAuthorize in a row is the unbind control; it asks for confirmation before the request
        // is sent.
        media.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btAuthorize).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppRule.waitFor(() -> rows(media) == 1);
        assertEquals("地铁媒体", rowText(media, 0, R.id.tv_name));
        // The third request to /api/user/authorize, index 2 after the two certification attempts,
        // is the DELETE that unbinds.
        assertEquals("DELETE", app.server().requests("/api/user/authorize").get(2).method());
        assertEquals(1, app.server().user(MONITOR).getAsJsonArray("authorizes").size());
        assertEquals(1, UserCache.user(cert).getAuthorizes().size());
    }

    // J-89: the password is changed with an SMS code sent to the prefilled phone; both entries must match.
    @Test
    public void j89ChangePasswordBySms() {
        // The password row opens the SMS-based screen with the login phone already filled in.
        personalCenter(MONITOR).findViewById(R.id.ll_edit_password).performClick();
        EditPasswordActivity edit = open(EditPasswordActivity.class);
        assertEquals(MONITOR, text(edit, R.id.et_username));
        requestCode(edit, MONITOR);
        setText(edit, R.id.et_new_password, "654321");
        // The second entry differs by one digit, so the screen must refuse it without sending a
        // reset request.
        setText(edit, R.id.et_again_new_password, "654322");
        edit.findViewById(R.id.btn_ok).performClick();
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        assertTrue(app.server().requests("/api/user/resetpwd").isEmpty());

        setText(edit, R.id.et_again_new_password, "654321");
        edit.findViewById(R.id.btn_ok).performClick();
        // Once the entries match, the screen closes after the server accepts the new password.
        AppRule.waitFor(edit::isFinishing);
        assertEquals("654321", app.server().user(MONITOR).get("passwd").getAsString());
    }

    // J-90: 下一步 with no new password opens the set-password screen; its success closes the reset screen too.
    @Test
    public void j90SetNewPasswordAfterVerification() {
        // startApp opens the login screen without logging in, and the reset is reached from its
        // forgot-password link.
        app.startApp().findViewById(R.id.tv_forgot_password).performClick();
        ResetPasswordActivity reset = open(ResetPasswordActivity.class);
        setText(reset, R.id.et_username, MONITOR);
        requestCode(reset, MONITOR);
        // No new password was typed on this screen, so 下一步 moves to a separate set-password screen
        // carrying the phone as the "username" extra.
        reset.findViewById(R.id.btn_next_step).performClick();
        Intent started = AppRule.waitForStart(ModifyPasswordActivity.class);
        assertEquals(MONITOR, started.getStringExtra("username"));
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, started).setup().get();
        setText(modify, R.id.et_new_password, "abcdef");
        // A new password with an empty second entry is refused with its own toast.
        modify.findViewById(R.id.btn_ok).performClick();
        assertEquals("请再次输入新密码", ShadowToast.getTextOfLatestToast());
        setText(modify, R.id.et_again_new_password, "abcdef");
        modify.findViewById(R.id.btn_ok).performClick();
        // On success the set-password screen sets RESULT_OK, and the server holds the new
        // password.
        AppRule.waitFor(() -> shadowOf(modify).getResultCode() == Activity.RESULT_OK);
        assertEquals("abcdef", app.server().user(MONITOR).get("passwd").getAsString());

        // finish is called here because returnResult first waits until the child is finishing.
        modify.finish();
        returnResult(reset, started, modify);
        // Receiving the OK result closes the reset screen as well.
        assertTrue(reset.isFinishing());
    }

    // J-91: feedback needs a subject and content; once sent, the screen closes.
    @Test
    public void j91Feedback() {
        // Feedback is reached from the personal centre of a logged-in user.
        personalCenter(MONITOR).findViewById(R.id.ll_feedback).performClick();
        FeedbackActivity feedback = open(FeedbackActivity.class);
        setText(feedback, R.id.et_content, "希望增加夜间模式");
        // Content alone is refused; the subject is checked first.
        feedback.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入主题", ShadowToast.getTextOfLatestToast());
        setText(feedback, R.id.et_theme, "建议");
        feedback.findViewById(R.id.btn_confirm).performClick();
        AppRule.waitFor(feedback::isFinishing);
        // Subject and content reach the server as the "title" and "content" parameters.
        assertEquals("建议", app.server().requests("/api/user/feedback").get(0).param("title"));
        assertEquals("希望增加夜间模式", app.server().requests("/api/user/feedback").get(0).param("content"));
    }

    // ---- navigation and helpers ----

    private static String readMessages() {
        // Builds eleven read messages, ids 7601 to 7611, for user "103", each as a JSON object
        // followed by a comma.
        StringBuilder rows = new StringBuilder();
        for (int id = 7601; id <= 7611; id++) {
            // Each object ends with a comma because the rows are placed right after the opening
            // bracket of the seed's messages array, so that array needs at least one entry after
            // them.
            rows.append("{\"id\":").append(id).append(",\"user_id\":\"103\",\"slot_id\":0,\"status\":1,")
                    .append("\"content\":\"通知").append(id).append("\",\"dateline\":\"2026-10-01 08:00:00\"},");
        }
        return rows.toString();
    }

    /** The message-list requests (not the count ones) the server received. */
    private long listRequests() {
        // Count requests hit the same path without a page parameter; only requests carrying one
        // are counted.
        return app.server().requests("/api/user/message").stream().filter(r -> r.param("page") != null).count();
    }

    /**
     * Each call logs in again and replaces main, so the tests' later count checks read the latest
     * login's screen.
     */
    private MainActivity personalCenter(String mobile) {
        main = app.login(mobile, AppRule.PASSWORD);
        main.findViewById(R.id.nav_item_personal_center).performClick();
        // The wait ends when the personal centre's settings row exists, which shows the centre has
        // been shown.
        AppRule.waitFor(() -> main.findViewById(R.id.ll_setting_center) != null);
        return main;
    }

    /**
     * The message screen is made visible so its list lays out rows;
     * findViewHolderForAdapterPosition has no holder for a row that is not laid out.
     */
    private ActivityController<MessageNoticeActivity> openMessages(String mobile) {
        personalCenter(mobile).findViewById(R.id.ll_message_notice).performClick();
        ActivityController<MessageNoticeActivity> controller = Robolectric.buildActivity(MessageNoticeActivity.class,
                AppRule.waitForStart(MessageNoticeActivity.class)).setup().visible();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // The first page must have arrived before a test reads rows or taps them.
        AppRule.waitFor(() -> rows(list) > 0);
        return controller;
    }

    /**
     * The personal information row opens the profile editor, the starting point of most binding
     * tests.
     */
    private EditPersonalInformationActivity openEdit(String mobile) {
        personalCenter(mobile).findViewById(R.id.rl_personal_information).performClick();
        return open(EditPersonalInformationActivity.class);
    }

    /** Taps the row, types the value on the screen it opens, confirms and hands the result back. */
    private static void bind(Activity edit, int row, Class<? extends Activity> screen, int input, String value) {
        // The binding screen is built from the started intent so its prefilled value and its
        // result are those of a real launch.
        edit.findViewById(row).performClick();
        Intent started = AppRule.waitForStart(screen);
        Activity binding = Robolectric.buildActivity(screen, started).setup().get();
        setText(binding, input, value);
        binding.findViewById(R.id.btn_ok).performClick();
        returnResult(edit, started, binding);
        // Waits until the profile's own value view shows the typed value, so the binding is
        // complete before the next call.
        AppRule.waitFor(() -> value.equals(text(edit, valueView(row))));
    }

    /**
     * Maps a binding row to the text view showing its value; any row other than the first three
     * maps to the Alipay view.
     */
    private static int valueView(int row) {
        if (row == R.id.ll_email_binding) return R.id.tv_email;
        if (row == R.id.ll_zip_code_binding) return R.id.tv_zip_code;
        if (row == R.id.ll_wechat_binding) return R.id.tv_wechat_id;
        return R.id.tv_ali_pay_id;
    }

    /** Asks for an SMS code for the phone and types the code the server sent. */
    private void requestCode(Activity screen, String mobile) {
        // The code request goes out for the phone already in the screen's phone field; the mobile
        // argument only says whose code to wait for.
        screen.findViewById(R.id.tv_get_verification_code).performClick();
        // Waits for the server to record an SMS code for the phone, then types that same code into
        // the screen.
        AppRule.waitFor(() -> app.server().lastSmsCode(mobile) != null);
        setText(screen, R.id.et_verification_code, app.server().lastSmsCode(mobile));
    }

    /** Hands the finished screen's result back to the screen that started it for a result. */
    private static void returnResult(Activity caller, Intent started, Activity child) {
        // The child must be finishing first, so its result code and intent are final when they are
        // read.
        AppRule.waitFor(child::isFinishing);
        ShadowActivity shadow = shadowOf(child);
        // receiveResult delivers the child's result to the caller's onActivityResult as though the
        // system had done it.
        shadowOf(caller).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        AppRule.waitFor(() -> true);
    }

    /** The gallery the picker opened hands back a picture file, as the system picker does. */
    private static void pickPicture(Activity activity, String name) throws IOException {
        // Takes the next recorded start-for-result, so it must follow the tap that opened the
        // gallery and come before any later start.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = new File(activity.getCacheDir(), name);
        // Writes a small 8 by 8 RGB JPEG into the activity's cache dir under the given name, the
        // name that later shows up in the uploaded file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // Returns the file's URI as the result data, the form in which a gallery picker hands back
        // content.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppRule.waitFor(() -> true);
    }

    /**
     * The always-true waits wrap the tap so that it runs between AppRule.waitFor calls; position
     * is zero-based into the latest dialog's option list.
     */
    private static void pickOption(int position) {
        AppRule.waitFor(() -> true);
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        options.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppRule.waitFor(() -> true);
    }

    /**
     * Collects the NumberPickers of the latest dialog in depth-first order, which the tests take
     * as year, month and day for the date picker.
     */
    private static List<NumberPicker> wheels() {
        List<NumberPicker> wheels = new ArrayList<>();
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof NumberPicker) wheels.add((NumberPicker) view);
        }
        return wheels;
    }

    /**
     * Clicks every TextView reading 确定 in the latest dialog; with one such view this is the
     * picker's confirm button.
     */
    private static void submitPicker() {
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView && "确定".equals(((TextView) view).getText().toString())) view.performClick();
        }
        AppRule.waitFor(() -> true);
    }

    /**
     * Pre-order walk: the view is added before its children, and all levels share one list.
     */
    private static List<View> views(View view, List<View> into) {
        into.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /**
     * Builds the started screen, runs it through its lifecycle and makes it visible so its views
     * lay out.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, AppRule.waitForStart(type)).setup().visible().get();
    }

    /**
     * Counts the adapter's data list rather than laid-out children, so rows that were not drawn
     * still count; it assumes the list uses a BaseQuickAdapter.
     */
    private static int rows(RecyclerView list) {
        return ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size();
    }

    /**
     * Works only for a row with a bound view holder; for a row that is not laid out the holder is
     * null and this throws.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Clicks one of the latest AlertDialog's standard buttons, such as
     * DialogInterface.BUTTON_POSITIVE.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppRule.waitFor(() -> true);
    }

    /**
     * Reads any TextView, which includes EditText fields such as et_username.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads "alias" from the shared-preferences file named here, giving null when no alias is
     * stored, as after a logout.
     */
    private static String pushAlias() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jpush_standin", 0).getString("alias", null);
    }
}
