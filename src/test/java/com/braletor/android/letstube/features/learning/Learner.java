package com.braletor.android.letstube.features.learning;

import com.braletor.android.letstube.TestAccounts;
import com.braletor.android.letstube.stubs.ApiServer;

import org.json.JSONObject;

/** A fresh signed-in account with saved words, and the stand-in's endpoints as the player calls them. */
public final class Learner {
    public final ApiServer server;
    public final ApiServer.Account account;
    public final JSONObject[] words;

    public Learner(String... words) throws Exception {
        server = ApiServer.start();
        account = TestAccounts.signIn();
        this.words = new JSONObject[words.length];
        for (int i = 0; i < words.length; i++) {
            this.words[i] = call("POST", "/api/vocabulary/words", new JSONObject().put("vocabularyId", "voc-" + words[i])
                .put("text", words[i]).put("videoId", "v1").put("subtitleId", JSONObject.NULL).put("startTime", JSONObject.NULL))
                .getJSONObject("data");
        }
    }

    public JSONObject call(String method, String path, JSONObject body) throws Exception {
        return TestAccounts.call(method, path, body);
    }
}
