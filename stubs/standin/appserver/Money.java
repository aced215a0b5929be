// Part of the stand-in for the app's server: money. Approved tasks are added to their staff member's settlement
// of the month (per payer); the balance derives from the settlements (0 withdrawable, 1 being cashed, 2 cashed);
// a withdrawal moves settlements to being cashed, settles their tasks and adds bills; the business report counts
// the user's tasks and settlements in a date range.
package standin.appserver;

import static standin.appserver.AppServer.fail;
import static standin.appserver.AppServer.num;
import static standin.appserver.AppServer.ok;
import static standin.appserver.AppServer.reply;
import static standin.appserver.AppServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

class Money {

    private static final String[] GROUPS = {"assign", "rush", "random", "subtotal"};
    private static final String[] COUNTS = {"total", "complete", "inprogress", "discard", "incomplete"};

    private final AppServer s;

    Money(AppServer server) {
        s = server;
    }

    void register() {
        s.route("GET", "/api/user/amount", true, this::amount);
        s.route("GET", "/api/task/settlement", true, r -> reply(1, "", AppServer.page(mine(r, s.settlements, 0), r)));
        s.route("GET", "/api/task/settlement/{id}", true, this::settlementTasks);
        s.route("POST", "/api/task/settlement", true, this::withdraw);
        s.route("GET", "/api/user/billing", true, this::billing);
        s.route("GET", "/api/user/payerlist", true, r -> reply(1, "", s.seed.get("payers")));
        s.route("GET", "/api/user/finance", true, this::finance);
    }

    /** Adds an approved task to its staff member's open settlement of this month with the task's payer. */
    void settle(JsonObject task) {
        JsonObject user = s.userById(str(task, "servant_id"));
        if (user == null) return;
        JsonObject payer = payer(num(task, "payer_id"));
        String month = AppServer.now().substring(0, 7);
        JsonObject row = null;
        int id = 0;
        for (JsonObject settlement : s.settlements) {
            id = Math.max(id, num(settlement, "id"));
            if (num(settlement, "servant") == num(user, "user_id") && num(settlement, "status") == 0
                    && num(settlement, "payer_id") == num(payer, "id") && str(settlement, "settlement_month").equals(month)) {
                row = settlement;
            }
        }
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", id + 1);
            row.addProperty("serial", "JS" + month.replace("-", "") + (id + 1));
            row.addProperty("create_at", AppServer.now());
            row.addProperty("real_fee", "0");
            row.addProperty("status", 0);
            row.addProperty("settlement_month", month);
            row.addProperty("servant", num(user, "user_id"));
            row.addProperty("task_count", 0);
            row.add("user_name", user.get("name"));
            row.add("account", user.get("account"));
            row.add("mobile", user.get("mobile"));
            row.add("payer_id", payer.get("id"));
            row.add("payer_name", payer.get("company"));
            row.add("company_name", payer.get("company"));
            row.addProperty("close_receipt", "");
            s.settlements.add(row);
        }
        String fee = decimal(str(row, "real_fee")).add(decimal(str(task, "price"))).toPlainString();
        row.addProperty("fee", fee);
        row.addProperty("real_fee", fee);
        row.addProperty("task_count", num(row, "task_count") + 1);
        task.add("settlement_id", row.get("id"));
    }

    private JsonObject amount(Request r) {
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (JsonObject settlement : mine(r, s.settlements, -1)) {
            int status = Math.min(2, num(settlement, "status"));
            sums[status] = sums[status].add(decimal(str(settlement, "real_fee")));
        }
        JsonObject data = new JsonObject();
        data.add("close_time", s.seed.get("close_time"));
        data.addProperty("amount", sums[0].add(sums[1]).doubleValue());
        data.addProperty("usable_amount", sums[0].doubleValue());
        data.addProperty("cashing_amount", sums[1].doubleValue());
        data.addProperty("cashed_amount", sums[2].doubleValue());
        return reply(1, "", data);
    }

    /** The tasks and repair orders of one of the user's settlements; total is the whole count. */
    private JsonObject settlementTasks(Request r) {
        int id = Integer.parseInt(r.path().substring(r.path().lastIndexOf('/') + 1));
        JsonObject settlement = AppServer.find(mine(r, s.settlements, -1), id);
        if (settlement == null) return fail("结算单不存在");
        JsonArray list = new JsonArray();
        for (JsonObject task : s.all()) {
            if (num(task, "settlement_id") == id) list.add(task);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", list.size());
        data.add("list", list);
        return reply(1, "", data);
    }

    private JsonObject withdraw(Request r) {
        String account = r.param("cash_account");
        if (account == null || account.isEmpty()) return fail("请选择提现账户");
        List<JsonObject> chosen = new ArrayList<>();
        for (String id : (r.param("id") == null ? "" : r.param("id")).split(",")) {
            if (id.trim().isEmpty()) continue;
            JsonObject settlement = AppServer.find(mine(r, s.settlements, 0), Integer.parseInt(id.trim()));
            if (settlement == null) return fail("结算单不可提现");
            chosen.add(settlement);
        }
        if (chosen.isEmpty()) return fail("请选择结算单");
        for (JsonObject settlement : chosen) {
            settlement.addProperty("status", 1);
            JsonObject bill = new JsonObject();
            bill.addProperty("id", s.bills.size() + 1);
            for (String key : new String[]{"servant", "payer_id", "payer_name", "settlement_month", "close_receipt"}) {
                bill.add(key, settlement.get(key));
            }
            bill.addProperty("real_fee", decimal(str(settlement, "real_fee")).doubleValue());
            bill.addProperty("status", "提现中");
            bill.addProperty("application_date", AppServer.now());
            bill.addProperty("cash_type", r.intParam("cash_type", 0));
            bill.addProperty("cash_account", account);
            s.bills.add(bill);
            for (JsonObject task : s.all()) {
                if (num(task, "settlement_id") == num(settlement, "id") && num(task, "status") == 5) {
                    AppServer.moveTo(task, 0, "已结算");
                }
            }
        }
        return ok("提现申请已提交");
    }

    private JsonObject billing(Request r) {
        int payer = r.intParam("payer_id", 0);
        JsonObject range = AppServer.json(r.param("application_date_range"));
        LocalDate from = range == null ? null : AppServer.day(str(range, "start_date"));
        LocalDate to = range == null ? null : AppServer.day(str(range, "end_date"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject bill : mine(r, s.bills, -1)) {
            LocalDate date = AppServer.day(str(bill, "application_date"));
            if ((payer == 0 || num(bill, "payer_id") == payer) && within(date, from, to)) rows.add(bill);
        }
        rows.sort((a, b) -> str(b, "application_date").compareTo(str(a, "application_date")));
        return reply(1, "", AppServer.page(rows, r));
    }

    /** Counts, ratios (%) and hours of the user's tasks taken in the range, and the income of its settlements. */
    private JsonObject finance(Request r) {
        JsonObject range = AppServer.json(r.param("range"));
        LocalDate from = range == null ? null : AppServer.day(str(range, "start_date"));
        LocalDate to = range == null ? null : AppServer.day(str(range, "end_date"));
        double[][] counts = new double[4][5];
        double[][] hours = new double[4][2];
        for (JsonObject task : s.tasks) {
            if (!str(task, "servant_id").equals(str(r.user, "user_id"))
                    || !within(AppServer.day(str(task, "take_start")), from, to)) continue;
            int group = Math.max(0, java.util.Arrays.asList("Assign", "Rush", "Random").indexOf(str(task, "task_type")));
            int status = num(task, "status");
            int kind = status == 0 || status == 5 ? 1 : status == 8 || status == 10 ? 3 : status == 9 ? 4 : 2;
            double taken = takeHours(task);
            for (int g : new int[]{group, 3}) {
                counts[g][0]++;
                counts[g][kind]++;
                if (taken >= 0) {
                    hours[g][0] += taken;
                    hours[g][1]++;
                }
            }
        }
        JsonObject task = new JsonObject();
        JsonObject statusRatio = new JsonObject();
        JsonObject typeRatio = new JsonObject();
        JsonObject takeTime = new JsonObject();
        for (int g = 0; g < 4; g++) {
            JsonObject count = new JsonObject();
            JsonObject ofStatus = new JsonObject();
            JsonObject ofType = new JsonObject();
            for (int k = 0; k < 5; k++) {
                count.addProperty(COUNTS[k], counts[g][k]);
                ofStatus.addProperty(COUNTS[k], percent(counts[g][k], counts[g][0]));
                ofType.addProperty(COUNTS[k], percent(counts[g][k], counts[3][k]));
            }
            task.add(GROUPS[g], count);
            statusRatio.add(GROUPS[g], ofStatus);
            typeRatio.add(GROUPS[g], ofType);
            JsonObject time = new JsonObject();
            time.addProperty("task_time_length", hours[g][0]);
            time.addProperty("avg_task_time_length", hours[g][1] == 0 ? 0 : hours[g][0] / hours[g][1]);
            takeTime.add(GROUPS[g], time);
        }
        LocalDate today = LocalDate.now();
        BigDecimal[] income = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        LocalDate[] since = {from, today, today.minusDays(today.getDayOfWeek().getValue() - 1), today.withDayOfMonth(1)};
        for (JsonObject settlement : mine(r, s.settlements, -1)) {
            LocalDate created = AppServer.day(str(settlement, "create_at"));
            for (int i = 0; i < 4; i++) {
                if (within(created, since[i], i == 0 ? to : today)) income[i] = income[i].add(decimal(str(settlement, "real_fee")));
            }
        }
        JsonObject total = new JsonObject();
        total.addProperty("income", income[0].doubleValue());
        total.addProperty("today_income", income[1].doubleValue());
        total.addProperty("this_week_income", income[2].doubleValue());
        total.addProperty("this_month_income", income[3].doubleValue());
        JsonObject data = new JsonObject();
        data.add("total", total);
        data.add("task", task);
        data.add("task_status_ratio", statusRatio);
        data.add("task_type_ratio", typeRatio);
        data.add("take_time", takeTime);
        return reply(1, "", data);
    }

    /** Hours from taking the task (待执行) to its last upload (已上传), or -1. */
    private static double takeHours(JsonObject task) {
        LocalDateTime taken = null;
        LocalDateTime uploaded = null;
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        for (JsonElement element : task.getAsJsonArray("status_change_history")) {
            JsonObject entry = element.getAsJsonObject();
            LocalDateTime time = LocalDateTime.parse(str(entry, "dateline"), format);
            if (taken == null && str(entry, "status_text").equals("待执行")) taken = time;
            if (str(entry, "status_text").equals("已上传")) uploaded = time;
        }
        return taken == null || uploaded == null ? -1 : Duration.between(taken, uploaded).toMinutes() / 60.0;
    }

    /** The user's rows (settlements or bills, owned through "servant"), of one status or of all (-1). */
    private static List<JsonObject> mine(Request r, List<JsonObject> rows, int status) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows) {
            if (num(row, "servant") == num(r.user, "user_id") && (status < 0 || num(row, "status") == status)) out.add(row);
        }
        return out;
    }

    private JsonObject payer(int id) {
        JsonObject first = null;
        for (JsonElement element : s.seed.getAsJsonArray("payers")) {
            if (first == null) first = element.getAsJsonObject();
            if (num(element.getAsJsonObject(), "id") == id) return element.getAsJsonObject();
        }
        return first;
    }

    private static boolean within(LocalDate date, LocalDate from, LocalDate to) {
        return date != null && (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to));
    }

    private static double percent(double part, double whole) {
        return whole == 0 ? 0 : part * 100 / whole;
    }

    private static BigDecimal decimal(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }
}
