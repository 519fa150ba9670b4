/*
 * Loads a list in pages by offset for a feature activity and shows a one-row footer adapter whose
 * label gives the loading, empty, end or error state. load fetches path.at(offset), derives the
 * next offset and hasMore from the payload, drops items whose id was already seen, and hands the
 * rest to Result. A scroll listener and posted checks call load again when the last visible row is
 * within 5 of the end. A generation counter, bumped by load, removed and destroy, makes older
 * responses be ignored.
 */
package com.braletor.android.letstube.nativecore;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.features.NativeFeatureActivity;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeSavedPagination {
    public interface Path { String at(int offset); }
    public interface Result { void apply(JSONArray items, boolean reset, JSONObject payload); }

    public final class Footer extends RecyclerView.Adapter<FooterHolder> {
        @Override public FooterHolder onCreateViewHolder(ViewGroup parent, int type) {
            TextView view = new TextView(activity); view.setGravity(Gravity.CENTER); view.setTextSize(13);
            view.setTextColor(activity.featureContext().secondaryTextColor());
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, activity.dp(56)));
            return new FooterHolder(view);
        }
        @Override public void onBindViewHolder(FooterHolder holder, int position) {
            ((TextView) holder.itemView).setText(label);
            // After a failure, a tap repeats a reset if the failed request was a reset and
            // otherwise asks for the next page; taps during a load are ignored.
            holder.itemView.setOnClickListener(v -> { if (!loading) load(failed && retryReset); });
        }
        @Override public int getItemCount() { return 1; }
    }

    public static final class FooterHolder extends RecyclerView.ViewHolder { FooterHolder(View v) { super(v); } }

    private final NativeFeatureActivity activity; private final Path path; private final Result result;
    public final Footer footer = new Footer(); private final Set<String> seenIds = new HashSet<>();
    private int offset; private int total; private String label = ""; private boolean loading, hasMore = true, failed, retryReset;
    private boolean loaded, destroyed; private int generation;
    private final RecyclerView.OnScrollListener scroll = new RecyclerView.OnScrollListener() {
        // Only scrolling down or layout passes (dy 0) trigger the check, and it is posted so it
        // runs after the list has laid out its new rows.
        @Override public void onScrolled(RecyclerView rv, int dx, int dy) { if (dy >= 0) rv.post(NativeSavedPagination.this::loadIfNearEnd); }
    };

    public NativeSavedPagination(NativeFeatureActivity activity, Path path, Result result) {
        this.activity = activity; this.path = path; this.result = result;
        activity.list().addOnScrollListener(scroll);
    }

    public void load(boolean reset) {
        // A reset skips the loading and hasMore guards and starts a new generation, so it
        // overrides a page that is still loading.
        if (destroyed || !reset && (loading || !hasMore)) return;
        final int request = ++generation; final int requestedOffset = reset ? 0 : offset;
        loading = true; failed = false; retryReset = reset;
        setLabel(activity.text("加载中…", "Loading…")); activity.showList();
        activity.api().getObject(path.at(requestedOffset), new NativeApiClient.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject payload) {
                if (destroyed || request != generation) return;
                JSONArray list = payload.optJSONArray("list"); if (list == null) list = new JSONArray();
                // Next offset order: "nextOffset" if present, else page × pageSize (pageSize
                // defaults to 20, so page 3 gives 60), else the requested offset plus the item
                // count (40 + 20 = 60).
                int next = payload.has("nextOffset") ? payload.optInt("nextOffset")
                    : payload.has("page") ? payload.optInt("page") * payload.optInt("pageSize", 20)
                    : requestedOffset + list.length();
                // total defaults to next. hasMore needs a non-empty page and an offset that moved
                // forward, and then follows "hasMore" or else next < total; for example next 60
                // with total 100 gives true.
                total = payload.optInt("total", next); hasMore = list.length() > 0 && next > requestedOffset
                    && payload.optBoolean("hasMore", next < total); offset = next; loaded = true; if (reset) seenIds.clear();
                JSONArray visible = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item == null) continue;
                    String id = item.optString("id", item.optString("videoId"));
                    // The id falls back to "videoId". Items with neither are always shown, and a
                    // repeated id is dropped.
                    if (id.isEmpty() || seenIds.add(id)) visible.put(item);
                }
                result.apply(visible, reset, payload); loading = false;
                setLabel(total == 0 ? activity.text("暂无内容", "No items yet") : hasMore ? activity.text("上滑加载更多", "Load more") : activity.text("已经到底了", "No more items"));
                activity.list().post(NativeSavedPagination.this::loadIfNearEnd);
            }
            @Override public void onError(Exception error) {
                if (destroyed || request != generation) return; loading = false; failed = true;
                setLabel(activity.text("加载失败，点此重试", "Could not load. Tap to retry"));
            }
        });
    }

    public void removed(int count) {
        generation++;
        // Moves the offset back by the number of rows removed locally, so the next request does
        // not skip items (offset 40 with 1 removed becomes 39). The bump drops any response that
        // is in flight.
        loading = false; offset = Math.max(0, offset - count); total = Math.max(0, total - count);
        // The near-end check is posted whether or not the label changes, because removing rows can
        // bring the end into view.
        if (total == 0) setLabel(activity.text("暂无内容", "No items yet")); activity.list().post(this::loadIfNearEnd);
    }

    /**
     * After this, callbacks and posted checks do nothing, and the scroll listener is detached from
     * the list.
     */
    public void destroy() { destroyed = true; generation++; activity.list().removeOnScrollListener(scroll); }

    private void loadIfNearEnd() {
        if (destroyed || !loaded || loading || failed || !hasMore) return;
        RecyclerView.LayoutManager manager = activity.list().getLayoutManager();
        if (!(manager instanceof LinearLayoutManager)) return;
        int last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        // Needs a LinearLayoutManager; a page is requested once the last visible position is
        // within 5 of the manager's item count.
        if (last >= manager.getItemCount() - 5) load(false);
    }

    /**
     * The label lives outside the holder, so the single footer row is rebound to show it.
     */
    private void setLabel(String value) { label = value; footer.notifyItemChanged(0); }
}
