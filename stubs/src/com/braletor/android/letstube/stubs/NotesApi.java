package com.braletor.android.letstube.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the notes part of the app's API server. Each account keeps its own notes in memory;
 * a new account starts with the notes of stubs/seed/notes.json, an hour apart going back from its
 * first visit, on the subtitles of the player's seeded videos (PlayerApi). The player adds notes (POST /notes), the notes screen pages through them by time or
 * grouped by subtitle (GET /notes/page), edits (PUT /notes/{id}) and deletes (DELETE /notes/{id})
 * them. updatedAt is an ISO instant, so it sorts as text.
 */
public final class NotesApi {
    private final ApiServer server;
    private final JSONArray seed;
    private final Map<String, List<JSONObject>> notes = new HashMap<>();

    NotesApi(ApiServer server) throws Exception {
        this.server = server;
        seed = ApiServer.seed("notes").getJSONArray("notes");

        server.route("GET", "/notes/page", this::page);
        server.route("POST", "/notes", request -> {
            JSONObject body = request.body();
            String videoId = body.optString("videoId").trim();
            String content = body.optString("content").trim();
            if (videoId.isEmpty()) throw new ApiServer.Failure(400, "缺少视频");
            if (content.isEmpty()) throw new ApiServer.Failure(400, "笔记内容不能为空");
            JSONObject note = note(videoId, body.optString("subtitleId"), body.opt("subtitleIndex"),
                    body.optString("textEn"), body.optDouble("startTime", 0), content, now());
            of(request.account()).add(note);
            return note;
        });
        server.route("PUT", "/notes/{id}", request -> {
            JSONObject note = find(request);
            String content = request.body().optString("content").trim();
            if (content.isEmpty()) throw new ApiServer.Failure(400, "笔记内容不能为空");
            return note.put("content", content).put("updatedAt", now());
        });
        server.route("DELETE", "/notes/{id}", request -> {
            JSONObject note = find(request);
            of(request.account()).remove(note);
            return new JSONObject().put("id", note.getString("id"));
        });
    }

    private Object page(ApiServer.Request request) throws Exception {
        String mode = request.query("mode");
        if (!mode.equals("time") && !mode.equals("subtitle")) throw new ApiServer.Failure(400, "未知的模式：" + mode);
        int limit = Math.max(1, Math.min(50, request.queryInt("limit", 20)));
        List<JSONObject> all = new ArrayList<>(of(request.account()));
        Comparator<JSONObject> newest = Comparator.comparing((JSONObject note) -> note.optString("updatedAt"))
                .thenComparing(note -> note.optString("id")).reversed();
        all.sort(newest);
        Set<String> subtitles = new LinkedHashSet<>();
        for (JSONObject note : all) if (!note.optString("refId").isEmpty()) subtitles.add(subtitle(note));
        List<JSONObject> ordered = all;
        if (mode.equals("subtitle")) {
            // Groups follow their newest note; each group lists its notes newest first.
            Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
            for (JSONObject note : all) groups.computeIfAbsent(subtitle(note), key -> new ArrayList<>()).add(note);
            ordered = new ArrayList<>();
            for (List<JSONObject> group : groups.values()) ordered.addAll(group);
        }
        return ApiServer.paged(ordered, request.queryInt("offset", 0), limit)
                .put("counts", new JSONObject().put("notes", all.size()).put("subtitles", subtitles.size()));
    }

    private JSONObject find(ApiServer.Request request) {
        for (JSONObject note : of(request.account())) {
            if (note.optString("id").equals(request.param("id"))) return note;
        }
        throw new ApiServer.Failure(404, "笔记不存在");
    }

    private List<JSONObject> of(ApiServer.Account account) {
        return notes.computeIfAbsent(account.id, id -> {
            List<JSONObject> own = new ArrayList<>();
            Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            try {
                Map<String, JSONObject> subtitles = new HashMap<>();
                for (JSONObject video : server.player.videos()) {
                    JSONArray list = video.getJSONArray("subtitles");
                    for (int i = 0; i < list.length(); i++) subtitles.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
                }
                for (int i = 0; i < seed.length(); i++) {
                    JSONObject subtitle = subtitles.get(seed.getJSONObject(i).getString("subtitleId"));
                    own.add(note(subtitle.getString("videoId"), subtitle.getString("id"), subtitle.get("index"),
                            subtitle.getString("textEn"), subtitle.getDouble("startTime"), seed.getJSONObject(i).getString("content"),
                            start.minus(i + 1, ChronoUnit.HOURS).toString()));
                }
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            return own;
        });
    }

    private JSONObject note(String videoId, String subtitleId, Object subtitleIndex, String textEn, double startTime,
            String content, String at) throws JSONException {
        JSONObject video = server.content.video(videoId);
        return new JSONObject()
                .put("id", server.newId("n"))
                .put("videoId", videoId)
                .put("videoTitle", video == null ? "" : video.optString("title"))
                .put("refId", subtitleId)
                .put("subtitleIndex", subtitleIndex == null ? JSONObject.NULL : subtitleIndex)
                .put("textEn", textEn)
                .put("startTime", startTime)
                .put("content", content)
                .put("createdAt", at)
                .put("updatedAt", at);
    }

    private static String subtitle(JSONObject note) {
        return note.optString("videoId") + ":" + note.optString("refId");
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
