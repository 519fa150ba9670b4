/*
 * Keeps subtitle size, English font key, word mode and theme key in a private SharedPreferences
 * file, and each getter returns a fixed default when its key is unset. Setters write with apply.
 * accentColor and englishTypeface turn the stored keys into a color and a system typeface, falling
 * back to the first theme and sans-serif for unknown keys.
 */
package com.braletor.android.letstube.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;

/** Small durable player settings. */
final class PlayerPreferences {
    static final int[] SIZES = {14, 16, 18, 20, 24, 28};
    /**
     * FONT_KEYS and FONT_LABELS are paired by index, so both arrays must keep the same order and
     * length.
     */
    static final String[] FONT_KEYS = {"poppins", "roboto", "source-sans", "lora", "playpen-sans", "optima"};
    static final String[] FONT_LABELS = {"Poppins", "Roboto", "Source Sans", "Lora", "Playpen Sans", "Optima"};
    static final String[] THEME_KEYS = {"purple", "teal", "rose", "dark"};
    /**
     * THEME_COLORS[i] is the accent for THEME_KEYS[i], and accentColor relies on this pairing.
     */
    static final int[] THEME_COLORS = {
            Color.rgb(0x73, 0x4f, 0xfa), Color.rgb(0x00, 0xae, 0xb8),
            Color.rgb(0xf2, 0x38, 0x66), Color.rgb(0x26, 0x63, 0xeb)
    };

    private final SharedPreferences values;

    PlayerPreferences(Context context) {
        values = context.getSharedPreferences("native-player", Context.MODE_PRIVATE);
    }

    float subtitleSize() { return values.getFloat("subtitle-size", 18f); }
    String fontKey() { return values.getString("english-font", "poppins"); }
    String wordMode() { return values.getString("word-mode", "word-box"); }
    String themeKey() { return values.getString("theme", "purple"); }

    /**
     * apply updates the in-memory values at once and writes to disk later, so a getter called
     * right after a setter already sees the new value.
     */
    void setSubtitleSize(float value) { values.edit().putFloat("subtitle-size", value).apply(); }
    void setFontKey(String value) { values.edit().putString("english-font", value).apply(); }
    void setWordMode(String value) { values.edit().putString("word-mode", value).apply(); }
    void setThemeKey(String value) { values.edit().putString("theme", value).apply(); }

    int accentColor() {
        String current = themeKey();
        // Linear match on the stored key. An unknown or stale key returns the first color.
        for (int i = 0; i < THEME_KEYS.length; i++) if (THEME_KEYS[i].equals(current)) return THEME_COLORS[i];
        return THEME_COLORS[0];
    }

    Typeface englishTypeface() {
        // "poppins", the default key, has no case of its own and gets the default sans-serif, the
        // same as "roboto".
        switch (fontKey()) {
            case "lora": return Typeface.create("serif", Typeface.NORMAL);
            case "roboto": return Typeface.create("sans-serif", Typeface.NORMAL);
            case "source-sans": return Typeface.create("sans-serif-light", Typeface.NORMAL);
            case "playpen-sans": return Typeface.create("casual", Typeface.NORMAL);
            case "optima": return Typeface.create("sans-serif-medium", Typeface.NORMAL);
            default: return Typeface.create("sans-serif", Typeface.NORMAL);
        }
    }
}
