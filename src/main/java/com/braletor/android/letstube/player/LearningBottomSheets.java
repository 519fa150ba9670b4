/*
 * Builds the bottom-anchored dialogs for studying a subtitle line: a note editor, a tappable
 * vocabulary list and a word-detail sheet. Each sheet is a padded vertical LinearLayout assembled
 * from shared styling helpers and shown through bottomDialog, which pins the window to the bottom
 * at a fraction of the screen height. The detail sheet renders the given vocabulary at once, then
 * asks PlayerApiClient for pronunciation data and re-renders with the merged result. Pronunciation
 * taps go to a PronunciationPlayback that streams an audio URL with MediaPlayer or falls back to
 * TextToSpeech, and dismissing the dialog releases it. Results leave through the NoteSave,
 * VocabularySelect and VocabularySave callbacks.
 */
package com.braletor.android.letstube.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.nativecore.NativeSymbols;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LearningBottomSheets {
    /**
     * The private constructor keeps this a holder of static builders.
     */
    private LearningBottomSheets() {
    }

    /**
     * Shows the subtitle's English line above its Chinese line, with a multi-line input and a save
     * button, in a sheet 62% of the screen height tall.
     */
    static void showNote(Context context, PlayerModels.Subtitle subtitle, int accent, NoteSave save) {
        LinearLayout box = container(context);
        box.addView(title(context, "添加笔记"));
        box.addView(body(context, subtitle.textEn + "\n" + subtitle.textZh));
        EditText input = new EditText(context);
        input.setHint("记录你的理解和用法");
        input.setMinLines(5);
        input.setGravity(Gravity.TOP);
        input.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        input.setBackground(round(Color.rgb(247, 248, 251), 12));
        box.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 150)));
        // The dialog is created before the save button so the click handler can capture it; adding
        // the button afterwards still shows it because box is already the dialog's content view.
        Dialog dialog = bottomDialog(context, box, 0.62f);
        Button saveButton = primary(context, "保存笔记", accent);
        saveButton.setOnClickListener(view -> {
            // The text goes to the callback exactly as typed, including an empty string, and the
            // sheet closes right after.
            save.save(input.getText().toString());
            dialog.dismiss();
        });
        box.addView(saveButton, margins(context, 0, 18, 0, 0, 52));
        dialog.show();
    }

    /**
     * Lists each vocabulary row as a tappable card, adding the Chinese meaning on a second line
     * only when it is non-empty; an empty list leaves just the title.
     */
    static void showVocabularyList(Context context, List<PlayerModels.Vocabulary> rows, int accent,
                                   VocabularySelect select) {
        LinearLayout box = container(context);
        box.addView(title(context, "重点词汇"));
        // The one-element array lets each row's click handler reach the dialog, which can only be
        // built after the loop has filled the box.
        Dialog[] holder = new Dialog[1];
        for (PlayerModels.Vocabulary row : rows) {
            TextView item = body(context, row.text + (row.meaningZh.isEmpty() ? "" : "\n" + row.meaningZh));
            item.setPadding(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 14));
            item.setBackground(round(Color.rgb(247, 248, 251), 12));
            item.setOnClickListener(view -> {
                // The list is dismissed before the callback runs, so whatever the caller does next
                // happens with this sheet already closing.
                if (holder[0] != null) {
                    holder[0].dismiss();
                }
                select.select(row);
            });
            box.addView(item, margins(context, 0, 5, 0, 5, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The box is wrapped in a ScrollView so a long list scrolls inside the 72% height instead
        // of being cut off.
        holder[0] = bottomDialog(context, scroll(context, box), 0.72f);
        holder[0].show();
    }

    /**
     * Shows one word with a type chip, close control, status line, US and UK pronunciation
     * buttons, a meaning card, an example card and a favorite button, then refines the content
     * from a dictionary lookup.
     */
    static void showVocabularyDetail(
            Context context,
            PlayerModels.Vocabulary initial,
            int accent,
            PlayerApiClient api,
            VocabularySave save) {
        // The array holds the vocabulary currently shown; a successful lookup swaps in a merged
        // copy, and the pronunciation and favorite handlers read current[0] at tap time, so they
        // use dictionary data once it has arrived.
        PlayerModels.Vocabulary[] current = {initial};
        LinearLayout box = container(context);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView typeLabel = new TextView(context);
        typeLabel.setTextSize(13);
        typeLabel.setTypeface(null, Typeface.BOLD);
        typeLabel.setGravity(Gravity.CENTER);
        typeLabel.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        header.addView(typeLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 30)));
        View headerSpacer = new View(context);
        // A zero-width spacer with weight 1 takes the leftover width and pushes the close control
        // to the right edge.
        header.addView(headerSpacer, new LinearLayout.LayoutParams(0, 1, 1f));
        TextView close = new TextView(context);
        // The close glyph comes from NativeSymbols for the close icon resource with an empty
        // fallback; the content description gives the control an accessible label either way.
        close.setText(NativeSymbols.text(context, R.drawable.ic_close, ""));
        close.setTextSize(30);
        close.setTextColor(Color.rgb(92, 101, 116));
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭");
        close.setClickable(true);
        close.setFocusable(true);
        header.addView(close, new LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)));
        box.addView(header);

        TextView word = title(context, initial.text);
        word.setTextSize(34);
        word.setPadding(0, 0, 0, dp(context, 10));
        box.addView(word);

        // The status line shows a loading message until the lookup answers; it is then hidden when
        // data was found, or replaced with a not-found or failure message.
        TextView status = body(context, "正在查询单词详情…");
        status.setTextSize(13);
        box.addView(status);

        LinearLayout pronunciationRow = new LinearLayout(context);
        pronunciationRow.setOrientation(LinearLayout.HORIZONTAL);
        pronunciationRow.setGravity(Gravity.CENTER_VERTICAL);
        PronunciationButton us = new PronunciationButton(context, "美", "美式发音", accent);
        PronunciationButton uk = new PronunciationButton(context, "英", "英式发音", accent);
        LinearLayout.LayoutParams usParams = new LinearLayout.LayoutParams(0, dp(context, 54), 1f);
        usParams.setMargins(0, 0, dp(context, 5), 0);
        pronunciationRow.addView(us, usParams);
        LinearLayout.LayoutParams ukParams = new LinearLayout.LayoutParams(0, dp(context, 54), 1f);
        ukParams.setMargins(dp(context, 5), 0, 0, 0);
        pronunciationRow.addView(uk, ukParams);
        box.addView(pronunciationRow, margins(context, 0, 0, 0, 16, 54));

        TextView meanings = detailBody(context);
        TextView examples = detailBody(context);
        box.addView(detailCard(context, "中文释义", meanings),
                margins(context, 0, 0, 0, 12, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(detailCard(context, "例句", examples),
                margins(context, 0, 0, 0, 4, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The first render uses only the caller's data, so the sheet is filled before any network
        // answer.
        updateVocabularyDetail(current[0], typeLabel, word, us, uk, meanings, examples);

        Button favorite = primary(context, NativeSymbols.text(context, R.drawable.ic_heart_outline, "收藏到生词本"), accent);
        box.addView(favorite, margins(context, 0, 18, 0, 0, 52));
        Dialog dialog = bottomDialog(context, scroll(context, box), 0.82f);
        // One playback object serves both buttons, so tapping one cancels whatever the other is
        // playing.
        PronunciationPlayback playback = new PronunciationPlayback(context, api);
        close.setOnClickListener(view -> dialog.dismiss());
        us.setOnClickListener(view -> playback.play(current[0], false, us));
        uk.setOnClickListener(view -> playback.play(current[0], true, uk));
        favorite.setOnClickListener(view -> {
            save.save(current[0]);
            dialog.dismiss();
        });
        // The dismiss listener covers every way the sheet closes, close control, favorite, back or
        // outside tap, and stops audio and speech with it.
        dialog.setOnDismissListener(ignored -> playback.release());
        dialog.show();

        // The lookup starts after the sheet is shown; when nothing is found the current data stays
        // and only the status text changes.
        api.lookupPronunciation(initial.text, new PlayerApiClient.Callback<PlayerModels.Pronunciation>() {
            @Override
            public void onSuccess(PlayerModels.Pronunciation value) {
                if (value.found) {
                    current[0] = current[0].merged(value);
                }
                status.setText(value.found ? "" : "未查询到更多词典数据");
                status.setVisibility(value.found ? View.GONE : View.VISIBLE);
                updateVocabularyDetail(current[0], typeLabel, word, us, uk, meanings, examples);
            }

            @Override
            public void onError(Exception exception) {
                // On failure the sheet keeps what it already shows and only reveals the failure
                // message.
                status.setText("词典数据加载失败，可稍后重试");
                status.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Rewrites every field from the given vocabulary, so calling it again after a merge replaces
     * all earlier text.
     */
    private static void updateVocabularyDetail(
            PlayerModels.Vocabulary value,
            TextView typeLabel,
            TextView word,
            PronunciationButton us,
            PronunciationButton uk,
            TextView meanings,
            TextView examples
    ) {
        int tone = VocabularyModuleView.tagColor(value.vocabType);
        typeLabel.setText(vocabularyTypeLabel(value.vocabType));
        typeLabel.setTextColor(tone);
        // The chip fill uses the tag color's RGB at alpha 24 of 255, a faint tint under
        // full-strength text; a stroke width of 0 draws no border.
        typeLabel.setBackground(roundWithStroke(
                typeLabel.getContext(),
                Color.argb(24, Color.red(tone), Color.green(tone), Color.blue(tone)),
                12,
                0,
                0
        ));
        word.setText(value.text);
        // US falls back to the generic phonetic when its own is empty, while UK has no fallback
        // and may show the placeholder.
        us.setPhonetic(value.usPhonetic.isEmpty() ? value.phonetic : value.usPhonetic);
        uk.setPhonetic(value.ukPhonetic);
        meanings.setText(value.meaningZh.isEmpty() ? "暂无中文释义" : value.meaningZh);
        StringBuilder example = new StringBuilder();
        if (!value.exampleEn.isEmpty()) {
            example.append(value.exampleEn);
        }
        if (!value.exampleZh.isEmpty()) {
            // A newline goes in only when an English example is already there; with just a Chinese
            // example the text is that line alone, and with neither the placeholder is shown.
            example.append(example.length() == 0 ? "" : "\n")
                    .append(value.exampleZh);
        }
        examples.setText(example.length() == 0 ? "暂无例句" : example.toString());
    }

    /**
     * Lowercases with Locale.ROOT so, for example, "IELTS" and "ielts" both match; null, empty or
     * unknown types get the default word label.
     */
    private static String vocabularyTypeLabel(String type) {
        String value = type == null ? "" : type.toLowerCase(Locale.ROOT);
        switch (value) {
            case "phrase":
                return "短语";
            case "cet4":
                return "四级";
            case "cet6":
                return "六级";
            case "tem4":
                return "专四";
            case "tem8":
                return "专八";
            case "ielts":
                return "雅思";
            case "toefl":
                return "托福";
            case "gaokao":
                return "高考";
            case "zhuanshengben":
                return "专升本";
            default:
                return "单词";
        }
    }

    /**
     * Builds a rounded tinted card with a bold heading over the given detail text view, which
     * updateVocabularyDetail fills later.
     */
    private static LinearLayout detailCard(Context context, String title, TextView detail) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 16), dp(context, 15), dp(context, 16), dp(context, 15));
        card.setBackground(roundWithStroke(context, Color.rgb(247, 248, 251), 12, 0, 0));
        TextView label = new TextView(context);
        label.setText(title);
        label.setTextSize(15);
        label.setTextColor(Color.rgb(20, 25, 38));
        label.setTypeface(null, Typeface.BOLD);
        card.addView(label);
        card.addView(detail, margins(context, 0, 8, 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    private static TextView detailBody(Context context) {
        TextView view = new TextView(context);
        view.setTextSize(17);
        view.setTextColor(Color.rgb(76, 86, 103));
        view.setLineSpacing(0f, 1.2f);
        return view;
    }

    /**
     * Creates a cancelable dialog pinned to the bottom, full width, with height = screen height ×
     * heightRatio; for example 2400 px × 0.82 rounds to 1968 px.
     */
    private static Dialog bottomDialog(Context context, View content, float heightRatio) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(content);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the content's own rounded white drawable define
            // the visible shape.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(context.getResources().getDisplayMetrics().heightPixels * heightRatio)
            );
        }
        // Size and gravity are applied again once the dialog is showing, using the display metrics
        // current at that moment.
        dialog.setOnShowListener(ignored -> {
            Window w = dialog.getWindow();
            if (w != null) {
                w.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(context.getResources().getDisplayMetrics().heightPixels * heightRatio)
                );
                w.setGravity(Gravity.BOTTOM);
            }
        });
        return dialog;
    }

    private static LinearLayout container(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(context, 22), dp(context, 18), dp(context, 22), dp(context, 28));
        // round takes its radius in raw pixels, so this 22 is not scaled by density.
        layout.setBackground(round(Color.WHITE, 22));
        return layout;
    }

    private static ScrollView scroll(Context context, View view) {
        ScrollView scroll = new ScrollView(context);
        // fillViewport stretches the content to at least the visible height when it is shorter
        // than the sheet.
        scroll.setFillViewport(true);
        scroll.addView(view);
        return scroll;
    }

    private static TextView title(Context context, String value) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(23);
        view.setTextColor(Color.rgb(20, 25, 38));
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, 0, 0, dp(context, 14));
        return view;
    }

    private static TextView body(Context context, String value) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(16);
        view.setTextColor(Color.rgb(70, 80, 96));
        view.setLineSpacing(0f, 1.18f);
        view.setPadding(0, 0, 0, dp(context, 14));
        return view;
    }

    /**
     * Disabling all-caps keeps the label as given, and the rounded accent drawable replaces the
     * platform button background.
     */
    private static Button primary(Context context, CharSequence text, int accent) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setBackground(round(accent, 12));
        return button;
    }

    /**
     * All values are in dp, but a negative height, such as WRAP_CONTENT, means WRAP_CONTENT.
     */
    private static LinearLayout.LayoutParams margins(Context context, int left, int top, int right, int bottom, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(context, height));
        params.setMargins(dp(context, left), dp(context, top), dp(context, right), dp(context, bottom));
        return params;
    }

    /**
     * Radius here is in pixels, unlike roundWithStroke, which converts its radius from dp.
     */
    private static GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private static GradientDrawable roundWithStroke(
            Context context,
            int fill,
            int radiusDp,
            int strokeDp,
            int strokeColor
    ) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        // A stroke is added only for a positive width, so callers pass 0 for a borderless shape.
        if (strokeDp > 0) {
            drawable.setStroke(dp(context, strokeDp), strokeColor);
        }
        return drawable;
    }

    private static int dp(Context context, int value) {
        // Scales by density and rounds; for example 14 dp at density 2.625 is 36.75, which rounds
        // to 37 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A clickable row of a colored badge, an animated speaker icon and the phonetic text, with the
     * label as its accessible description.
     */
    private static final class PronunciationButton extends LinearLayout {
        private final TextView phonetic;
        private final SpeakerWaveView speaker;
        /**
         * Kept so setSpeaking can rebuild the background tints from the same color.
         */
        private final int accent;

        PronunciationButton(Context context, String badgeText, String label, int accentColor) {
            super(context);
            this.accent = accentColor;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(context, 9), dp(context, 8), dp(context, 9), dp(context, 8));
            setClickable(true);
            setFocusable(true);
            setContentDescription(label);
            setBackground(roundWithStroke(context, Color.rgb(247, 248, 251), 12, 1,
                    Color.argb(48, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor))));

            TextView badge = new TextView(context);
            badge.setText(badgeText);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(12);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(roundWithStroke(context, accentColor, 7, 0, 0));
            addView(badge, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));

            speaker = new SpeakerWaveView(context, accentColor);
            LinearLayout.LayoutParams speakerParams = new LinearLayout.LayoutParams(
                    dp(context, 22),
                    dp(context, 22)
            );
            speakerParams.setMargins(dp(context, 6), 0, dp(context, 5), 0);
            addView(speaker, speakerParams);

            phonetic = new TextView(context);
            phonetic.setText("音标加载中");
            phonetic.setTextColor(Color.rgb(30, 35, 48));
            phonetic.setTextSize(13);
            phonetic.setTypeface(null, Typeface.BOLD);
            phonetic.setSingleLine(true);
            phonetic.setEllipsize(android.text.TextUtils.TruncateAt.END);
            // Weight 1 gives the phonetic all remaining width, and single-line ellipsizing cuts
            // long transcriptions at the end.
            addView(phonetic, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        void setPhonetic(String value) {
            // Null or empty shows the no-phonetic placeholder rather than a blank row.
            phonetic.setText(value == null || value.isEmpty() ? "暂无音标" : value);
        }

        /**
         * Active state raises the fill to alpha 30 and the border from alpha 48 to 170, starts the
         * speaker animation and marks the row selected; a fresh drawable is built each time.
         */
        void setSpeaking(boolean active) {
            speaker.setSpeaking(active);
            setSelected(active);
            setBackground(roundWithStroke(
                    getContext(),
                    active
                            ? Color.argb(30, Color.red(accent), Color.green(accent), Color.blue(accent))
                            : Color.rgb(247, 248, 251),
                    12,
                    1,
                    Color.argb(active ? 170 : 48, Color.red(accent), Color.green(accent), Color.blue(accent))
            ));
        }
    }

    /**
     * Plays one pronunciation at a time on the main thread, either streamed audio or
     * text-to-speech, and resets the tapped button when playback ends.
     */
    private static final class PronunciationPlayback {
        private final Context context;
        private final PlayerApiClient api;
        private final Handler main = new Handler(Looper.getMainLooper());
        private MediaPlayer media;
        private TextToSpeech speech;
        private boolean speechReady;
        private boolean released;
        /**
         * Bumped by every play and by release; async callbacks carry the run number captured at
         * their start and act only while it still equals this value.
         */
        private int generation;
        /**
         * The pending fields hold the latest speech request because the TextToSpeech engine
         * initializes asynchronously and must pick it up once ready.
         */
        private Locale pendingLocale;
        private String pendingWord;
        private int pendingRun;
        /**
         * Lets utterance callbacks tell the current utterance from an older, flushed one.
         */
        private String activeUtteranceId;
        private PronunciationButton activeButton;

        PronunciationPlayback(Context context, PlayerApiClient api) {
            this.context = context;
            this.api = api;
        }

        void play(PlayerModels.Vocabulary word, boolean ukEnglish, PronunciationButton button) {
            // Incrementing before clearCurrent makes any late callback from the previous run
            // stale, so it cannot reset the new button.
            generation += 1;
            clearCurrent();
            int run = generation;
            activeButton = button;
            button.setSpeaking(true);

            // UK uses only the UK audio URL; US prefers its own URL and falls back to the generic
            // one; an empty choice goes straight to speech.
            String selectedAudioUrl = ukEnglish ? word.ukAudioUrl
                    : (word.usAudioUrl.isEmpty() ? word.audioUrl : word.usAudioUrl);
            if (selectedAudioUrl == null || selectedAudioUrl.isEmpty()) {
                speak(word.text, ukEnglish ? Locale.UK : Locale.US, run);
                return;
            }

            try {
                media = new MediaPlayer();
                Map<String, String> headers = new HashMap<>();
                // The Authorization header is added only when the client supplies a non-empty
                // value, and relative URLs are resolved through the client.
                if (!api.authorizationHeader().isEmpty()) {
                    headers.put("Authorization", api.authorizationHeader());
                }
                media.setDataSource(context, Uri.parse(api.resolveUrl(selectedAudioUrl)), headers);
                media.setOnPreparedListener(player -> {
                    // A player that finishes preparing after another tap or after release is freed
                    // instead of started.
                    if (run != generation || released) {
                        releaseMedia(player);
                        return;
                    }
                    player.start();
                });
                media.setOnCompletionListener(player -> {
                    releaseMedia(player);
                    finish(run);
                });
                // Falls back to text-to-speech when the audio cannot be played.
                media.setOnErrorListener((player, what, extra) -> {
                    // Returning true marks the error as handled, so the completion listener does
                    // not also fire; speech then takes over only if this run is still current.
                    releaseMedia(player);
                    if (run == generation && !released) {
                        speak(word.text, ukEnglish ? Locale.UK : Locale.US, run);
                    }
                    return true;
                });
                media.prepareAsync();
            } catch (Exception exception) {
                releaseMedia(media);
                speak(word.text, ukEnglish ? Locale.UK : Locale.US, run);
            }
        }

        /**
         * Records the request, then creates the engine on first use or speaks at once if it is
         * ready; while the engine is still initializing nothing is sent, and the init callback
         * speaks whatever request is pending by then.
         */
        private void speak(String word, Locale locale, int run) {
            pendingWord = word;
            pendingLocale = locale;
            pendingRun = run;
            if (speech == null) {
                // The init result is posted to the main handler so all playback state is touched
                // on one thread.
                speech = new TextToSpeech(context, status -> main.post(() -> {
                    if (released || speech == null) {
                        return;
                    }
                    speechReady = status == TextToSpeech.SUCCESS;
                    if (!speechReady) {
                        // On a failed init the engine is dropped so the next request builds a new
                        // one, and the run waiting at that moment is finished, which is a no-op if
                        // a newer tap has replaced it.
                        int failedRun = pendingRun;
                        speech.shutdown();
                        speech = null;
                        finish(failedRun);
                        return;
                    }
                    speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            main.post(() -> {
                                // Progress callbacks are posted back to the main thread; only the
                                // utterance matching the active ID ends playback, and finish
                                // receives the current generation, so it always resets the present
                                // state.
                                if (utteranceId.equals(activeUtteranceId)) {
                                    finish(generation);
                                }
                            });
                        }

                        @Override
                        public void onError(String utteranceId) {
                            main.post(() -> {
                                if (utteranceId.equals(activeUtteranceId)) {
                                    finish(generation);
                                }
                            });
                        }
                    });
                    speakPending();
                }));
            } else if (speechReady) {
                speakPending();
            }
        }

        private void speakPending() {
            // Skips requests that were replaced, already finished or arrive after release.
            if (speech == null || pendingRun != generation || pendingWord == null || released) {
                return;
            }
            speech.setLanguage(pendingLocale);
            // The ID is built from the run number, so a flushed earlier utterance never matches
            // the active one.
            activeUtteranceId = "letstube-word-" + pendingRun;
            speech.speak(
                    pendingWord,
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    activeUtteranceId
            );
        }

        /**
         * Ends playback for a run only if it is still the current one, releasing any player,
         * resetting the button and clearing the pending request.
         */
        private void finish(int run) {
            if (run != generation) {
                return;
            }
            releaseMedia(media);
            if (activeButton != null) {
                activeButton.setSpeaking(false);
            }
            activeButton = null;
            pendingWord = null;
            activeUtteranceId = null;
        }

        /**
         * Unlike finish this runs for any state; it stops speech but keeps the engine for reuse.
         */
        private void clearCurrent() {
            releaseMedia(media);
            if (speech != null) {
                speech.stop();
            }
            if (activeButton != null) {
                activeButton.setSpeaking(false);
            }
            activeButton = null;
            pendingWord = null;
            activeUtteranceId = null;
        }

        private void releaseMedia(MediaPlayer player) {
            if (player == null) {
                return;
            }
            // The field is cleared only when it holds this same player, so freeing a stale player
            // never drops a newer one.
            if (media == player) {
                media = null;
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
        }

        /**
         * Setting released and bumping the generation makes every in-flight callback ignore its
         * result before the engine is shut down.
         */
        void release() {
            released = true;
            generation += 1;
            clearCurrent();
            if (speech != null) {
                speech.shutdown();
                speech = null;
            }
        }
    }

    /**
     * Draws a speaker shape with one to three sound arcs, cycling the arc count while speaking.
     */
    private static final class SpeakerWaveView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path speakerPath = new Path();
        private boolean speaking;
        /**
         * Number of arcs drawn; the idle icon shows 2.
         */
        private int frame = 2;
        private final Runnable animator = new Runnable() {
            @Override
            public void run() {
                if (!speaking) {
                    return;
                }
                // Cycles 1→2→3→1 and reschedules every 220 ms until speaking turns false.
                frame = frame % 3 + 1;
                invalidate();
                postDelayed(this, 220);
            }
        };

        SpeakerWaveView(Context context, int color) {
            super(context);
            paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void setSpeaking(boolean active) {
            speaking = active;
            // Removing pending callbacks first keeps repeated activation from running two
            // animation loops; active starts at one arc.
            removeCallbacks(animator);
            frame = active ? 1 : 2;
            invalidate();
            if (active) {
                post(animator);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // All geometry is a fraction of the view size, so the icon scales with its layout.
            float w = getWidth();
            float h = getHeight();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(new RectF(w * 0.08f, h * 0.39f, w * 0.28f, h * 0.63f),
                    h * 0.04f, h * 0.04f, paint);
            speakerPath.reset();
            speakerPath.moveTo(w * 0.27f, h * 0.39f);
            speakerPath.lineTo(w * 0.48f, h * 0.22f);
            speakerPath.lineTo(w * 0.48f, h * 0.80f);
            speakerPath.lineTo(w * 0.27f, h * 0.63f);
            speakerPath.close();
            canvas.drawPath(speakerPath, paint);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke width is 7% of the width but never under 2 px; at 66 px wide it is 4.62 px.
            paint.setStrokeWidth(Math.max(2f, w * 0.07f));
            for (int wave = 1; wave <= frame; wave++) {
                // Each wave widens the arc box: wave 1 spans 0.31w to 0.72w, wave 3 spans 0.15w to
                // 1.0w; the 96° sweep is centered on the right-pointing axis.
                canvas.drawArc(new RectF(
                                w * (0.39f - wave * 0.08f),
                                h * (0.30f - wave * 0.06f),
                                w * (0.58f + wave * 0.14f),
                                h * (0.72f + wave * 0.06f)),
                        -48f, 96f, false, paint);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stopping on detach removes the self-posting animator so it does not keep scheduling
            // frames for a removed view.
            setSpeaking(false);
            super.onDetachedFromWindow();
        }
    }

    /**
     * Receives the note text when the save button is tapped.
     */
    interface NoteSave {
        void save(String content);
    }

    /**
     * Receives the tapped row after the list sheet has been dismissed.
     */
    interface VocabularySelect {
        void select(PlayerModels.Vocabulary word);
    }

    /**
     * Receives the vocabulary current at tap time, merged with lookup data if that has arrived,
     * just before the detail sheet closes.
     */
    interface VocabularySave {
        void save(PlayerModels.Vocabulary word);
    }

}
