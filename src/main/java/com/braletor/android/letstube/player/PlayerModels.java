/*
 * Turns the server's JSON payloads into player model objects with final fields, using opt* lookups
 * so that missing keys become empty strings, defaults, -1 or NaN rather than errors. Startup and
 * Bootstrap each embed a Video, whose constructor picks a primary and a fallback stream URL based
 * on the running device's build strings. Bootstrap.startup builds an empty shell with default
 * rates, and withContent or withSubtitles later return new instances carrying the loaded lists.
 * The list fields are filled by the private parse helpers, which skip non-object array entries,
 * and number() turns fractional scores into percentages.
 */
package com.braletor.android.letstube.player;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Typed mapping from Let's Tube's camelCase server payloads to Android renderer models. */
final class PlayerModels {
    /**
     * Holds only nested types and static helpers, so it is never instantiated.
     */
    private PlayerModels() {}

    /**
     * Startup payload: the video, the resume object, access flags and server timing. Absent nested
     * objects are replaced by empty JSONObjects, so every flag falls back to false, an empty
     * string or zero.
     */
    static final class Startup {
        final Video video;
        final JSONObject resume;
        final String accountType;
        final boolean trial;
        final boolean fullAccess;
        final boolean reviewMode;
        final long serverMs;
        final boolean hasLaunchPosition;
        final double launchPosition;

        Startup(JSONObject root) {
            // Video handles a null source itself, so a missing "video" key still yields a Video
            // with empty URLs.
            video = new Video(root.optJSONObject("video"));
            resume = root.optJSONObject("resume");
            JSONObject access = root.optJSONObject("access");
            if (access == null) access = new JSONObject();
            accountType = access.optString("accountType");
            trial = access.optBoolean("trial");
            JSONObject runtimePolicy = access.optJSONObject("runtimePolicy");
            if (runtimePolicy == null) runtimePolicy = new JSONObject();
            fullAccess = runtimePolicy.optBoolean("fullAccess");
            // reviewMode is read from the runtimePolicy key "active", not from a key of its own
            // name.
            reviewMode = runtimePolicy.optBoolean("active");
            JSONObject timing = root.optJSONObject("timing");
            serverMs = timing == null ? 0L : timing.optLong("serverMs");
            // An explicit JSON null counts as no launch position, which keeps it distinct from a
            // real position of 0.
            hasLaunchPosition = root.has("launchPosition") && !root.isNull("launchPosition");
            // Negative positions clamp to 0 (-5 becomes 0), and a non-numeric value becomes 0
            // through optDouble's default.
            launchPosition = hasLaunchPosition ? Math.max(0d, root.optDouble("launchPosition", 0d)) : 0d;
        }
    }

    static final class Video {
        final String id;
        final String title;
        final String authorName;
        final String playbackUrl;
        final String fallbackPlaybackUrl;
        final double duration;

        Video(JSONObject source) {
            JSONObject video = source == null ? new JSONObject() : source;
            id = video.optString("id");
            // A fixed default title is used only when the key is absent.
            title = video.optString("title", "一起Tube 播放器");
            authorName = video.optString("authorName");
            String hlsUrl = video.optString("hlsUrl");
            String videoUrl = video.optString("videoUrl");
            // Joins the manufacturer and brand as "manufacturer brand", with nulls treated as
            // empty. It lowercases with Locale.ROOT so the keyword match does not depend on the
            // device locale.
            String device = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
                    + " " + (Build.BRAND == null ? "" : Build.BRAND);
            device = device.toLowerCase(Locale.ROOT);
            // True when the joined string contains any of the four vendor keywords, whether in the
            // manufacturer or the brand part.
            boolean vendorDevice = device.contains("xiaomi") || device.contains("redmi")
                    || device.contains("poco") || device.contains("blackshark");
            // A direct URL is non-empty, differs from hlsUrl and does not end in .m3u8 in any
            // letter case, with or without a query or fragment after it. For example,
            // "a/b.M3U8?x=1" is not direct.
            boolean videoIsDirect = !videoUrl.isEmpty()
                    && !videoUrl.equals(hlsUrl)
                    && !videoUrl.matches("(?i).*\\.m3u8(?:[?#].*)?");
            // On a matched vendor device with a direct URL, the direct file plays first. Otherwise
            // HLS is preferred, and videoUrl (possibly empty) is used only when hlsUrl is empty.
            playbackUrl = vendorDevice && videoIsDirect
                    ? videoUrl
                    : (hlsUrl.isEmpty() ? videoUrl : hlsUrl);
            // The fallback is the other source when it is usable. Trace with hls "h.m3u8" and
            // video "v.mp4": on other devices playback is h.m3u8 with fallback v.mp4, and on a
            // vendor device playback is v.mp4 with fallback h.m3u8. With an empty hlsUrl, the
            // fallback is empty.
            if (playbackUrl.equals(hlsUrl) && videoIsDirect) {
                fallbackPlaybackUrl = videoUrl;
            } else {
                fallbackPlaybackUrl = (hlsUrl.isEmpty() || playbackUrl.equals(hlsUrl)) ? "" : hlsUrl;
            }
            // Duration is 0 when absent.
            duration = video.optDouble("duration", 0d);
        }
    }

    /**
     * Subtitle, vocabulary and rate lists from a content payload. The source must be non-null,
     * since it is dereferenced directly.
     */
    static final class Content {
        final List<Subtitle> subtitles;
        final List<Vocabulary> vocabulary;
        final List<Double> playbackRates;

        Content(JSONObject source) {
            subtitles = parseSubtitles(source.optJSONArray("subtitles"));
            vocabulary = parseVocabulary(source.optJSONArray("vocabulary"));
            playbackRates = parseRates(source.optJSONObject("capabilities"));
        }
    }

    /**
     * Combines a Video with content lists. The with* methods and startup return new instances, and
     * the receiver is left unchanged.
     */
    static final class Bootstrap {
        final Video video;
        final List<Subtitle> subtitles;
        final List<Vocabulary> vocabulary;
        final List<Double> playbackRates;

        Bootstrap(JSONObject source) {
            video = new Video(source.optJSONObject("video"));
            subtitles = parseSubtitles(source.optJSONArray("subtitles"));
            vocabulary = parseVocabulary(source.optJSONArray("vocabulary"));
            playbackRates = parseRates(source.optJSONObject("capabilities"));
        }

        /**
         * Stores the given list references directly, so the Bootstrap shares lists with whoever
         * passed them in.
         */
        private Bootstrap(Video video, List<Subtitle> subtitles, List<Vocabulary> vocabulary,
                List<Double> rates) {
            this.video = video;
            this.subtitles = subtitles;
            this.vocabulary = vocabulary;
            this.playbackRates = rates;
        }

        /**
         * Keeps this video, vocabulary and rates, and swaps only the subtitle list.
         */
        Bootstrap withSubtitles(List<Subtitle> replacementSubtitles) {
            return new Bootstrap(video, replacementSubtitles, vocabulary, playbackRates);
        }

        /**
         * Placeholder used before content arrives: empty subtitle and vocabulary lists plus the
         * six default rates.
         */
        static Bootstrap startup(Video video) {
            return new Bootstrap(video, new ArrayList<>(), new ArrayList<>(), defaultRates());
        }

        /**
         * Takes all three lists from the content but keeps this instance's video.
         */
        Bootstrap withContent(Content content) {
            return new Bootstrap(video, content.subtitles, content.vocabulary, content.playbackRates);
        }
    }

    static final class AudioDownload {
        final String audioUrl;
        final String fileName;

        AudioDownload(JSONObject source) {
            audioUrl = source.optString("audioUrl");
            // A fixed .m4a file name is used when the key is absent.
            fileName = source.optString("fileName", "一起Tube音频.m4a");
        }
    }

    static final class Subtitle {
        final String id;
        final String sourceSubtitleId;
        final String videoId;
        final int index;
        final double startTime;
        final double endTime;
        final String textEn;
        final String textZh;
        final List<Token> tokens;

        Subtitle(JSONObject source) {
            id = source.optString("id");
            // Defaults to id only when the key is absent. A present but empty value stays empty,
            // which serverId covers.
            sourceSubtitleId = source.optString("sourceSubtitleId", id);
            videoId = source.optString("videoId");
            index = source.optInt("index");
            // optDouble without a default yields NaN when a time is missing or non-numeric.
            startTime = source.optDouble("startTime");
            endTime = source.optDouble("endTime");
            textEn = source.optString("textEn");
            textZh = source.optString("textZh");
            tokens = parseTokens(source.optJSONArray("tokens"));
        }

        Subtitle(String id, String sourceSubtitleId, String videoId, int index, double startTime, double endTime,
                String textEn, String textZh, List<Token> tokens) {
            this.id = id;
            // A null or empty source id falls back to id, the same rule that serverId applies.
            this.sourceSubtitleId = sourceSubtitleId == null || sourceSubtitleId.isEmpty() ? id : sourceSubtitleId;
            this.videoId = videoId;
            this.index = index;
            this.startTime = startTime;
            this.endTime = endTime;
            this.textEn = textEn;
            this.textZh = textZh;
            this.tokens = tokens;
        }

        /**
         * Returns the source subtitle id, or id when it is null or empty. This covers JSON where
         * the key exists with an empty value.
         */
        String serverId() {
            return sourceSubtitleId == null || sourceSubtitleId.isEmpty() ? id : sourceSubtitleId;
        }
    }

    static final class Token {
        final String text;
        final double startTime;
        final double endTime;
        final String vocabularyId;
        final String type;

        Token(JSONObject source) {
            text = source.optString("text");
            // -1 marks a missing or non-numeric time. An explicit null also ends up as -1 through
            // the default.
            startTime = source.has("startTime") ? source.optDouble("startTime", -1d) : -1d;
            endTime = source.has("endTime") ? source.optDouble("endTime", -1d) : -1d;
            String exactVocabularyId = source.optString("vocabularyId");
            // Prefers vocabularyId and falls back to lookupVocabularyId. If both are empty, the
            // field is an empty string.
            vocabularyId = exactVocabularyId.isEmpty()
                    ? source.optString("lookupVocabularyId")
                    : exactVocabularyId;
            type = source.optString("type");
        }

        Token(String text, double startTime, double endTime, String vocabularyId, String type) {
            this.text = text;
            this.startTime = startTime;
            this.endTime = endTime;
            // Null ids and types are normalised to empty strings so callers can use isEmpty
            // without null checks.
            this.vocabularyId = vocabularyId == null ? "" : vocabularyId;
            this.type = type == null ? "" : type;
        }
    }

    static final class Vocabulary {
        final String id;
        final String text;
        final String meaningZh;
        final String meaningEn;
        final String exampleEn;
        final String exampleZh;
        final String phonetic;
        final String usPhonetic;
        final String ukPhonetic;
        final String audioUrl;
        final String usAudioUrl;
        final String ukAudioUrl;
        final String vocabType;

        Vocabulary(JSONObject source) {
            id = source.optString("id");
            text = source.optString("text");
            meaningZh = source.optString("meaningZh");
            meaningEn = source.optString("meaningEn");
            exampleEn = source.optString("exampleEn");
            exampleZh = source.optString("exampleZh");
            phonetic = source.optString("phonetic");
            usPhonetic = source.optString("usPhonetic");
            ukPhonetic = source.optString("ukPhonetic");
            audioUrl = source.optString("audioUrl");
            usAudioUrl = source.optString("usAudioUrl");
            ukAudioUrl = source.optString("ukAudioUrl");
            String serverType = source.optString("vocabType");
            // The type comes from "vocabType", then "type", then "untagged".
            vocabType = serverType.isEmpty() ? source.optString("type", "untagged") : serverType;
        }

        /**
         * Minimal entry with only an id and text. Every other string is empty and the type is
         * untagged.
         */
        Vocabulary(String id, String text) {
            this.id = id;
            this.text = text;
            meaningZh = "";
            meaningEn = "";
            exampleEn = "";
            exampleZh = "";
            phonetic = "";
            usPhonetic = "";
            ukPhonetic = "";
            audioUrl = "";
            usAudioUrl = "";
            ukAudioUrl = "";
            vocabType = "untagged";
        }

        /**
         * Builds a JSON object and reparses it through the JSON constructor. Each non-empty
         * pronunciation value overrides this entry's value, while id, exampleZh and vocabType are
         * always kept and found is not consulted.
         */
        Vocabulary merged(Pronunciation pronunciation) {
            JSONObject source = new JSONObject();
            try {
                source.put("id", id);
                source.put("text", pronunciation.text.isEmpty() ? text : pronunciation.text);
                source.put("meaningZh", pronunciation.meaningZh.isEmpty() ? meaningZh : pronunciation.meaningZh);
                source.put("meaningEn", pronunciation.meaningEn.isEmpty() ? meaningEn : pronunciation.meaningEn);
                source.put("exampleEn", pronunciation.exampleEn.isEmpty() ? exampleEn : pronunciation.exampleEn);
                source.put("exampleZh", exampleZh);
                source.put("phonetic", pronunciation.phonetic.isEmpty() ? phonetic : pronunciation.phonetic);
                // US phonetic order: the pronunciation's usPhonetic, then its general phonetic,
                // then the existing usPhonetic. For example, a pronunciation with phonetic "/x/"
                // and an empty usPhonetic gives "/x/".
                source.put("usPhonetic", pronunciation.usPhonetic.isEmpty()
                        ? (pronunciation.phonetic.isEmpty() ? usPhonetic : pronunciation.phonetic)
                        : pronunciation.usPhonetic);
                source.put("ukPhonetic", pronunciation.ukPhonetic.isEmpty() ? ukPhonetic : pronunciation.ukPhonetic);
                source.put("audioUrl", pronunciation.audioUrl.isEmpty() ? audioUrl : pronunciation.audioUrl);
                // US audio follows the same chain: the pronunciation's usAudioUrl, then its
                // audioUrl, then the existing usAudioUrl.
                source.put("usAudioUrl", pronunciation.usAudioUrl.isEmpty()
                        ? (pronunciation.audioUrl.isEmpty() ? usAudioUrl : pronunciation.audioUrl)
                        : pronunciation.usAudioUrl);
                source.put("ukAudioUrl", pronunciation.ukAudioUrl.isEmpty() ? ukAudioUrl : pronunciation.ukAudioUrl);
                source.put("vocabType", vocabType);
            } catch (Exception ignored) {
            }
            // If a put failed, the keys after it are unset, and the constructor gives them empty
            // values or "untagged".
            return new Vocabulary(source);
        }
    }

    /**
     * Every string defaults to empty when absent, which the isEmpty checks in Vocabulary.merged
     * rely on.
     */
    static final class Pronunciation {
        final boolean found;
        final String text;
        final String phonetic;
        final String usPhonetic;
        final String ukPhonetic;
        final String audioUrl;
        final String usAudioUrl;
        final String ukAudioUrl;
        final String meaningZh;
        final String meaningEn;
        final String exampleEn;

        Pronunciation(JSONObject source) {
            found = source.optBoolean("found");
            text = source.optString("text");
            phonetic = source.optString("phonetic");
            usPhonetic = source.optString("usPhonetic");
            ukPhonetic = source.optString("ukPhonetic");
            audioUrl = source.optString("audioUrl");
            usAudioUrl = source.optString("usAudioUrl");
            ukAudioUrl = source.optString("ukAudioUrl");
            meaningZh = source.optString("meaningZh");
            meaningEn = source.optString("meaningEn");
            exampleEn = source.optString("exampleEn");
        }
    }

    /**
     * Score fields go through number(), so missing ones are NaN and fractional ones are scaled to
     * percentages.
     */
    static final class Recording {
        final String id;
        final String audioUrl;
        final String evaluationText;
        final String evaluationStatus;
        final String evaluationError;
        final double score;
        final double pronunciationScore;
        final double fluencyScore;
        final double completenessScore;
        final double speedWpm;
        final List<RecordingWordScore> wordScores;

        Recording(JSONObject source) {
            id = source.optString("id");
            audioUrl = source.optString("audioUrl");
            evaluationText = source.optString("evaluationText");
            evaluationStatus = source.optString("evaluationStatus");
            evaluationError = source.optString("evaluationError");
            score = number(source, "score");
            pronunciationScore = number(source, "pronunciationScore");
            fluencyScore = number(source, "fluencyScore");
            completenessScore = number(source, "completenessScore");
            speedWpm = number(source, "speedWpm");
            wordScores = parseRecordingWordScores(source.optJSONArray("wordScores"));
        }
    }

    static final class RecordingWordScore {
        final String word;
        final String phoneme;
        final double accuracy;
        final double fluency;
        final double score;

        RecordingWordScore(JSONObject source) {
            word = source.optString("word");
            phoneme = source.optString("phoneme");
            accuracy = number(source, "accuracy");
            fluency = number(source, "fluency");
            score = number(source, "score");
        }
    }

    /**
     * A null array gives an empty list, and entries that are not JSON objects are skipped.
     */
    private static List<Subtitle> parseSubtitles(JSONArray source) {
        List<Subtitle> result = new ArrayList<>();
        if (source == null) return result;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null) result.add(new Subtitle(item));
        }
        return result;
    }

    private static List<Token> parseTokens(JSONArray source) {
        List<Token> result = new ArrayList<>();
        if (source == null) return result;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null) result.add(new Token(item));
        }
        return result;
    }

    private static List<Vocabulary> parseVocabulary(JSONArray source) {
        List<Vocabulary> result = new ArrayList<>();
        if (source == null) return result;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null) result.add(new Vocabulary(item));
        }
        return result;
    }

    private static List<RecordingWordScore> parseRecordingWordScores(JSONArray source) {
        List<RecordingWordScore> result = new ArrayList<>();
        if (source == null) return result;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            // Entries with a missing or empty word are dropped as well.
            if (item != null && !item.optString("word").isEmpty()) result.add(new RecordingWordScore(item));
        }
        return result;
    }

    /**
     * Returns NaN for a missing, null, non-numeric or infinite value. Values at or below 1 are
     * treated as fractions and scaled by 100: 0.85 becomes 85, 1 becomes 100, 72 stays 72, and
     * -0.5 becomes -50.
     */
    private static double number(JSONObject source, String key) {
        if (!source.has(key) || source.isNull(key)) return Double.NaN;
        double value = source.optDouble(key, Double.NaN);
        if (!Double.isFinite(value)) return Double.NaN;
        return value <= 1d ? value * 100d : value;
    }

    private static List<Double> parseRates(JSONObject capabilities) {
        List<Double> result = new ArrayList<>();
        // Reads capabilities.playbackRates. A non-numeric entry becomes NaN through optDouble.
        JSONArray rates = capabilities == null ? null : capabilities.optJSONArray("playbackRates");
        if (rates != null) {
            for (int i = 0; i < rates.length(); i++) result.add(rates.optDouble(i));
        }
        // When nothing was read (no capabilities, no array or an empty array), six default rates
        // from 0.6 to 1.6 in steps of 0.2 are used.
        if (result.isEmpty()) {
            result.add(0.6d);
            result.add(0.8d);
            result.add(1d);
            result.add(1.2d);
            result.add(1.4d);
            result.add(1.6d);
        }
        return result;
    }

    /**
     * Passing null forces the default list, and each call builds a fresh list.
     */
    private static List<Double> defaultRates() {
        return parseRates(null);
    }
}
