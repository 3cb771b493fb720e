/*
 * Stand-in for the payments server (not the real one): a small working replacement of the one
 * endpoint SyncJob posts to, POST /api/v1/mobile on Store.ORIGIN, over HTTPS with the plain JDK.
 * Its accounts come from whoever starts it; it answers from their state and keeps what it is sent.
 *
 * By hand:  java stubs/PaymentsServer.java <keystore.p12> <password> <accounts.json> [port]
 * accounts.json: {"<token>": {"account": "...", "blocked": false, "readerPolicy": {...}, "paymentPreferences": {...}}}
 * The tests start it in-process with start(...) and read back what it holds.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PaymentsServer {
    /** The accounts by token; each event kept lands in its "events" map by event_id. */
    public final Map<String, Map<String, Object>> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every body an account sent, in the order it arrived. */
    public final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;

    public static PaymentsServer start(int port, String keyStore, String password, String accountsJson) throws Exception {
        PaymentsServer stub = new PaymentsServer();
        @SuppressWarnings("unchecked") Map<String, Map<String, Object>> given = (Map<String, Map<String, Object>>) new Json(accountsJson).value();
        stub.accounts.putAll(given);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Map<String, Object> account = auth != null && auth.startsWith("Bearer ") ? accounts.get(auth.substring(7)) : null;
            if (!exchange.getRequestURI().getPath().equals("/api/v1/mobile") || !exchange.getRequestMethod().equals("POST")) { status = 404; answer = "{\"error\":\"not found\"}"; }
            else if (account == null) { status = 401; answer = "{\"error\":\"unknown token\"}"; }
            else if (Boolean.TRUE.equals(account.get("blocked"))) { status = 403; answer = "{\"error\":\"blocked\"}"; }
            else answer = answer(account, new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException bad) { status = 400; answer = "{\"error\":\"bad request\"}"; }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private String answer(Map<String, Object> account, String text) {
        if (!(new Json(text).value() instanceof Map)) throw new IllegalArgumentException("body is not a JSON object");
        Map<String, Object> row = (Map<String, Object>) new Json(text).value();
        synchronized (account) {
            if (Boolean.TRUE.equals(row.get("heartbeat"))) {
                received.add(row);
                account.put("permission", Boolean.TRUE.equals(row.get("permission")));
                if (row.get("readingPreferences") instanceof Map) account.put("paymentPreferences", row.get("readingPreferences"));
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("ok", true);
                for (String key : new String[]{"readerPolicy", "paymentPreferences"}) if (account.get(key) != null) reply.put(key, account.get(key));
                return Json.write(reply);
            }
            if (!(row.get("event_id") instanceof String) || !(row.get("amount_cents") instanceof BigDecimal)) throw new IllegalArgumentException("event_id and amount_cents are required");
            received.add(row);
            Object preferences = account.get("paymentPreferences");
            String reader = "wallet_expense".equals(row.get("event_type")) ? "walletEnabled" : reader(String.valueOf(row.get("source")));
            if (preferences instanceof Map && Boolean.FALSE.equals(((Map<String, Object>) preferences).get(reader))) return "{\"ignored\":true}";
            ((Map<String, Object>) account.computeIfAbsent("events", k -> new LinkedHashMap<String, Object>())).putIfAbsent((String) row.get("event_id"), row);
            return "{\"ok\":true}";
        }
    }

    /** The reader that turns a source off, by the names the phone uses. */
    static String reader(String source) {
        switch (source) {
            case "com.bcp.innovacxion.yapeapp": return "yapeEnabled";
            case "pe.com.scotiabank.blpm.android.client": case "pe.com.interbank.mobilebanking": case "com.bbva.nxt_peru": return "plinEnabled";
            case "com.whatsapp": case "com.whatsapp.w4b": return "whatsappEnabled";
            case "com.applemoncash": return "lemonEnabled";
            case "air.PrexPeru": return "prexEnabled";
            case "pe.solera.tarjetaoh": return "sipEnabled";
            case "pe.indigital.tunki.user": return "agoraEnabled";
            case "com.binance.dev": return "binanceEnabled";
            case "com.google.android.apps.walletnfcrel": return "walletEnabled";
            default: return "";
        }
    }

    /** Just enough JSON for these bodies: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String s;
        private int i;
        Json(String text) { s = text; }

        Object value() {
            Object v = next();
            space();
            if (i != s.length()) throw new IllegalArgumentException("trailing text");
            return v;
        }

        private void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private char peek() { space(); if (i >= s.length()) throw new IllegalArgumentException("unexpected end"); return s.charAt(i); }
        private void expect(char c) { if (peek() != c) throw new IllegalArgumentException("expected " + c); i++; }

        private Object next() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return map; }
                do { String key = string(); expect(':'); map.put(key, next()); } while (peek() == ',' && ++i > 0);
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return list; }
                do list.add(next()); while (peek() == ',' && ++i > 0);
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            // Numbers take any run of +-0123456789.eE and go to BigDecimal, so forms that JSON
            // forbids, such as +1 or 01, are accepted here.
            try { return new BigDecimal(s.substring(start, i)); } catch (NumberFormatException e) { throw new IllegalArgumentException("not JSON"); }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { out.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            return out.toString();
        }

        static String write(Object v) {
            if (v instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.append(out.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
                return out.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) v) out.append(out.length() > 1 ? "," : "").append(write(item));
                return out.append(']').toString();
            }
            if (v instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                return out.append('"').toString();
            }
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        start(port, args[0], args[1], new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        System.out.println("Payments server stand-in on https://127.0.0.1:" + port + "/api/v1/mobile");
    }
}
