/*
 * Shows one section of the home feed as a grid, chosen by the feature context's resource id. start
 * fetches "/home"; findSection finds the matching section, and applyPayload turns its items into
 * card models and sets the screen title. All items come in one response, and paging is local:
 * PAGE_SIZE more are revealed each time the user scrolls near the end or taps the footer. A
 * generation counter drops responses from replaced requests and from after destroy.
 */
package com.braletor.android.letstube.features.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.features.NativeAdaptiveGrid;
import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.features.NativeFeatureScreen;
import com.braletor.android.letstube.nativecore.NativeApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeSectionScreen implements NativeFeatureScreen {
    /**
     * How many more items each step reveals.
     */
    private static final int PAGE_SIZE = 20;
    private final NativeFeatureActivity activity;
    private final GridLayoutManager layout;
    private final NativeContentAdapter cards;
    private final NativeCategoryStatusAdapter footer;
    /**
     * Every item of the section; only the first visibleCount are handed to the adapter.
     */
    private final List<NativeContentAdapter.Model> items =
            new ArrayList<NativeContentAdapter.Model>();
    /**
     * Kept as a field so destroy can remove this same listener.
     */
    private final RecyclerView.OnScrollListener scroll =
            new RecyclerView.OnScrollListener() {
                @Override public void onScrolled(@NonNull final RecyclerView view,
                        final int dx, final int dy) {
                    if (dy > 0
                            && layout.findLastVisibleItemPosition() >= visibleCount - 4) {
                        // Posting runs loadMore after the scroll callback has returned, not while
                        // the list is scrolling.
                        view.post(HomeSectionScreen.this::loadMore);
                    }
                }
            };
    private int visibleCount;
    private int generation;
    private boolean destroyed;

    public HomeSectionScreen(final NativeFeatureActivity activity) {
        this.activity = activity;
        final int columns = NativeAdaptiveGrid.mediaColumns(activity);
        cards = new NativeContentAdapter(activity,
                model -> activity.navigate(model.destination),
                null);
        cards.setGridSpacing(16, 16, 8, 8, 8);
        cards.setGridColumns(columns);
        footer = new NativeCategoryStatusAdapter(activity);
        layout = new GridLayoutManager(activity, columns);
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(final int position) {
                // Positions from cards.size() on are the footer, which spans every column.
                return position >= cards.size() ? columns : 1;
            }
        });
        NativeAdaptiveGrid.centerList(activity.list(), activity,
                NativeAdaptiveGrid.MEDIA_MAX_WIDTH_DP, 0, 0, 16);
        activity.list().setLayoutManager(layout);
        activity.list().setAdapter(new ConcatAdapter(cards, footer));
        activity.list().setItemAnimator(null);
        activity.list().addOnScrollListener(scroll);
    }

    @Override public void start() {
        if (destroyed) {
            return;
        }
        // A new generation makes any earlier "/home" request's callbacks do nothing.
        final int request = ++generation;
        footer.show(activity.text("加载中…", "Loading…"), null);
        activity.showList();
        activity.api().getObject("/home", new NativeApiClient.Callback<JSONObject>() {
            @Override public void onSuccess(final JSONObject payload) {
                if (!destroyed && request == generation) {
                    applyPayload(payload);
                }
            }

            @Override public void onError(final Exception error) {
                if (!destroyed && request == generation) {
                    footer.show(activity.text("加载失败，点此重试", "Could not load. Tap to retry"),
                            HomeSectionScreen.this::start);
                }
            }
        });
    }

    private void applyPayload(final JSONObject payload) {
        final JSONObject section = findSection(payload);
        // Items are cleared even when no section matches, so render then shows the empty message
        // and the title stays as it was.
        items.clear();
        if (section != null) {
            final String chinese = section.optString("name");
            final String english = section.optString("nameEn");
            // The English name is used only for "en-US" and only when it is not empty; otherwise
            // the Chinese name is used.
            activity.setScreenTitle("en-US".equals(activity.featureContext().language) && !english.isEmpty()
                    ? english
                    : chinese);
            final JSONArray source = section.optJSONArray("items");
            if (source != null) {
                for (int index = 0; index < source.length(); index++) {
                    final JSONObject item = source.optJSONObject(index);
                    if (item == null) {
                        continue;
                    }
                    // In a creator section every item is a creator; otherwise an item with
                    // sourceAlbumId, or with itemCount but no duration, is an album, and the rest
                    // are videos. For example, {itemCount: 12} is an album, while {itemCount: 12,
                    // duration: 90} is a video.
                    if ("creator".equals(section.optString("type"))) {
                        items.add(NativeContentAdapter.Model.creator(item));
                    } else if (item.has("sourceAlbumId")
                            || (item.has("itemCount") && !item.has("duration"))) {
                        items.add(NativeContentAdapter.Model.album(item));
                    } else {
                        items.add(NativeContentAdapter.Model.video(item));
                    }
                }
            }
        }
        visibleCount = Math.min(PAGE_SIZE, items.size());
        render();
        // A new payload always starts at the top.
        layout.scrollToPositionWithOffset(0, 0);
    }

    @Nullable private JSONObject findSection(@NonNull final JSONObject payload) {
        final String id = activity.featureContext().resourceId;
        final JSONArray sections = payload.optJSONArray("sections");
        // When the payload has a non-empty "sections" array, only an id match counts, and no match
        // returns null without trying the fixed lists below.
        if (sections != null && sections.length() > 0) {
            for (int index = 0; index < sections.length(); index++) {
                final JSONObject section = sections.optJSONObject(index);
                if (section != null && id.equals(section.optString("id"))) {
                    return section;
                }
            }
            return null;
        }
        final String type;
        final String zhName;
        final String enName;
        final String list;
        // Without sections, the three known ids are built from top-level lists, and any other id
        // finds nothing.
        switch (id) {
            case "home-recommended":
                list = "recommendedVideos";
                type = "video";
                zhName = "高分推荐";
                enName = "Recommended";
                break;
            case "home-latest":
                list = "latestVideos";
                type = "video";
                zhName = "最近更新";
                enName = "Latest";
                break;
            case "home-creators":
                list = "featuredCreators";
                type = "creator";
                zhName = "精选";
                enName = "Featured";
                break;
            default:
                return null;
        }
        final JSONObject section = new JSONObject();
        try {
            section.put("name", zhName)
                    .put("nameEn", enName)
                    .put("type", type)
                    .put("items", payload.optJSONArray(list));
            return section;
        } catch (final JSONException ignored) {
            return null;
        }
    }

    private void loadMore() {
        // For example, with 45 items, visibleCount goes 20, 40, 45, and further calls return here.
        if (destroyed || visibleCount >= items.size()) {
            return;
        }
        visibleCount = Math.min(visibleCount + PAGE_SIZE, items.size());
        render();
    }

    private void render() {
        // A copy, because a subList view can no longer be used once items is cleared for the next
        // payload.
        cards.setModels(new ArrayList<NativeContentAdapter.Model>(
                items.subList(0, visibleCount)), false);
        final boolean hasMore = visibleCount < items.size();
        // The footer says the category is empty, that more can be loaded, or that the end is
        // reached; tapping loads more only while items remain.
        footer.show(items.isEmpty()
                        ? activity.text("该分类暂无内容", "No content in this category")
                        : activity.text(hasMore ? "上滑加载更多" : "已经到底了",
                        hasMore ? "Load more" : "No more items"),
                hasMore ? this::loadMore : null);
        activity.showList();
    }

    @Override public void destroy() {
        destroyed = true;
        generation++;
        // Removing the listener stops further posts, and a loadMore already posted returns because
        // destroyed is set.
        activity.list().removeOnScrollListener(scroll);
    }
}
