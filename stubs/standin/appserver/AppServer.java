// Stand-in for the app's server (Constants.MAIN_ENGINE), which can't be had here: a loopback HTTP server
// that answers every endpoint the app calls in the AMBaseDto envelope {code, msg, data}, from in-memory state
// seeded from JSON: users with their passwords and tokens, SMS codes per phone, tasks and repair orders with
// their status history and uploaded media (files kept in a temp dir and served under /files/), settlements,
// bills, messages, the documents and web pages loaded directly (Pages), and every request received (for
// inspection).
package standin.appserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppServer {

    interface Api {
        JsonObject call(Request request) throws Exception;
    }

    static final Gson GSON = new Gson();
    static final String[] STATUS_NAMES = {"完成", "待分配", "已分配", "执行中", "已上传", "审核通过", "被驳回", "待执行",
            "放弃整改", "已过期", "已放弃"};

    final JsonObject seed;
    final List<JsonObject> users = new ArrayList<>();
    final List<JsonObject> tasks = new ArrayList<>();
    final List<JsonObject> fixes = new ArrayList<>();
    final List<JsonObject> settlements = new ArrayList<>();
    final List<JsonObject> bills = new ArrayList<>();
    final List<JsonObject> messages = new ArrayList<>();
    /** token -> user_id, issued at login. */
    final Map<String, String> tokens = new HashMap<>();
    /** mobile -> the last SMS code sent to it. */
    final Map<String, String> smsCodes = new HashMap<>();
    final List<Request> received = new ArrayList<>();
    final Random random = new Random();
    final File filesDir;
    final String base;
    final Money money;

    private final Map<String, Api> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private AppServer(int port, String seedJson) throws IOException {
        seed = new JsonParser().parse(seedJson).getAsJsonObject();
        addAll(users, "users");
        addAll(tasks, "tasks");
        addAll(fixes, "fixes");
        addAll(settlements, "settlements");
        addAll(bills, "bills");
        addAll(messages, "messages");
        for (JsonObject user : users) {
            for (String key : new String[]{"bank_cards", "id_cards", "authorizes"}) {
                if (!user.has(key)) user.add(key, new JsonArray());
            }
        }
        for (JsonObject task : all()) {
            for (String key : new String[]{"pdt_sample_images", "pdt_spl_images", "status_change_history"}) {
                if (!task.has(key)) task.add(key, new JsonArray());
            }
        }
        filesDir = Files.createTempDirectory("appserver").toFile();
        base = "http://127.0.0.1:" + port;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        new Accounts(this).register();
        new Tasks(this).register();
        money = new Money(this);
        money.register();
        new Pages(this).register(http);
    }

    /** Starts the server on 127.0.0.1:port with the given seed (see src/test/resources/seed.json). */
    public static AppServer start(int port, String seedJson) throws IOException {
        AppServer server = new AppServer(port, seedJson);
        server.http.start();
        return server;
    }

    /** Usage: AppServer port seed.json; runs until killed. */
    public static void main(String[] args) throws Exception {
        String seed = new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8);
        start(Integer.parseInt(args[0]), seed);
        System.out.println("App server on http://127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        File[] files = filesDir.listFiles();
        if (files != null) for (File file : files) file.delete();
        filesDir.delete();
    }

    // ---- inspection, for tests ----

    /** The last SMS code sent to the phone, or null. */
    public synchronized String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** Ends every login session: later calls with those tokens get code 402. */
    public synchronized void expireSessions() {
        tokens.clear();
    }

    /** A copy of the first account on the phone (with its password), or null. */
    public synchronized JsonObject user(String mobile) {
        for (JsonObject user : users) {
            if (mobile.equals(str(user, "mobile"))) return user.deepCopy();
        }
        return null;
    }

    /** A copy of the task or repair order with that id, or null. */
    public synchronized JsonObject task(int id) {
        JsonObject task = find(all(), id);
        return task == null ? null : task.deepCopy();
    }

    /** The requests received on a path (e.g. "/api/task/upload", "/api/err"), oldest first. */
    public synchronized List<Request> requests(String path) {
        List<Request> out = new ArrayList<>();
        for (Request request : received) {
            if (request.path().equals(path)) out.add(request);
        }
        return out;
    }

    // ---- routing ----

    void route(String method, String path, boolean auth, Api api) {
        routes.put(method + " " + path, api);
        if (!auth) open.add(method + " " + path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String key = exchange.getRequestMethod() + " " + path;
            if (key.startsWith("GET /api/task/settlement/")) key = "GET /api/task/settlement/{id}";
            File file = path.startsWith("/files/") ? new File(filesDir, path.substring(7)) : null;
            if (file != null && file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
                return;
            }
            Api api = routes.get(key);
            if (api == null) {
                send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Request request = new Request(exchange, filesDir);
            JsonObject reply;
            synchronized (this) {
                received.add(request);
                request.user = userById(tokens.get(request.header("auth-token")));
                reply = request.user == null && !open.contains(key) ? reply(402, "用户信息过期", null) : api.call(request);
            }
            for (Map.Entry<String, String> header : request.replyHeaders.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- shared helpers ----

    static JsonObject reply(int code, String msg, Object data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        if (data != null) reply.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        return reply;
    }

    static JsonObject ok(String msg) {
        return reply(1, msg, new JsonObject());
    }

    static JsonObject fail(String msg) {
        return reply(0, msg, null);
    }

    /** {total, list} of the page asked for (page from 1, pageSize rows). */
    static JsonObject page(List<JsonObject> rows, Request request) {
        int size = Math.max(1, request.intParam("pageSize", rows.size()));
        int from = Math.max(0, (request.intParam("page", 1) - 1) * size);
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(rows.size(), from + size); i++) list.add(rows.get(i));
        JsonObject page = new JsonObject();
        page.addProperty("total", rows.size());
        page.add("list", list);
        return page;
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static int num(JsonObject object, String key) {
        String value = str(object, key);
        return value.isEmpty() ? 0 : (int) Double.parseDouble(value);
    }

    /** The JSON object in a param, or null when absent or not an object. */
    static JsonObject json(String text) {
        try {
            JsonElement value = new JsonParser().parse(text);
            return value.isJsonObject() ? value.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The date of "y-M-d[ H:m:s]" text, or null. */
    static LocalDate day(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String[] parts = text.trim().split(" ")[0].split("-");
        try {
            return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    List<JsonObject> all() {
        List<JsonObject> all = new ArrayList<>(tasks);
        all.addAll(fixes);
        return all;
    }

    static JsonObject find(List<JsonObject> rows, int id) {
        for (JsonObject row : rows) {
            if (num(row, "id") == id) return row;
        }
        return null;
    }

    JsonObject userById(String id) {
        for (JsonObject user : users) {
            if (id != null && id.equals(str(user, "user_id"))) return user;
        }
        return null;
    }

    List<JsonObject> usersByMobile(String mobile) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject user : users) {
            if (mobile != null && mobile.equals(str(user, "mobile"))) out.add(user);
        }
        return out;
    }

    /** True when code is the one last sent to the phone. */
    boolean smsMatches(String mobile, String code) {
        return code != null && mobile != null && code.equals(smsCodes.get(mobile));
    }

    /** Appends a status change to the task's history and sets the status. */
    static void moveTo(JsonObject task, int status, String description) {
        task.addProperty("status", status);
        JsonObject entry = new JsonObject();
        entry.addProperty("dateline", now());
        entry.addProperty("status_text", STATUS_NAMES[status]);
        entry.addProperty("description", description);
        task.getAsJsonArray("status_change_history").add(entry);
    }

    private void addAll(List<JsonObject> into, String key) {
        if (!seed.has(key)) return;
        for (JsonElement element : seed.getAsJsonArray(key)) into.add(element.getAsJsonObject());
    }
}
