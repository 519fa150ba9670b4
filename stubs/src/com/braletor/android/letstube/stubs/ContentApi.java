package com.braletor.android.letstube.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the content part of the app's API server: the catalogue of videos, albums and
 * creators read from stubs/seed/content.json, searched by keyword and type (GET /search), grouped
 * into the home sections (GET /home), and listed by creator category (GET /creators/category-tags,
 * GET /creators/category-list). It also serves the cover and avatar images the catalogue names, at
 * /media/images/NAME.png, as small solid-colour PNGs made here, to signed-in callers.
 */
public final class ContentApi {
    private final JSONArray tags;
    private final Map<String, JSONObject> creators = new LinkedHashMap<>();
    private final Map<String, JSONObject> albums = new LinkedHashMap<>();
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final JSONArray sections;

    ContentApi(ApiServer server) throws Exception {
        JSONObject seed = ApiServer.seed("content");
        tags = seed.getJSONArray("tags");
        sections = seed.getJSONArray("sections");
        index(seed.getJSONArray("creators"), creators);
        index(seed.getJSONArray("albums"), albums);
        index(seed.getJSONArray("videos"), videos);

        server.route("GET", "/search", this::search);
        server.route("GET", "/home", this::home);
        server.route("GET", "/creators/category-tags", request -> {
            request.account();
            return new JSONObject().put("allTags", tags);
        });
        server.route("GET", "/creators/category-list", this::categoryList);
        server.page("GET", "/media/images/{name}", request -> {
            request.session();
            String name = request.param("name");
            if (!name.endsWith(".png")) throw new ApiServer.Failure(404, "图片不存在");
            return new ApiServer.Raw(200, "image/png", png(48, 27, 0x404040 | (name.hashCode() & 0xBFBFBF)));
        });
    }

    /** The video's card, or null when the catalogue has no such video. */
    public JSONObject video(String id) throws JSONException {
        JSONObject video = videos.get(id);
        if (video == null) return null;
        JSONObject creator = creators.get(video.optString("creatorId"));
        return new JSONObject(video.toString())
                .put("cover", image(id))
                .put("creatorName", creator == null ? "" : creator.optString("name"));
    }

    private JSONObject album(String id) throws JSONException {
        JSONObject album = albums.get(id);
        int count = 0;
        for (JSONObject video : videos.values()) if (id.equals(video.optString("albumId"))) count++;
        JSONObject creator = creators.get(album.optString("creatorId"));
        return new JSONObject(album.toString())
                .put("cover", image(id))
                .put("itemCount", count)
                .put("creatorName", creator == null ? "" : creator.optString("name"));
    }

    private JSONObject creator(String id) throws JSONException {
        int count = 0;
        for (JSONObject video : videos.values()) if (id.equals(video.optString("creatorId"))) count++;
        return new JSONObject(creators.get(id).toString()).put("avatar", image(id)).put("videoCount", count);
    }

    private Object search(ApiServer.Request request) throws Exception {
        request.account();
        String keyword = request.query("keyword").trim().toLowerCase(Locale.ROOT);
        if (keyword.isEmpty()) throw new ApiServer.Failure(400, "请输入搜索内容");
        String type = request.query("type").isEmpty() ? "all" : request.query("type");
        List<JSONObject> foundAlbums = new ArrayList<>();
        List<JSONObject> foundCreators = new ArrayList<>();
        List<JSONObject> foundVideos = new ArrayList<>();
        for (JSONObject album : albums.values()) {
            if (matches(album.optString("title"), keyword)) foundAlbums.add(row("album", album(album.optString("id"))));
        }
        for (JSONObject creator : creators.values()) {
            if (matches(creator.optString("name"), keyword)) foundCreators.add(row("creator", creator(creator.optString("id"))));
        }
        for (JSONObject video : videos.values()) {
            if (matches(video.optString("title"), keyword)) foundVideos.add(row("video", video(video.optString("id"))));
        }
        List<JSONObject> rows = new ArrayList<>();
        switch (type) {
            case "all": rows.addAll(foundAlbums); rows.addAll(foundCreators); break;
            case "album": rows.addAll(foundAlbums); break;
            case "creator": rows.addAll(foundCreators); break;
            case "video": rows.addAll(foundVideos); break;
            default: throw new ApiServer.Failure(400, "未知的搜索类型：" + type);
        }
        JSONObject result = page(rows, request.queryInt("page", 1), request.queryInt("pageSize", 20));
        return result.put("counts", new JSONObject()
                .put("albums", foundAlbums.size())
                .put("creators", foundCreators.size())
                .put("videos", foundVideos.size()));
    }

    private Object home(ApiServer.Request request) throws Exception {
        request.account();
        JSONArray list = new JSONArray();
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            JSONArray ids = section.getJSONArray("items");
            JSONArray items = new JSONArray();
            for (int j = 0; j < ids.length(); j++) {
                String id = ids.getString(j);
                switch (section.getString("type")) {
                    case "creator": items.put(creator(id)); break;
                    case "album": items.put(album(id)); break;
                    default: items.put(video(id));
                }
            }
            list.put(new JSONObject(section.toString()).put("items", items));
        }
        return new JSONObject().put("sections", list);
    }

    private Object categoryList(ApiServer.Request request) throws Exception {
        request.account();
        String tag = request.query("tag");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject creator : creators.values()) {
            JSONArray own = creator.getJSONArray("tags");
            boolean tagged = tag.isEmpty();
            for (int i = 0; i < own.length() && !tagged; i++) tagged = tag.equals(own.getString(i));
            if (tagged) rows.add(creator(creator.getString("id")));
        }
        return page(rows, request.queryInt("page", 1), request.queryInt("pageSize", 20));
    }

    /** Page n (from 1) of pageSize rows (1 to 50). */
    private static JSONObject page(List<JSONObject> rows, int page, int pageSize) throws JSONException {
        page = Math.max(1, page);
        pageSize = Math.max(1, Math.min(50, pageSize));
        return ApiServer.paged(rows, (page - 1) * pageSize, pageSize).put("page", page).put("pageSize", pageSize);
    }

    private static JSONObject row(String type, JSONObject value) throws JSONException {
        return new JSONObject().put("type", type).put(type, value);
    }

    private static boolean matches(String text, String keyword) {
        return text.toLowerCase(Locale.ROOT).contains(keyword);
    }

    private static String image(String id) {
        return "/media/images/" + id + ".png";
    }

    private static void index(JSONArray values, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            into.put(value.getString("id"), value);
        }
    }

    /** A PNG of one colour: 8-bit RGB, no filter on any row. */
    static byte[] png(int width, int height, int rgb) throws Exception {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflate.write(0);
                for (int x = 0; x < width; x++) {
                    deflate.write(rgb >> 16);
                    deflate.write(rgb >> 8);
                    deflate.write(rgb);
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream fields = new DataOutputStream(header);
        fields.writeInt(width);
        fields.writeInt(height);
        fields.write(new byte[] { 8, 2, 0, 0, 0 });
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        byte[] name = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
