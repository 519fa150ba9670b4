/*
 * Registers every vocabulary route on the given ApiServer in its constructor and keeps all state
 * in memory, in books keyed by account id and export files keyed by generated id, for as long as
 * this object lives. New words and sentences are inserted at index 0, so lists and exports run
 * newest first. Saving a word whose text matches an existing one, ignoring case, returns the
 * existing entry instead of adding another. Saving a sentence replaces any entry with the same
 * subtitleId. An export renders the whole chosen list into UTF-8 text or CSV, stores it, and
 * serves it from the download route only to the same Account object that created it, with 404
 * otherwise.
 */
package com.braletor.android.letstube.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server's vocabulary book: the words and sentences the player saves, kept per
 * account, listed per mode in pages, and exported as a file built for the chosen template
 * (dictation sheet, review sheet, CSV table) that the app downloads from /downloads/vocabulary/{id}.
 * Phonetics and meanings of saved words come from the player's seeded vocabulary and dictionary (PlayerApi).
 */
public final class VocabularyApi {
    private final ApiServer server;
    private final Map<String, Book> books = new LinkedHashMap<>();
    private final Map<String, Export> exports = new LinkedHashMap<>();

    private static final class Book {
        final List<JSONObject> words = new ArrayList<>();
        final List<JSONObject> sentences = new ArrayList<>();
    }

    private static final class Export {
        final ApiServer.Account account;
        final String fileName;
        final String contentType;
        final byte[] data;

        Export(ApiServer.Account account, String fileName, String contentType, byte[] data) {
            this.account = account;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    VocabularyApi(ApiServer server) throws Exception {
        this.server = server;
        server.route("POST", "/vocabulary/words", this::saveWord);
        server.route("POST", "/vocabulary/sentences", this::saveSentence);
        server.route("DELETE", "/vocabulary/sentences/{subtitleId}", request -> {
            Book book = book(request.account());
            boolean removed = book.sentences.removeIf(item -> item.optString("subtitleId").equals(request.param("subtitleId")));
            return new JSONObject().put("removed", removed);
        });
        server.route("GET", "/vocabulary/page", this::page);
        server.route("POST", "/vocabulary/exports", this::export);
        server.page("GET", "/downloads/vocabulary/{id}", request -> {
            Export export = exports.get(request.param("id"));
            if (export == null || export.account != request.account()) throw new ApiServer.Failure(404, "文件不存在");
            return new ApiServer.Raw(200, export.contentType, export.data)
                .header("Content-Disposition", "attachment; filename=\"" + export.fileName + "\"");
        });
    }

    /** The account's saved words, newest first (MemoryApi builds its sessions from them). */
    public List<JSONObject> words(ApiServer.Account account) {
        return new ArrayList<>(book(account).words);
    }

    private Book book(ApiServer.Account account) {
        return books.computeIfAbsent(account.id, id -> new Book());
    }

    private Object saveWord(ApiServer.Request request) throws Exception {
        Book book = book(request.account());
        JSONObject body = request.body();
        String text = body.optString("text").trim();
        if (text.isEmpty()) throw new ApiServer.Failure(400, "单词不能为空");
        for (JSONObject word : book.words) {
            if (word.optString("text").equalsIgnoreCase(text)) return word;
        }
        JSONObject known = known(body.optString("vocabularyId"), text);
        JSONObject word = new JSONObject()
            .put("id", server.newId("w"))
            .put("vocabularyId", body.optString("vocabularyId"))
            .put("text", text)
            .put("videoId", body.optString("videoId"))
            .put("subtitleId", body.opt("subtitleId") == null ? JSONObject.NULL : body.opt("subtitleId"))
            .put("startTime", body.opt("startTime") == null ? JSONObject.NULL : body.opt("startTime"))
            .put("usPhonetic", known == null ? "" : known.optString("usPhonetic"))
            .put("ukPhonetic", known == null ? "" : known.optString("ukPhonetic"))
            .put("meaningZh", known == null ? "" : known.optString("meaningZh"))
            .put("createdAt", System.currentTimeMillis());
        book.words.add(0, word);
        return word;
    }

    /** The seeded vocabulary entry with this id, else with this text, as the player matches them, else the player's dictionary entry. */
    private JSONObject known(String vocabularyId, String text) {
        for (JSONObject video : server.player.videos()) {
            JSONArray vocabulary = video.optJSONArray("vocabulary");
            for (int i = 0; i < vocabulary.length(); i++) {
                JSONObject entry = vocabulary.optJSONObject(i);
                if (entry.optString("id").equals(vocabularyId) || entry.optString("text").equalsIgnoreCase(text)) return entry;
            }
        }
        return server.player.dictionaryEntry(text);
    }

    private Object saveSentence(ApiServer.Request request) throws Exception {
        Book book = book(request.account());
        JSONObject body = request.body();
        String subtitleId = body.optString("subtitleId");
        if (subtitleId.isEmpty() || body.optString("textEn").trim().isEmpty()) throw new ApiServer.Failure(400, "句子不完整");
        book.sentences.removeIf(item -> item.optString("subtitleId").equals(subtitleId));
        JSONObject sentence = new JSONObject()
            .put("id", server.newId("sen"))
            .put("subtitleId", subtitleId)
            .put("videoId", body.optString("videoId"))
            .put("textEn", body.optString("textEn"))
            .put("textZh", body.optString("textZh"))
            .put("startTime", body.optDouble("startTime", 0))
            .put("endTime", body.optDouble("endTime", 0))
            .put("createdAt", System.currentTimeMillis());
        book.sentences.add(0, sentence);
        return sentence;
    }

    private Object page(ApiServer.Request request) throws Exception {
        Book book = book(request.account());
        List<JSONObject> items = "sentence".equals(request.query("mode")) ? book.sentences : book.words;
        return ApiServer.paged(items, request.queryInt("offset", 0), Math.max(1, request.queryInt("limit", 20)))
            .put("counts", new JSONObject().put("words", book.words.size()).put("sentences", book.sentences.size()));
    }

    private Object export(ApiServer.Request request) throws Exception {
        ApiServer.Account account = request.account();
        Book book = book(account);
        JSONObject body = request.body();
        boolean sentences = "sentence".equals(body.optString("mode"));
        String template = body.optString("template");
        List<JSONObject> items = sentences ? book.sentences : book.words;
        if (items.isEmpty()) throw new ApiServer.Failure(400, "列表为空，没有可导出的内容");
        StringBuilder file = new StringBuilder();
        String kind = sentences ? "句子" : "单词";
        String extension = "txt";
        switch (template) {
            case "dictation":
                file.append("生词本").append(kind).append("听写（").append(items.size()).append(" 条）\n\n");
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.get(i);
                    file.append(i + 1).append(". ").append(sentences ? item.optString("textZh") : item.optString("meaningZh"))
                        .append("\n   ________________________\n");
                }
                break;
            case "review":
                file.append("生词本").append(kind).append("对照（").append(items.size()).append(" 条）\n\n");
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.get(i);
                    if (sentences) {
                        file.append(i + 1).append(". ").append(item.optString("textEn")).append("\n   ").append(item.optString("textZh")).append('\n');
                    } else {
                        file.append(i + 1).append(". ").append(item.optString("text")).append("  ").append(item.optString("usPhonetic"))
                            .append("  ").append(item.optString("meaningZh")).append('\n');
                    }
                }
                break;
            case "table":
                extension = "csv";
                file.append(sentences ? "english,chinese,video,start\n" : "word,us,uk,meaning\n");
                for (JSONObject item : items) {
                    file.append(sentences
                        ? csv(item.optString("textEn")) + "," + csv(item.optString("textZh")) + "," + csv(item.optString("videoId")) + "," + item.optDouble("startTime")
                        : csv(item.optString("text")) + "," + csv(item.optString("usPhonetic")) + "," + csv(item.optString("ukPhonetic")) + "," + csv(item.optString("meaningZh")))
                        .append('\n');
                }
                break;
            default:
                throw new ApiServer.Failure(400, "不支持的导出模板");
        }
        String id = server.newId("exp");
        String fileName = "vocabulary-" + (sentences ? "sentences" : "words") + "-" + template + "." + extension;
        exports.put(id, new Export(account, fileName, ("csv".equals(extension) ? "text/csv" : "text/plain") + "; charset=utf-8",
            file.toString().getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("id", id).put("fileName", fileName).put("count", items.size())
            .put("url", "/downloads/vocabulary/" + id);
    }

    private static String csv(String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
