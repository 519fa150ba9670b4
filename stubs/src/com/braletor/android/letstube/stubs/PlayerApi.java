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
 * silence between, served with byte ranges, and offered as the audio download. Word look-ups come
 * from the small dictionary in the seed, with US and UK audio made in code (a voiced tone per
 * syllable). Follow-along recordings are scored from what was uploaded: the
 * recording's voiced frames against the sentence's duration and words (16-bit PCM WAV recordings;
 * other formats are refused).
 */
public final class PlayerApi {
    private static final int SAMPLE_RATE = 8000;

    private final ApiServer server;
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    /** By account id and video id: {lastPosition, duration, isCompleted, watchedSeconds, updatedAt}. */
    private final Map<String, JSONObject> records = new HashMap<>();
    private final Set<String> follows = new HashSet<>();
    private final JSONObject dictionary;

    PlayerApi(ApiServer server) throws Exception {
        this.server = server;
        dictionary = ApiServer.seed("player").getJSONObject("dictionary");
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
        server.route("GET", "/videos/{id}/audio-download", request -> {
            request.account();
            JSONObject video = video(request);
            return new JSONObject().put("audioUrl", "videos/" + video.getString("id") + "/audio.wav")
                    .put("fileName", video.getString("title") + ".wav");
        });
        server.route("GET", "/videos/{id}/audio.wav", request -> {
            request.account();
            JSONObject video = video(request);
            return new ApiServer.Raw(200, "audio/wav", media.get(video.getString("id")))
                    .header("Content-Disposition", "attachment; filename=\"" + video.getString("id") + ".wav\"");
        });
        server.route("GET", "/player/pronunciation", this::lookup);
        server.route("GET", "/player/pronunciation/audio/{file}", this::wordAudio);
        server.route("POST", "/player/recordings", this::recording);
    }

    /** The dictionary's entry for a word, with the addresses of its US and UK audio. */
    private Object lookup(ApiServer.Request request) throws Exception {
        request.account();
        String word = request.query("text").trim().toLowerCase();
        JSONObject entry = dictionary.optJSONObject(word);
        if (entry == null) return new JSONObject().put("found", false).put("text", word);
        String audio = "player/pronunciation/audio/" + word;
        return new JSONObject(entry.toString()).put("found", true).put("text", word)
                .put("phonetic", entry.getString("usPhonetic"))
                .put("audioUrl", audio + "-us.wav").put("usAudioUrl", audio + "-us.wav").put("ukAudioUrl", audio + "-uk.wav");
    }

    /** A dictionary word spoken as a voiced tone per syllable: lower and falling for US, higher for UK. */
    private Object wordAudio(ApiServer.Request request) throws Exception {
        request.account();
        String file = request.param("file");
        int dash = file.lastIndexOf('-');
        String word = dash < 0 ? "" : file.substring(0, dash);
        String accent = dash < 0 ? "" : file.substring(dash + 1);
        if (!dictionary.has(word) || !(accent.equals("us.wav") || accent.equals("uk.wav"))) throw new ApiServer.Failure(404, "音频不存在");
        int syllables = Math.max(1, word.replaceAll("[^aeiouy]+", " ").trim().split(" ").length);
        double pitch = accent.equals("us.wav") ? 130 : 190;
        int syllable = SAMPLE_RATE * 22 / 100;
        int gap = SAMPLE_RATE * 4 / 100;
        short[] samples = new short[syllables * (syllable + gap)];
        for (int i = 0; i < syllables; i++) {
            for (int s = 0; s < syllable; s++) {
                double t = (double) s / SAMPLE_RATE;
                double f = pitch * (1 - 0.15 * i / syllables);
                double envelope = Math.sin(Math.PI * s / syllable);
                samples[i * (syllable + gap) + s] = (short) (envelope * 6000
                        * (Math.sin(2 * Math.PI * f * t) + 0.5 * Math.sin(4 * Math.PI * f * t)));
            }
        }
        return new ApiServer.Raw(200, "audio/wav", wav(samples, SAMPLE_RATE));
    }

    /** Scores the uploaded recording against the sentence it reads. */
    private Object recording(ApiServer.Request request) throws Exception {
        request.account();
        Map<String, Object> form = multipart(request);
        if (!(form.get("file") instanceof byte[])) throw new ApiServer.Failure(400, "缺少录音文件");
        byte[] audio = (byte[]) form.get("file");
        String text = String.valueOf(form.getOrDefault("text", "")).trim();
        if (text.isEmpty()) throw new ApiServer.Failure(400, "缺少跟读的句子");
        double duration = number(form.get("endTime")) - number(form.get("startTime"));
        return Recording.score(audio, text, duration, dictionary)
                .put("id", server.newId("rec"))
                .put("videoId", String.valueOf(form.getOrDefault("videoId", "")))
                .put("subtitleId", String.valueOf(form.getOrDefault("subtitleId", "")));
    }

    private static double number(Object value) {
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    /** The parts of a multipart/form-data body: text fields as strings, files as bytes. */
    private static Map<String, Object> multipart(ApiServer.Request request) {
        String type = request.header("Content-Type");
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) throw new ApiServer.Failure(400, "需要 multipart/form-data");
        byte[] body = request.bytes();
        // The boundary is all of the Content-Type after boundary=, with quotes removed, so it
        // comes out right only when boundary is the header's last parameter; the
        // multipart/form-data standard lets the parameters come in any order.
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Object> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headers = start + boundary.length + 2;
            int next = indexOf(body, boundary, headers);
            if (next < 0) break;
            int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            if (blank < 0 || blank > next) break;
            String head = new String(body, headers, blank - headers, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, blank + 4, next - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                parts.put(name.group(1), head.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The dictionary's entry for a word (phonetics, meanings, example), or null. */
    public JSONObject dictionaryEntry(String word) {
        return dictionary.optJSONObject(word.trim().toLowerCase());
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
        result.put("access", new JSONObject().put("accountType", account.accountType)
                .put("trial", "TRIAL".equals(account.accountType)).put("runtimePolicy", account.runtimePolicy()));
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
        // Only a single range of the form bytes=first-last or bytes=first- is read here; HTTP also
        // allows a suffix range (bytes=-N, the last N bytes) and a comma-separated list of ranges,
        // and on those the number parsing below throws instead of giving a response.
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

    /**
     * Scores a PCM WAV recording of a sentence: 20 ms frames above a level count as voiced; the
     * voiced time against the sentence's duration gives completeness, pauses and pace give
     * fluency, the loudness of the voiced frames gives pronunciation, and each word is scored by
     * how much of its share of the reading was voiced. Scores are fractions (0-1).
     */
    static final class Recording {
        private static final int VOICED_RMS = 600;

        static JSONObject score(byte[] audio, String text, double duration, JSONObject dictionary) throws Exception {
            int[] sampleRate = new int[1];
            short[] samples = pcm(audio, sampleRate);
            int rate = sampleRate[0];
            int frame = Math.max(1, rate / 50);
            int frames = samples.length / frame;
            boolean[] voiced = new boolean[frames];
            double level = 0;
            int voicedCount = 0;
            int clipped = 0;
            int first = -1;
            int last = -1;
            for (int f = 0; f < frames; f++) {
                double sum = 0;
                for (int s = f * frame; s < (f + 1) * frame; s++) {
                    sum += (double) samples[s] * samples[s];
                    if (Math.abs(samples[s]) >= 32700) clipped++;
                }
                double rms = Math.sqrt(sum / frame);
                voiced[f] = rms >= VOICED_RMS;
                if (!voiced[f]) continue;
                voicedCount++;
                level += rms;
                if (first < 0) first = f;
                last = f;
            }
            String[] words = text.replaceAll("[^A-Za-z' -]", " ").trim().split("\\s+");
            double expected = duration > 0 ? duration : 0.35 * words.length;
            double voicedSeconds = voicedCount * 0.02;
            double span = first < 0 ? 0 : (last - first + 1) * 0.02;
            int pauses = 0;
            for (int f = Math.max(first, 0), silent = 0; f <= last; f++) {
                silent = voiced[f] ? 0 : silent + 1;
                if (silent == 15) pauses++;
            }
            double completeness = clamp(voicedSeconds / (0.8 * expected));
            double fluency = first < 0 ? 0 : clamp(1 - 0.15 * pauses - 0.6 * Math.max(0, Math.abs(span / expected - 1) - 0.15));
            double decibels = voicedCount == 0 ? -120 : 20 * Math.log10(level / voicedCount / 32768);
            double pronunciation = voicedCount == 0 ? 0 : clamp(1 - 0.03 * Math.max(0, Math.max(-30 - decibels, decibels + 6))
                    - 2.0 * clipped / Math.max(1, samples.length));
            // Each word takes a share of the reading by its length, from the first voiced frame.
            int start = Math.max(first, 0);
            double window = Math.max(span, 0.8 * expected) / 0.02;
            int letters = 0;
            for (String word : words) letters += word.length() + 1;
            JSONArray wordScores = new JSONArray();
            int read = 0;
            double at = start;
            for (String word : words) {
                double to = at + window * (word.length() + 1) / letters;
                int heard = 0;
                int count = 0;
                for (int f = (int) at; f < Math.min(frames, (int) Math.ceil(to)); f++, count++) if (voiced[f]) heard++;
                double share = count == 0 ? 0 : (double) heard / count;
                if (share >= 0.5) read++;
                double accuracy = share * pronunciation;
                double wordFluency = share >= 0.5 ? fluency : share;
                JSONObject known = dictionary.optJSONObject(word.toLowerCase());
                wordScores.put(new JSONObject().put("word", word).put("phoneme", known == null ? "" : phonemes(known.getString("usPhonetic")))
                        .put("accuracy", round(accuracy)).put("fluency", round(wordFluency))
                        .put("score", round(0.7 * accuracy + 0.3 * wordFluency)));
                at = to;
            }
            double score = completeness == 0 ? 0 : 0.4 * pronunciation + 0.3 * fluency + 0.3 * completeness;
            String evaluation = voicedCount == 0 ? "没有听到声音，请靠近麦克风再读一遍。"
                    : completeness < 0.6 ? "只读到了句子的前一部分，请读完整句。"
                    : pauses >= 2 ? "停顿较多，试着连贯地读完整句。" : "读得完整流畅。";
            return new JSONObject().put("evaluationStatus", "DONE").put("evaluationError", "").put("evaluationText", evaluation)
                    .put("score", round(score)).put("pronunciationScore", round(pronunciation))
                    .put("fluencyScore", round(fluency)).put("completenessScore", round(completeness))
                    .put("speedWpm", span == 0 ? 0 : Math.round(read / span * 60)).put("durationSeconds", samples.length / (double) rate)
                    .put("wordScores", wordScores);
        }

        /** The samples of a 16-bit PCM RIFF/WAVE file (its first channel); its sample rate goes to rate[0]. */
        private static short[] pcm(byte[] audio, int[] rate) {
            ByteBuffer in = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
            if (audio.length < 44 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
                throw new ApiServer.Failure(400, "无法识别的录音格式，需要 PCM WAV");
            }
            int channels = 1;
            for (int at = 12; at + 8 <= audio.length;) {
                int id = in.getInt(at);
                int size = in.getInt(at + 4);
                if (id == 0x20746d66) {
                    channels = in.getShort(at + 10);
                    rate[0] = in.getInt(at + 12);
                    if (in.getShort(at + 8) != 1 || in.getShort(at + 22) != 16) throw new ApiServer.Failure(400, "录音需要 16 位 PCM");
                } else if (id == 0x61746164 && rate[0] > 0) {
                    int count = Math.min(size, audio.length - at - 8) / 2 / channels;
                    short[] samples = new short[count];
                    for (int i = 0; i < count; i++) samples[i] = in.getShort(at + 8 + i * 2 * channels);
                    return samples;
                }
                at += 8 + size + (size & 1);
            }
            throw new ApiServer.Failure(400, "录音中没有音频数据");
        }

        /** "/ˈlɑːteɪ/" gives "l ɑː t e ɪ": one cell per sound, length marks kept with theirs. */
        private static String phonemes(String phonetic) {
            StringBuilder out = new StringBuilder();
            for (char c : phonetic.replaceAll("[/ˈˌ]", "").toCharArray()) {
                if (c != 'ː' && out.length() > 0) out.append(' ');
                out.append(c);
            }
            return out.toString();
        }

        private static double clamp(double value) {
            return Double.isNaN(value) ? 0 : Math.max(0, Math.min(1, value));
        }

        private static double round(double value) {
            return Math.round(value * 100) / 100.0;
        }
    }

    /** 16-bit mono PCM at 8 kHz, as long as the video: a quiet 220 Hz tone under each subtitle. */
    private static byte[] wav(JSONObject video) throws Exception {
        short[] samples = new short[(int) (video.getDouble("duration") * SAMPLE_RATE)];
        JSONArray subtitles = video.getJSONArray("subtitles");
        for (int i = 0; i < subtitles.length(); i++) {
            int from = (int) (subtitles.getJSONObject(i).getDouble("startTime") * SAMPLE_RATE);
            int to = Math.min(samples.length, (int) (subtitles.getJSONObject(i).getDouble("endTime") * SAMPLE_RATE));
            for (int s = Math.max(0, from); s < to; s++) samples[s] = (short) (Math.sin(2 * Math.PI * 220 * s / SAMPLE_RATE) * 2000);
        }
        return wav(samples, SAMPLE_RATE);
    }

    /** A RIFF/WAVE file of 16-bit mono PCM samples. */
    static byte[] wav(short[] samples, int rate) {
        ByteBuffer out = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples.length * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples.length * 2);
        for (short sample : samples) out.putShort(sample);
        return out.array();
    }
}
