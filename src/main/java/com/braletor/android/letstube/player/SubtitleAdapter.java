/*
 * Shows a list of subtitles as cards in a RecyclerView, with English and Chinese lines and
 * clickable, playback-highlighted words. The adapter keeps the list state: the current row, the
 * playback time, the display mode, favorites and the reading rows that are expanded. Every bind
 * passes that state to Holder, which builds the views. Time updates go out as a "time" payload, so
 * only the current row's English spans are rebuilt. A tap on a word sets a flag on the holder, and
 * the row click that follows checks that flag so one tap doesn't also select the row.
 */
package com.braletor.android.letstube.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.nativecore.NativeSymbols;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SubtitleAdapter extends RecyclerView.Adapter<SubtitleAdapter.Holder> {
    /**
     * Callbacks report adapter positions that are read at click time, so they match the list as it
     * is then and not as it was when the row was bound.
     */
    interface Listener {
        void onSelected(int index);
        void onLongPressed(int index, View anchor);
        void onAction(int index, String action);
        void onVocabulary(String word, String vocabularyId);
    }

    private final List<PlayerModels.Subtitle> items = new ArrayList<>();
    /**
     * Positions of reading-mode rows whose Chinese line is shown; toggleReading flips one position
     * at a time.
     */
    private final Set<Integer> readingExpanded = new HashSet<>();
    private final Set<String> favoriteIds = new HashSet<>();
    private final PlayerPreferences preferences;
    private final Listener listener;
    /**
     * Modes checked in this code are "zh", "en" and "reading"; any other value, including this
     * default, shows both languages.
     */
    private String mode = "bilingual";
    /**
     * Starts at 0, so the first row is treated as current until a caller sets another index.
     */
    private int currentIndex;
    private double currentTime;

    SubtitleAdapter(Context context, Listener listener) {
        this.listener = listener;
        preferences = new PlayerPreferences(context);
        setHasStableIds(true);
    }

    void setItems(List<PlayerModels.Subtitle> values) {
        // Expanded rows are kept by position, which a new list gives to other subtitles.
        readingExpanded.clear();
        items.clear();
        items.addAll(values);
        notifyDataSetChanged();
    }

    /**
     * Rebinds only the old and new current rows. Indexes outside the list, such as -1, are kept
     * but trigger no notification.
     */
    void setCurrentIndex(int index) {
        int previous = currentIndex;
        currentIndex = index;
        if (previous >= 0 && previous < items.size()) notifyItemChanged(previous);
        if (currentIndex >= 0 && currentIndex < items.size()) notifyItemChanged(currentIndex);
    }

    void setMode(String value) { mode = value; notifyDataSetChanged(); }

    /**
     * Rebinds only the rows whose favorite state changed. For example, going from {a} to {b}
     * rebinds the rows with ids a and b and leaves the others alone.
     */
    void setFavoriteIds(Set<String> values) {
        Set<String> previous = new HashSet<>(favoriteIds);
        favoriteIds.clear();
        favoriteIds.addAll(values);
        for (int index = 0; index < items.size(); index++) {
            String id = items.get(index).id;
            if (previous.contains(id) != favoriteIds.contains(id)) notifyItemChanged(index);
        }
    }

    /**
     * Preferences are read again on every bind, so a full rebind is enough to apply changed
     * settings.
     */
    void refreshPreferences() { notifyDataSetChanged(); }

    /**
     * Sends a "time" payload so the current row can take the lighter updateTime path instead of a
     * full bind.
     */
    void setCurrentTime(double time) {
        currentTime = time;
        if (currentIndex >= 0 && currentIndex < items.size()) {
            notifyItemChanged(currentIndex, "time");
        }
    }

    void toggleReading(int index) {
        if (readingExpanded.contains(index)) readingExpanded.remove(index);
        else readingExpanded.add(index);
        notifyItemChanged(index);
    }

    /**
     * The id comes from the subtitle's id string, so a subtitle keeps the same item id when
     * setItems reloads the list.
     */
    @Override public long getItemId(int position) {
        return items.get(position).id.hashCode();
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
        return new Holder(parent.getContext());
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        bind(holder, position);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position, List<Object> payloads) {
        // The light path applies only while the row is still current and the mode isn't reading.
        // Otherwise, or when the payload is missing, the row gets a full bind.
        if (payloads.contains("time") && position == currentIndex && !"reading".equals(mode)) {
            holder.updateTime(items.get(position), mode, currentTime, preferences, listener);
            return;
        }
        bind(holder, position);
    }

    private void bind(Holder holder, int position) {
        PlayerModels.Subtitle item = items.get(position);
        // A row is never active in reading mode, so reading rows show no footer, no accent card
        // and no timed word spans.
        boolean active = position == currentIndex && !"reading".equals(mode);
        holder.bind(item, mode, active, currentTime, readingExpanded.contains(position),
                favoriteIds.contains(item.id), preferences, listener);
        holder.itemView.setOnClickListener(v -> {
            // A word span that just handled the tap sets a flag, and this check clears it so the
            // same tap doesn't also select the row.
            if (holder.consumeWordClick()) return;
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) listener.onSelected(adapterPosition);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) listener.onLongPressed(adapterPosition, v);
            return true;
        });
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * Views are built once per holder and reset on every bind, because RecyclerView reuses a
     * holder for other rows.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final LinearLayout card;
        final LinearLayout headline;
        final TextView english;
        final TextView chevron;
        final TextView chinese;
        final LinearLayout footer;
        final TextView indexLabel;
        // Set while a word span handles a tap, so the row click that follows is ignored.
        boolean wordClickDispatched;

        /**
         * The card stacks the headline (English text taking the free width beside a 42x44 dp
         * chevron), the Chinese line and the action footer.
         */
        Holder(Context context) {
            super(new LinearLayout(context));
            card = (LinearLayout) itemView;
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(context, 16), dp(context, 13), dp(context, 16), dp(context, 11));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(context, 14), dp(context, 5), dp(context, 14), dp(context, 5));
            card.setLayoutParams(params);

            english = new TextView(context);
            english.setTextColor(Color.rgb(20, 25, 38));
            english.setLineSpacing(0f, 1.12f);
            // LinkMovementMethod routes taps on the English text to its ClickableSpans. A
            // transparent highlight hides the press color those spans would otherwise show.
            english.setMovementMethod(LinkMovementMethod.getInstance());
            english.setHighlightColor(Color.TRANSPARENT);

            chevron = new TextView(context);
            chevron.setTextSize(24);
            chevron.setTextColor(Color.rgb(128, 138, 153));
            chevron.setGravity(Gravity.CENTER);
            chevron.setVisibility(View.GONE);

            headline = new LinearLayout(context);
            headline.setGravity(Gravity.CENTER_VERTICAL);
            headline.addView(english, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            headline.addView(chevron, new LinearLayout.LayoutParams(dp(context, 42), dp(context, 44)));

            chinese = new TextView(context);
            chinese.setTextColor(Color.rgb(100, 112, 128));
            chinese.setPadding(0, dp(context, 6), 0, 0);

            footer = new LinearLayout(context);
            footer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            footer.setPadding(0, dp(context, 7), 0, 0);

            indexLabel = new TextView(context);
            indexLabel.setTextSize(11);
            indexLabel.setTextColor(Color.rgb(112, 123, 140));
            indexLabel.setGravity(Gravity.CENTER_VERTICAL);

            card.addView(headline);
            card.addView(chinese);
            card.addView(footer);
        }

        /**
         * Returns true once after a word tap, clearing the flag, and false otherwise.
         */
        boolean consumeWordClick() {
            if (!wordClickDispatched) return false;
            wordClickDispatched = false;
            return true;
        }

        void bind(
                PlayerModels.Subtitle item,
                String mode,
                boolean active,
                double time,
                boolean expanded,
                boolean favorite,
                PlayerPreferences prefs,
                Listener listener
        ) {
            float size = prefs.subtitleSize();
            int accent = prefs.accentColor();
            boolean dark = "dark".equals(prefs.themeKey());
            english.setTextColor(dark ? Color.WHITE : Color.rgb(20, 25, 38));
            chinese.setTextColor(dark ? Color.rgb(174, 183, 199) : Color.rgb(100, 112, 128));
            english.setTypeface(prefs.englishTypeface(), active ? Typeface.BOLD : Typeface.NORMAL);
            // The active line is 2 units larger than the setting, and Chinese is 2 smaller but at
            // least 13. A size of 16 gives 18 for active English and 14 for Chinese, while a size
            // of 12 gives Chinese 13.
            english.setTextSize(active ? size + 2f : size);
            chinese.setTextSize(Math.max(13f, size - 2f));

            if ("zh".equals(mode)) {
                english.setText("");
            } else {
                english.setText(buildEnglish(item, active, time, prefs, listener));
            }

            if ("en".equals(mode)) chinese.setText("");
            else if ("reading".equals(mode)) chinese.setText(expanded ? item.textZh : "");
            else chinese.setText(item.textZh);

            // Reading mode replaces the English text set above with a numbered, untimed version,
            // so vocabulary colors show instead of playback highlights. The chevron shows whether
            // the Chinese line is expanded.
            if ("reading".equals(mode)) {
                // Reading mode prefixes a grey 1-based number followed by two spaces. An item with
                // index 4 gives "5  ".
                SpannableStringBuilder readingLine = new SpannableStringBuilder((item.index + 1) + "  ");
                readingLine.setSpan(
                        new ForegroundColorSpan(Color.rgb(155, 164, 178)),
                        0,
                        readingLine.length(),
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                readingLine.append(buildEnglish(item, false, time, prefs, listener));
                english.setText(readingLine);
                NativeSymbols.icon(
                        chevron,
                        expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down,
                        18
                );
                chevron.setVisibility(View.VISIBLE);
            } else {
                chevron.setVisibility(View.GONE);
            }

            // Rows that are neither active nor in reading mode are faded to 46% opacity, which
            // makes the current subtitle stand out.
            float alpha = "reading".equals(mode) || active ? 1f : 0.46f;
            english.setAlpha(alpha);
            chinese.setAlpha(alpha);

            // The footer is cleared on each bind because a reused holder may still hold buttons
            // from an earlier active row.
            footer.removeAllViews();
            footer.setVisibility(active && !"reading".equals(mode) ? View.VISIBLE : View.GONE);
            if (active) {
                indexLabel.setText(String.valueOf(item.index + 1));
                footer.addView(indexLabel, new LinearLayout.LayoutParams(
                        0,
                        dp(itemView.getContext(), 34),
                        1f
                ));
                // These three arrays are read in parallel by index, so an action, its label and
                // its icon have to be in the same position in each.
                String[] actions = {"copy", "favorite", "note", "record"};
                String[] labels = {"复制字幕", "收藏句子", "添加笔记", "跟读录音"};
                PlayerIconButton.Icon[] icons = {
                        PlayerIconButton.Icon.COPY,
                        PlayerIconButton.Icon.HEART,
                        PlayerIconButton.Icon.NOTE,
                        PlayerIconButton.Icon.MIC
                };
                for (int index = 0; index < actions.length; index++) {
                    String action = actions[index];
                    PlayerIconButton button = new PlayerIconButton(itemView.getContext(), icons[index]);
                    button.setIconSize(18);
                    button.setIconTint(Color.rgb(112, 123, 140));
                    button.setContentDescription(labels[index]);
                    // The button reads its position when clicked, not when bound, so its action
                    // goes to the row the holder shows at that moment.
                    button.setOnClickListener(v -> {
                        int adapterPosition = getBindingAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            listener.onAction(adapterPosition, action);
                        }
                    });
                    // Only the favorite button shows state: it is filled and tinted with the
                    // accent color when the subtitle's id is in the favorites.
                    if ("favorite".equals(action)) {
                        button.setFilled(favorite);
                        button.setIconTint(favorite ? accent : Color.rgb(112, 123, 140));
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            dp(itemView.getContext(), 38),
                            dp(itemView.getContext(), 34)
                    );
                    params.setMargins(dp(itemView.getContext(), 2), 0, dp(itemView.getContext(), 2), 0);
                    footer.addView(button, params);
                }
            }

            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(itemView.getContext(), 8));
            // Reading rows have no card, the active row gets a translucent accent fill (alpha 58
            // of 255 on dark, 20 on light) with a 1 dp accent outline, and other rows get a solid
            // card color.
            int color = "reading".equals(mode)
                    ? Color.TRANSPARENT
                    : active ? alpha(accent, dark ? 58 : 20)
                    : (dark ? Color.rgb(27, 34, 50) : Color.WHITE);
            background.setColor(color);
            if (active) background.setStroke(dp(itemView.getContext(), 1), alpha(accent, 100));
            card.setBackground(background);
        }

        /**
         * Only the English spans are rebuilt, as timed text. Typeface, size, footer and background
         * stay as the last full bind set them.
         */
        void updateTime(
                PlayerModels.Subtitle item,
                String mode,
                double time,
                PlayerPreferences prefs,
                Listener listener
        ) {
            // In "zh" mode the English line is empty, so there is nothing to refresh.
            if (!"zh".equals(mode)) {
                english.setText(buildEnglish(item, true, time, prefs, listener));
            }
        }

        /**
         * Styles the English text word by word, using the character ranges from
         * SubtitleWordResolver. With timing on, the playback highlight replaces vocabulary
         * coloring, and every word gets a click span either way.
         */
        private CharSequence buildEnglish(
                PlayerModels.Subtitle item,
                boolean timed,
                double time,
                PlayerPreferences prefs,
                Listener listener
        ) {
            SpannableStringBuilder builder = new SpannableStringBuilder(item.textEn);
            int accent = prefs.accentColor();
            List<SubtitleWordResolver.Word> segments = SubtitleWordResolver.words(item);
            // The current word index is found once per build, and -1 marks untimed text, so no
            // word matches it.
            int activeWord = timed ? SubtitleWordResolver.currentIndex(segments, item, time) : -1;
            for (int index = 0; index < segments.size(); index++) {
                SubtitleWordResolver.Word word = segments.get(index);
                boolean played = timed && SubtitleWordResolver.isPlayed(index, segments, item, time);
                boolean current = timed && activeWord == index;
                // "color-follow" colors every word already played, while "word-box" below outlines
                // only the word being spoken.
                if ("color-follow".equals(prefs.wordMode()) && played) {
                    builder.setSpan(new ForegroundColorSpan(accent), word.start, word.end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if ("word-box".equals(prefs.wordMode()) && current) {
                    builder.setSpan(new WordOutlineSpan(accent), word.start, word.end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!word.vocabularyId.isEmpty() && !timed) {
                    builder.setSpan(
                            new ForegroundColorSpan(vocabularyColor(word.type, accent)),
                            word.start,
                            word.end,
                            SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }
                addWordClick(builder, word.start, word.end, word.text, word.vocabularyId, listener);
            }
            return builder;
        }

        /**
         * The span sets the row-click flag before telling the listener. An empty vocabulary id is
         * passed as null.
         */
        private void addWordClick(SpannableStringBuilder builder, int start, int end, String word, String id, Listener listener) {
            builder.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) {
                    wordClickDispatched = true;
                    // Clears the flag after 250 ms in case no row click follows, so a later,
                    // separate tap on the row is not ignored.
                    itemView.postDelayed(() -> wordClickDispatched = false, 250);
                    listener.onVocabulary(word, id.isEmpty() ? null : id);
                }
                // Overriding without calling super skips the link color and underline a
                // ClickableSpan normally applies, so the colors from other spans stay visible.
                @Override public void updateDrawState(TextPaint ds) { ds.setUnderlineText(false); }
            }, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Gives each exam vocabulary type a fixed color, and any other type uses the fallback
         * accent.
         */
        private static int vocabularyColor(String type, int fallback) {
            if ("ielts".equals(type)) return Color.rgb(236, 72, 153);
            if ("toefl".equals(type)) return Color.rgb(20, 184, 166);
            if ("tem4".equals(type)) return Color.rgb(249, 115, 22);
            if ("tem8".equals(type)) return Color.rgb(239, 68, 68);
            return fallback;
        }

        /**
         * Keeps the color's RGB and replaces its alpha. A value of 20 gives about 8% opacity.
         */
        private static int alpha(int color, int value) {
            return Color.argb(value, Color.red(color), Color.green(color), Color.blue(color));
        }

        /**
         * Converts dp to pixels, rounded to the nearest pixel. At a density of 2.75, 14 dp is 38.5
         * and becomes 39 px.
         */
        private static int dp(Context context, int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
