package com.braletor.android.letstube.features.learning;

import com.braletor.android.letstube.TestAccounts;
import com.braletor.android.letstube.stubs.ApiServer;

import org.json.JSONObject;

/** A fresh signed-in account with saved words, and the stand-in's endpoints as the player calls them. */
public final class Learner {
    public Learner(String... words) throws Exception {
        ApiServer.start();
        TestAccounts.signIn();
        for (String word : words) {
            call("POST", "/api/vocabulary/words", new JSONObject().put("vocabularyId", "voc-" + word)
                .put("text", word).put("videoId", "v1").put("subtitleId", JSONObject.NULL).put("startTime", JSONObject.NULL));
        }
    }

    public JSONObject call(String method, String path, JSONObject body) throws Exception {
        return TestAccounts.call(method, path, body);
    }
}
