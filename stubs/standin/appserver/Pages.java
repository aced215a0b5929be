// Part of the stand-in for the app's server: the documents and web pages the app loads directly, without the
// envelope. Each seeded "documents" path (e.g. the handbook and FAQ under /uistatic/) is served as a PDF made
// here with that many pages; each seeded "pages" path as the given HTML. Requests are recorded like the others.
package standin.appserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Pages {

    private final AppServer s;

    Pages(AppServer server) {
        s = server;
    }

    void register(HttpServer http) {
        for (String key : new String[]{"documents", "pages"}) {
            if (!s.seed.has(key)) continue;
            for (Map.Entry<String, ?> entry : s.seed.getAsJsonObject(key).entrySet()) {
                http.createContext(entry.getKey(), this::handle);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject documents = s.seed.has("documents") ? s.seed.getAsJsonObject("documents") : new JsonObject();
        JsonObject pages = s.seed.has("pages") ? s.seed.getAsJsonObject("pages") : new JsonObject();
        byte[] body;
        String type;
        if (documents.has(path)) {
            body = pdf(documents.get(path).getAsInt());
            type = "application/pdf";
        } else if (pages.has(path)) {
            body = pages.get(path).getAsString().getBytes(StandardCharsets.UTF_8);
            type = "text/html;charset=utf-8";
        } else {
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
            type = null;
        }
        synchronized (s) {
            s.received.add(new Request(exchange, s.filesDir));
        }
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(type == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A valid PDF of A4 pages, each showing "Page n of count". */
    static byte[] pdf(int count) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < count; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < count; i++) {
            String text = "BT /F1 24 Tf 72 760 Td (Page " + (i + 1) + " of " + count + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >>"
                    + " /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
