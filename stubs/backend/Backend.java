// Stand-in for the app's backend (the producer server, which can't be had here): a small HTTP
// server on loopback that answers exactly the paths the app calls, from what it holds and what it
// is sent. It is not part of the app; the start script's `server` line and the tests start it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

public class Backend {
    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();

    /** What rpc.ReportService sent to /api/report/data and /api/report/log, in order. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    /** The Android update that /api/producer/check-update offers. */
    private JSONObject androidUpdate;
    /** Weighing: the remarks saved for Bluetooth scales, by upper-case mac. */
    private final Map<String, String> scaleRemarks = new ConcurrentHashMap<>();
    /** The producer's printers: remark by MAC address (upper case). */
    private final Map<String, String> printerRemarks = new ConcurrentHashMap<>();

    interface Route {
        /** Returns the body, or null for 404. */
        byte[] answer(String query, byte[] body) throws JSONException;
    }

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        setUpdate(1, "1.0.0", 0, "");
        routes.put("/api/producer/check-update", (query, body) ->
                json(new JSONObject().put("data", new JSONObject().put("Android", androidUpdate))));
        // The web app itself can't be had: its index is an empty page of the app's title.
        routes.put("/easy/index.html", (query, body) -> ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>生产者管理</title></head><body></body></html>").getBytes(StandardCharsets.UTF_8));
        routes.put("/download/update.apk", (query, body) -> "APK".getBytes(StandardCharsets.UTF_8));
        // Weighing: ?mac_list=A,B gives {data: [{mac, remark}]} for the macs that have a remark
        routes.put("/api/producer/bluetooth/scale/search", (query, body) -> {
            JSONArray found = new JSONArray();
            for (String mac : query == null ? new String[0] : query.replaceFirst("^mac_list=", "").split(",")) {
                String remark = scaleRemarks.get(mac.toUpperCase());
                if (remark != null) {
                    found.put(new JSONObject().put("mac", mac).put("remark", remark));
                }
            }
            return json(new JSONObject().put("data", found));
        });
        routes.put("/api/producer/bluetooth/scale/save", (query, body) -> {
            JSONObject saved = new JSONObject(new String(body, StandardCharsets.UTF_8));
            scaleRemarks.put(saved.getString("mac").toUpperCase(), saved.getString("remark"));
            return json(new JSONObject().put("success", true));
        });
        // Library leftovers: reports and collected logs
        Route report = (query, body) -> {
            reports.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            return json(new JSONObject().put("success", true));
        };
        routes.put("/api/report/data", report);
        routes.put("/api/report/log", report);
        routes.put("/api/producer/local/printer/search", (query, body) -> json(searchPrinters(query)));
    }

    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The version the server offers, with its download on this server. */
    public void setUpdate(long verCode, String verName, int level, String log) {
        try {
            androidUpdate = new JSONObject().put("verCode", verCode).put("verName", verName)
                    .put("level", level).put("log", log).put("url", url() + "/download/update.apk");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Names a printer of the producer's, as the printer settings page would. */
    public void setPrinterRemark(String mac, String remark) {
        printerRemarks.put(mac.toUpperCase(Locale.ROOT), remark);
    }

    /** `mac_list=A,B,...`: {"data": [{"remark", "other_info": {"mac"}}]} for the known ones. */
    private JSONObject searchPrinters(String query) throws JSONException {
        JSONArray printers = new JSONArray();
        String macList = query == null ? "" : query.replaceFirst("^.*mac_list=([^&]*).*$", "$1");
        for (String mac : macList.split(",")) {
            String remark = printerRemarks.get(mac.toUpperCase(Locale.ROOT));
            if (remark != null) {
                printers.put(new JSONObject().put("remark", remark).put("other_info", new JSONObject().put("mac", mac)));
            }
        }
        return new JSONObject().put("data", printers);
    }

    private static byte[] json(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            Route route = routes.get(exchange.getRequestURI().getPath());
            answer = route == null ? null
                    : route.answer(exchange.getRequestURI().getQuery(), exchange.getRequestBody().readAllBytes());
        } catch (JSONException e) {
            answer = null;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8"
                    : answer.length > 0 && answer[0] == '{' ? "application/json; charset=utf-8" : "application/octet-stream");
            // As a web server does, the answer is compressed for a client that accepts gzip.
            String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (accepted != null && accepted.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(answer);
                }
                answer = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }
}
