// Part of the stand-in for the app's server: tasks (/api/task…) and repair orders (/api/fix…): the lists with
// their filters, location choices, calendar marks, staff, assignment and grabbing, status changes, uploads and
// rejected counts.
package standin.appserver;

import static standin.appserver.AppServer.fail;
import static standin.appserver.AppServer.num;
import static standin.appserver.AppServer.ok;
import static standin.appserver.AppServer.reply;
import static standin.appserver.AppServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class Tasks {

    private final AppServer s;

    Tasks(AppServer server) {
        s = server;
    }

    void register() {
        for (boolean fix : new boolean[]{false, true}) {
            String path = fix ? "/api/fix" : "/api/task";
            s.route("GET", path, true, r -> list(r, fix));
            s.route("GET", path + "/location", true, r -> locations(r, fix));
            s.route("GET", fix ? "/api/fix/calendar" : "/api/calendar", true, r -> calendar(r, fix));
            s.route("POST", path + "/assign", true, r -> assign(r, fix));
            s.route("GET", path + "/state", true, r -> changeState(r, fix));
            s.route("POST", path + "/state", true, r -> changeState(r, fix));
            s.route("POST", path + "/upload", true, r -> upload(r, fix));
            s.route("GET", fix ? "/api/user/reject/fix/count" : "/api/user/reject/count", true, r -> rejectCount(r, fix));
        }
        s.route("GET", "/api/servant", true, this::servants);
    }

    /**
     * The rows a user sees in a list of the type (1 all, 2 Assign, 3 Random, 4 Rush; 5 Random and 6 Rush in
     * the hall): the hall shows unassigned hall tasks, reviewers and repair supervisors see every row, the
     * others their own.
     */
    private List<JsonObject> visible(Request r, boolean fix, int type) {
        String me = str(r.user, "user_id");
        int role = num(r.user, "role");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject task : fix ? s.fixes : s.tasks) {
            String kind = str(task, "task_type");
            boolean seen = type == 5 || type == 6 ? num(task, "status") == 1 && str(task, "servant_id").isEmpty()
                    : role == 4 || role == 95 || me.equals(str(task, "servant_id"));
            boolean typed = type == 2 ? kind.equals("Assign") : type == 3 || type == 5 ? kind.equals("Random")
                    : type == 4 || type == 6 ? kind.equals("Rush") : true;
            if (seen && typed) out.add(task);
        }
        return out;
    }

    private JsonObject list(Request r, boolean fix) {
        if (r.param("slot_id") != null) {
            List<JsonObject> rows = new ArrayList<>();
            JsonObject task = AppServer.find(fix ? s.fixes : s.tasks, r.intParam("slot_id", -1));
            if (task != null) rows.add(task);
            return reply(1, "", AppServer.page(rows, r));
        }
        List<JsonObject> rows = new ArrayList<>();
        JsonObject area = AppServer.json(r.param("area"));
        JsonObject range = AppServer.json(r.param("range"));
        JsonObject takeRange = AppServer.json(r.param("take_range"));
        JsonObject price = AppServer.json(r.param("price"));
        for (JsonObject task : visible(r, fix, r.intParam("type", 1))) {
            if (r.param("status") != null && num(task, "status") != r.intParam("status", -1)) continue;
            if (area != null && distance(area, task) > number(str(area, "radius"))) continue;
            if (range != null && !overlaps(task, AppServer.day(str(range, "start_date")), AppServer.day(str(range, "end_date")))) continue;
            if (takeRange != null && !overlaps(task, AppServer.day(str(takeRange, "take_start")), AppServer.day(str(takeRange, "take_end")))) continue;
            if (price != null && !between(str(task, "price"), str(price, "min"), str(price, "max"))) continue;
            if (r.param("task_search") != null && !str(task, "slot_no").contains(r.param("task_search"))) continue;
            if (!locatedAt(task, r)) continue;
            rows.add(task);
        }
        if (r.intParam("order_by", 1) == 2) {
            rows.sort((a, b) -> Double.compare(number(str(b, "price")), number(str(a, "price"))));
        }
        return reply(1, "", AppServer.page(rows, r));
    }

    /** {locate_1, locate_2, locate_3}: the distinct landmarks, addresses and point positions of the rows. */
    private JsonObject locations(Request r, boolean fix) {
        JsonObject data = new JsonObject();
        for (String key : new String[]{"locate_1", "locate_2", "locate_3"}) {
            Set<String> values = new LinkedHashSet<>();
            for (JsonObject task : visible(r, fix, r.intParam("type", 1))) {
                if (!str(task, key).isEmpty()) values.add(str(task, key));
            }
            JsonArray array = new JsonArray();
            for (String value : values) array.add(value);
            data.add(key, array);
        }
        return reply(1, "", data);
    }

    /** {"y-M-d": "n"}: the number of the user's to-execute rows whose take window covers each day of the month. */
    private JsonObject calendar(Request r, boolean fix) {
        JsonObject data = new JsonObject();
        LocalDate first = LocalDate.of(r.intParam("year", 2000), r.intParam("month", 1), 1);
        String kind = r.param("task_type") == null ? "" : r.param("task_type");
        for (LocalDate day = first; day.getMonth() == first.getMonth(); day = day.plusDays(1)) {
            int count = 0;
            for (JsonObject task : visible(r, fix, 1)) {
                if (num(task, "status") == 7 && (kind.isEmpty() || kind.equals(str(task, "task_type")))
                        && overlaps(task, day, day)) count++;
            }
            if (count > 0) data.addProperty(day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth(), String.valueOf(count));
        }
        return reply(1, "", data);
    }

    private JsonObject servants(Request r) {
        List<String> types = Arrays.asList("Manager", "Normal", "FixManager", "Fix");
        int[] roles = {5, 6, 95, 96};
        int index = types.indexOf(r.param("type"));
        JsonArray list = new JsonArray();
        for (JsonObject user : s.users) {
            if (index < 0 || num(user, "role") != roles[index]) continue;
            JsonObject servant = new JsonObject();
            servant.add("key", user.get("user_id"));
            servant.add("name", user.get("name"));
            servant.add("mobile", user.get("mobile"));
            servant.add("region_names", user.has("region_names") ? user.get("region_names") : new JsonArray());
            list.add(servant);
        }
        return reply(1, "", list);
    }

    /** Gives a row to a staff member (or, from the hall, to the user who grabs it): it becomes to-execute. */
    private JsonObject assign(Request r, boolean fix) {
        JsonObject task = AppServer.find(fix ? s.fixes : s.tasks, r.intParam("slot_id", -1));
        JsonObject servant = s.userById(r.param("servant_id"));
        if (task == null) return fail("任务不存在");
        if (servant == null) return fail("人员不存在");
        int status = num(task, "status");
        if (status != 1 && status != 2 && status != 7) return fail("任务当前状态不能分配");
        boolean grab = servant == r.user;
        if (grab && (status != 1 || !str(task, "servant_id").isEmpty())) return fail("任务已被领取");
        task.add("servant_id", servant.get("user_id"));
        task.add("servant_name", servant.get("name"));
        if (fix && r.param("take_end") != null) task.addProperty("take_end", r.param("take_end") + " 23:59:59");
        AppServer.moveTo(task, 7, grab ? "领取任务" : "分配给" + str(servant, "name"));
        return ok(grab ? "领取成功" : "分配成功");
    }

    /**
     * An operation on a row: 2 give up, 3 uploaded, 4 pass, 5 reject (with reason), 6 draft saved, 7 withdraw
     * to re-shoot (drops the uploaded media). Reviews are for reviewers (fix: repair supervisors), the rest for
     * the row's staff member (withdrawing a repair also for repair supervisors).
     */
    private JsonObject changeState(Request r, boolean fix) {
        JsonObject task = AppServer.find(fix ? s.fixes : s.tasks, r.intParam("slot_id", -1));
        if (task == null) return fail("任务不存在");
        int op = r.intParam("status", -1);
        int status = num(task, "status");
        String reason = r.param("reason") == null ? "" : r.param("reason");
        boolean review = op == 4 || op == 5;
        boolean supervisor = fix && op == 7 && num(r.user, "role") == 95;
        if (review ? num(r.user, "role") != (fix ? 95 : 4) : !supervisor && !str(task, "servant_id").equals(str(r.user, "user_id"))) {
            return fail("无权操作该任务");
        }
        int[][] rules = {{2, 10, 2, 3, 6, 7}, {3, 4, 3, 4, 6, 7}, {4, 5, 4}, {5, 6, 4}, {6, 3, 3, 7}, {7, 7, 4}};
        for (int[] rule : rules) {
            if (rule[0] != op) continue;
            boolean allowed = false;
            for (int i = 2; i < rule.length; i++) allowed |= rule[i] == status;
            if (!allowed) return fail("任务状态已变更，请刷新");
            if (op == 5 && reason.isEmpty()) return fail("请填写驳回原因");
            if (op == 7) task.add("pdt_spl_images", new JsonArray());
            if (rule[1] != status) AppServer.moveTo(task, rule[1], reason.isEmpty() ? AppServer.STATUS_NAMES[rule[1]] : reason);
            if (op == 4) s.money.settle(task);
            JsonObject data = new JsonObject();
            data.add("slot_id", task.get("id"));
            data.add("slot_no", task.get("slot_no"));
            return reply(1, "操作成功", data);
        }
        return fail("不支持的操作");
    }

    /** Stores the media sent for a row as its uploaded content (one timeline of today) and marks it uploaded. */
    private JsonObject upload(Request r, boolean fix) {
        JsonObject task = AppServer.find(fix ? s.fixes : s.tasks, r.intParam("slot_id", -1));
        if (task == null) return fail("任务不存在");
        if (!str(task, "servant_id").equals(str(r.user, "user_id"))) return fail("无权上传该任务");
        int status = num(task, "status");
        if (status != 3 && status != 6 && status != 7) return fail("任务状态已变更，请刷新");
        List<File> files = r.files("file");
        if (files.isEmpty()) return fail("请上传拍摄内容");
        JsonArray infos = new JsonArray();
        for (File file : files) {
            String url = s.base + "/files/" + file.getName();
            String name = file.getName().toLowerCase();
            JsonObject info = new JsonObject();
            if (name.endsWith(".mp4") || name.endsWith(".3gp")) {
                info.addProperty("video_url", url);
            } else if (name.endsWith(".mp3") || name.endsWith(".amr") || name.endsWith(".aac") || name.endsWith(".m4a")) {
                info.addProperty("sound_url", url);
            } else {
                info.addProperty("original_url", url);
                info.addProperty("thumbnail_url", url);
            }
            info.addProperty("is_key_info", 0);
            infos.add(info);
        }
        JsonObject timeline = new JsonObject();
        timeline.addProperty("timeline", AppServer.now().substring(0, 10));
        timeline.add("time_info", infos);
        JsonArray content = new JsonArray();
        content.add(timeline);
        task.add("pdt_spl_images", content);
        if (fix) task.addProperty("fix_result", r.intParam("fix_result", 0));
        AppServer.moveTo(task, 4, "上传" + files.size() + "个文件");
        return reply(1, "上传成功", new JsonArray());
    }

    /** {count: {Total, Assign, Rush, Random}}: the user's rejected rows. */
    private JsonObject rejectCount(Request r, boolean fix) {
        JsonObject count = new JsonObject();
        for (String kind : new String[]{"Total", "Assign", "Rush", "Random"}) count.addProperty(kind, 0);
        for (JsonObject task : visible(r, fix, 1)) {
            if (num(task, "status") != 6) continue;
            count.addProperty("Total", num(count, "Total") + 1);
            if (count.has(str(task, "task_type"))) count.addProperty(str(task, "task_type"), num(count, str(task, "task_type")) + 1);
        }
        JsonObject data = new JsonObject();
        data.add("count", count);
        return reply(1, "", data);
    }

    /** True when the row's take window overlaps [from, to] (a null end is open). */
    private static boolean overlaps(JsonObject task, LocalDate from, LocalDate to) {
        LocalDate start = AppServer.day(str(task, "take_start"));
        LocalDate end = AppServer.day(str(task, "take_end"));
        return (to == null || start == null || !start.isAfter(to)) && (from == null || end == null || !end.isBefore(from));
    }

    private static boolean between(String price, String min, String max) {
        double value = number(price);
        return (min.isEmpty() || value >= number(min)) && (max.isEmpty() || value <= number(max));
    }

    private static boolean locatedAt(JsonObject task, Request r) {
        for (String key : new String[]{"locate_1", "locate_2", "locate_3"}) {
            if (r.param(key) != null && !r.param(key).equals(str(task, key))) return false;
        }
        return true;
    }

    /** Metres between the area's centre and the row (haversine). */
    private static double distance(JsonObject area, JsonObject task) {
        double lat1 = Math.toRadians(number(str(area, "latitude")));
        double lat2 = Math.toRadians(number(str(task, "latitude")));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(number(str(task, "longitude")) - number(str(area, "longitude")));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
