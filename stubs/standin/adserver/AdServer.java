// Stand-in for the ad SDK's ad server (com.seldafen.ads), which is not rebuilt: a JDK HttpServer on a loopback
// port that answers the SDK's config, ad and ping requests in the formats the SDK parses (shared/api.md, ad
// server part), serves the ads' images, video and landing pages and the IP lookup, and records every request
// it receives. The SDK reaches it when the system property "seldafen.ads.server" holds its address
// (http://127.0.0.1:<port>): every SDK address is that address plus the address's own path.
package standin.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServer {
    public static final String PROPERTY = "seldafen.ads.server";

    /** Ad positions of the inventory: the SDK's default position 10720 is the image splash. */
    public static final String SPLASH = "10720";
    public static final String SPLASH_VIDEO = "10721";
    public static final String BANNER = "20720";
    public static final String STREAM_BIGPIC = "30720";
    public static final String STREAM_3PIC = "30721";
    public static final String STREAM_NATIVE_LP = "30722";
    public static final String STREAM_NATIVE_LT = "30723";
    public static final String STREAM_TEXT = "30724";
    public static final String STREAM_VIDEO = "30725";

    /** One request as received: method, path, query parameters, body and Cookie header (null when none). */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        public final String cookie;

        Request(String method, String path, Map<String, String> query, String body, String cookie) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.cookie = cookie;
        }
    }

    private final HttpServer server;
    private final String base;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, JSONObject> inventory = new ConcurrentHashMap<>();
    private volatile boolean openAd = true;
    private volatile int expiredTime = 7200;

    /** Starts on the port of the address in the system property "seldafen.ads.server". */
    public static AdServer start() throws IOException {
        String address = System.getProperty(PROPERTY);
        if (address == null) {
            throw new IllegalStateException("set the system property " + PROPERTY + " (http://127.0.0.1:<port>)");
        }
        return new AdServer(URI.create(address).getPort());
    }

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        stock();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the SDK is pointed at, e.g. http://127.0.0.1:18090. */
    public String getBase() {
        return base;
    }

    /** What the next config replies say: ads on or off, and how many seconds the config holds. */
    public void setConfig(boolean openAd, int expiredTime) {
        this.openAd = openAd;
        this.expiredTime = expiredTime;
    }

    /** The requests received at this path, in order. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** The query parameters of the pings of this type ("sv" exposure, "sc" click, "mo" error), in order. */
    public List<Map<String, String>> pings(String type) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (type.equals(request.query.get("t"))) {
                    found.add(request.query);
                }
            }
        }
        return found;
    }

    /** The stock of ads, one for each position: the splash (image and video), the banner, each feed style. */
    private void stock() {
        try {
            put(SPLASH, 101, "splash", "", base + "/media/splash.png", "开屏广告");
            put(SPLASH_VIDEO, 102, "splash", "", base + "/media/splash.mp4", "开屏视频").getJSONObject("ad_info")
                    .put("duration", 3);
            put(BANNER, 201, "banner", "", base + "/media/banner.png", "横幅广告");
            put(STREAM_BIGPIC, 301, "stream", "bigpic", base + "/media/bigpic.png", "大图广告").getJSONObject("ad_info")
                    .put("close", "Y");
            JSONObject threePic = put(STREAM_3PIC, 302, "stream", "3pic", base + "/media/pic1.png", "三图广告")
                    .getJSONObject("ad_info");
            threePic.put("image_2", base + "/media/pic2.png").put("image_3", base + "/media/pic3.png");
            put(STREAM_NATIVE_LP, 303, "stream", "native_lp", base + "/media/native.png", "原生大图");
            put(STREAM_NATIVE_LT, 304, "stream", "native_lt", base + "/media/native.png", "原生小图");
            put(STREAM_TEXT, 305, "stream", "text", "", "文字链广告");
            put(STREAM_VIDEO, 306, "stream", "video", base + "/media/stream.mp4", "视频广告").getJSONObject("ad_info")
                    .put("image_2", base + "/media/cover.png").put("duration", 15);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject put(String posId, int orderId, String type, String subType, String image, String title)
            throws Exception {
        JSONObject info = new JSONObject()
                .put("type", type).put("sub_type", subType).put("is_download", 0)
                .put("image_1", image).put("title", title).put("ad_title", title + "标题")
                .put("sub_title", "").put("duration", 5).put("ad_owner", "广告主" + orderId).put("close", "N");
        JSONObject ad = new JSONObject()
                .put("orderid", orderId)
                .put("landingpage_url", base + "/landing/" + posId)
                .put("ext", "").put("dsp_name", "stand-in").put("flow", new JSONObject())
                .put("ad_info", info)
                .put("monitor", new JSONArray().put(new JSONObject()
                        .put("monitor_url", base + "/monitor?oid=" + orderId).put("report_time", 0)))
                .put("click_url", new JSONArray().put(base + "/click?oid=" + orderId));
        inventory.put(posId, ad);
        return ad;
    }

    private void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        requests.add(new Request(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()),
                body, exchange.getRequestHeaders().getFirst("Cookie")));
        if (path.equals("/api")) {
            JSONObject reply = ads(new JSONObject(body));
            // the device's session cookie, kept for a day
            exchange.getResponseHeaders().add("Set-Cookie", "adsid=" + reply.getString("did") + "; Max-Age=86400; Path=/");
            send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
        } else if (path.equals("/conf/config.xml")) {
            send(exchange, 200, "text/xml; charset=UTF-8", config().getBytes("UTF-8"));
        } else if (path.startsWith("/media/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", png(path.hashCode()));
        } else if (path.startsWith("/media/") && path.endsWith(".mp4")) {
            send(exchange, 200, "video/mp4", mp4());
        } else if (path.startsWith("/landing/")) {
            String page = "<html><head><title>落地页 " + path.substring(9) + "</title></head><body>广告落地页</body></html>";
            send(exchange, 200, "text/html; charset=UTF-8", page.getBytes("UTF-8"));
        } else if (path.equals("/cityjson")) {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            String city = "var returnCitySN = {\"cip\": \"" + ip + "\", \"cid\": \"00\", \"cname\": \"stand-in\"};";
            send(exchange, 200, "application/javascript; charset=UTF-8", city.getBytes("UTF-8"));
        } else {
            // pings (exposure /ping, errors at the root, the ads' own monitor and click addresses): recorded only
            send(exchange, 200, "text/plain", new byte[0]);
        }
    }

    /** The ad reply: the ad of each requested position that has one, and the device id. */
    private JSONObject ads(JSONObject request) throws Exception {
        JSONObject reply = new JSONObject();
        String did = request.optString("did");
        // a device new to the server gets its id here
        reply.put("did", did.length() > 0 ? did : UUID.randomUUID().toString());
        JSONArray imps = request.getJSONArray("imp");
        for (int i = 0; i < imps.length(); i++) {
            String posId = imps.getJSONObject(i).optString("locationid");
            JSONObject ad = inventory.get(posId);
            if (ad != null) {
                reply.put(posId, ad);
            }
        }
        return reply;
    }

    private String config() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
                + "<config><ad>" + openAd + "</ad><expiredTime>" + expiredTime + "</expiredTime>"
                + "<gdtRatio>50</gdtRatio><baiduRatio>50</baiduRatio></config>"
                + "<server><configUrl>" + base + "/conf/config.xml</configUrl><monitorUrl>" + base + "</monitorUrl>"
                + "<expoUrl>" + base + "/ping?</expoUrl><clickUrl>" + base + "</clickUrl></server></root>";
    }

    /** A small one-colour PNG. */
    private static byte[] png(int colour) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour & 0xFFFFFF));
        g.fillRect(0, 0, 64, 36);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** An mp4 file with only its 'ftyp' box: enough to be cached and handed to a player, no frames. */
    private static byte[] mp4() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 0, 0, 20});
        out.write("ftypisom".getBytes("US-ASCII"));
        out.write(new byte[]{0, 0, 2, 0});
        out.write("isom".getBytes("US-ASCII"));
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // no kept-alive connections: the server is started and stopped around each test
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
