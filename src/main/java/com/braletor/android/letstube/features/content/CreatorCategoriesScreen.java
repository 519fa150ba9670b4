/*
 * Shows a paged grid of creators filtered by one category tag, with a row of tag chips above the
 * cards and a status row below them. The constructor reads a starting tag from the feature
 * context's resource id and puts a ConcatAdapter of header, cards and status into the activity's
 * list. start fetches the tag list, redraws the header, then loads page 1 whether or not the tags
 * arrived. Scrolling near the end, tapping a chip and tapping retry all go through loadCreators. A
 * generation counter, raised on each request and on destroy, makes late responses from older
 * requests do nothing.
 */
package com.braletor.android.letstube.features.content;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.features.NativeAdaptiveGrid;
import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.features.NativeFeatureScreen;
import com.braletor.android.letstube.nativecore.NativeApiClient;
import com.braletor.android.letstube.nativecore.NativeFeatureContext;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CreatorCategoriesScreen implements NativeFeatureScreen {
    private final NativeFeatureActivity activity;
    private final NativeContentAdapter cards;
    private final HeaderAdapter header;
    private final NativeCategoryStatusAdapter status;
    /**
     * Creators gathered across pages: a reset load clears it, and a next-page load appends to it.
     */
    private final List<NativeContentAdapter.Model> models = new ArrayList<NativeContentAdapter.Model>();
    /**
     * Replaced as a whole from "allTags"; it stays empty if the tag request fails or lacks the
     * field, so only the "全部" chip is shown.
     */
    private JSONArray tags = new JSONArray();
    /**
     * An empty value means no filter: the "全部" chip has key "", so it shows as selected and no tag
     * parameter is sent.
     */
    private String selectedTag = "";
    /**
     * Last page number the server reported, or the one requested if it reported none; the next
     * load asks for page + 1.
     */
    private int page = 1;
    private int total;
    /**
     * Each load captures a new value, and its callbacks act only if it is still current, so only
     * the newest response changes the list.
     */
    private int requestGeneration;
    private boolean loading;
    private boolean hasMore;
    private boolean destroyed;

    public CreatorCategoriesScreen(final NativeFeatureActivity activity) {
        this.activity = activity;
        // The resource id is read as a query string inside a fixed URL so Uri can pick out its
        // parameters; for example "tag=music" gives selectedTag "music".
        if (!activity.featureContext().resourceId.isEmpty()) {
            final Uri uri = Uri.parse("https://native.local/?" + activity.featureContext().resourceId);
            selectedTag = value(uri.getQueryParameter("tag"));
        }
        cards = new NativeContentAdapter(activity, model ->
                activity.navigate(model.destination), null);
        cards.setGridSpacing(16, 16, 0, 8, 8);
        // The same column count feeds the card adapter and the layout manager, so the full-width
        // rows below span the whole grid.
        final int columns = NativeAdaptiveGrid.mediaColumns(activity);
        cards.setGridColumns(columns);
        header = new HeaderAdapter();
        status = new NativeCategoryStatusAdapter(activity);
        final GridLayoutManager manager = new GridLayoutManager(activity, columns);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // In the concatenated list, position 0 is the header, 1 to cards.size() are cards and
            // cards.size() + 1 is the status row; with 3 columns and 10 cards, positions 0 and 11
            // span 3 columns.
            @Override public int getSpanSize(final int position) {
                return position == 0 || position == cards.size() + 1
                        ? columns
                        : 1;
            }
        });
        activity.list().setLayoutManager(manager);
        NativeAdaptiveGrid.centerList(activity.list(), activity,
                NativeAdaptiveGrid.MEDIA_MAX_WIDTH_DP, 0, 0, 16);
        activity.list().setClipToPadding(false);
        // This order of header, cards and status is what the span lookup's positions assume.
        activity.list().setAdapter(new ConcatAdapter(header, cards, status));
        activity.list().setItemAnimator(null);
        activity.list().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull final RecyclerView recyclerView,
                    final int dx, final int dy) {
                // Only a downward scroll asks for more, and only while no load is running and the
                // server reported more pages.
                if (dy <= 0 || loading || !hasMore) {
                    return;
                }
                // Positions count the header too, so with 20 cards this fires once position 17 or
                // later is visible.
                if (manager.findLastVisibleItemPosition() >= cards.size() - 3) {
                    loadCreators(false);
                }
            }
        });
    }

    @Override
    public void start() {
        activity.showLoading();
        activity.api().getObject("/creators/category-tags",
                new NativeApiClient.Callback<JSONObject>() {
                    @Override public void onSuccess(final JSONObject result) {
                        if (destroyed) {
                            return;
                        }
                        // Missing or non-array "allTags" falls back to an empty array so the
                        // header can still bind.
                        tags = result.optJSONArray("allTags");
                        if (tags == null) {
                            tags = new JSONArray();
                        }
                        // Rebinding the header rebuilds its chips from the new tags.
                        header.notifyItemChanged(0);
                        loadCreators(true);
                    }

                    @Override public void onError(final Exception error) {
                        // A failed tag request still loads creators for the current selectedTag,
                        // with only the "全部" chip shown.
                        loadCreators(true);
                    }
                });
    }

    /**
     * A reset load starts again at page 1 and may run while another load is in flight, because the
     * new generation makes the older response be ignored; a next-page load is skipped while
     * loading or when no pages remain.
     */
    private void loadCreators(final boolean reset) {
        if (destroyed || (!reset && (loading || !hasMore))) {
            return;
        }
        loading = true;
        if (reset) {
            // Until the new first page reports its total, the old filter's paging must not count.
            hasMore = false;
        }
        final int generation = ++requestGeneration;
        // A reset asks for page 1; otherwise the page after the last one the server reported.
        final int requested = reset ? 1 : page + 1;
        String encodedTag = "";
        try {
            // Percent-encodes the tag so spaces or '&' stay inside one query value; for example "a
            // b" becomes "a+b".
            encodedTag = URLEncoder.encode(selectedTag, "UTF-8");
        } catch (final Exception ignored) {
            // UTF-8 is always available on Android.
        }
        // The status row below the cards shows the loading text with no tap action.
        status.show(activity.featureContext().localized("加载中…", "Loading…"), null);
        activity.showList();
        activity.api().getObject("/creators/category-list?page=" + requested
                        + "&pageSize=20"
                        + (encodedTag.isEmpty() ? "" : "&tag=" + encodedTag),
                new NativeApiClient.Callback<JSONObject>() {
                    @Override public void onSuccess(final JSONObject result) {
                        // A stale response leaves loading as it is, because the newer request owns
                        // it.
                        if (destroyed || generation != requestGeneration) {
                            return;
                        }
                        final JSONArray list = result.optJSONArray("list");
                        // A missing "list" counts as an empty page.
                        final JSONArray rows = list == null ? new JSONArray() : list;
                        if (reset) {
                            models.clear();
                        }
                        for (int index = 0; index < rows.length(); index++) {
                            final JSONObject item = rows.optJSONObject(index);
                            if (item != null) {
                                models.add(NativeContentAdapter.Model.creator(item));
                            }
                        }
                        page = result.optInt("page", requested);
                        total = result.optInt("total", models.size());
                        // For example, with total 45, pages 1 and 2 hold 40 models, so hasMore is
                        // true; page 3 brings 45, so it becomes false. An empty page ends paging
                        // even if total is larger.
                        hasMore = rows.length() > 0 && models.size() < total;
                        cards.setModels(models, false);
                        // The status row shows "No creators" only when nothing has loaded; null
                        // hides the row.
                        status.show(models.isEmpty()
                                ? activity.featureContext().localized("暂无博主", "No creators")
                                : null, null);
                        loading = false;
                    }

                    @Override public void onError(final Exception error) {
                        if (destroyed || generation != requestGeneration) {
                            return;
                        }
                        loading = false;
                        // A failed reset empties the grid so creators from the previous filter are
                        // not shown under the new chip.
                        if (reset) {
                            models.clear();
                            cards.setModels(models, false);
                        }
                        status.show(activity.featureContext().localized(
                                        "加载失败，点击重试", "Could not load. Tap to retry."),
                                () -> loadCreators(reset));
                    }
                });
    }

    @Override public void destroy() {
        // Setting the flag stops new loads, and raising the generation makes any response still in
        // flight be ignored.
        destroyed = true;
        requestGeneration++;
    }

    private static String value(final String raw) {
        return raw == null ? "" : raw;
    }

    /**
     * Header with one item: a horizontally scrolling row of tag chips, rebuilt from tags on each
     * bind.
     */
    private final class HeaderAdapter extends RecyclerView.Adapter<HeaderAdapter.Holder> {
        @NonNull @Override public Holder onCreateViewHolder(@NonNull final ViewGroup parent,
                final int viewType) {
            final LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(8));
            root.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final HorizontalScrollView scroll = new HorizontalScrollView(activity);
            scroll.setHorizontalScrollBarEnabled(false);
            final LinearLayout chips = new LinearLayout(activity);
            chips.setOrientation(LinearLayout.HORIZONTAL);
            chips.setGravity(Gravity.CENTER_VERTICAL);
            scroll.addView(chips, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new Holder(root, chips);
        }

        @Override public void onBindViewHolder(@NonNull final Holder holder, final int position) {
            // Clearing first keeps a rebind after the tags arrive from adding a second set of
            // chips.
            holder.chips.removeAllViews();
            addChip(holder.chips, "全部", "");
            for (int index = 0; index < tags.length(); index++) {
                final JSONObject tag = tags.optJSONObject(index);
                if (tag != null) {
                    // Each tag's "name" is the label and its "key" is the value stored in
                    // selectedTag.
                    addChip(holder.chips, tag.optString("name"), tag.optString("key"));
                }
            }
        }

        @Override public int getItemCount() {
            return 1;
        }

        private void addChip(@NonNull final LinearLayout chips, final String label,
                final String key) {
            final TextView chip = new TextView(activity);
            chip.setText(label);
            chip.setGravity(Gravity.CENTER);
            chip.setTextSize(14);
            final boolean selected = selectedTag.equals(key);
            chip.setTextColor(selected
                    ? Color.WHITE
                    : activity.featureContext().primaryTextColor());
            final GradientDrawable background = new GradientDrawable();
            final NativeFeatureContext featureContext = activity.featureContext();
            background.setColor(selected
                    ? featureContext.accentColor()
                    : featureContext.cardColor());
            background.setCornerRadius(activity.dp(20));
            // Unselected chips get a thin outline; the selected chip has only the accent fill.
            if (!selected) {
                background.setStroke(activity.dp(1), 0x1F747A89);
            }
            chip.setBackground(background);
            chip.setPadding(activity.dp(13), 0, activity.dp(13), 0);
            // The stored key lets the click handler restyle every sibling chip by comparing keys.
            chip.setTag(key);
            chip.setSelected(selected);
            chip.setOnClickListener(ignored -> {
                // Tapping the chip that is already selected does nothing and does not reload.
                if (selectedTag.equals(key)) {
                    return;
                }
                selectedTag = key;
                // Restyles every chip in place by comparing its stored key; the casts expect each
                // child to be a TextView with a GradientDrawable background, as addChip makes
                // them.
                for (int child = 0; child < chips.getChildCount(); child++) {
                    final TextView button = (TextView) chips.getChildAt(child);
                    final boolean active = selectedTag.equals(button.getTag());
                    button.setSelected(active);
                    button.setTextColor(active
                            ? Color.WHITE
                            : activity.featureContext().primaryTextColor());
                    final GradientDrawable chipBackground =
                            (GradientDrawable) button.getBackground();
                    final NativeFeatureContext context = activity.featureContext();
                    chipBackground.setColor(active
                            ? context.accentColor()
                            : context.cardColor());
                    // A stroke width of 0 removes the outline from the active chip.
                    chipBackground.setStroke(active ? 0 : activity.dp(1), 0x1F747A89);
                }
                // A new tag reloads from page 1, replacing the current creators.
                loadCreators(true);
            });
            final LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(40));
            parameters.setMargins(0, activity.dp(4), activity.dp(7), activity.dp(4));
            chips.addView(chip, parameters);
        }

        final class Holder extends RecyclerView.ViewHolder {
            final LinearLayout chips;

            Holder(@NonNull final View itemView, @NonNull final LinearLayout chips) {
                super(itemView);
                this.chips = chips;
            }
        }
    }
}
