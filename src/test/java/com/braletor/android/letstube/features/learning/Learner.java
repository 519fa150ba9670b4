package com.braletor.android.letstube.features.learning;

import com.braletor.android.letstube.nativecore.NativeAppSession;
import com.braletor.android.letstube.stubs.ApiServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A fresh signed-in account, and the stand-in's endpoints called as the player (or WeChat) would. */
public final class Learner {
    public final ApiServer server;
    public final ApiServer.Account account;
    final String token;

    public Learner() throws Exception {
        server = ApiServer.start();
        account = server.createAccount();
        account.phone = "139" + (10000000 + server.randomInt(89999999));
        token = server.signIn(account, "test").token;
        new NativeAppSession(RuntimeEnvironment.getApplication()).updateAuth(token, account.user());
    }

    public JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.origin + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream input = connection.getResponseCode() < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            return path.startsWith("/api/") ? new JSONObject(text) : new JSONObject().put("text", text);
        }
    }

    public JSONObject saveWord(String text, String videoId, String subtitleId) throws Exception {
        return call("POST", "/api/vocabulary/words", new JSONObject().put("vocabularyId", "voc-" + text)
            .put("text", text).put("videoId", videoId).put("subtitleId", subtitleId).put("startTime", 0)).getJSONObject("data");
    }
}
