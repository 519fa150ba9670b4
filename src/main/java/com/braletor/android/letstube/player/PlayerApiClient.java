/*
 * Wraps a NativeApiClient built on the "player" feature context and turns each player action into
 * a GET, POST, DELETE or multipart upload on a fixed path. Each call with a typed result passes
 * its callback through mapped, which builds the value from the answer's JSON object and forwards
 * errors unchanged. Request bodies are JSONObjects filled field by field from the subtitle or
 * vocabulary models. The only shared state is videoId, which the three loading calls set and
 * saveVocabulary reads, so a word saved before any load is sent with an empty video id.
 */
package com.braletor.android.letstube.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.braletor.android.letstube.nativecore.NativeApiClient;
import com.braletor.android.letstube.nativecore.NativeFeatureContext;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The player's calls, made through NativeApiClient, so they carry the same headers and envelope
 * rules. Every result or error reaches the callback on the main thread.
 */
final class PlayerApiClient {
    interface Callback<T> {
        void onSuccess(T value);
        void onError(Exception exception);
    }

    /**
     * Turns the answer's JSON object into the callback's value; several calls ignore the object
     * and yield true.
     */
    private interface Mapper<T> {
        T map(JSONObject value);
    }

    private final NativeApiClient client;
    /**
     * Posts an upload's file-read failure, which never reaches NativeApiClient.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The video last loaded through startup, bootstrap or content; saveVocabulary is given no
     * video id of its own.
     */
    private volatile String videoId = "";

    /** Null values read as "", as in NativeFeatureContext. */
    PlayerApiClient(String apiBaseUrl, String token, String platform, String appVersion, String appBuild) {
        // The last three context values are empty strings.
        client = new NativeApiClient(NativeFeatureContext.create("player", apiBaseUrl, token, platform,
                appVersion, appBuild, "", "", ""));
    }

    /** An empty target id and an index of -1 mean no note target. */
    void startup(String videoId, String targetSubtitleId, int targetSubtitleIndex,
            Callback<PlayerModels.Startup> callback) {
        // Set before the request goes out, so a saveVocabulary made meanwhile already uses this
        // video.
        this.videoId = videoId;
        // Example: video "ab c" with a null target and index -1 gives
        // /player/videos/ab%20c/startup?targetSubtitleId=&targetSubtitleIndex=-1.
        client.getObject(videoPath(videoId) + "/startup?targetSubtitleId="
                        + Uri.encode(targetSubtitleId == null ? "" : targetSubtitleId)
                        + "&targetSubtitleIndex=" + targetSubtitleIndex,
                mapped(callback, PlayerModels.Startup::new));
    }

    void bootstrap(String videoId, Callback<PlayerModels.Bootstrap> callback) {
        this.videoId = videoId;
        client.getObject(videoPath(videoId), mapped(callback, PlayerModels.Bootstrap::new));
    }

    void content(String videoId, Callback<PlayerModels.Content> callback) {
        this.videoId = videoId;
        client.getObject(videoPath(videoId) + "/content", mapped(callback, PlayerModels.Content::new));
    }

    void playRecord(String videoId, Callback<JSONObject> callback) {
        // Hands back the raw JSON object and leaves videoId unchanged.
        client.getObject(videoPath(videoId) + "/play-record", mapped(callback, value -> value));
    }

    /** Fire and forget: nothing reads the answer. */
    void report(String videoId, double positionSeconds, double durationSeconds, double playedSeconds,
            boolean completed) {
        JSONObject body = new JSONObject();
        // JSONObject.put throws for NaN or infinite doubles; the catch keeps the fields put before
        // the throw, and the body is still sent.
        try {
            body.put("position", positionSeconds);
            body.put("duration", durationSeconds);
            body.put("playedSeconds", playedSeconds);
            body.put("completed", completed);
        } catch (Exception ignored) {
        }
        // Both callbacks are empty, so a failed report is dropped without notice.
        client.postObject(videoPath(videoId) + "/play-record", body, new NativeApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject value) {
            }

            @Override
            public void onError(Exception error) {
            }
        });
    }

    void isFollowingVideo(String videoId, Callback<Boolean> callback) {
        // optBoolean yields false when the field is absent or not a boolean.
        client.getObject(followPath(videoId), mapped(callback, value -> value.optBoolean("following")));
    }

    void followVideo(String videoId, Callback<Boolean> callback) {
        // Any successful answer maps to true; the new follow state is not read back.
        client.postObject(followPath(videoId), new JSONObject(), mapped(callback, value -> true));
    }

    void unfollowVideo(String videoId, Callback<Boolean> callback) {
        client.deleteObject(followPath(videoId), mapped(callback, value -> true));
    }

    /** The subtitle may be a segmented part, so the server id names it. */
    void saveNote(PlayerModels.Subtitle subtitle, String content, Callback<Boolean> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("videoId", subtitle.videoId);
            body.put("subtitleId", subtitle.serverId());
            body.put("subtitleIndex", subtitle.index);
            body.put("content", content);
            body.put("textEn", subtitle.textEn);
            body.put("startTime", subtitle.startTime);
        } catch (Exception ignored) {
        }
        client.postObject("/notes", body, mapped(callback, value -> true));
    }

    void saveSentence(PlayerModels.Subtitle subtitle, Callback<Boolean> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("subtitleId", subtitle.serverId());
            body.put("videoId", subtitle.videoId);
            body.put("textEn", subtitle.textEn);
            body.put("textZh", subtitle.textZh);
            body.put("startTime", subtitle.startTime);
            body.put("endTime", subtitle.endTime);
        } catch (Exception ignored) {
        }
        client.postObject("/vocabulary/sentences", body, mapped(callback, value -> true));
    }

    void removeSentence(PlayerModels.Subtitle subtitle, Callback<Boolean> callback) {
        client.deleteObject("/vocabulary/sentences/" + Uri.encode(subtitle.serverId()),
                mapped(callback, value -> true));
    }

    /** The id may be a vocabulary id, a token's lookup id or "lookup:<word>"; the text goes too. */
    void saveVocabulary(PlayerModels.Vocabulary word, String subtitleId, Double startTime,
            Callback<Boolean> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("vocabularyId", word.id);
            body.put("text", word.text);
            // The last video loaded through this client, not one taken from the word.
            body.put("videoId", videoId);
            // Putting a Java null would remove the key, so JSONObject.NULL keeps subtitleId and
            // startTime in the body as JSON null.
            body.put("subtitleId", subtitleId == null ? JSONObject.NULL : subtitleId);
            body.put("startTime", startTime == null ? JSONObject.NULL : startTime);
        } catch (Exception ignored) {
        }
        client.postObject("/vocabulary/words", body, mapped(callback, value -> true));
    }

    void lookupPronunciation(String text, Callback<PlayerModels.Pronunciation> callback) {
        // Null text is sent as an empty query value.
        client.getObject("/player/pronunciation?text=" + Uri.encode(text == null ? "" : text),
                mapped(callback, PlayerModels.Pronunciation::new));
    }

    void audioDownload(String videoId, Callback<PlayerModels.AudioDownload> callback) {
        client.getObject("/videos/" + Uri.encode(videoId) + "/audio-download",
                mapped(callback, PlayerModels.AudioDownload::new));
    }

    /** A multipart form with the recording and the sentence it reads; may be sent again. */
    void uploadRecording(File file, PlayerModels.Subtitle segment, Callback<PlayerModels.Recording> callback) {
        byte[] data;
        try {
            // The whole recording is read into memory before the request. If the read fails, the
            // error is posted to the main thread and no request is made.
            data = Files.readAllBytes(file.toPath());
        } catch (Exception error) {
            main.post(() -> callback.onError(error));
            return;
        }
        JSONObject fields = new JSONObject();
        try {
            fields.put("videoId", segment.videoId);
            fields.put("subtitleId", segment.serverId());
            fields.put("text", segment.textEn);
            fields.put("startTime", segment.startTime);
            fields.put("endTime", segment.endTime);
        } catch (Exception ignored) {
        }
        // The recording goes under the form field "file" with the file's own name and the
        // audio/mp4 type.
        client.uploadObject("/player/recordings", fields, "file", file.getName(), "audio/mp4", data,
                mapped(callback, PlayerModels.Recording::new));
    }

    String resolveUrl(String value) {
        return client.resolveUrl(value);
    }

    String authorizationHeader() {
        return client.authorizationHeader();
    }

    /** Queued calls still finish. */
    void shutdown() {
        client.shutdown();
    }

    /**
     * Uri.encode escapes reserved characters, including /, so the id stays one path segment; a
     * null id gives /player/videos/.
     */
    private static String videoPath(String videoId) {
        return "/player/videos/" + Uri.encode(videoId == null ? "" : videoId);
    }

    private static String followPath(String videoId) {
        return "/videos/" + Uri.encode(videoId == null ? "" : videoId) + "/follow";
    }

    /**
     * Adapts a typed callback: on success the mapper builds the value before it is passed on, and
     * errors pass through unchanged.
     */
    private static <T> NativeApiClient.Callback<JSONObject> mapped(Callback<T> callback, Mapper<T> mapper) {
        return new NativeApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject value) {
                callback.onSuccess(mapper.map(value));
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        };
    }
}
