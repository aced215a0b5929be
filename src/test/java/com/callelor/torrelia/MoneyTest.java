/*
 * Robolectric tests of the money screens: balance summary, account balance, withdrawal, payout
 * accounts, bank-card binding and audit, bills with filters, and the business report. The rule
 * starts the server with AppRule's seed extended by seed(): a statement for settlement 2, 21 extra
 * bills and four tasks taken in February 2024. Each test logs in with app.login, moves through
 * screens by clicking, and builds each next activity from the intent the previous screen started.
 * It then asserts on views, toasts and the requests and data the server recorded. Results between
 * separately built activities are handed back by hand with receiveResult. The helpers at the end
 * split into navigation and reading the screens.
 */
package com.callelor.torrelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.callelor.torrelia.activity.AccountBalanceActivity;
import com.callelor.torrelia.activity.BankCardAuditResultActivity;
import com.callelor.torrelia.activity.BankCardBindingActivity;
import com.callelor.torrelia.activity.BillManagementActivity;
import com.callelor.torrelia.activity.BusinessReportActivity;
import com.callelor.torrelia.activity.DateSelectActivity;
import com.callelor.torrelia.activity.EditPersonalInformationActivity;
import com.callelor.torrelia.activity.PDFActivity;
import com.callelor.torrelia.activity.PaymentAccountActivity;
import com.callelor.torrelia.activity.TaskSettlementActivity;
import com.callelor.torrelia.activity.WithdrawalActivity;
import com.callelor.torrelia.activity.WithdrawalOfActivity;
import com.callelor.torrelia.adapter.TaskAdapter;
import com.callelor.torrelia.entity.Billing;
import com.callelor.torrelia.event.DateEvent;
import com.callelor.torrelia.support.AppRule;
import com.callelor.torrelia.widget.BillScreeningPopup;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;

import standin.appserver.Request;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    private static final String WANG = "13800000006";   // monitor 103: card, Alipay, settlements 1 and 2
    private static final String LI = "13800000005";     // supervisor 102: no card, no settlement, no bill
    /**
     * Same constant as settlement 2's close_receipt in seed(), so j68 can compare the URL
     * PDFActivity receives against it exactly.
     */
    private static final String RECEIPT = System.getProperty("torrelia.server") + "/uistatic/JS2.pdf";

    /**
     * seed() runs once per test instance, giving each test a freshly built data set.
     */
    @Rule
    public final AppRule app = new AppRule(seed());

    /**
     * seed.json plus: settlement 2's statement; bills 8101-8121 of 103 (8101-8103 and 8112-8121 payer 2 and
     * 8104-8106 payer 1 dated today, 8107-8111 payer 2 a year ago); tasks 8101-8104 of 103 taken in February 2024.
     */
    private static String seed() {
        JsonObject seed = new JsonParser().parse(AppRule.seed()).getAsJsonObject();
        // Registers the statement's path with the server so the receipt URL has a document behind
        // it.
        seed.getAsJsonObject("documents").addProperty("/uistatic/JS2.pdf", 1);
        for (JsonElement settlement : seed.getAsJsonArray("settlements")) {
            // Only settlement 2 gets a receipt; j68 expects settlement 1's row to report that its
            // statement is not ready yet.
            if (settlement.getAsJsonObject().get("id").getAsInt() == 2) {
                settlement.getAsJsonObject().addProperty("close_receipt", RECEIPT);
            }
        }
        LocalDate today = LocalDate.now();
        for (int i = 0; i < 21; i++) {
            // i from 3 to 5 (ids 8104-8106) gets payer 1; the other 18 get payer 2.
            int payer = i >= 3 && i < 6 ? 1 : 2;
            JsonObject bill = new JsonObject();
            bill.addProperty("id", 8101 + i);
            bill.addProperty("servant", 103);
            bill.addProperty("payer_id", payer);
            bill.addProperty("payer_name", payer == 1 ? "甲方传媒有限公司" : "乙方广告有限公司");
            bill.addProperty("settlement_month", "2024-01");
            // The fee rises with the index, from 10 for 8101 up to 30 for 8121.
            bill.addProperty("real_fee", 10 + i);
            bill.addProperty("status", "已到账");
            // i from 6 to 10 (ids 8107-8111) is dated a year ago and the rest today; so payer 2
            // has 3 + 10 = 13 bills this year (i 0-2 and 11-20), the 10-then-13 that j73 waits
            // for.
            bill.addProperty("application_date", (i < 6 || i > 10 ? today : today.minusYears(1)) + " 00:00:00");
            bill.addProperty("close_receipt", "");
            seed.getAsJsonArray("bills").add(bill);
        }
        JsonObject model = null;
        for (JsonElement task : seed.getAsJsonArray("tasks")) {
            // Task 1001 of the seed is the template; without it model stays null and deepCopy
            // fails.
            if (task.getAsJsonObject().get("id").getAsInt() == 1001) model = task.getAsJsonObject();
        }
        // Each pair gives a copy's task type and numeric status; the four copies, ids 8101-8104,
        // are all that j74's February 2024 range counts, hence its total of 4.
        String[][] tasks = {{"Assign", "0"}, {"Assign", "9"}, {"Rush", "3"}, {"Random", "10"}};
        for (int i = 0; i < tasks.length; i++) {
            JsonObject task = model.deepCopy();
            task.addProperty("id", 8101 + i);
            task.addProperty("task_type", tasks[i][0]);
            task.addProperty("status", Integer.parseInt(tasks[i][1]));
            task.addProperty("take_start", "2024-02-01 00:00:00");
            JsonArray history = new JsonArray();
            // Only the first copy gets a history: 09:00 to 12:00 is the 3 hours j74 expects in the
            // execution-time row.
            if (i == 0) {
                history.add(new JsonParser().parse("{\"dateline\":\"2024-02-01 09:00:00\",\"status_text\":\"待执行\"}"));
                history.add(new JsonParser().parse("{\"dateline\":\"2024-02-01 12:00:00\",\"status_text\":\"已上传\"}"));
            }
            // Each copy gets its own array replacing the template's history, so the other three
            // contribute no hours.
            task.add("status_change_history", history);
            seed.getAsJsonArray("tasks").add(task);
        }
        return seed.toString();
    }

    /** J-64: the personal center shows the balance summary from the server's settlements. */
    @Test
    public void j64BalanceSummary() {
        MainActivity main = personalCenter(WANG);
        // The wait is on the usable amount; the other three fields are then read without waiting.
        AppRule.waitFor(() -> text(main, R.id.tv_usable_amount).equals("可提现(元)：200.50"));
        assertEquals("账户余额(元)：200.50", text(main, R.id.tv_total_revenue));
        assertEquals("已提现(元)：60.00", text(main, R.id.tv_cashed_amount));
        assertEquals("提现中(元)：0.00", text(main, R.id.tv_cashing_amount));
    }

    /** J-65: the balance screen shows the balance, opens withdrawal with it and the bills from its title. */
    @Test
    public void j65AccountBalance() {
        MainActivity main = personalCenter(WANG);
        main.findViewById(R.id.tv_total_revenue).performClick();
        AccountBalanceActivity balance = open(AccountBalanceActivity.class);
        AppRule.waitFor(() -> text(balance, R.id.tv_amount).equals("200.50"));
        balance.findViewById(R.id.ll_balance_withdrawal).performClick();
        // The balance screen hands its balance to the withdrawal screen as a double extra,
        // compared within 0.001.
        assertEquals(200.5, AppRule.waitForStart(WithdrawalActivity.class).getDoubleExtra("amount", 0), 0.001);
        balance.findViewById(R.id.tv_tb_right).performClick();
        AppRule.waitForStart(BillManagementActivity.class);
    }

    /** J-65, J-66 rules: no withdrawal without a balance above 0, nor without a payout account. */
    @Test
    public void withdrawalNeedsBalanceAndAccount() {
        MainActivity main = personalCenter(LI);
        main.findViewById(R.id.tv_total_revenue).performClick();
        AccountBalanceActivity balance = open(AccountBalanceActivity.class);
        // Two amount requests, one from the personal center and one from the balance screen, are
        // awaited so the zero balance is known before the tap.
        AppRule.waitFor(() -> app.server().requests("/api/user/amount").size() >= 2);
        balance.findViewById(R.id.ll_balance_withdrawal).performClick();
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        // No activity may have been started by the refused tap.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        main.findViewById(R.id.tv_withdrawal).performClick();
        WithdrawalActivity withdrawal = open(WithdrawalActivity.class);
        withdrawal.findViewById(R.id.btn_confirm_withdrawal).performClick();
        assertEquals("请选择提现账户", ShadowToast.getTextOfLatestToast());
        // Without an account no POST reaches the settlement endpoint; GETs to it are ignored by
        // posts().
        assertTrue(posts("/api/task/settlement").isEmpty());
    }

    /** J-66, J-75: withdrawing a settlement to the bank card moves the balance and adds a bill. */
    @Test
    public void j66WithdrawalMovesBalanceIntoBills() {
        MainActivity main = personalCenter(WANG);
        WithdrawalActivity withdrawal = withdrawal(main);
        assertEquals("中国工商银行：6222020000000000001", text(withdrawal, R.id.tv_bank_name));
        withdrawal.findViewById(R.id.btn_confirm_withdrawal).performClick();
        // Tapping confirm before a settlement row is chosen is refused with a toast.
        assertEquals("请选择可提现金额", ShadowToast.getTextOfLatestToast());

        // Row 1 is settlement 1, worth 120.50, as the posted id below confirms.
        row(withdrawal, R.id.rv_settlement, 1).performClick();
        assertEquals("120.50", text(withdrawal, R.id.tv_withdrawal_amount));
        withdrawal.findViewById(R.id.btn_confirm_withdrawal).performClick();
        WithdrawalOfActivity notice = open(WithdrawalOfActivity.class);
        assertTrue(text(notice, R.id.tv_commit_time).endsWith("提交"));
        assertTrue(withdrawal.isFinishing());
        Request post = posts("/api/task/settlement").get(0);
        // The bank card goes out as cash_type 0; the account chosen in j69 goes out as 1.
        assertEquals("0", post.param("cash_type"));
        assertEquals("6222020000000000001", post.param("cash_account"));
        assertEquals("1", post.param("id"));

        // Tapping the tab again refreshes the summary: 120.50 is now being withdrawn and 200.50 −
        // 120.50 = 80.00 is left.
        main.findViewById(R.id.nav_item_personal_center).performClick();
        AppRule.waitFor(() -> text(main, R.id.tv_cashing_amount).equals("提现中(元)：120.50"));
        assertEquals("可提现(元)：80.00", text(main, R.id.tv_usable_amount));
        main.findViewById(R.id.tv_bill_management).performClick();
        BillManagementActivity bills = open(BillManagementActivity.class);
        AppRule.waitFor(() -> bills(bills).size() == 10);
        // Bills are newest first, so the bill the withdrawal just created is at the top.
        Billing.BillingModel bill = bills(bills).get(0);
        assertEquals("甲方传媒有限公司", bill.getPayer_name());
        assertEquals(120.5, bill.getReal_fee(), 0.001);
        assertEquals("提现中", bill.getStatus());
    }

    /** J-67: the task count of a settlement opens the tasks behind it. */
    @Test
    public void j67SettlementTasks() {
        WithdrawalActivity withdrawal = withdrawal(personalCenter(WANG));
        row(withdrawal, R.id.rv_settlement, 1).findViewById(R.id.tv_task_count).performClick();
        TaskSettlementActivity settlement = open(TaskSettlementActivity.class);
        RecyclerView list = settlement.findViewById(R.id.recycler_view);
        AppRule.waitFor(() -> ((TaskAdapter) list.getAdapter()).getData().size() > 0);
        // Settlement 1 is backed by exactly one task, 1005.
        assertEquals(1, ((TaskAdapter) list.getAdapter()).getData().size());
        assertEquals(1005, ((TaskAdapter) list.getAdapter()).getData().get(0).getId());
    }

    /** J-68: a settlement's date opens its statement, or says it is not ready yet. */
    @Test
    public void j68SettlementStatement() {
        WithdrawalActivity withdrawal = withdrawal(personalCenter(WANG));
        row(withdrawal, R.id.rv_settlement, 1).findViewById(R.id.tv_created_at).performClick();
        assertEquals("结算单正在生成中，请稍后查看。", ShadowToast.getTextOfLatestToast());
        // Row 2 is settlement 2, the one seed() gave a receipt.
        row(withdrawal, R.id.rv_settlement, 2).findViewById(R.id.tv_created_at).performClick();
        Intent statement = AppRule.waitForStart(PDFActivity.class);
        assertEquals("结算单", statement.getStringExtra("title"));
        assertEquals(RECEIPT, statement.getStringExtra("url"));
    }

    /** J-69: choosing the Alipay account pays the withdrawal there. */
    @Test
    public void j69ChoosePayoutAccount() {
        WithdrawalActivity withdrawal = withdrawal(personalCenter(WANG));
        withdrawal.findViewById(R.id.ll_add_bank_card).performClick();
        // The intent is kept so the account screen's result can be delivered back to the
        // withdrawal screen.
        Intent request = AppRule.waitForStart(PaymentAccountActivity.class);
        PaymentAccountActivity accounts = Robolectric.buildActivity(PaymentAccountActivity.class, request).setup().get();
        // Rows 0 and 3 are the section titles; row 2 is one account and row 1 the account tapped
        // below.
        assertEquals("第三方支付账号", text(row(accounts, R.id.recycler_view, 0)));
        assertEquals("微信账号：wx_wang", text(row(accounts, R.id.recycler_view, 2)));
        assertEquals("银行卡", text(row(accounts, R.id.recycler_view, 3)));
        row(accounts, R.id.recycler_view, 1).performClick();
        assertTrue(accounts.isFinishing());
        // The two activities are built separately, so the result the account screen set is passed
        // to the withdrawal screen by hand.
        shadowOf(withdrawal).receiveResult(request, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
        assertEquals("支付宝：wang@example.com", text(withdrawal, R.id.tv_bank_name));

        // Settlement 2 is chosen this time, so the post carries id 2.
        row(withdrawal, R.id.rv_settlement, 2).performClick();
        withdrawal.findViewById(R.id.btn_confirm_withdrawal).performClick();
        AppRule.waitFor(withdrawal::isFinishing);
        Request post = posts("/api/task/settlement").get(0);
        assertEquals("1", post.param("cash_type"));
        assertEquals("wang@example.com", post.param("cash_account"));
        assertEquals("2", post.param("id"));
    }

    /** J-70: binding a bank card from the profile sends it for review and shows its number. */
    @Test
    public void j70BindBankCard() {
        EditPersonalInformationActivity profile = profile(LI);
        // The profile shows this prompt while the user has no card.
        assertEquals("去绑定", text(profile, R.id.tv_bank_card));
        profile.findViewById(R.id.ll_bank_card_binding).performClick();
        Intent request = AppRule.waitForStart(BankCardBindingActivity.class);
        BankCardBindingActivity binding = binding(request);
        type(binding, R.id.et_username, "李主管");
        type(binding, R.id.et_bank_card_number, "6217000000000000002");
        type(binding, R.id.et_phone_number, "13800000005");
        // Index 1 of the wheel is picked, so the bank-name field must show the second of the three
        // names.
        assertArrayEquals(new String[]{"中国工商银行", "中国建设银行", "招商银行"}, pickBank(binding, 1));
        assertEquals("中国建设银行", text(binding, R.id.tv_bank_name));
        type(binding, R.id.et_branch_bank_name, "中关村支行");
        binding.findViewById(R.id.btn_commit).performClick();
        AppRule.waitFor(binding::isFinishing);

        // As in j69, the binding result is delivered to the profile by hand.
        shadowOf(profile).receiveResult(request, shadowOf(binding).getResultCode(), shadowOf(binding).getResultIntent());
        assertEquals("6217000000000000002", text(profile, R.id.tv_bank_card));
        // The server's stored user is checked directly; the new card is the first in bank_cards
        // and is stored with status 0.
        JsonObject card = app.server().user(LI).getAsJsonArray("bank_cards").get(0).getAsJsonObject();
        assertEquals("中国建设银行", card.get("bank_name").getAsString());
        assertEquals("中关村支行", card.get("branch_name").getAsString());
        assertEquals(0, card.get("status").getAsInt());
    }

    /** J-70 rules: each bank-card field is required in turn, the phone has 11 digits; nothing is sent before. */
    @Test
    public void bankCardFieldChecks() {
        EditPersonalInformationActivity profile = profile(LI);
        profile.findViewById(R.id.ll_bank_card_binding).performClick();
        BankCardBindingActivity binding = binding(AppRule.waitForStart(BankCardBindingActivity.class));
        // Each commit returns the latest toast; the fields are checked in a fixed order, so each
        // one filled moves the complaint to the next.
        assertEquals("请输入姓名", commit(binding));
        type(binding, R.id.et_username, "李主管");
        assertEquals("请输入您的银行卡号", commit(binding));
        type(binding, R.id.et_bank_card_number, "6217000000000000002");
        assertEquals("请输入银行预留手机号", commit(binding));
        // Ten digits, one short of eleven, so the number is rejected as malformed.
        type(binding, R.id.et_phone_number, "1380000000");
        assertEquals("请输入正确的手机号", commit(binding));
        type(binding, R.id.et_phone_number, "13800000005");
        assertEquals("请选择开户银行", commit(binding));
        // Any bank will do here; picking one only moves the check on to the branch field.
        pickBank(binding, 0);
        assertEquals("请输入开户支行", commit(binding));
        // None of the refused commits posted anything to the user endpoint.
        assertTrue(posts("/api/user").isEmpty());
    }

    /** J-71: a bound card opens its audit result, from which the card can be bound again. */
    @Test
    public void j71BankCardAuditResult() {
        EditPersonalInformationActivity profile = profile(WANG);
        profile.findViewById(R.id.ll_bank_card_binding).performClick();
        BankCardAuditResultActivity result = open(BankCardAuditResultActivity.class);
        // This user's card is approved, so only the approved section is shown.
        assertEquals(View.VISIBLE, result.findViewById(R.id.ll_approved).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.ll_in_the_review).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.ll_audit_did_not_pass).getVisibility());
        result.findViewById(R.id.btn_rebinding).performClick();
        AppRule.waitForStart(BankCardBindingActivity.class);
        // Rebinding opens the binding screen and closes the result screen.
        assertTrue(result.isFinishing());
    }

    /** J-72: bills come 10 a page, newest first; scrolling to the end loads the next page. */
    @Test
    public void j72BrowseBillsPageByPage() {
        BillManagementActivity bills = bills(WANG);
        AppRule.waitFor(() -> bills(bills).size() == 10);
        RecyclerView list = bills.findViewById(R.id.recycler_view);
        // Scrolling to the last item triggers the next page's load.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRule.waitFor(() -> bills(bills).size() == 20);
        Request second = app.server().requests("/api/user/billing").get(1);
        assertEquals("2", second.param("page"));
        assertEquals("10", second.param("pageSize"));
        // With no payer picked the request carries payer_id 0.
        assertEquals("0", second.param("payer_id"));
        // Newest first puts a bill dated today at the top.
        assertEquals(LocalDate.now() + " 00:00:00", bills(bills).get(0).getApplication_date());
    }

    /** J-72: with no bills the empty state shows, and tapping it asks again. */
    @Test
    public void j72NoBillsOffersRetry() {
        BillManagementActivity bills = bills(LI);
        View empty = bills.findViewById(R.id.empty_layout);
        AppRule.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        empty.performClick();
        // Tapping the empty view sends a second bill request.
        AppRule.waitFor(() -> app.server().requests("/api/user/billing").size() == 2);
    }

    /** J-73: filtering by a payer and this year lists only that payer's bills of the year, on the next page too. */
    @Test
    public void j73FilterBillsByPayerAndYear() {
        BillManagementActivity bills = bills(WANG);
        AppRule.waitFor(() -> bills(bills).size() == 10);
        BillScreeningPopup popup = billFilter(bills);
        TextView payers = popup.getContentView().findViewById(R.id.nsPayerNameList);
        // The payer list is filled from the server; the test waits until it shows its default
        // entry before opening it.
        AppRule.waitFor(() -> payers.getText().toString().equals("全部"));
        payers.performClick();
        // Picking entry 2 makes the request below carry payer_id 2.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2);
        tile(popup, "本年").performClick();
        popup.getContentView().findViewById(R.id.btn_confirm).performClick();
        AppRule.waitFor(() -> bills(bills).size() == 10
                && bills(bills).stream().allMatch(bill -> bill.getPayer_name().equals("乙方广告有限公司")));
        RecyclerView list = bills.findViewById(R.id.recycler_view);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Payer 2 has 13 bills this year, so the second page adds only 3.
        AppRule.waitFor(() -> bills(bills).size() == 13);

        List<Request> requests = app.server().requests("/api/user/billing");
        Request filtered = requests.get(requests.size() - 1);
        assertEquals("2", filtered.param("payer_id"));
        int year = LocalDate.now().getYear();
        // The year preset sends the whole calendar year as a JSON object string.
        assertEquals("{\"start_date\":\"" + year + "-01-01\",\"end_date\":\"" + year + "-12-31\"}",
                filtered.param("application_date_range"));
        for (Billing.BillingModel bill : bills(bills)) assertEquals("乙方广告有限公司", bill.getPayer_name());
    }

    /** J-73 rules: the date tiles give today, Monday to Sunday, and the whole month, quarter and year. */
    @Test
    public void billDatePresets() throws Exception {
        BillManagementActivity bills = bills(WANG);
        BillScreeningPopup popup = billFilter(bills);
        LocalDate today = LocalDate.now();
        // The quarter's first month: for May, (5 − 1) / 3 * 3 + 1 = 4, so April 1, and the range
        // ends the day before July 1, on June 30.
        LocalDate quarter = today.withMonth((today.getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1);
        assertEquals(today + " " + today, range(popup, "今天"));
        assertEquals(today.withDayOfMonth(1) + " " + today.withDayOfMonth(today.lengthOfMonth()), range(popup, "本月"));
        assertEquals(quarter + " " + quarter.plusMonths(3).minusDays(1), range(popup, "本季"));
        assertEquals(today.withDayOfYear(1) + " " + today.withMonth(12).withDayOfMonth(31), range(popup, "本年"));
        // The week is checked by shape rather than by fixed dates: it starts on a Monday and ends
        // six days later.
        String[] week = range(popup, "本周").split(" ");
        assertEquals(DayOfWeek.MONDAY, LocalDate.parse(week[0]).getDayOfWeek());
        assertEquals(LocalDate.parse(week[0]).plusDays(6), LocalDate.parse(week[1]));
        tile(popup, "自定义").performClick();
        // Choosing the custom tile with no start date set is refused with a toast.
        assertEquals("请选择开始时间", ShadowToast.getTextOfLatestToast());
    }

    /** J-74: the report covers this year by default; a custom range shows that range's counts, ratios and hours. */
    @Test
    public void j74BusinessReport() {
        MainActivity main = personalCenter(WANG);
        main.findViewById(R.id.ll_business_report).performClick();
        BusinessReportActivity report = open(BusinessReportActivity.class);
        LocalDate today = LocalDate.now();
        // Before any filter the range runs from January 1 of this year to today.
        assertEquals("筛选时间段：" + today.withDayOfYear(1) + " 至 " + today, text(report, R.id.tv_screen_time));
        // The first report is shown (its spinner off) before the next is asked for, so it can't land last.
        SwipeRefreshLayout spinner = report.findViewById(R.id.swipe_refresh_layout);
        AppRule.waitFor(() -> app.server().requests("/api/user/finance").size() == 1 && !spinner.isRefreshing());

        report.findViewById(R.id.tv_tb_right).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tile(popup, "自定义").performClick();
        pickDate(popup, R.id.tv_start_date, "2024-02-29");
        pickDate(popup, R.id.tv_end_date, "2024-02-01");
        popup.getContentView().findViewById(R.id.btn_confirm).performClick();
        // A start after the end is refused and the popup stays open.
        assertEquals("开始时间不能大于结束时间", ShadowToast.getTextOfLatestToast());
        pickDate(popup, R.id.tv_start_date, "2024-02-01");
        pickDate(popup, R.id.tv_end_date, "2024-02-29");
        popup.getContentView().findViewById(R.id.btn_confirm).performClick();
        // With valid dates confirm closes the popup and the report asks for the new range.
        assertFalse(popup.isShowing());
        assertEquals("筛选时间段：2024-02-01 至 2024-02-29", text(report, R.id.tv_screen_time));
        // Waiting on both the second request and the total row keeps the test from reading the
        // first report's table.
        AppRule.waitFor(() -> app.server().requests("/api/user/finance").size() == 2
                && cells(report, R.id.tl_task_status_analysis, 5).equals("合计 2 1 1 4"));
        assertEquals("已完成 1 0 0 1", cells(report, R.id.tl_task_status_analysis, 1));
        // With 4 tasks in the range, 2 make 50.00% and 1 makes 25.00%.
        assertEquals("合计 50.00% 25.00% 25.00% 100.00%", cells(report, R.id.tl_task_status_ratio, 5));
        // The 3.00 hours come from task 8101's history, 09:00 to 12:00.
        assertEquals("任务执行时长\n（小时） 3.00 0.00 0.00 3.00", cells(report, R.id.tl_task_time_length, 1));
    }

    // ---- navigation as the user goes ----

    private MainActivity personalCenter(String mobile) {
        MainActivity main = app.login(mobile, AppRule.PASSWORD);
        main.findViewById(R.id.nav_item_personal_center).performClick();
        // The personal center's view appears only after its fragment is attached, so the test
        // waits for it before anyone clicks inside.
        AppRule.waitFor(() -> main.findViewById(R.id.tv_withdrawal) != null);
        return main;
    }

    /** The withdrawal screen with its settlements loaded. */
    private WithdrawalActivity withdrawal(MainActivity main) {
        main.findViewById(R.id.tv_withdrawal).performClick();
        WithdrawalActivity withdrawal = open(WithdrawalActivity.class);
        RecyclerView list = withdrawal.findViewById(R.id.rv_settlement);
        // WANG has two settlements; rows are not tapped before both are loaded.
        AppRule.waitFor(() -> ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size() == 2);
        return withdrawal;
    }

    private EditPersonalInformationActivity profile(String mobile) {
        personalCenter(mobile).findViewById(R.id.rl_personal_information).performClick();
        return open(EditPersonalInformationActivity.class);
    }

    private BillManagementActivity bills(String mobile) {
        personalCenter(mobile).findViewById(R.id.tv_bill_management).performClick();
        return open(BillManagementActivity.class);
    }

    /** The binding screen once its bank list has arrived. */
    private BankCardBindingActivity binding(Intent intent) {
        BankCardBindingActivity binding = Robolectric.buildActivity(BankCardBindingActivity.class, intent).setup().get();
        // Waits until the bank list has been requested and the latest dialog exists and is no
        // longer showing, so pickBank finds the names.
        AppRule.waitFor(() -> !app.server().requests("/api/user/banks").isEmpty()
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return binding;
    }

    private static BillScreeningPopup billFilter(BillManagementActivity bills) {
        bills.findViewById(R.id.tv_tb_right).performClick();
        // The filter opens as the application's latest popup, which is cast to its own class.
        return (BillScreeningPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the bank picker, turns its wheel to the position and confirms; returns the names it showed. */
    private static String[] pickBank(BankCardBindingActivity binding, int position) {
        binding.findViewById(R.id.tv_bank_name).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The wheel is the only NumberPicker in the dialog, so the first one found is it.
        NumberPicker wheel = find(picker.getWindow().getDecorView(), NumberPicker.class, null);
        String[] names = wheel.getDisplayedValues();
        // The value is set directly instead of scrolling, then the confirm text view is tapped.
        wheel.setValue(position);
        find(picker.getWindow().getDecorView(), TextView.class, "确定").performClick();
        return names;
    }

    /** Taps a date field of the report filter and picks the date, as DateSelectActivity hands it back. */
    private static void pickDate(PopupWindow popup, int field, String date) {
        popup.getContentView().findViewById(field).performClick();
        // The date screen is awaited but never built; the event alone carries the date back, so
        // the popup must be listening when it is posted.
        AppRule.waitForStart(DateSelectActivity.class);
        EventBus.getDefault().post(new DateEvent(date));
    }

    private static String range(BillScreeningPopup popup, String tile) throws Exception {
        tile(popup, tile).performClick();
        // Reads the preset's dates straight from the popup's filter parameters, without a request
        // to the server.
        JSONObject params = popup.getFilterParams();
        return params.getString("start_date") + " " + params.getString("end_date");
    }

    private List<Request> posts(String path) {
        List<Request> posts = app.server().requests(path);
        // Keeps only POSTs, so GET requests the screens send to the same path are not counted.
        posts.removeIf(request -> !request.method().equals("POST"));
        return posts;
    }

    // ---- reading the screens ----

    private static <T extends Activity> T open(Class<T> activity) {
        // setup runs create, start and resume on the activity built from the started intent.
        return Robolectric.buildActivity(activity, AppRule.waitForStart(activity)).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static List<Billing.BillingModel> bills(BillManagementActivity bills) {
        RecyclerView list = bills.findViewById(R.id.recycler_view);
        // The adapter's live data list, so the waits that poll it see pages as they arrive.
        return ((BaseQuickAdapter<Billing.BillingModel, ?>) list.getAdapter()).getData();
    }

    /** The laid-out row view at an adapter position of the list. */
    private static View row(Activity activity, int list, int position) {
        RecyclerView view = activity.findViewById(list);
        // A holder exists only once its row is laid out, so this polls before returning it.
        AppRule.waitFor(() -> view.findViewHolderForAdapterPosition(position) != null);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View tile(PopupWindow popup, String name) {
        View tiles = popup.getContentView().findViewById(R.id.recycler_view_time);
        // The tiles are filled asynchronously, so the one with the name is awaited.
        AppRule.waitFor(() -> find(tiles, TextView.class, name) != null);
        return find(tiles, TextView.class, name);
    }

    /** The texts of a report table's row, space separated. */
    private static String cells(Activity activity, int table, int row) {
        TableLayout layout = activity.findViewById(table);
        // Returns an empty string while the table is not yet built, so waits that poll a row can
        // keep trying instead of failing.
        if (layout.getChildCount() <= row) return "";
        TableRow cells = (TableRow) layout.getChildAt(row);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < cells.getChildCount(); i++) {
            // Cells are joined with single spaces; a cell holding a line break keeps it, as the
            // time-length row shows.
            out.append(i == 0 ? "" : " ").append(text(cells.getChildAt(i)));
        }
        return out.toString();
    }

    private static String commit(BankCardBindingActivity binding) {
        // Returns the toast the tap raised; if the tap raises none, this is still the previous
        // toast.
        binding.findViewById(R.id.btn_commit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        // The cast assumes a TextView; other view types throw.
        return ((TextView) view).getText().toString();
    }

    /** The first view of the type (with the text, unless null) in the tree. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // A null text matches any view of the type; otherwise the text must match exactly.
        if (type.isInstance(root) && (text == null || text.equals(text(root)))) return type.cast(root);
        if (root instanceof ViewGroup) {
            // Depth first, in child order, so the first match in layout order wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
