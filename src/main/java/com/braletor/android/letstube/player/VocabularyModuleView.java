/*
 * Shows a vocabulary screen with a two-tab slider on top and one RecyclerView below it, which
 * switches between a plain list of all words and a tag view. In tag mode the RecyclerView uses a
 * ConcatAdapter: a one-item header grid of tag cards with word counts, followed by the shared
 * VocabularyAdapter filtered to the selected tag. showList loads new data and resets to list mode.
 * Tab clicks change the mode and call update, which re-picks a tag, swaps the adapter and scrolls
 * to the top. Tag card clicks go through selectTag, which keeps the adapter and scrolls past the
 * header. items, tagsMode and activeType are the state every path reads.
 */
package com.braletor.android.letstube.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 词库模块：在列表与标签两种视图之间切换。 */
final class VocabularyModuleView extends LinearLayout {
    /**
     * Fixes the order of counts, of header cards and of the fallback tag choice; only tags listed
     * here are counted or can be selected.
     */
    private static final String[] TAG_ORDER = {"ielts", "toefl", "tem8", "tem4", "cet6", "cet4", "gaokao", "zhuanshengben"};

    /**
     * Used for the selected tab's text and for the selected tag card's border.
     */
    private final int accent;
    private final VocabularyAdapter wordsAdapter;
    private final TagHeaderAdapter tagHeaderAdapter;
    private final ConcatAdapter tagsAndWordsAdapter;
    private final RecyclerView recycler;
    private final Button listButton;
    private final Button tagsButton;
    /**
     * The full unfiltered data: list mode shows all of it, tag mode shows the subset matching
     * activeType.
     */
    private final List<PlayerModels.Vocabulary> items = new ArrayList<>();
    /**
     * false means list mode, true means tag mode.
     */
    private boolean tagsMode;
    /**
     * The normalized tag currently filtered on, or null when none is chosen yet or no tag has
     * words.
     */
    private String activeType;

    VocabularyModuleView(@NonNull Context context, int accentColor, @NonNull VocabularyAdapter.Listener listener) {
        super(context);
        accent = accentColor;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(248, 250, 252));
        setPadding(dp(14), dp(8), dp(14), 0);

        LinearLayout slider = new LinearLayout(context);
        slider.setPadding(dp(3), dp(3), dp(3), dp(3));
        slider.setBackground(round(Color.rgb(235, 236, 240), 12, 0, 0));
        listButton = tab("列表", false);
        tagsButton = tab("标签", true);
        // Each tab is 42dp tall, which with the slider's 3dp top and bottom padding fills its 48dp
        // height exactly; equal weights split the width in half.
        slider.addView(listButton, weight(42));
        slider.addView(tagsButton, weight(42));
        addView(slider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        wordsAdapter = new VocabularyAdapter(context, listener);
        tagHeaderAdapter = new TagHeaderAdapter();
        // The header adapter comes first, so in tag mode position 0 is the tag grid and the words
        // start at position 1, which scrollToFirstWord depends on.
        tagsAndWordsAdapter = new ConcatAdapter(tagHeaderAdapter, wordsAdapter);
        recycler = new RecyclerView(context);
        recycler.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(context));
        recycler.setClipToPadding(false);
        // With clipToPadding off, rows scroll through the 172dp bottom padding, so the last row
        // can be brought well above the bottom edge.
        recycler.setPadding(0, dp(6), 0, dp(172));
        // With no item animator, the full rebinds caused by setItems appear at once.
        recycler.setItemAnimator(null);
        addView(recycler, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // At this point items is empty and tagsMode is false, so an empty list shows and the list
        // tab is styled as selected.
        update();
    }

    void showList(List<PlayerModels.Vocabulary> next) {
        items.clear();
        if (next != null) items.addAll(next);
        tagsMode = false; // 进入词库固定显示列表；标签只在用户手动切换后出现。
        // Cleared so the next switch to tags picks the first tag that has words.
        activeType = null;
        update();
    }

    /**
     * tagsTab chooses the mode the click enters. The list tab also clears activeType. The tags tab
     * keeps it, so tapping it again in tag mode leaves the current tag selected.
     */
    private Button tab(String label, boolean tagsTab) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(v -> {
            tagsMode = tagsTab;
            if (!tagsTab) activeType = null;
            update();
        });
        return button;
    }

    /**
     * Both tabs are restyled on every call. List mode shows every item; tag mode first makes sure
     * activeType points at a tag with words.
     */
    private void update() {
        styleTab(listButton, !tagsMode);
        styleTab(tagsButton, tagsMode);
        if (!tagsMode) {
            recycler.setAdapter(wordsAdapter);
            wordsAdapter.setItems(new ArrayList<>(items));
            scrollToTop();
            return;
        }
        Map<String, Integer> counts = counts();
        // A new tag is picked when none is set or the current one has no words. For example, with
        // activeType "cet6", counts cet6=0, ielts=0 and toefl=3 select "toefl". If every count is
        // zero, the result is null and the word part stays empty.
        if (activeType == null || counts.getOrDefault(activeType, 0) == 0) {
            activeType = firstAvailableTag(counts);
        }
        tagHeaderAdapter.setCounts(counts, activeType);
        // Calling setAdapter on every update discards the views of the previous adapter, even when
        // the same adapter is set again.
        recycler.setAdapter(tagsAndWordsAdapter);
        wordsAdapter.setItems(filteredItems());
        scrollToTop();
    }

    /**
     * Every TAG_ORDER key starts at zero in that order, so header cards always follow TAG_ORDER.
     * Items whose tag normalizes to "untagged" are not keys and are skipped, so they never appear
     * in tag mode. For example, " CET4 " counts under "cet4", while an unknown value is skipped.
     */
    private Map<String, Integer> counts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String tag : TAG_ORDER) counts.put(tag, 0);
        for (PlayerModels.Vocabulary item : items) {
            String tag = normalized(item.vocabType);
            if (!counts.containsKey(tag)) continue;
            counts.put(tag, counts.getOrDefault(tag, 0) + 1);
        }
        return counts;
    }

    /**
     * Returns the first tag in TAG_ORDER with a positive count, or null when every count is zero.
     */
    private String firstAvailableTag(Map<String, Integer> counts) {
        for (String tag : TAG_ORDER) if (counts.getOrDefault(tag, 0) > 0) return tag;
        return null;
    }

    /**
     * Matching uses the normalized tag, so case and surrounding spaces in vocabType do not matter.
     * A null activeType yields an empty list.
     */
    private List<PlayerModels.Vocabulary> filteredItems() {
        List<PlayerModels.Vocabulary> filtered = new ArrayList<>();
        if (activeType == null) return filtered;
        for (PlayerModels.Vocabulary item : items) {
            if (activeType.equals(normalized(item.vocabType))) filtered.add(item);
        }
        return filtered;
    }

    /**
     * Unlike update, this keeps the current adapter and skips the zero-count check, because cards
     * exist only for tags with a positive count. It scrolls to the first word instead of the top.
     */
    private void selectTag(String tag) {
        activeType = tag;
        tagsMode = true;
        tagHeaderAdapter.setCounts(counts(), activeType);
        wordsAdapter.setItems(filteredItems());
        scrollToFirstWord();
    }

    private void scrollToTop() {
        // post runs the scroll after the pending adapter change and layout have been handled.
        recycler.post(() -> recycler.scrollToPosition(0));
    }

    private void scrollToFirstWord() {
        recycler.post(() -> {
            androidx.recyclerview.widget.LinearLayoutManager layoutManager =
                    (androidx.recyclerview.widget.LinearLayoutManager) recycler.getLayoutManager();
            // Position 1 is the first word row, because the header adapter always contributes
            // exactly one item at position 0. Offset 0 aligns that word with the top edge.
            if (layoutManager != null) layoutManager.scrollToPositionWithOffset(1, 0);
        });
    }

    private void styleTab(Button button, boolean selected) {
        button.setTextColor(selected ? accent : Color.rgb(100, 112, 128));
        button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        // The selected tab becomes a white rounded pill on the grey slider; the unselected one is
        // transparent.
        button.setBackground(selected ? round(Color.WHITE, 12, 0, 0) : round(Color.TRANSPARENT, 0, 0, 0));
    }

    /**
     * Lowercasing with Locale.ROOT keeps the result independent of the device locale. null, blank
     * or any value outside TAG_ORDER maps to "untagged".
     */
    private String normalized(String raw) {
        String tag = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (String known : TAG_ORDER) if (!"untagged".equals(known) && known.equals(tag)) return tag;
        return "untagged";
    }

    /**
     * Maps a normalized tag to its Chinese display name; any other tag, including "untagged", gets
     * the default label.
     */
    private String label(String tag) {
        switch (tag) {
            case "ielts": return "雅思";
            case "toefl": return "托福";
            case "tem8": return "专八";
            case "tem4": return "专四";
            case "cet6": return "六级";
            case "cet4": return "四级";
            case "gaokao": return "高考";
            case "zhuanshengben": return "专升本";
            default: return "未分类";
        }
    }

    /**
     * Normalizes the raw value itself, so callers can pass vocabType unchanged; unknown or null
     * values get grey.
     */
    static int tagColor(String raw) {
        String tag = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        switch (tag) {
            case "ielts": return Color.rgb(236, 72, 153);
            case "toefl": return Color.rgb(8, 157, 181);
            case "tem8": return Color.rgb(239, 68, 68);
            case "tem4": return Color.rgb(230, 126, 0);
            case "cet6": return Color.rgb(139, 92, 246);
            case "cet4": return Color.rgb(45, 103, 235);
            case "gaokao": return Color.rgb(12, 177, 104);
            case "zhuanshengben": return Color.rgb(20, 165, 151);
            default: return Color.rgb(100, 112, 128);
        }
    }

    /**
     * An inner class so card clicks can call the outer selectTag and reuse label, round, dp and
     * accent.
     */
    private final class TagHeaderAdapter extends RecyclerView.Adapter<TagHeaderAdapter.Holder> {
        /**
         * Its own copy, filled by setCounts, so later changes to the passed map do not reach the
         * grid.
         */
        private final Map<String, Integer> counts = new LinkedHashMap<>();
        private String selected;

        void setCounts(Map<String, Integer> nextCounts, String nextSelected) {
            counts.clear();
            counts.putAll(nextCounts);
            selected = nextSelected;
            notifyDataSetChanged();
        }

        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(parent);
        }

        @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.bind(counts, selected);
        }

        /**
         * Always exactly one item, the whole grid, even when no tag has words and the grid is
         * empty.
         */
        @Override public int getItemCount() { return 1; }

        final class Holder extends RecyclerView.ViewHolder {
            private final GridLayout grid;

            Holder(@NonNull ViewGroup parent) {
                super(new LinearLayout(parent.getContext()));
                LinearLayout root = (LinearLayout) itemView;
                root.setOrientation(VERTICAL);
                grid = new GridLayout(parent.getContext());
                // Cards fill two columns, row by row.
                grid.setColumnCount(2);
                grid.setUseDefaultMargins(false);
                root.addView(grid, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                root.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            void bind(Map<String, Integer> nextCounts, String selectedTag) {
                // Every bind rebuilds all cards, so cards and click listeners from an earlier
                // selection do not linger.
                grid.removeAllViews();
                for (Map.Entry<String, Integer> entry : nextCounts.entrySet()) {
                    // Tags with zero words get no card, so an empty tag can never be selected.
                    if (entry.getValue() <= 0) continue;
                    String tag = entry.getKey();
                    LinearLayout card = new LinearLayout(getContext());
                    card.setGravity(Gravity.CENTER_VERTICAL);
                    card.setBaselineAligned(false);
                    card.setPadding(dp(9), 0, dp(9), 0);
                    // Only the selected tag's card gets a 1dp accent border.
                    card.setBackground(round(Color.rgb(244, 245, 248), 8, tag.equals(selectedTag) ? 1 : 0, accent));
                    TextView dot = new TextView(getContext());
                    dot.setBackground(round(tagColor(tag), 7, 0, 0));
                    card.addView(dot, new LinearLayout.LayoutParams(dp(8), dp(8)));
                    TextView name = new TextView(getContext());
                    name.setText(label(tag));
                    name.setTextSize(12);
                    name.setMaxLines(1);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    name.setIncludeFontPadding(false);
                    name.setFallbackLineSpacing(false);
                    name.setGravity(Gravity.CENTER_VERTICAL);
                    name.setTextColor(Color.rgb(30, 35, 48));
                    name.setTypeface(null, Typeface.BOLD);
                    name.setPadding(dp(6), 0, 0, 0);
                    card.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    TextView count = new TextView(getContext());
                    count.setText(String.valueOf(entry.getValue()));
                    count.setTextSize(12);
                    count.setMaxLines(1);
                    count.setIncludeFontPadding(false);
                    count.setFallbackLineSpacing(false);
                    count.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                    count.setTextColor(Color.rgb(30, 35, 48));
                    count.setTypeface(null, Typeface.BOLD);
                    card.addView(count, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    card.setOnClickListener(v -> selectTag(tag));
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    // Width 0 with column weight 1 makes both columns share the grid width
                    // equally. UNDEFINED lets GridLayout put each card in the next free cell.
                    params.width = 0;
                    params.height = dp(25);
                    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                    params.setMargins(dp(4), dp(4), dp(4), dp(4));
                    grid.addView(card, params);
                }
            }
        }
    }

    /**
     * The argument is the height in dp. Width 0 with weight 1 shares the row width equally, and
     * 2dp side margins separate neighbours.
     */
    private LinearLayout.LayoutParams weight(int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(height), 1);
        params.setMargins(dp(2), 0, dp(2), 0);
        return params;
    }

    /**
     * Radius and stroke are given in dp. A border is drawn only when strokeWidth is positive; for
     * example, round(c, 8, 1, accent) gives 8dp corners with a 1dp accent border.
     */
    private GradientDrawable round(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (strokeWidth > 0) drawable.setStroke(dp(strokeWidth), strokeColor);
        return drawable;
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
