/*
 * Builds a bottom sheet of option rows for subtitle size, English font, word highlighting and
 * theme from parallel label and key arrays, each row reading and writing PlayerPreferences through
 * a pair of lambdas. Each option button registers a refresher in one shared list. Any tap stores
 * the choice, reruns every refresher so all rows repaint against the new preferences and accent
 * colour, and then tells the listener. The two action buttons close the sheet and defer their
 * listener call to a later main-thread message.
 */
package com.braletor.android.letstube.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.braletor.android.letstube.nativecore.NativeAppSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet that edits PlayerPreferences: subtitle size, English font, word highlighting and
 * theme. Every change is saved at once and reported through onChanged; the share and download
 * entries close the sheet and hand over to the player.
 */
final class PlayerSettingsDialog extends Dialog {
    interface Listener {
        void onChanged();
        void onShareSubtitles();
        void onDownloadAudio();
    }

    /**
     * Stored values, indexed in the same order as WORD_MODE_LABELS.
     */
    private static final String[] WORD_MODES = {"word-box", "color-follow"};
    private static final String[] WORD_MODE_LABELS = {"单词框选", "颜色跟随"};
    /**
     * Index i pairs with PlayerPreferences.THEME_KEYS[i], so the order must match and THEME_KEYS
     * needs at least four entries.
     */
    private static final String[] THEME_LABELS = {"紫色", "青色", "玫红", "深色"};

    private final PlayerPreferences preferences;
    private final Listener listener;
    /**
     * One repaint action for each option button across all sections, filled in by section.
     */
    private final List<Runnable> refreshers = new ArrayList<>();

    PlayerSettingsDialog(Context context, PlayerPreferences preferences, Listener listener) {
        super(context);
        this.preferences = preferences;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(22), dp(18), dp(22), dp(24));
        box.setBackground(round(Color.WHITE, 22));
        TextView title = new TextView(context);
        title.setText("播放器设置");
        title.setTextSize(21);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.rgb(20, 25, 38));
        box.addView(title);

        String[] sizeLabels = new String[PlayerPreferences.SIZES.length];
        // Each size label is the size itself written as text.
        for (int i = 0; i < sizeLabels.length; i++) sizeLabels[i] = String.valueOf(PlayerPreferences.SIZES[i]);
        // A size counts as selected when it equals the stored size rounded; a stored 17.6 matches
        // 18.
        box.addView(section("字幕大小", sizeLabels,
                index -> PlayerPreferences.SIZES[index] == Math.round(preferences.subtitleSize()),
                index -> preferences.setSubtitleSize(PlayerPreferences.SIZES[index])));
        // Labels and keys share indices, so FONT_KEYS needs an entry for every label.
        box.addView(section("英文字体", PlayerPreferences.FONT_LABELS,
                index -> PlayerPreferences.FONT_KEYS[index].equals(preferences.fontKey()),
                index -> preferences.setFontKey(PlayerPreferences.FONT_KEYS[index])));
        box.addView(section("单词高亮", WORD_MODE_LABELS,
                index -> WORD_MODES[index].equals(preferences.wordMode()),
                index -> preferences.setWordMode(WORD_MODES[index])));
        box.addView(section("主题", THEME_LABELS,
                index -> PlayerPreferences.THEME_KEYS[index].equals(preferences.themeKey()),
                index -> {
                    preferences.setThemeKey(PlayerPreferences.THEME_KEYS[index]);
                    // The theme key is also handed to a new NativeAppSession, besides being stored
                    // in the player's preferences.
                    new NativeAppSession(context).updatePreferences(PlayerPreferences.THEME_KEYS[index], null);
                }));

        LinearLayout actions = new LinearLayout(context);
        actions.setPadding(0, dp(18), 0, 0);
        Button share = action("分享字幕", () -> listener.onShareSubtitles());
        Button download = action("下载音频", () -> listener.onDownloadAudio());
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        shareParams.setMargins(0, 0, dp(6), 0);
        actions.addView(share, shareParams);
        LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        downloadParams.setMargins(dp(6), 0, 0, 0);
        actions.addView(download, downloadParams);
        box.addView(actions);

        // The whole box sits in a ScrollView so every section stays reachable on a short screen.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(box);
        setContentView(scroll);
        setCancelable(true);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Paints the current selections once every refresher is registered; before this no option
        // shows as selected.
        refresh();
    }

    private interface Selected {
        boolean test(int index);
    }

    private interface Choose {
        void choose(int index);
    }

    /** A label and a row of options; the selected one is filled with the accent colour. */
    private LinearLayout section(String label, String[] options, Selected selected, Choose choose) {
        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(0, dp(16), 0, 0);
        TextView name = new TextView(getContext());
        name.setText(label);
        name.setTextSize(15);
        name.setTextColor(Color.rgb(76, 86, 103));
        section.addView(name);
        LinearLayout row = new LinearLayout(getContext());
        row.setPadding(0, dp(8), 0, 0);
        for (int i = 0; i < options.length; i++) {
            final int index = i;
            Button option = new Button(getContext());
            option.setText(options[i]);
            option.setAllCaps(false);
            option.setTextSize(14);
            // Both width floors are cleared so a short label such as a size number is not widened
            // to a button's default minimum.
            option.setMinWidth(0);
            option.setMinimumWidth(0);
            option.setPadding(dp(14), 0, dp(14), 0);
            // Order matters: the choice is stored, all rows repaint, and only then is the player
            // told. After a theme change, every selected option repaints in the new accent.
            option.setOnClickListener(view -> {
                choose.choose(index);
                refresh();
                listener.onChanged();
            });
            // The selection test and the accent colour are read each time a repaint runs, not when
            // the button is built.
            refreshers.add(() -> {
                boolean on = selected.test(index);
                option.setTextColor(on ? Color.WHITE : Color.rgb(20, 25, 38));
                option.setBackground(round(on ? preferences.accentColor() : Color.rgb(240, 242, 246), 16));
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(38));
            params.setMargins(0, 0, dp(8), 0);
            row.addView(option, params);
        }
        // A row wider than the sheet scrolls sideways, with its scrollbar hidden.
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        section.addView(scroll);
        return section;
    }

    private Button action(String label, Runnable run) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(Color.rgb(20, 25, 38));
        button.setBackground(round(Color.rgb(240, 242, 246), 14));
        button.setOnClickListener(view -> {
            dismiss();
            // Queued behind the dismissal's message, so the player's resume comes first and a
            // prompt's pause is the last word.
            new Handler(Looper.getMainLooper()).post(run);
        });
        return button;
    }

    /**
     * Runs every refresher across all sections, not just the section that was tapped.
     */
    private void refresh() {
        for (Runnable refresher : refreshers) refresher.run();
    }

    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding, using the dialog's context.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
