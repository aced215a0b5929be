// Part of the stand-in for the app's server: accounts (SMS codes, registration, login with tokens, password
// reset, profile edits, exclusive certifications), messages, and the small lookups (banks, contacts, version,
// feedback, error reports), and the release APK of a seeded version.
package standin.appserver;

import static standin.appserver.AppServer.fail;
import static standin.appserver.AppServer.ok;
import static standin.appserver.AppServer.reply;
import static standin.appserver.AppServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

class Accounts {

    private final AppServer s;

    Accounts(AppServer server) {
        s = server;
    }

    void register() throws IOException {
        publishRelease();
        s.route("GET", "/api/sms/verify", false, this::sendSms);
        s.route("POST", "/api/user/regist", false, this::register);
        s.route("POST", "/api/user/login", false, this::login);
        s.route("GET", "/api/user/resetpwd", false, this::resetPassword);
        s.route("GET", "/api/user/contacts", false, r -> reply(1, "", s.seed.get("contacts")));
        s.route("GET", "/api/ver", false, r -> newer(r.param("ver"))
                ? reply(-2, "有新版本", s.seed.get("version")) : ok("已是最新版本"));
        s.route("POST", "/api/user", true, this::update);
        s.route("POST", "/api/user/authorize", true, this::certify);
        s.route("DELETE", "/api/user/authorize", true, this::unbind);
        s.route("GET", "/api/user/banks", true, r -> reply(1, "", s.seed.get("banks")));
        s.route("POST", "/api/user/feedback", true, r -> param(r, "content").isEmpty()
                ? fail("请填写反馈内容") : ok("感谢您的反馈"));
        s.route("POST", "/api/err", true, r -> ok("已收到"));
        s.route("GET", "/api/user/message", true, this::messages);
        s.route("POST", "/api/user/message/status", true, this::markMessage);
    }

    /**
     * A seeded version with "apk" (the release APK, base64) is published like an upload, under /files/: its url
     * and md5 then come from the file.
     */
    private void publishRelease() throws IOException {
        JsonObject version = s.seed.getAsJsonObject("version");
        if (version == null || !version.has("apk")) return;
        byte[] apk = Base64.getDecoder().decode(str(version, "apk"));
        File file = new File(s.filesDir, "torrelia-" + str(version, "ver") + ".apk");
        Files.write(file.toPath(), apk);
        version.remove("apk");
        version.addProperty("url", s.base + "/files/" + file.getName());
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(apk)) md5.append(String.format("%02x", b & 0xff));
            version.addProperty("md5", md5.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject sendSms(Request r) {
        String mobile = param(r, "mobile");
        if (!mobile.matches("1\\d{10}")) return fail("手机号格式不正确");
        s.smsCodes.put(mobile, String.format("%06d", s.random.nextInt(1000000)));
        return ok("验证码已发送");
    }

    private JsonObject register(Request r) {
        String mobile = param(r, "mobile");
        if (!s.smsMatches(mobile, r.param("verify_code"))) return fail("验证码错误");
        if (!s.usersByMobile(mobile).isEmpty()) return fail("该手机号已注册");
        if (param(r, "passwd").isEmpty()) return fail("请输入密码");
        int id = 0;
        for (JsonObject user : s.users) id = Math.max(id, AppServer.num(user, "user_id"));
        JsonObject user = new JsonObject();
        user.addProperty("user_id", String.valueOf(id + 1));
        user.addProperty("account", mobile);
        user.addProperty("mobile", mobile);
        user.addProperty("name", param(r, "name"));
        user.addProperty("passwd", param(r, "passwd"));
        user.addProperty("role", 6);
        user.add("regions", array(r.param("region")));
        user.add("bank_cards", new JsonArray());
        user.add("id_cards", new JsonArray());
        user.add("authorizes", new JsonArray());
        s.users.add(user);
        s.smsCodes.remove(mobile);
        return ok("注册成功");
    }

    private JsonObject login(Request r) {
        if (newer(r.param("ver"))) {
            JsonObject version = s.seed.getAsJsonObject("version");
            JsonObject data = new JsonObject();
            data.addProperty("ver", str(version, "ver"));
            data.addProperty("android_url", str(version, "url"));
            data.addProperty("android_md5", str(version, "md5"));
            return reply(2, "请升级到最新版本", data);
        }
        List<JsonObject> accounts = r.param("userid") != null ? one(s.userById(r.param("userid")))
                : s.usersByMobile(r.param("mobile"));
        if (accounts.isEmpty()) return fail("账号不存在");
        JsonObject user = null;
        for (JsonObject account : accounts) {
            if (str(account, "passwd").equals(r.param("passwd"))) user = account;
        }
        if (user == null) return fail("密码错误");
        if (accounts.size() > 1) return reply(3, "该手机号有多个账号，请选择", multiUsers(accounts));
        String token = UUID.randomUUID().toString().replace("-", "");
        s.tokens.put(token, str(user, "user_id"));
        r.replyHeaders.put("auth-token", token);
        JsonObject data = user.deepCopy();
        data.remove("passwd");
        return reply(1, "登录成功", data);
    }

    private JsonObject resetPassword(Request r) {
        String mobile = param(r, "mobile");
        String password = param(r, "new_password");
        if (!s.smsMatches(mobile, r.param("verify_code"))) return fail("验证码错误");
        if (password.isEmpty()) return fail("请输入新密码");
        if (r.param("new_re_password") != null && !password.equals(r.param("new_re_password"))) {
            return fail("两次输入的密码不一致");
        }
        List<JsonObject> accounts = s.usersByMobile(mobile);
        if (r.param("user_id") != null) accounts.retainAll(one(s.userById(r.param("user_id"))));
        if (accounts.isEmpty()) return fail("账号不存在");
        if (accounts.size() > 1) return reply(2, "该手机号有多个账号，请选择", multiUsers(accounts));
        accounts.get(0).addProperty("passwd", password);
        s.smsCodes.remove(mobile);
        return ok("密码修改成功");
    }

    /** One profile field (key) changed to value, or to the uploaded files. */
    private JsonObject update(Request r) {
        JsonObject user = r.user;
        String key = param(r, "key");
        String value = r.param("value");
        switch (key) {
            case "gender":
            case "post_code":
            case "email":
            case "weixin":
            case "alipay":
                user.addProperty(key, value);
                return ok("修改成功");
            case "birthday":
                user.addProperty("birth", value);
                return ok("修改成功");
            case "regions":
                user.add("regions", array(value));
                return ok("修改成功");
            case "avatar": {
                JsonArray urls = urls(r.files("avatar_file"));
                if (urls.size() == 0) return fail("请选择头像");
                user.add("avatar", urls.get(0));
                JsonObject data = new JsonObject();
                data.add("avatar_urls", urls);
                return reply(1, "修改成功", data);
            }
            case "identity": {
                JsonArray front = urls(r.files("front_file"));
                JsonArray back = urls(r.files("back_file"));
                if (front.size() == 0 || back.size() == 0) return fail("请上传身份证正反面照片");
                JsonObject card = new JsonObject();
                card.add("front_url", front.get(0));
                card.add("back_url", back.get(0));
                card.addProperty("status", 0);
                user.add("id_cards", new JsonArray());
                user.getAsJsonArray("id_cards").add(card);
                JsonObject data = new JsonObject();
                data.add("front_urls", front);
                data.add("back_urls", back);
                return reply(1, "提交成功，请等待审核", data);
            }
            case "bank": {
                JsonObject binding = AppServer.json(value);
                if (binding == null || str(binding, "card_no").isEmpty()) return fail("银行卡信息不完整");
                JsonObject card = new JsonObject();
                for (String field : new String[]{"bank_name", "branch_name", "card_no", "phone", "name"}) {
                    card.addProperty(field, str(binding, field));
                }
                card.addProperty("status", 0);
                card.addProperty("bank_logo", "");
                user.add("bank_cards", new JsonArray());
                user.getAsJsonArray("bank_cards").add(card);
                return ok("提交成功，请等待审核");
            }
            case "mobile":
                if (!s.smsMatches(value, r.param("verify_code"))) return fail("验证码错误");
                if (!s.usersByMobile(value).isEmpty()) return fail("该手机号已被绑定");
                if (str(user, "account").equals(str(user, "mobile"))) user.addProperty("account", value);
                user.addProperty("mobile", value);
                s.smsCodes.remove(value);
                return ok("绑定成功");
            default:
                return fail("不支持修改该信息");
        }
    }

    private JsonObject certify(Request r) {
        for (JsonElement element : s.seed.getAsJsonArray("authorize_codes")) {
            JsonObject code = element.getAsJsonObject();
            if (!str(code, "type").equalsIgnoreCase(param(r, "type")) || !str(code, "code").equals(param(r, "auth_code"))) {
                continue;
            }
            JsonArray authorizes = r.user.getAsJsonArray("authorizes");
            removeAuthorize(authorizes, str(code, "type"), AppServer.num(code, "type_id"));
            JsonObject authorize = new JsonObject();
            authorize.add("type", code.get("type"));
            authorize.add("type_id", code.get("type_id"));
            authorize.add("name", code.get("name"));
            authorize.addProperty("created_at", AppServer.now());
            authorizes.add(authorize);
            JsonObject data = new JsonObject();
            data.add("authorizes", authorizes);
            return reply(1, "认证成功", data);
        }
        return fail("认证码错误");
    }

    private JsonObject unbind(Request r) {
        boolean removed = removeAuthorize(r.user.getAsJsonArray("authorizes"), param(r, "type"), r.intParam("type_id", -1));
        return removed ? ok("解绑成功") : fail("未找到该认证");
    }

    private JsonObject messages(Request r) {
        List<JsonObject> mine = new ArrayList<>();
        int unread = 0;
        for (JsonObject message : s.messages) {
            if (!str(message, "user_id").equals(str(r.user, "user_id"))) continue;
            if (AppServer.num(message, "status") == 2) unread++;
            if (r.param("status") == null || str(message, "status").equals(r.param("status"))) mine.add(message);
        }
        if ("count".equals(r.param("type"))) {
            JsonObject count = new JsonObject();
            count.addProperty("count", unread);
            return reply(1, "", count);
        }
        return reply(1, "", AppServer.page(mine, r));
    }

    private JsonObject markMessage(Request r) {
        JsonObject message = AppServer.find(s.messages, r.intParam("id", -1));
        if (message == null || !str(message, "user_id").equals(str(r.user, "user_id"))) return fail("消息不存在");
        message.addProperty("status", r.intParam("status", 1));
        return ok("");
    }

    /** True when the seeded version is newer than ver ("4.3.9"). */
    private boolean newer(String ver) {
        if (ver == null) return false;
        String[] latest = str(s.seed.getAsJsonObject("version"), "ver").split("\\.");
        String[] mine = ver.split("\\.");
        for (int i = 0; i < Math.max(latest.length, mine.length); i++) {
            int a = i < latest.length ? Integer.parseInt(latest[i]) : 0;
            int b = i < mine.length ? Integer.parseInt(mine[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private JsonArray multiUsers(List<JsonObject> accounts) {
        JsonArray list = new JsonArray();
        for (JsonObject account : accounts) {
            JsonObject multi = new JsonObject();
            multi.addProperty("id", AppServer.num(account, "user_id"));
            multi.addProperty("role", roleName(AppServer.num(account, "role")));
            multi.addProperty("company", str(account, "company"));
            list.add(multi);
        }
        return list;
    }

    private static String roleName(int role) {
        switch (role) {
            case 4: return "审核员";
            case 5: return "监测主管";
            case 6: return "监测员";
            case 95: return "维修主管";
            case 96: return "维修员";
            default: return "用户";
        }
    }

    private JsonArray urls(List<File> files) {
        JsonArray urls = new JsonArray();
        for (File file : files) urls.add(s.base + "/files/" + file.getName());
        return urls;
    }

    private static boolean removeAuthorize(JsonArray authorizes, String type, int typeId) {
        boolean removed = false;
        for (Iterator<JsonElement> it = authorizes.iterator(); it.hasNext(); ) {
            JsonObject authorize = it.next().getAsJsonObject();
            if (str(authorize, "type").equalsIgnoreCase(type) && AppServer.num(authorize, "type_id") == typeId) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private static JsonArray array(String text) {
        try {
            JsonElement value = new JsonParser().parse(text);
            return value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    private static List<JsonObject> one(JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        if (user != null) list.add(user);
        return list;
    }

    private static String param(Request r, String name) {
        return r.param(name) == null ? "" : r.param(name);
    }
}
