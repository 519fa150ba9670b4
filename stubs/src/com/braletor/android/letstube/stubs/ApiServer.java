package com.braletor.android.letstube.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's HTTP API server, which cannot be had here. It listens on 127.0.0.1 at a
 * free port, keeps its state in memory, reads its seed data from stubs/seed/, and answers the
 * app's endpoints under /api in the envelope NativeApiClient reads: {success, data} or, with an
 * error status, {success:false, msg}. start() runs one server per JVM and points the app's setting
 * (the letstube.apiBaseUrl and letstube.legalBaseUrl system properties) at it.
 */
public final class ApiServer {
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A response that is not JSON: a page, an image or a media file. */
    public static final class Raw {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public Raw header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Thrown by a handler to answer with an error status and message. */
    public static final class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static final class Account {
        public final String id;
        public String phone = "";
        public String email = "";
        public String password = "";
        public String accountType = "TRIAL";

        Account(String id) {
            this.id = id;
        }

        public JSONObject user() throws JSONException {
            JSONObject user = new JSONObject();
            user.put("id", id);
            user.put("phone", phone);
            user.put("email", email);
            user.put("accountType", accountType);
            user.put("isMember", !"TRIAL".equals(accountType));
            return user;
        }

        /** What the account may use: everything for a member only; no review mode here. */
        public JSONObject runtimePolicy() throws JSONException {
            return new JSONObject().put("active", false).put("fullAccess", "MEMBER".equals(accountType))
                    .put("accountType", accountType);
        }

        /** The phone or e-mail the account signs in with on the channel (PHONE or EMAIL). */
        public String identity(String channel) {
            return "EMAIL".equals(channel) ? email : phone;
        }

        public void setIdentity(String channel, String value) {
            if ("EMAIL".equals(channel)) email = value;
            else phone = value;
        }
    }

    /** One signed-in device: the token the app holds. */
    public static final class Session {
        public final String id;
        public final String token;
        public final Account account;
        public final String device;
        public final long createdAt = System.currentTimeMillis();

        Session(String id, String token, Account account, String device) {
            this.id = id;
            this.token = token;
            this.account = account;
            this.device = device;
        }
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        final Map<String, String> query = new HashMap<>();
        final HttpExchange exchange;
        final byte[] bytes;
        final ApiServer server;
        private JSONObject body;

        Request(ApiServer server, HttpExchange exchange, String path, byte[] bytes) {
            this.server = server;
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.bytes = bytes;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    String[] parts = pair.split("=", 2);
                    query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
                }
            }
        }

        public String param(String name) {
            return params.getOrDefault(name, "");
        }

        public String query(String name) {
            return query.getOrDefault(name, "");
        }

        public int queryInt(String name, int fallback) {
            try {
                return Integer.parseInt(query(name));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        public String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        public byte[] bytes() {
            return bytes;
        }

        public JSONObject body() throws JSONException {
            if (body == null) {
                String text = new String(bytes, StandardCharsets.UTF_8).trim();
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
            return body;
        }

        /** The signed-in session, or a 401 when the token is missing or unknown. */
        public Session session() {
            String header = header("Authorization");
            Session session = header.startsWith("Bearer ") ? server.sessions.get(header.substring(7)) : null;
            if (session == null) throw new Failure(401, "登录已失效，请重新登录");
            return session;
        }

        public Account account() {
            return session().account;
        }
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.handler = handler;
        }

        boolean matches(Request request) {
            String[] parts = request.path.split("/");
            if (!method.equals(request.method) || parts.length != segments.length) return false;
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (segments[i].startsWith("{")) {
                    found.put(segments[i].substring(1, segments[i].length() - 1), decode(parts[i]));
                } else if (!segments[i].equals(parts[i])) {
                    return false;
                }
            }
            request.params.putAll(found);
            return true;
        }
    }

    private static ApiServer running;

    public final String origin;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();
    // The areas of the API, each registering its endpoints (declared after routes).
    public final AuthApi auth = new AuthApi(this);
    public final AccountApi account = new AccountApi(this);
    public final PaymentApi payments = new PaymentApi(this);
    public final PlayerApi player = new PlayerApi(this);
    public final VocabularyApi vocabulary = new VocabularyApi(this);
    public final MemoryApi memory = new MemoryApi(this);
    public final ContentApi content = new ContentApi(this);
    public final NotesApi notes = new NotesApi(this);
    private final HttpServer server;
    private int nextId = 1000;

    public static synchronized ApiServer start() throws Exception {
        if (running == null) {
            running = new ApiServer();
            System.setProperty("letstube.apiBaseUrl", running.origin + "/api");
            System.setProperty("letstube.legalBaseUrl", running.origin);
        }
        return running;
    }

    private ApiServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "api-stub");
            thread.setDaemon(true);
            return thread;
        }));
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        server.start();
    }

    /** An endpoint under /api; the pattern names path parameters as {name}. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, "/api" + pattern, handler));
    }

    /** An address outside /api, such as a page or a media file. */
    public void page(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** The seed file stubs/seed/NAME.json. */
    public static JSONObject seed(String name) throws Exception {
        Path file = Paths.get("stubs", "seed", name + ".json");
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    public String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }

    public int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public synchronized Account createAccount() {
        Account account = new Account(newId("u"));
        accounts.put(account.id, account);
        return account;
    }

    public synchronized Account findAccount(String channel, String target) {
        for (Account account : accounts.values()) {
            String identity = account.identity(channel);
            if (!identity.isEmpty() && identity.equalsIgnoreCase(target)) return account;
        }
        return null;
    }

    public synchronized Session signIn(Account account, String device) {
        Session session = new Session(newId("s"), randomToken(), account, device);
        sessions.put(session.token, session);
        return session;
    }

    private void exchange(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Request request = new Request(this, exchange, path, exchange.getRequestBody().readAllBytes());
            int status = 200;
            Object result;
            try {
                synchronized (this) {
                    Route route = null;
                    for (Route candidate : routes) {
                        if (candidate.matches(request)) {
                            route = candidate;
                            break;
                        }
                    }
                    if (route == null) throw new Failure(404, "接口不存在：" + request.method + " " + path);
                    result = route.handler.handle(request);
                }
            } catch (Failure failure) {
                status = failure.status;
                result = new JSONObject().put("success", false).put("msg", failure.getMessage());
            } catch (Exception error) {
                status = 400;
                result = new JSONObject().put("success", false).put("msg", "请求无效：" + error.getMessage());
            }
            if (result instanceof Raw) {
                Raw raw = (Raw) result;
                raw.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
                send(exchange, raw.status, raw.contentType, raw.body);
                return;
            }
            if (status == 200) {
                result = new JSONObject().put("success", true).put("data", result == null ? JSONObject.NULL : result);
            }
            send(exchange, status, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // The client went away; nothing is left to answer.
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** The rows from offset, at most limit of them, with the paging fields the app's lists read. */
    static JSONObject paged(List<?> rows, int offset, int limit) throws JSONException {
        int from = Math.min(Math.max(0, offset), rows.size());
        int to = Math.min(rows.size(), from + limit);
        return new JSONObject().put("list", array(rows.subList(from, to))).put("offset", from).put("limit", limit)
                .put("nextOffset", to).put("total", rows.size()).put("hasMore", to < rows.size());
    }

    static JSONArray array(Iterable<?> values) {
        JSONArray array = new JSONArray();
        for (Object value : values) array.put(value);
        return array;
    }
}
