package com.braletor.android.letstube.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the server's account area: the overview of the sign-in identities, binding a new
 * phone or e-mail (taking it over from another trial account when confirmed), unbinding, setting
 * the password, the signed-in devices and deleting the account. Codes come from AuthApi.
 */
public final class AccountApi {
    private final ApiServer server;

    AccountApi(ApiServer server) {
        this.server = server;
        server.route("GET", "/user/account", request -> {
            ApiServer.Account account = request.account();
            return new JSONObject()
                    .put("maskedEmail", maskEmail(account.email)).put("maskedPhone", maskPhone(account.phone))
                    .put("hasEmail", !account.email.isEmpty()).put("hasPhone", !account.phone.isEmpty())
                    .put("canBindEmail", account.email.isEmpty()).put("canBindPhone", account.phone.isEmpty())
                    .put("passwordConfigured", !account.password.isEmpty());
        });
        server.route("GET", "/user/account/sessions", this::sessions);
        server.route("DELETE", "/user/account/sessions/others", request -> {
            server.auth.signOut(request.account(), request.session());
            return null;
        });
        server.route("DELETE", "/user/account/sessions/{id}", request -> {
            for (ApiServer.Session session : server.auth.sessions(request.account())) {
                if (session.id.equals(request.param("id"))) {
                    server.sessions.remove(session.token);
                    return null;
                }
            }
            throw new ApiServer.Failure(404, "该设备已退出登录");
        });
        server.route("PUT", "/user/account/identities", this::bind);
        server.route("DELETE", "/user/account/identities/{channel}", request -> {
            ApiServer.Account account = request.account();
            String channel = AuthApi.channel(request.param("channel"));
            if (account.identity("EMAIL".equals(channel) ? "PHONE" : "EMAIL").isEmpty()) {
                throw new ApiServer.Failure(400, "至少保留一个登录方式");
            }
            account.setIdentity(channel, "");
            return new JSONObject().put("user", account.user());
        });
        server.route("PUT", "/user/password", request -> {
            ApiServer.Account account = request.account();
            JSONObject body = request.body();
            String channel = AuthApi.channel(body.optString("channel"));
            String target = account.identity(channel);
            server.auth.verify("PASSWORD_SETUP", channel, target, body.optString("code"));
            server.auth.setPassword(account, body.optString("newPassword"));
            server.auth.consume("PASSWORD_SETUP", channel, target);
            server.auth.signOut(account, request.session());
            return new JSONObject().put("user", account.user());
        });
        server.route("POST", "/user/account-deletion", request -> {
            ApiServer.Account account = request.account();
            JSONObject body = request.body();
            String identity = body.optString("email").trim();
            if (!"CANCEL_MY_ACCOUNT".equals(body.optString("confirmation")) || identity.isEmpty()
                    || !(identity.equalsIgnoreCase(account.email) || identity.equals(account.phone))) {
                throw new ApiServer.Failure(400, "注销确认信息不正确");
            }
            server.auth.signOut(account, null);
            server.accounts.remove(account.id);
            return new JSONObject();
        });
    }

    private Object sessions(ApiServer.Request request) throws Exception {
        ApiServer.Session current = request.session();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        JSONArray list = new JSONArray();
        for (ApiServer.Session session : server.auth.sessions(current.account)) {
            // The device is "<platform> <app version>", as AuthApi signs it in.
            String[] device = session.device.split(" ", 2);
            list.put(new JSONObject().put("id", session.id).put("platform", device[0])
                    .put("appVersion", device.length > 1 ? device[1] : "")
                    .put("lastSeenAt", format.format(new Date(session.createdAt)))
                    .put("current", session == current));
        }
        return new JSONObject().put("maxDevices", server.auth.maxDevices)
                .put("activeDeviceCount", list.length()).put("sessions", list);
    }

    private Object bind(ApiServer.Request request) throws Exception {
        ApiServer.Account account = request.account();
        JSONObject body = request.body();
        String channel = AuthApi.channel(body.optString("newChannel"));
        String target = body.optString("newTarget").trim();
        String label = "EMAIL".equals(channel) ? "邮箱" : "手机号";
        if (!account.identity(channel).isEmpty()) throw new ApiServer.Failure(400, "当前账号已绑定" + label);
        server.auth.verify("IDENTITY_BIND_NEW", channel, target, body.optString("newCode"));
        ApiServer.Account holder = server.findAccount(channel, target);
        if (holder != null) {
            if (!"TRIAL".equals(holder.accountType)) throw new ApiServer.Failure(409, "该" + label + "已绑定其他账号");
            if (!body.optBoolean("takeoverConfirmed")) {
                throw new ApiServer.Failure(409, "该" + label + "属于其他体验账号，确认后将转移绑定到当前账号");
            }
            // The old trial account loses the identity; with none left it can no longer sign in.
            holder.setIdentity(channel, "");
            if (holder.email.isEmpty() && holder.phone.isEmpty()) {
                server.auth.signOut(holder, null);
                server.accounts.remove(holder.id);
            }
        }
        server.auth.consume("IDENTITY_BIND_NEW", channel, target);
        account.setIdentity(channel, target);
        return new JSONObject().put("user", account.user());
    }

    static String maskPhone(String phone) {
        return phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    static String maskEmail(String email) {
        int at = email.indexOf('@');
        return at < 1 ? email : email.charAt(0) + "***" + email.substring(at);
    }
}
