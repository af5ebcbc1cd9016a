/*
 * Runs an HTTP server on loopback that records each request's query and form fields, plus its
 * path, in requests, then sends /game/ paths to game and /google/ paths to google and writes back
 * the JSON reply. game checks required fields and an MD5 sign over chosen fields plus key, then
 * builds its data from the request. Replies are derived only from request fields and key, so the
 * same input gives the same ids, names and tokens.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game server (/game/init, register, pay, stat) and for Google's OAuth token and
 * userinfo endpoints (/google/oauth2/v4/token, /google/oauth2/v1/userinfo), in process on loopback.
 * It answers from what it is sent: it checks signs with the key it is given, refuses missing fields
 * and derives ids, names, tokens and order ids from the request.
 */
public class LocalServer {
    /** The key that signs are checked with; the SDK's own unless a test changes it. */
    public volatile String key;
    /** Every request received: its form and query fields, and its path under "path". */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public LocalServer(int port, String key) throws IOException {
        this.key = key;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The requests received at the path's end, such as "stat". */
    public List<Map<String, String>> received(String endpoint) {
        List<Map<String, String>> found = new CopyOnWriteArrayList<>();
        for (Map<String, String> request : requests) {
            if (request.get("path").endsWith("/" + endpoint)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        form.put("path", path);
        requests.add(form);
        int status = 200;
        JSONObject reply;
        try {
            if (path.startsWith("/google/")) {
                reply = google(path.substring("/google/".length()), form);
                status = reply.has("error") ? 400 : 200;
            } else if (path.startsWith("/game/")) {
                reply = game(path.substring("/game/".length()), form);
            } else {
                reply = new JSONObject().put("error", "not found");
                status = 404;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject game(String endpoint, Map<String, String> f) throws JSONException {
        String[] required;
        String signed;
        switch (endpoint) {
        case "init":
            required = new String[] {"product_id", "union_id", "game_code", "client_version", "sign"};
            signed = f.get("product_id") + f.get("game_code");
            break;
        case "register":
            required = new String[] {"mob_id", "access_token", "product_id", "game_code", "sign"};
            signed = f.get("mob_id") + f.get("game_code");
            break;
        case "pay":
            required = new String[] {"user_id", "item_id", "purchase_token", "sign"};
            signed = f.get("user_id") + f.get("item_id") + f.get("purchase_token");
            break;
        case "stat":
            required = new String[] {"event", "product_id", "sign"};
            signed = f.get("product_id") + f.get("event");
            break;
        default:
            return answer(404, "no such endpoint: " + endpoint, null);
        }
        for (String field : required) {
            if (f.get(field) == null || f.get(field).isEmpty()) {
                return answer(1, "missing " + field, null);
            }
        }
        if (!md5(signed + key).equals(f.get("sign"))) {
            return answer(2, "sign error", null);
        }
        JSONObject data = new JSONObject();
        switch (endpoint) {
        case "init":
            data.put("game_id", f.get("product_id")).put("union_id", f.get("union_id"))
                    .put("client_version", f.get("client_version"));
            break;
        case "register":
            String userId = String.valueOf(Long.parseLong(md5(f.get("product_id") + f.get("mob_id")).substring(0, 8), 16));
            data.put("user_id", userId).put("user_name", f.get("expand_mark") + "_" + f.get("mob_id"))
                    .put("sign", md5(userId + f.get("access_token") + key));
            break;
        case "pay":
            data.put("order_id", md5(f.get("user_id") + f.get("purchase_token")).substring(0, 16))
                    .put("item_id", f.get("item_id")).put("server_id", f.get("server_id"))
                    .put("pay_ext", f.get("pay_ext"));
            break;
        default:
            data.put("event", f.get("event"));
        }
        return answer(0, "ok", data);
    }

    private JSONObject google(String endpoint, Map<String, String> f) throws JSONException {
        if (endpoint.equals("oauth2/v4/token")) {
            for (String field : new String[] {"code", "client_id", "client_secret", "redirect_uri"}) {
                if (f.get(field) == null) {
                    return new JSONObject().put("error", "invalid_request: missing " + field);
                }
            }
            if (!"authorization_code".equals(f.get("grant_type"))) {
                return new JSONObject().put("error", "unsupported_grant_type");
            }
            // Google's token endpoint checks the code and client secret and issues a fresh token;
            // here any code and secret pass, and the token is an MD5 of client id and code.
            return new JSONObject().put("access_token", "ya29." + md5(f.get("client_id") + f.get("code")))
                    .put("token_type", "Bearer").put("expires_in", 3600);
        }
        if (endpoint.equals("oauth2/v1/userinfo")) {
            // Only an access_token field is read, while Google also takes a Bearer Authorization
            // header and rejects unknown tokens; here any token yields an id.
            if (f.get("access_token") == null) {
                return new JSONObject().put("error", "invalid_token");
            }
            String id = String.valueOf(Long.parseLong(md5(f.get("access_token")).substring(0, 12), 16));
            return new JSONObject().put("id", id).put("name", "Player " + id.substring(id.length() - 4));
        }
        return new JSONObject().put("error", "not found: " + endpoint);
    }

    private static JSONObject answer(int code, String message, JSONObject data) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("data", data == null ? "" : data);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
