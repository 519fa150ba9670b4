/*
 * Runs JSON HTTP calls against the configured API base URL on a three-thread pool and hands each
 * result or error back on the main thread through a Callback. Each public call wraps its work in
 * an Operation, and execute runs it off the main thread. The open method builds a connection with
 * the shared app headers and the current bearer token, and request or multipart sends the body and
 * unwraps the reply. A reply carrying a success flag is treated as an envelope: false raises an
 * error with its message, and true yields its data field.
 */
package com.braletor.android.letstube.nativecore;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class NativeApiClient {
    private final NativeFeatureContext context;
    /**
     * Three worker threads, so at most three requests run at once and further calls queue. After
     * shutdown, execute throws RejectedExecutionException on the caller's thread.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Callbacks are posted here, so they run on the main thread in the order workers finish, not
     * the order calls were made.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because updateToken may write it from any thread while workers read it in open. An
     * empty value means no Authorization header is sent.
     */
    private volatile String authToken;

    public NativeApiClient(NativeFeatureContext context) {
        this.context = context;
        this.authToken = context.token;
    }

    /**
     * Exactly one of these runs per request, always on the main thread.
     */
    public interface Callback<T> {
        void onSuccess(T value);
        void onError(Exception error);
    }

    public void getObject(String path, Callback<JSONObject> callback) {
        execute(() -> asObject(request(path, "GET", null)), callback);
    }

    public void getArray(String path, Callback<JSONArray> callback) {
        execute(() -> asArray(request(path, "GET", null)), callback);
    }

    /**
     * Reports true for any 2xx reply whose success envelope, if present, is not false; the reply
     * body is discarded.
     */
    public void delete(String path, Callback<Boolean> callback) {
        execute(() -> {
            request(path, "DELETE", null);
            return true;
        }, callback);
    }

    /**
     * A reply that is not an object, such as an array, reaches the callback as an empty object.
     */
    public void deleteObject(String path, Callback<JSONObject> callback) {
        execute(() -> asObject(request(path, "DELETE", null)), callback);
    }

    public void postObject(String path, JSONObject body, Callback<JSONObject> callback) {
        execute(() -> asObject(request(path, "POST", body)), callback);
    }

    public void putObject(String path, JSONObject body, Callback<JSONObject> callback) {
        execute(() -> asObject(request(path, "PUT", body)), callback);
    }

    /**
     * Text parts come from fields, whose keys are iterated, so fields must not be null. The file
     * part is left out when data is null or empty.
     */
    public void uploadObject(String path, JSONObject fields, String fileField, String fileName, String mimeType, byte[] data, Callback<JSONObject> callback) {
        execute(() -> asObject(multipart(path, fields, fileField, fileName, mimeType, data)), callback);
    }

    /**
     * Gives the same value open sends, e.g. token abc gives Bearer abc, or an empty string when
     * there is no token.
     */
    public String authorizationHeader() {
        return authToken.isEmpty() ? "" : "Bearer " + authToken;
    }

    public void updateToken(String token) {
        authToken = token == null ? "" : token;
    }

    /**
     * Absolute URLs come back as parsed. Anything else is resolved against the API base plus a
     * trailing slash, and the trimmed text is returned if both fail. With base path /api,
     * images/a.png resolves under /api/, while /images/a.png replaces the base path because of its
     * leading slash.
     */
    public String resolveUrl(String value) {
        String raw = value == null ? "" : value.trim();
        if (raw.isEmpty()) return "";
        try {
            return new URL(raw).toString();
        } catch (Exception ignored) {
            try {
                return new URL(new URL(context.apiBaseUrl + "/"), raw).toString();
            } catch (Exception ignoredAgain) {
                return raw;
            }
        }
    }

    /**
     * Queued work still finishes and its callbacks are still posted, but no new calls are
     * accepted.
     */
    public void shutdown() {
        executor.shutdown();
    }

    private interface Operation<T> {
        T run() throws Exception;
    }

    /**
     * Any Exception from the operation reaches onError, including the IllegalStateException built
     * from an error reply. Errors that are not Exceptions are not caught.
     */
    private <T> void execute(Operation<T> operation, Callback<T> callback) {
        executor.execute(() -> {
            try {
                T result = operation.run();
                main.post(() -> callback.onSuccess(result));
            } catch (Exception error) {
                main.post(() -> callback.onError(error));
            }
        });
    }

    private Object request(String path, String method, JSONObject body) throws Exception {
        HttpURLConnection connection = open(path, method);
        // Only the part before the first question mark is compared, so /home?tab=1 gets the extra
        // header but /home/x does not.
        if (path != null && path.split("\\?", 2)[0].equals("/home")) {
            connection.setRequestProperty("X-LetsTube-Home-Version", "2");
        }
        if (body != null) {
            // The body must be written before getResponseCode sends the request. GET and DELETE
            // pass null and send no body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // Statuses outside 200–299 read the error stream, which may be null and then yields empty
        // text.
        String text = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
        if (code < 200 || code >= 300) {
            try {
                JSONObject error = new JSONObject(text);
                // Prefers msg, then message, then the raw text. If the text is not a JSON object,
                // the raw text is kept.
                text = error.optString("msg", error.optString("message", text));
            } catch (Exception ignored) {
            }
            // Empty text falls back to a fixed message that includes the status code, e.g. a 502
            // with no body.
            throw new IllegalStateException(text.isEmpty() ? "网络请求失败（" + code + "）" : text);
        }
        // A 2xx reply with no body counts as an empty object, so asArray callers get an empty
        // array.
        if (text.isEmpty()) return new JSONObject();
        // nextValue reads only the first JSON value. A bare string or number is returned as is,
        // and asObject or asArray later turn it into an empty container.
        Object payload = new JSONTokener(text).nextValue();
        if (!(payload instanceof JSONObject)) return payload;
        JSONObject envelope = (JSONObject) payload;
        // Objects without a success key are returned whole, not unwrapped.
        if (!envelope.has("success")) return envelope;
        if (!envelope.optBoolean("success")) {
            throw new IllegalStateException(envelope.optString("msg", envelope.optString("message", "请求失败")));
        }
        Object data = envelope.opt("data");
        // A missing or JSON-null data field becomes an empty object. For example, success true
        // with data [1] yields the array [1].
        return data == null || data == JSONObject.NULL ? new JSONObject() : data;
    }

    private Object multipart(String path, JSONObject fields, String fileField, String fileName, String mimeType, byte[] data) throws Exception {
        // A random boundary makes it unlikely to occur inside any part's content.
        String boundary = "LetsTubeNative-" + UUID.randomUUID();
        HttpURLConnection connection = open(path, "POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream output = new DataOutputStream(connection.getOutputStream())) {
            for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
                String key = keys.next();
                output.writeBytes("--" + boundary + "\r\n");
                // writeBytes keeps only the low byte of each char, so keys, file names and the
                // MIME type need to be ASCII. Field values are written as UTF-8 instead.
                output.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
                output.write(fields.optString(key).getBytes(StandardCharsets.UTF_8));
                output.writeBytes("\r\n");
            }
            if (data != null && data.length > 0) {
                output.writeBytes("--" + boundary + "\r\n");
                output.writeBytes("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\n");
                output.writeBytes("Content-Type: " + mimeType + "\r\n\r\n");
                output.write(data);
                output.writeBytes("\r\n");
            }
            // The closing boundary ends the body. The try block closes the stream before the
            // response is read.
            output.writeBytes("--" + boundary + "--\r\n");
        }
        return readResponse(connection);
    }

    /**
     * Applies the same status check and envelope unwrapping as request, for multipart uploads.
     */
    private Object readResponse(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        String text = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
        if (code < 200 || code >= 300) {
            try {
                JSONObject error = new JSONObject(text);
                text = error.optString("msg", error.optString("message", text));
            } catch (Exception ignored) {
            }
            throw new IllegalStateException(text.isEmpty() ? "网络请求失败（" + code + "）" : text);
        }
        if (text.isEmpty()) return new JSONObject();
        Object payload = new JSONTokener(text).nextValue();
        if (!(payload instanceof JSONObject)) return payload;
        JSONObject envelope = (JSONObject) payload;
        if (!envelope.has("success")) return envelope;
        if (!envelope.optBoolean("success")) {
            throw new IllegalStateException(envelope.optString("msg", envelope.optString("message", "请求失败")));
        }
        Object data = envelope.opt("data");
        return data == null || data == JSONObject.NULL ? new JSONObject() : data;
    }

    private HttpURLConnection open(String path, String method) throws Exception {
        // A leading slash is added when missing, so users and /users both map to the base URL plus
        // /users. path must not be null here.
        String relative = path.startsWith("/") ? path : "/" + path;
        HttpURLConnection connection = (HttpURLConnection) new URL(context.apiBaseUrl + relative).openConnection();
        connection.setRequestMethod(method);
        // Allows 15 s to connect and 30 s between reads; a timeout reaches onError as an
        // exception.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-LetsTube-App-Shell", "native");
        connection.setRequestProperty("X-LetsTube-App-Platform", context.platform);
        connection.setRequestProperty("X-LetsTube-App-Version", context.appVersion);
        connection.setRequestProperty("X-LetsTube-App-Build", context.appBuild);
        // The token is read once per connection, so a change only affects requests opened
        // afterwards.
        if (!authToken.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + authToken);
        return connection;
    }

    private static JSONObject asObject(Object value) {
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
    }

    private static JSONArray asArray(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    private static String read(InputStream input) throws Exception {
        if (input == null) return "";
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // readLine drops line terminators, so lines are joined with no separator between them.
            for (String line; (line = reader.readLine()) != null;) output.append(line);
        }
        return output.toString();
    }
}
