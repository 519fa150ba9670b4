/*
 * Holds immutable launch parameters for a native screen (screen, API base URL, token, platform,
 * version, build, theme, language and resource id) that travel between activities as Intent
 * extras. populate writes the extras, and from or create reads them back, turning each null into
 * "" so no field is null. withScreen and withPreferences return copies that change a few fields.
 * The remaining methods derive colors from the theme and pick Chinese or English text from the
 * language.
 */
package com.braletor.android.letstube.nativecore;

import android.content.Intent;
import android.graphics.Color;

public final class NativeFeatureContext {
    public static final String EXTRA_SCREEN = "letstube.native.screen";
    public static final String EXTRA_API_BASE_URL = "letstube.native.apiBaseUrl";
    public static final String EXTRA_TOKEN = "letstube.native.token";
    public static final String EXTRA_PLATFORM = "letstube.native.platform";
    public static final String EXTRA_APP_VERSION = "letstube.native.appVersion";
    public static final String EXTRA_APP_BUILD = "letstube.native.appBuild";
    public static final String EXTRA_THEME = "letstube.native.theme";
    public static final String EXTRA_LANGUAGE = "letstube.native.language";
    public static final String EXTRA_RESOURCE_ID = "letstube.native.resourceId";

    public final String screen;
    public final String apiBaseUrl;
    public final String token;
    public final String platform;
    public final String appVersion;
    public final String appBuild;
    public final String theme;
    public final String language;
    public final String resourceId;

    private NativeFeatureContext(Intent intent) {
        screen = value(intent.getStringExtra(EXTRA_SCREEN));
        // Removes a single trailing slash, so "base/" becomes "base" and "base//" becomes "base/";
        // callers can then append paths that start with "/".
        apiBaseUrl = value(intent.getStringExtra(EXTRA_API_BASE_URL)).replaceAll("/$", "");
        token = value(intent.getStringExtra(EXTRA_TOKEN));
        platform = value(intent.getStringExtra(EXTRA_PLATFORM));
        appVersion = value(intent.getStringExtra(EXTRA_APP_VERSION));
        appBuild = value(intent.getStringExtra(EXTRA_APP_BUILD));
        theme = value(intent.getStringExtra(EXTRA_THEME));
        language = value(intent.getStringExtra(EXTRA_LANGUAGE));
        resourceId = value(intent.getStringExtra(EXTRA_RESOURCE_ID));
    }

    public static NativeFeatureContext from(Intent intent) {
        return new NativeFeatureContext(intent);
    }

    /**
     * Copy used to move to another screen. It keeps the session fields, sets the screen and resets
     * resourceId to "", so the new screen does not carry over the old resource.
     */
    private NativeFeatureContext(NativeFeatureContext source, String preferredScreen) {
        screen = value(preferredScreen);
        apiBaseUrl = source.apiBaseUrl;
        token = source.token;
        platform = source.platform;
        appVersion = source.appVersion;
        appBuild = source.appBuild;
        theme = source.theme;
        language = source.language;
        resourceId = "";
    }

    /**
     * Copy that swaps only theme and language. Screen and resourceId are kept, so the same screen
     * can be rebuilt with new preferences.
     */
    private NativeFeatureContext(NativeFeatureContext source, String preferredTheme, String preferredLanguage) {
        screen = source.screen;
        apiBaseUrl = source.apiBaseUrl;
        token = source.token;
        platform = source.platform;
        appVersion = source.appVersion;
        appBuild = source.appBuild;
        theme = value(preferredTheme);
        language = value(preferredLanguage);
        resourceId = source.resourceId;
    }

    /**
     * Applies the same null-to-"" and trailing-slash rules as the Intent constructor, so both ways
     * of building give equal values for equal input.
     */
    private NativeFeatureContext(
        String screen,
        String apiBaseUrl,
        String token,
        String platform,
        String appVersion,
        String appBuild,
        String theme,
        String language,
        String resourceId
    ) {
        this.screen = value(screen);
        this.apiBaseUrl = value(apiBaseUrl).replaceAll("/$", "");
        this.token = value(token);
        this.platform = value(platform);
        this.appVersion = value(appVersion);
        this.appBuild = value(appBuild);
        this.theme = value(theme);
        this.language = value(language);
        this.resourceId = value(resourceId);
    }

    public static NativeFeatureContext create(
        String screen,
        String apiBaseUrl,
        String token,
        String platform,
        String appVersion,
        String appBuild,
        String theme,
        String language,
        String resourceId
    ) {
        return new NativeFeatureContext(screen, apiBaseUrl, token, platform, appVersion, appBuild, theme, language,
            resourceId);
    }

    public NativeFeatureContext withScreen(String preferredScreen) {
        return new NativeFeatureContext(this, preferredScreen);
    }

    public NativeFeatureContext withPreferences(String preferredTheme, String preferredLanguage) {
        return new NativeFeatureContext(this, preferredTheme, preferredLanguage);
    }

    /**
     * Writes the extras that from() reads back. The base URL is the session's and the platform is fixed here.
     * resourceId is stored as "" when null, while other nulls are written as-is and read back as
     * "".
     */
    public static void populate(
        Intent intent,
        String screen,
        String resourceId,
        NativeAppSession session,
        String appVersion,
        String appBuild
    ) {
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_RESOURCE_ID, resourceId == null ? "" : resourceId);
        intent.putExtra(EXTRA_API_BASE_URL, NativeAppSession.API_BASE_URL);
        // The token comes from the live session at launch time, not from any earlier context.
        intent.putExtra(EXTRA_TOKEN, session.token());
        intent.putExtra(EXTRA_PLATFORM, "android");
        intent.putExtra(EXTRA_APP_VERSION, appVersion);
        intent.putExtra(EXTRA_APP_BUILD, appBuild);
        intent.putExtra(EXTRA_THEME, session.theme());
        intent.putExtra(EXTRA_LANGUAGE, session.language());
    }

    /**
     * Only the exact names "dark", "teal" and "rose" get their own accent; any other theme,
     * including "", falls back to the default accent.
     */
    public int accentColor() {
        switch (theme) {
            case "dark": return Color.rgb(37, 99, 235);
            case "teal": return Color.rgb(0, 166, 199);
            case "rose": return Color.rgb(245, 46, 100);
            default: return Color.rgb(110, 69, 245);
        }
    }

    /**
     * Only the exact theme "dark" switches the background, card and text colors below to their
     * dark variants; "teal" and "rose" use the light ones.
     */
    public boolean darkTheme() {
        return "dark".equals(theme);
    }

    public int backgroundColor() {
        return darkTheme() ? Color.rgb(14, 18, 28) : Color.rgb(247, 248, 251);
    }

    public int cardColor() {
        return darkTheme() ? Color.rgb(23, 28, 43) : Color.WHITE;
    }

    public int primaryTextColor() {
        return darkTheme() ? Color.WHITE : Color.rgb(20, 25, 38);
    }

    public int secondaryTextColor() {
        return darkTheme() ? Color.rgb(185, 191, 204) : Color.rgb(100, 108, 122);
    }

    /**
     * Only the exact tag "en-US" counts as English; "en", "" or any other value makes localized
     * return the Chinese string.
     */
    public boolean isEnglish() {
        return "en-US".equals(language);
    }

    public String localized(String chinese, String english) {
        return isEnglish() ? english : chinese;
    }

    private static String value(String input) {
        return input == null ? "" : input;
    }
}
