/*
 * Stand-in for the servers the app talks to, which can't be had here: the app's backend (update
 * and device test under /rrl/api/) and the set-up token API (setup_tokens, the paths of
 * AcquireToken). One HTTPS server on 127.0.0.1:443; stubs/hosts points the code's host names at
 * it and stubs/stub-tls.p12 holds its self-signed certificate, which the runs trust.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final String KEY_STORE = "stubs/stub-tls.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String TOKENS = "/setup_tokens";

    private static HttpsServer server;
    private static final AtomicInteger counter = new AtomicInteger();
    /** Devices that joined through a token or were updated: the test endpoint knows them. */
    private static final Set<String> devices = ConcurrentHashMap.newKeySet();
    /** token id -> plan id */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** device id -> the update bodies received for it, in order */
    private static final Map<String, List<String>> updates = new ConcurrentHashMap<>();
    /** device id -> how many test requests it received */
    private static final Map<String, Integer> tests = new ConcurrentHashMap<>();
    private static volatile Map<String, List<String>> lastAcquireHeaders;

    /** Starts the server once; the SSLContext is made here so that it uses the caller's providers. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/rrl/api/update/", StubServer::update);
        server.createContext("/rrl/api/test/device/", StubServer::testDevice);
        server.createContext(TOKENS, StubServer::token);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static List<String> updates(String deviceId) {
        return updates.getOrDefault(deviceId, Collections.emptyList());
    }

    public static int tests(String deviceId) {
        return tests.getOrDefault(deviceId, 0);
    }

    public static Map<String, List<String>> lastAcquireHeaders() {
        return lastAcquireHeaders;
    }

    private static void update(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String deviceId = form.getOrDefault("device_id", "");
        if (deviceId.isEmpty()) {
            send(exchange, 400, json("error", "device_id is missing"));
            return;
        }
        devices.add(deviceId);
        updates.computeIfAbsent(deviceId, id -> Collections.synchronizedList(new ArrayList<>())).add(body);
        send(exchange, 200, json("status", "updated"));
    }

    private static void testDevice(HttpExchange exchange) throws IOException {
        String deviceId = exchange.getRequestURI().getPath().substring("/rrl/api/test/device/".length());
        tests.merge(deviceId, 1, Integer::sum);
        if (devices.contains(deviceId)) {
            send(exchange, 200, json("status", "blinking " + deviceId));
        } else {
            send(exchange, 200, json("error", "Unknown device: " + deviceId));
        }
    }

    private static void token(HttpExchange exchange) throws IOException {
        if (!hasCredentials(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, json("error", "unauthorized"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod()) && path.equals(TOKENS)) {
                lastAcquireHeaders = new HashMap<>(exchange.getRequestHeaders());
                JSONObject request = new JSONObject(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String planId = request.optString("plan_id", "");
                if (planId.isEmpty()) {
                    planId = "plan" + counter.incrementAndGet();
                }
                String tokenId = "token" + counter.incrementAndGet();
                tokens.put(tokenId, planId);
                send(exchange, 200, new JSONObject().put("id", tokenId).put("plan_id", planId).toString());
            } else if (path.startsWith(TOKENS + "/") && tokens.containsKey(path.substring(TOKENS.length() + 1))) {
                String tokenId = path.substring(TOKENS.length() + 1);
                // The device joins at once: its id is made from the token.
                String deviceId = "device-" + tokenId;
                devices.add(deviceId);
                send(exchange, 200, new JSONObject().put("impee_id", deviceId).put("plan_id", tokens.get(tokenId)).toString());
            } else {
                send(exchange, 404, json("error", "unknown token"));
            }
        } catch (JSONException e) {
            send(exchange, 400, json("error", "bad request"));
        }
    }

    /** Basic credentials with a non-empty user (the key) and any password. */
    private static boolean hasCredentials(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            return pair.indexOf(':') > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String json(String key, String value) {
        try {
            return new JSONObject().put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
