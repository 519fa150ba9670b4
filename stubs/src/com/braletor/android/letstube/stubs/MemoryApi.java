package com.braletor.android.letstube.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the server's memory practice: sessions built from the account's saved words (held
 * by VocabularyApi), answers checked and recorded, question feedback checked, learning preferences
 * with a revision, ability insights computed from the recorded answers, and a word's contexts
 * found in the subtitles of the player's seeded videos (PlayerApi).
 */
public final class MemoryApi {
    static final int MIN_SAMPLES = 5;
    static final int ANALYSED_SESSIONS = 50;
    private static final String[] ABILITIES = {"recognition", "spelling", "dictation"};
    private static final String[] LABELS = {"语境听辨", "拼写回忆", "听写回忆"};

    private final ApiServer server;
    private final Map<String, Learner> learners = new LinkedHashMap<>();

    private static final class Learner {
        final Map<String, JSONObject> sessions = new LinkedHashMap<>();
        JSONObject preferences;
    }

    MemoryApi(ApiServer server) throws Exception {
        this.server = server;
        server.route("POST", "/vocabulary-learning/sessions", this::createSession);
        server.route("GET", "/vocabulary-learning/sessions/{id}", request -> session(request).getJSONObject("view"));
        server.route("POST", "/vocabulary-learning/sessions/{id}/answers", this::answer);
        server.route("POST", "/vocabulary-learning/feedback", this::feedback);
        server.route("GET", "/vocabulary-learning/preferences", request -> learner(request.account()).preferences);
        server.route("PUT", "/vocabulary-learning/preferences", this::savePreferences);
        server.route("GET", "/vocabulary-learning/insights", this::insights);
        server.route("GET", "/vocabulary-learning/words/{id}/contexts", this::contexts);
    }

    private Learner learner(ApiServer.Account account) {
        return learners.computeIfAbsent(account.id, id -> {
            Learner learner = new Learner();
            try {
                learner.preferences = new JSONObject().put("minutes", 10).put("trainingMode", "recognition")
                    .put("contextVariation", true).put("revision", 0);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
            return learner;
        });
    }

    /** A stored session is {view (what the app sees), answers: {itemId: word}}. */
    private JSONObject session(ApiServer.Request request) {
        JSONObject session = learner(request.account()).sessions.get(request.param("id"));
        if (session == null) throw new ApiServer.Failure(404, "练习不存在");
        return session;
    }

    private static boolean finished(JSONObject view) {
        JSONArray items = view.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).optJSONObject("result") == null) return false;
        }
        return true;
    }

    private Object createSession(ApiServer.Request request) throws Exception {
        ApiServer.Account account = request.account();
        Learner learner = learner(account);
        // An unfinished round is continued before a new one starts.
        for (JSONObject session : learner.sessions.values()) {
            if (!finished(session.getJSONObject("view"))) return session.getJSONObject("view");
        }
        JSONObject body = request.body();
        // A round takes its length and training mode from the saved preferences unless the request names them.
        String mode = body.optString("trainingMode", learner.preferences.optString("trainingMode"));
        String focus = body.optString("focusAbility");
        if (indexOf(mode) < 0 || !focus.isEmpty() && indexOf(focus) < 0) throw new ApiServer.Failure(400, "不支持的训练方式");
        int limit = Math.max(1, body.optInt("limit", 10));
        List<JSONObject> saved = server.vocabulary.words(account);
        List<JSONObject> words = new ArrayList<>();
        if (!focus.isEmpty()) {
            List<String> weak = weakWords(learner, focus);
            for (JSONObject word : saved) if (weak.contains(word.optString("id"))) words.add(word);
        } else {
            words.addAll(saved);
        }
        if (words.size() > limit) words = words.subList(0, limit);
        String[] steps = !focus.isEmpty() ? new String[]{focus}
            : "recognition".equals(mode) ? new String[]{"recognition", "spelling"} : new String[]{mode};
        String id = server.newId("ms");
        JSONArray items = new JSONArray();
        JSONObject answers = new JSONObject();
        for (JSONObject word : words) {
            for (String ability : steps) {
                String itemId = id + "-" + (items.length() + 1);
                items.put(item(itemId, word, ability, saved));
                answers.put(itemId, word.optString("text"));
            }
        }
        JSONObject view = new JSONObject().put("id", id).put("trainingMode", mode).put("minutes", body.optInt("minutes", learner.preferences.optInt("minutes")))
            .put("focusAbility", focus).put("items", items);
        learner.sessions.put(id, new JSONObject().put("view", view).put("answers", answers));
        return view;
    }

    private JSONObject item(String id, JSONObject word, String ability, List<JSONObject> saved) throws Exception {
        String text = word.optString("text");
        List<JSONObject[]> contexts = subtitlesWith(text);
        JSONObject context = contexts.isEmpty() ? null : contexts.get(0)[1];
        String sentence = context == null ? "" : wordIn(text).matcher(context.optString("textEn")).replaceAll("_____");
        String translation = context == null ? "" : context.optString("textZh");
        JSONObject item = new JSONObject().put("id", id).put("wordId", word.optString("id")).put("ability", ability)
            .put("abilityLabel", LABELS[indexOf(ability)]);
        switch (ability) {
            case "recognition":
                List<String> options = new ArrayList<>();
                for (JSONObject other : saved) {
                    if (options.size() < 3 && !other.optString("text").equalsIgnoreCase(text)) options.add(other.optString("text"));
                }
                for (String fallback : new String[]{"window", "garden", "letter"}) {
                    if (options.size() < 3 && !fallback.equalsIgnoreCase(text) && !options.contains(fallback)) options.add(fallback);
                }
                options.add(server.randomInt(options.size() + 1), text);
                return item.put("prompt", "选出语境中缺少的单词").put("sentence", sentence).put("translation", translation)
                    .put("options", ApiServer.array(options));
            case "spelling":
                // A word with no meaning is spelled from its blanked context instead.
                String meaning = word.optString("meaningZh");
                return item.put("prompt", "根据释义写出单词")
                    .put("sentence", meaning.isEmpty() ? sentence : meaning + "  " + word.optString("usPhonetic"))
                    .put("translation", translation);
            default:
                return item.put("prompt", "听写：写出句中缺少的单词").put("sentence", sentence).put("translation", translation);
        }
    }

    private Object answer(ApiServer.Request request) throws Exception {
        JSONObject session = session(request);
        JSONObject body = request.body();
        String itemId = body.optString("itemId");
        String answer = body.optString("answer").trim();
        if (answer.isEmpty()) throw new ApiServer.Failure(400, "请先作答");
        String expected = session.getJSONObject("answers").optString(itemId, null);
        if (expected == null) throw new ApiServer.Failure(404, "题目不存在");
        JSONArray items = session.getJSONObject("view").getJSONArray("items");
        JSONObject item = null;
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString("id").equals(itemId)) item = items.getJSONObject(i);
        if (item.optJSONObject("result") != null) throw new ApiServer.Failure(409, "这道题已经作答");
        JSONObject result = new JSONObject().put("answer", answer).put("correct", answer.equalsIgnoreCase(expected))
            .put("expected", expected).put("answeredAt", System.currentTimeMillis());
        item.put("result", result);
        return new JSONObject().put("itemId", itemId).put("result", result).put("finished", finished(session.getJSONObject("view")));
    }

    private Object feedback(ApiServer.Request request) throws Exception {
        Learner learner = learner(request.account());
        JSONObject body = request.body();
        if (!learner.sessions.containsKey(body.optString("sessionId"))) throw new ApiServer.Failure(404, "练习不存在");
        if (!List.of("meaning", "context", "options", "media", "other").contains(body.optString("reason"))) {
            throw new ApiServer.Failure(400, "请选择反馈原因");
        }
        return new JSONObject().put("id", server.newId("fb")).put("sessionId", body.optString("sessionId"))
            .put("itemId", body.optString("itemId")).put("wordId", body.optString("wordId"))
            .put("reason", body.optString("reason")).put("message", body.optString("message"))
            .put("createdAt", System.currentTimeMillis());
    }

    private Object savePreferences(ApiServer.Request request) throws Exception {
        Learner learner = learner(request.account());
        JSONObject body = request.body();
        if (body.optInt("revision", -1) != learner.preferences.optInt("revision")) {
            throw new ApiServer.Failure(409, "偏好已在其他设备更新，请重新加载后再保存");
        }
        int minutes = body.optInt("minutes");
        String mode = body.optString("trainingMode");
        if (minutes != 5 && minutes != 10 && minutes != 15) throw new ApiServer.Failure(400, "每轮时长只能是 5、10 或 15 分钟");
        if (indexOf(mode) < 0) throw new ApiServer.Failure(400, "不支持的训练方式");
        learner.preferences = new JSONObject().put("minutes", minutes).put("trainingMode", mode)
            .put("contextVariation", body.optBoolean("contextVariation", true))
            .put("revision", learner.preferences.optInt("revision") + 1);
        return learner.preferences;
    }

    private Object insights(ApiServer.Request request) throws Exception {
        Learner learner = learner(request.account());
        List<JSONObject> analysed = new ArrayList<>(learner.sessions.values());
        boolean truncated = analysed.size() > ANALYSED_SESSIONS;
        if (truncated) analysed = analysed.subList(analysed.size() - ANALYSED_SESSIONS, analysed.size());
        JSONArray abilities = new JSONArray();
        JSONObject recommendation = null;
        int worst = 101;
        int answered = 0;
        for (int a = 0; a < ABILITIES.length; a++) {
            int samples = 0;
            int correct = 0;
            for (JSONObject result : results(analysed, ABILITIES[a])) {
                samples++;
                if (result.optBoolean("correct")) correct++;
            }
            answered += samples;
            List<String> weak = weakWords(learner, ABILITIES[a]);
            Object accuracy = samples == 0 ? JSONObject.NULL : Math.round(100f * correct / samples);
            boolean sufficient = samples >= MIN_SAMPLES;
            abilities.put(new JSONObject().put("key", ABILITIES[a]).put("label", LABELS[a]).put("accuracy", accuracy)
                .put("samples", samples).put("sufficient", sufficient).put("weakWordIds", ApiServer.array(weak)));
            int percent = samples == 0 ? 101 : Math.round(100f * correct / samples);
            if (sufficient && !weak.isEmpty() && percent < 80 && percent < worst) {
                worst = percent;
                recommendation = new JSONObject().put("ability", ABILITIES[a])
                    .put("reason", LABELS[a] + "的正确率为 " + percent + "%，在各项能力中最低，先补练 " + weak.size() + " 个薄弱词。");
            }
        }
        JSONObject insights = new JSONObject()
            .put("explanation", "根据最近 " + analysed.size() + " 轮练习的 " + answered + " 次作答计算；每项能力至少 " + MIN_SAMPLES + " 个样本才做判断。")
            .put("abilities", abilities).put("truncated", truncated);
        if (recommendation != null) insights.put("recommendation", recommendation);
        return insights;
    }

    /** The recorded results of one ability in the given sessions, oldest first. */
    private static List<JSONObject> results(List<JSONObject> sessions, String ability) throws Exception {
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject session : sessions) {
            JSONArray items = session.optJSONObject("view").optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (ability.equals(item.optString("ability")) && item.optJSONObject("result") != null) {
                    results.add(new JSONObject().put("wordId", item.optString("wordId"))
                        .put("correct", item.optJSONObject("result").optBoolean("correct")));
                }
            }
        }
        return results;
    }

    /** Words whose latest answer in this ability was wrong. */
    private static List<String> weakWords(Learner learner, String ability) throws Exception {
        Map<String, Boolean> latest = new LinkedHashMap<>();
        for (JSONObject result : results(new ArrayList<>(learner.sessions.values()), ability)) {
            latest.put(result.optString("wordId"), result.optBoolean("correct"));
        }
        List<String> weak = new ArrayList<>();
        latest.forEach((word, correct) -> {
            if (!correct) weak.add(word);
        });
        return weak;
    }

    private Object contexts(ApiServer.Request request) throws Exception {
        JSONObject word = null;
        for (JSONObject saved : server.vocabulary.words(request.account())) {
            if (saved.optString("id").equals(request.param("id"))) word = saved;
        }
        if (word == null) throw new ApiServer.Failure(404, "单词不在生词本中");
        String text = word.optString("text");
        JSONArray items = new JSONArray();
        for (JSONObject[] context : subtitlesWith(text)) {
            JSONObject video = context[0];
            JSONObject subtitle = context[1];
            items.put(new JSONObject().put("title", video.optString("title")).put("sentence", subtitle.optString("textEn"))
                .put("translation", subtitle.optString("textZh"))
                .put("source", new JSONObject().put("videoId", video.optString("id")).put("subtitleId", subtitle.optString("id"))
                    .put("startTime", subtitle.optDouble("startTime")).put("endTime", subtitle.optDouble("endTime"))));
        }
        return new JSONObject().put("word", text)
            .put("explanation", word.optString("meaningZh") + (items.length() == 0 ? "" : " · 出现在 " + items.length() + " 句视频字幕中"))
            .put("items", items);
    }

    /** The subtitles of the player's seeded videos that hold the word, each as {video, subtitle}. */
    private List<JSONObject[]> subtitlesWith(String word) throws Exception {
        List<JSONObject[]> found = new ArrayList<>();
        for (JSONObject video : server.player.videos()) {
            JSONArray subtitles = video.getJSONArray("subtitles");
            for (int s = 0; s < subtitles.length(); s++) {
                if (wordIn(word).matcher(subtitles.getJSONObject(s).optString("textEn")).find()) {
                    found.add(new JSONObject[]{video, subtitles.getJSONObject(s)});
                }
            }
        }
        return found;
    }

    /** The word as a whole word, in any case. */
    private static Pattern wordIn(String word) {
        return Pattern.compile("(?i)\\b" + Pattern.quote(word) + "\\b");
    }

    private static int indexOf(String ability) {
        for (int i = 0; i < ABILITIES.length; i++) if (ABILITIES[i].equals(ability)) return i;
        return -1;
    }
}
