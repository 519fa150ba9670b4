package com.braletor.android.letstube.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the server's player endpoints: the startup metadata (with the account's access and
 * resume point), the subtitles and vocabulary of the seeded videos (stubs/seed/player.json), the
 * watch-time reports, kept per account and video and given back as the resume point, the follow
 * state, and each video's media: a PCM .wav made at start, a soft tone under every subtitle and
 * silence between, served with byte ranges.
 */
public final class PlayerApi {
    private static final int SAMPLE_RATE = 8000;

    private final ApiServer server;
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    /** By account id and video id: {lastPosition, duration, isCompleted, watchedSeconds, updatedAt}. */
    private final Map<String, JSONObject> records = new HashMap<>();
    private final Set<String> follows = new HashSet<>();

    PlayerApi(ApiServer server) throws Exception {
        this.server = server;
        JSONArray seeded = ApiServer.seed("player").getJSONArray("videos");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject video = seeded.getJSONObject(i);
            JSONArray subtitles = video.getJSONArray("subtitles");
            for (int j = 0; j < subtitles.length(); j++) subtitles.getJSONObject(j).put("videoId", video.getString("id"));
            videos.put(video.getString("id"), video);
            media.put(video.getString("id"), wav(video));
        }
        server.route("GET", "/player/videos/{id}/startup", this::startup);
        server.route("GET", "/player/videos/{id}", request -> {
            request.account();
            JSONObject video = video(request);
            return content(video).put("video", summary(video));
        });
        server.route("GET", "/player/videos/{id}/content", request -> {
            request.account();
            return content(video(request));
        });
        server.route("GET", "/player/videos/{id}/play-record", request -> record(request.account(), video(request)));
        server.route("POST", "/player/videos/{id}/play-record", this::report);
        server.route("GET", "/videos/{id}/follow", request ->
                new JSONObject().put("following", follows.contains(key(request.account(), video(request)))));
        server.route("POST", "/videos/{id}/follow", request -> {
            follows.add(key(request.account(), video(request)));
            return new JSONObject().put("following", true);
        });
        server.route("DELETE", "/videos/{id}/follow", request -> {
            follows.remove(key(request.account(), video(request)));
            return new JSONObject().put("following", false);
        });
        server.route("GET", "/videos/{id}/media.wav", this::media);
    }

    /** The saved resume point of an account for a video, or null; for tests and other areas. */
    public JSONObject savedRecord(ApiServer.Account account, String videoId) {
        synchronized (server) {
            return records.get(account.id + "/" + videoId);
        }
    }

    /** The seeded videos (title, subtitles, vocabulary); the one source other areas read them from. */
    public Collection<JSONObject> videos() {
        return videos.values();
    }

    private Object startup(ApiServer.Request request) throws Exception {
        long started = System.currentTimeMillis();
        ApiServer.Account account = request.account();
        JSONObject video = video(request);
        JSONObject result = new JSONObject().put("video", summary(video));
        JSONObject record = records.get(key(account, video));
        if (record != null) result.put("resume", record);
        boolean member = "MEMBER".equals(account.accountType);
        result.put("access", new JSONObject().put("accountType", account.accountType)
                .put("trial", "TRIAL".equals(account.accountType))
                .put("runtimePolicy", new JSONObject().put("fullAccess", member).put("active", false)));
        // A note's subtitle, by server id first, then by index, gives the launch position.
        String targetId = request.query("targetSubtitleId");
        int targetIndex = request.queryInt("targetSubtitleIndex", -1);
        JSONArray subtitles = video.getJSONArray("subtitles");
        JSONObject target = null;
        for (int i = 0; i < subtitles.length() && target == null; i++) {
            if (!targetId.isEmpty() && targetId.equals(subtitles.getJSONObject(i).getString("id"))) target = subtitles.getJSONObject(i);
        }
        for (int i = 0; i < subtitles.length() && target == null && targetIndex >= 0; i++) {
            if (subtitles.getJSONObject(i).getInt("index") == targetIndex) target = subtitles.getJSONObject(i);
        }
        if (target != null) result.put("launchPosition", target.getDouble("startTime"));
        return result.put("timing", new JSONObject().put("serverMs", System.currentTimeMillis() - started));
    }

    /** A report replaces the resume point and adds up the watched time. */
    private Object report(ApiServer.Request request) throws Exception {
        ApiServer.Account account = request.account();
        JSONObject video = video(request);
        JSONObject body = request.body();
        JSONObject record = records.get(key(account, video));
        double watched = record == null ? 0 : record.getDouble("watchedSeconds");
        record = new JSONObject().put("videoId", video.getString("id"))
                .put("lastPosition", Math.max(0, body.optDouble("position", 0)))
                .put("duration", Math.max(0, body.optDouble("duration", video.getDouble("duration"))))
                .put("isCompleted", body.optBoolean("completed"))
                .put("watchedSeconds", watched + Math.max(0, body.optDouble("playedSeconds", 0)))
                .put("updatedAt", System.currentTimeMillis());
        records.put(key(account, video), record);
        return record;
    }

    private Object record(ApiServer.Account account, JSONObject video) throws Exception {
        JSONObject record = records.get(key(account, video));
        return record != null ? record : new JSONObject().put("videoId", video.getString("id")).put("lastPosition", 0)
                .put("duration", video.getDouble("duration")).put("isCompleted", false).put("watchedSeconds", 0);
    }

    /** The whole file, or the byte range asked for. */
    private Object media(ApiServer.Request request) {
        request.account();
        byte[] bytes = media.get(request.param("id"));
        if (bytes == null) throw new ApiServer.Failure(404, "视频不存在");
        String range = request.header("Range");
        if (!range.startsWith("bytes=")) {
            return new ApiServer.Raw(200, "audio/wav", bytes).header("Accept-Ranges", "bytes");
        }
        String[] bounds = range.substring(6).split("-", 2);
        int from = Integer.parseInt(bounds[0].trim());
        if (from >= bytes.length) {
            return new ApiServer.Raw(416, "audio/wav", new byte[0]).header("Content-Range", "bytes */" + bytes.length);
        }
        int to = bounds.length < 2 || bounds[1].trim().isEmpty() ? bytes.length - 1
                : Math.min(bytes.length - 1, Integer.parseInt(bounds[1].trim()));
        return new ApiServer.Raw(206, "audio/wav", Arrays.copyOfRange(bytes, from, to + 1))
                .header("Accept-Ranges", "bytes").header("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
    }

    private JSONObject video(ApiServer.Request request) {
        JSONObject video = videos.get(request.param("id"));
        if (video == null) throw new ApiServer.Failure(404, "视频不存在");
        return video;
    }

    private static String key(ApiServer.Account account, JSONObject video) throws Exception {
        return account.id + "/" + video.getString("id");
    }

    private static JSONObject summary(JSONObject video) throws Exception {
        return new JSONObject().put("id", video.getString("id")).put("title", video.getString("title"))
                .put("authorName", video.getString("authorName")).put("hlsUrl", "")
                .put("videoUrl", "videos/" + video.getString("id") + "/media.wav")
                .put("duration", video.getDouble("duration"));
    }

    private static JSONObject content(JSONObject video) throws Exception {
        return new JSONObject().put("subtitles", video.getJSONArray("subtitles"))
                .put("vocabulary", video.getJSONArray("vocabulary"))
                .put("capabilities", new JSONObject().put("playbackRates", new JSONArray("[0.6,0.8,1.0,1.2,1.4,1.6]")));
    }

    /** 16-bit mono PCM at 8 kHz, as long as the video: a quiet 220 Hz tone under each subtitle. */
    private static byte[] wav(JSONObject video) throws Exception {
        int samples = (int) (video.getDouble("duration") * SAMPLE_RATE);
        boolean[] voiced = new boolean[samples];
        JSONArray subtitles = video.getJSONArray("subtitles");
        for (int i = 0; i < subtitles.length(); i++) {
            int from = (int) (subtitles.getJSONObject(i).getDouble("startTime") * SAMPLE_RATE);
            int to = Math.min(samples, (int) (subtitles.getJSONObject(i).getDouble("endTime") * SAMPLE_RATE));
            for (int s = Math.max(0, from); s < to; s++) voiced[s] = true;
        }
        ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int s = 0; s < samples; s++) {
            out.putShort(voiced[s] ? (short) (Math.sin(2 * Math.PI * 220 * s / SAMPLE_RATE) * 2000) : 0);
        }
        return out.array();
    }
}
