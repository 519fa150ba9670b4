package com.braletor.android.letstube.features.learning;

import com.braletor.android.letstube.nativecore.NativeAppSession;
import com.braletor.android.letstube.stubs.ApiServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A fresh signed-in account with saved words, and the stand-in's endpoints as the player calls them. */
public final class Learner {
    public final ApiServer server;
    public final ApiServer.Account account;
    public final JSONObject[] words;
    private final String token;

    public Learner(String... words) throws Exception {
        server = ApiServer.start();
        account = server.createAccount();
        token = server.signIn(account, "test").token;
        new NativeAppSession(RuntimeEnvironment.getApplication()).updateAuth(token, account.user());
        this.words = new JSONObject[words.length];
        for (int i = 0; i < words.length; i++) {
            this.words[i] = call("POST", "/api/vocabulary/words", new JSONObject().put("vocabularyId", "voc-" + words[i])
                .put("text", words[i]).put("videoId", "v1").put("subtitleId", JSONObject.NULL).put("startTime", JSONObject.NULL))
                .getJSONObject("data");
        }
    }

    public JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.origin + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream input = connection.getResponseCode() < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(input.readAllBytes(), "UTF-8"));
        }
    }
}
