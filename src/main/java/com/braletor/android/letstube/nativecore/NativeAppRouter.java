/*
 * Turns an app path or deep link into the Activity that shows it. open first normalizes the input
 * and sends legal pages to a web view before any login check. It sends signed-out users to /login
 * unless they are already headed to login or password reset. Player paths become
 * NativePlayerActivity extras parsed from the query. Every other path is mapped by screenForPath
 * to a screen name, and resourceId extracts the identifier that NativeFeatureContext.populate puts
 * into the intent; paths with no screen are ignored.
 */
package com.braletor.android.letstube.nativecore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.features.learning.memory.MemoryLearningActivity;
import com.braletor.android.letstube.player.NativePlayerActivity;
import com.braletor.android.letstube.web.StaticLegalWebViewActivity;

public final class NativeAppRouter {
    private NativeAppRouter() {
    }

    /**
     * Null or blank input does nothing; otherwise at most one Activity is started from host.
     */
    public static void open(Activity host, String rawPath) {
        if (rawPath == null || rawPath.trim().isEmpty()) return;
        String path = normalize(rawPath);
        // A fresh session per call reads the token and theme as currently stored.
        NativeAppSession session = new NativeAppSession(host);

        // The query and fragment do not name the page.
        String page = path.split("[?#]", 2)[0];
        if (isLegalPath(page)) {
            Intent legalIntent = new Intent(host, StaticLegalWebViewActivity.class);
            legalIntent.putExtra("letstube.legal.path", path);
            host.startActivity(legalIntent);
            return;
        }

        // The login test compares the full path, while the reset test uses page. So
        // /forgot-password?x=1 passes through, and a signed-out /login?next=a is rewritten to bare
        // /login.
        if (!session.isAuthenticated() && !"/login".equals(path) && !"/forgot-password".equals(page)) {
            path = "/login";
        }

        if (path.startsWith("/player/")) {
            // The placeholder host only lets Uri split path and query. For example,
            // /player/42?time=12.5 gives videoId 42 and resumeTime 12.5.
            Uri uri = Uri.parse("https://native.local" + path);
            // Everything after /player/ becomes the id, including any further slashes.
            String videoId = (uri.getPath() == null ? path : uri.getPath()).substring("/player/".length());
            Intent intent = new Intent(host, NativePlayerActivity.class);
            intent.putExtra("videoId", videoId);
            String time = uri.getQueryParameter("time");
            if (time != null) {
                try {
                    // Negative times clamp to 0, and an unparseable time is left out instead of
                    // failing the navigation.
                    intent.putExtra("resumeTime", Math.max(0D, Double.parseDouble(time)));
                } catch (NumberFormatException ignored) {
                }
            }
            String noteSubtitleId = uri.getQueryParameter("noteSubtitleId");
            if (noteSubtitleId != null && !noteSubtitleId.isEmpty()) {
                intent.putExtra("targetSubtitleId", noteSubtitleId);
            }
            String noteSubtitleIndex = uri.getQueryParameter("noteSubtitleIndex");
            if (noteSubtitleIndex != null) {
                try {
                    intent.putExtra("targetSubtitleIndex", Integer.parseInt(noteSubtitleIndex));
                } catch (NumberFormatException ignored) {
                }
            }
            // The player gets session values as plain extras rather than through
            // NativeFeatureContext.populate.
            intent.putExtra("apiBaseUrl", NativeAppSession.API_BASE_URL);
            intent.putExtra("token", session.token());
            intent.putExtra("platform", "android");
            intent.putExtra("appVersion", appVersion(host));
            intent.putExtra("appBuild", appBuild(host));
            intent.putExtra("theme", session.theme());
            host.startActivity(intent);
            return;
        }

        String screen = screenForPath(path);
        if (screen == null) {
            return;
        }
        // Only memory-session opens MemoryLearningActivity; every other screen uses
        // NativeFeatureActivity.
        boolean memorySession = "memory-session".equals(screen);
        Intent intent = new Intent(host, memorySession
                ? MemoryLearningActivity.class
                : NativeFeatureActivity.class);
        NativeFeatureContext.populate(intent, screen, resourceId(path), session, appVersion(host), appBuild(host));
        // Clearing the task only for a signed-out login leaves no earlier screen to return to with
        // Back.
        if ("/login".equals(path) && !session.isAuthenticated()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        host.startActivity(intent);
    }

    /**
     * Prefix rules run before exact matches, so /vocabulary/memory/session/7 gives memory-session
     * and /topics/x gives home-section. Unknown paths return null, and rawPath must not be null.
     */
    public static String screenForPath(String rawPath) {
        String path = rawPath.split("[?#]", 2)[0];
        if (path.startsWith("/vocabulary/memory/session/")) return "memory-session";
        if (path.equals("/vocabulary/memory")) return "vocabulary";
        if (path.startsWith("/topics/")) return "home-section";
        if (path.startsWith("/creator/")) return "creator-detail";
        if (path.startsWith("/album/")) return "album-detail";
        switch (path) {
            case "/home": return "home-root";
            case "/search": return "search";
            case "/notes": return "notes";
            case "/login": return "login";
            case "/follow": return "follow";
            case "/profile": return "profile-root";
            case "/payment/result": return "payment-result";
            case "/vocabulary": return "vocabulary";
            case "/forgot-password": return "forgot-password";
            case "/contact": return "contact";
            case "/profile-settings": return "profile-settings";
            case "/play-records": return "play-records";
            case "/recordings": return "recordings";
            case "/study-methods": return "study-methods";
            case "/account-security": return "account-security";
            case "/account-management": return "account-management";
            case "/collections": return "collections";
            case "/video-library": return "video-library";
            case "/membership-benefits": return "membership-benefits";
            case "/creator-categories": return "creator-categories";
            default: return null;
        }
    }

    /**
     * An Intent with no data gives null, and a link with an empty path opens /home. Otherwise the
     * raw path is kept with its query.
     */
    public static String pathFromDeepLink(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) return null;
        String path = uri.getPath();
        if (path == null || path.isEmpty()) return "/home";
        return path + (uri.getQuery() == null ? "" : "?" + uri.getQuery());
    }

    /**
     * Matches exact paths only, so callers must strip the query and fragment first.
     */
    public static boolean isLegalPath(String path) {
        return "/privacy-policy".equals(path) || "/user-agreement".equals(path) ||
                "/membership-service-agreement".equals(path) || "/permissions".equals(path) ||
                "/personal-info-list".equals(path) || "/sdk-list".equals(path);
    }

    /**
     * Input with a scheme keeps only its path and encoded query, dropping host and fragment; an
     * empty path becomes /home. Other input just gains a leading slash, e.g. search becomes
     * /search.
     */
    private static String normalize(String value) {
        try {
            Uri uri = Uri.parse(value);
            if (uri.getScheme() != null) {
                String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/home" : uri.getPath();
                String query = uri.getEncodedQuery();
                return query == null || query.isEmpty() ? path : path + "?" + query;
            }
        } catch (Exception ignored) {
        }
        return value.startsWith("/") ? value : "/" + value;
    }

    /**
     * Chooses the id for the feature screen. Memory sessions use the session id,
     * /vocabulary/memory uses memory, payment results use the orderId query value, and collections
     * and creator categories use the whole raw query. Anything else uses the second path segment,
     * e.g. /album/55?x=1 gives 55 and /home gives an empty string.
     */
    private static String resourceId(String path) {
        if (path.startsWith("/vocabulary/memory/session/")) {
            String value = path.substring("/vocabulary/memory/session/".length());
            return value.split("[?#]", 2)[0];
        }
        if (path.equals("/vocabulary/memory")) return "memory";
        if (path.startsWith("/payment/result")) {
            try {
                // getQueryParameter returns null when orderId is absent, so the result can be
                // null.
                return Uri.parse("https://native.local" + path).getQueryParameter("orderId");
            } catch (Exception ignored) {
                return "";
            }
        }
        if (path.startsWith("/collections") || path.startsWith("/creator-categories")) {
            try {
                String query = Uri.parse("https://native.local" + path).getEncodedQuery();
                return query == null ? "" : query;
            } catch (Exception ignored) {
                return "";
            }
        }
        // Splitting /creator/7 gives an empty string, creator and 7, so index 2 is the first
        // segment after the prefix.
        String[] segments = path.split("[/?#]");
        return segments.length > 2 ? segments[2] : "";
    }

    /**
     * Fixed fallback values are used when the package lookup fails.
     */
    private static String appVersion(Activity host) {
        try {
            return host.getPackageManager().getPackageInfo(host.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "1.0.4";
        }
    }

    private static String appBuild(Activity host) {
        try {
            return String.valueOf(host.getPackageManager().getPackageInfo(host.getPackageName(), 0).getLongVersionCode());
        } catch (Exception ignored) {
            return "6";
        }
    }
}
