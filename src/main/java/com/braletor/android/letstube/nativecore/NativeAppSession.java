/*
 * Keeps the signed-in token, user JSON, theme, language, privacy consent version and per-user
 * trial prompt flags in one private SharedPreferences file. Getters read stored values at call
 * time. Writes use apply, so they persist asynchronously but later reads in the same process see
 * them at once. Theme and language are normalized on both write and read.
 */
package com.braletor.android.letstube.nativecore;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class NativeAppSession {
    /** The letstube.apiBaseUrl and letstube.legalBaseUrl system properties point the app elsewhere. */
    public static final String API_BASE_URL = System.getProperty("letstube.apiBaseUrl", "https://api.videoapp.example/api");
    public static final String LEGAL_BASE_URL = System.getProperty("letstube.legalBaseUrl", "https://videoapp.example");
    /**
     * hasPrivacyConsent is true only when the stored version equals this value exactly, so
     * changing it asks every user again.
     */
    public static final String CURRENT_PRIVACY_VERSION = "2026-09-03";

    private static final String PREFS = "dev".equals("pro")
            ? "letstube_native_app_dev"
            : "letstube_native_app";
    private static final String TOKEN = "token";
    private static final String USER = "user";
    private static final String THEME = "theme";
    private static final String LANGUAGE = "language";
    private static final String PRIVACY_VERSION = "privacy_version";

    private final SharedPreferences values;

    public NativeAppSession(Context context) {
        values = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Empty when signed out; isAuthenticated depends only on this being non-empty.
     */
    public String token() {
        return values.getString(TOKEN, "");
    }

    public String theme() {
        return normalizedTheme(values.getString(THEME, "purple"));
    }

    public String language() {
        return normalizedLanguage(values.getString(LANGUAGE, "zh-CN"));
    }

    /**
     * Gives an empty object when nothing is stored or the stored text is not a JSON object.
     */
    public JSONObject user() {
        try {
            return new JSONObject(values.getString(USER, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    public boolean isAuthenticated() {
        return !token().isEmpty();
    }

    public boolean hasPrivacyConsent() {
        return CURRENT_PRIVACY_VERSION.equals(values.getString(PRIVACY_VERSION, ""));
    }

    public void acceptPrivacy() {
        values.edit().putString(PRIVACY_VERSION, CURRENT_PRIVACY_VERSION).apply();
    }

    /**
     * A null token is stored as empty, which signs the user out, and a null user leaves the stored
     * user unchanged. The user is stored in string form, so a JSONObject comes back intact through
     * user().
     */
    public void updateAuth(String token, Object user) {
        SharedPreferences.Editor editor = values.edit().putString(TOKEN, token == null ? "" : token);
        if (user != null) {
            editor.putString(USER, String.valueOf(user));
        }
        editor.apply();
    }

    public void updatePreferences(String theme, String language) {
        SharedPreferences.Editor editor = values.edit();
        if (theme != null) {
            editor.putString(THEME, normalizedTheme(theme));
        }
        if (language != null) {
            editor.putString(LANGUAGE, normalizedLanguage(language));
        }
        editor.apply();
    }

    public void clearAuth() {
        // Theme, language and privacy consent survive sign-out.
        values.edit().remove(TOKEN).remove(USER).apply();
    }

    public NativeTrialHomePrompt trialHomePrompt() {
        // Each flag is stored under the bare user id as its key in the same preferences file.
        return new NativeTrialHomePrompt(new NativeTrialHomePrompt.Store() {
            @Override
            public boolean hasPresented(String userId) {
                return values.getBoolean(userId, false);
            }

            @Override
            public void markPresented(String userId) {
                values.edit().putBoolean(userId, true).apply();
            }
        });
    }

    /**
     * Only teal, rose and dark are kept; anything else, including null, becomes purple.
     */
    private static String normalizedTheme(String value) {
        return "teal".equals(value) || "rose".equals(value) || "dark".equals(value)
                ? value
                : "purple";
    }

    /**
     * en-US is the only other accepted value; everything else maps to zh-CN.
     */
    private static String normalizedLanguage(String value) {
        return "en-US".equals(value) ? value : "zh-CN";
    }
}
