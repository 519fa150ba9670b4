package com.braletor.android.letstube.stubs;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server's sign-in area: verification codes, code and password sign-in, password
 * reset, the profile, the runtime policy and the legal pages. No SMS or mail service exists here,
 * so a new code is handed back to the app as debugCode. Codes, limits and pages: stubs/seed/auth.json.
 */
public final class AuthApi {
    private static final class Code {
        final String value;
        final long expiresAt;

        Code(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private final ApiServer server;
    private final Map<String, Code> codes = new HashMap<>();
    private final long codeTtlMillis;
    final int maxDevices;

    AuthApi(ApiServer server) throws Exception {
        this.server = server;
        JSONObject seed = ApiServer.seed("auth");
        codeTtlMillis = seed.getLong("codeTtlSeconds") * 1000L;
        maxDevices = seed.getInt("maxDevices");
        server.route("POST", "/auth/verification-codes", this::sendCode);
        server.route("POST", "/auth/login/code", this::loginByCode);
        server.route("POST", "/auth/login/password", this::loginByPassword);
        server.route("POST", "/auth/password-reset", this::resetPassword);
        server.route("GET", "/user/profile", request -> request.account().user());
        server.route("GET", "/app/runtime-policy", request -> request.account().runtimePolicy());
        JSONObject pages = seed.getJSONObject("legalPages");
        for (String path : pages.keySet()) {
            JSONObject page = pages.getJSONObject(path);
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page.getString("title")
                    + "</title></head><body><h1>" + page.getString("title") + "</h1><p>"
                    + page.getString("body") + "</p></body></html>";
            byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
            server.page("GET", path, request -> new ApiServer.Raw(200, "text/html; charset=utf-8", bytes));
        }
    }

    private Object sendCode(ApiServer.Request request) throws Exception {
        JSONObject body = request.body();
        String purpose = body.optString("purpose");
        String channel = channel(body.optString("channel"));
        String target = body.optString("target").trim();
        switch (purpose) {
            case "LOGIN":
                break;
            case "PASSWORD_RESET":
                if (server.findAccount(channel, target) == null) throw new ApiServer.Failure(404, "该账号不存在");
                break;
            case "IDENTITY_BIND_NEW":
                request.account();
                break;
            case "PASSWORD_SETUP":
                // The code goes to the signed-in account's own identity on that channel.
                target = request.account().identity(channel);
                if (target.isEmpty()) throw new ApiServer.Failure(400, "该验证方式未绑定");
                break;
            default:
                throw new ApiServer.Failure(400, "验证码用途无效");
        }
        if (target.isEmpty()) throw new ApiServer.Failure(400, "请输入账号");
        String value = String.format("%06d", server.randomInt(1000000));
        codes.put(key(purpose, channel, target), new Code(value, System.currentTimeMillis() + codeTtlMillis));
        return new JSONObject().put("debugCode", value).put("expiresIn", codeTtlMillis / 1000);
    }

    /** Refuses a code that was not sent to the target for the purpose, or has expired. */
    public void verify(String purpose, String channel, String target, String code) {
        Code sent = codes.get(key(purpose, channel, target));
        if (sent == null || sent.expiresAt < System.currentTimeMillis() || !sent.value.equals(code)) {
            throw new ApiServer.Failure(400, "验证码错误或已过期");
        }
    }

    /** A verified code is used up. */
    public void consume(String purpose, String channel, String target) {
        codes.remove(key(purpose, channel, target));
    }

    private Object loginByCode(ApiServer.Request request) throws Exception {
        JSONObject body = request.body();
        String channel = channel(body.optString("channel"));
        String target = body.optString("target").trim();
        verify("LOGIN", channel, target, body.optString("code"));
        consume("LOGIN", channel, target);
        ApiServer.Account account = server.findAccount(channel, target);
        if (account == null) {
            account = server.createAccount();
            account.setIdentity(channel, target);
        }
        return signedIn(request, account);
    }

    private Object loginByPassword(ApiServer.Request request) throws Exception {
        JSONObject body = request.body();
        ApiServer.Account account = server.findAccount(channel(body.optString("channel")), body.optString("target").trim());
        if (account == null || account.password.isEmpty() || !account.password.equals(body.optString("password"))) {
            throw new ApiServer.Failure(400, "账号或密码错误");
        }
        return signedIn(request, account);
    }

    private Object resetPassword(ApiServer.Request request) throws Exception {
        JSONObject body = request.body();
        String channel = channel(body.optString("channel"));
        String target = body.optString("target").trim();
        verify("PASSWORD_RESET", channel, target, body.optString("code"));
        ApiServer.Account account = server.findAccount(channel, target);
        if (account == null) throw new ApiServer.Failure(404, "该账号不存在");
        setPassword(account, body.optString("newPassword"));
        consume("PASSWORD_RESET", channel, target);
        signOut(account, null);
        return new JSONObject();
    }

    /** Sets a password of at least 8 characters with letters and digits. */
    public void setPassword(ApiServer.Account account, String password) {
        if (password.length() < 8 || !password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*")) {
            throw new ApiServer.Failure(400, "密码至少 8 位，并包含字母和数字");
        }
        account.password = password;
    }

    /** Ends every session of the account except the one kept (which may be null). */
    public void signOut(ApiServer.Account account, ApiServer.Session keep) {
        server.sessions.values().removeIf(session -> session.account == account && session != keep);
    }

    /** The account's sessions, oldest first. */
    public List<ApiServer.Session> sessions(ApiServer.Account account) {
        List<ApiServer.Session> found = new ArrayList<>();
        for (ApiServer.Session session : server.sessions.values()) {
            if (session.account == account) found.add(session);
        }
        return found;
    }

    /** Signs the device in; past maxDevices the earliest session is signed out. */
    private JSONObject signedIn(ApiServer.Request request, ApiServer.Account account) throws Exception {
        String platform = request.header("X-LetsTube-App-Platform");
        String device = ("android".equalsIgnoreCase(platform) ? "ANDROID_APP" : platform.toUpperCase())
                + " " + request.header("X-LetsTube-App-Version");
        ApiServer.Session session = server.signIn(account, device);
        List<ApiServer.Session> all = sessions(account);
        for (int i = 0; i < all.size() - maxDevices; i++) server.sessions.remove(all.get(i).token);
        return new JSONObject().put("token", session.token).put("user", account.user());
    }

    static String channel(String value) {
        if (!"PHONE".equals(value) && !"EMAIL".equals(value)) throw new ApiServer.Failure(400, "登录方式无效");
        return value;
    }

    private static String key(String purpose, String channel, String target) {
        return purpose + ":" + channel + ":" + target.toLowerCase();
    }
}
