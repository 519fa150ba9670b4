/*
 * Shows the user's saved notes as a paged grid under a header that switches between grouping by
 * subtitle and by time, and lets each note be opened in the player, edited or deleted. Pages come
 * from the server through NativeSavedPagination into the shared notes list, and applyData pushes
 * that list and the totals to both adapters. Edits and deletes patch the local list at once, then
 * reload from offset zero so order and counts match the server. After destroy, successful
 * responses are dropped.
 */
package com.braletor.android.letstube.features.learning;

import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;

import com.braletor.android.letstube.features.NativeAdaptiveGrid;
import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.features.NativeFeatureScreen;
import com.braletor.android.letstube.nativecore.NativeApiClient;
import com.braletor.android.letstube.nativecore.NativeSavedPagination;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Header, notes and pagination footer share one RecyclerView through a ConcatAdapter, so adapter
 * positions run header first, then timeline rows, then footer.
 */
public final class NotesScreen implements NativeFeatureScreen {
    private final NativeFeatureActivity activity;
    private final NotesModeHeaderAdapter headerAdapter;
    private final NotesTimelineAdapter timelineAdapter;
    private final NativeSavedPagination pagination;
    private final List<JSONObject> notes = new ArrayList<>();
    // 1 groups notes by subtitle, any other value by time
    private int mode = 1;
    /**
     * Totals shown in the header; they come from the page's counts object, not from the list size,
     * unless the counts object is absent.
     */
    private int noteTotal;
    private int subtitleTotal;
    /**
     * Set by destroy and checked by the success callbacks, so a response arriving after the screen
     * closes does not touch the list or adapters.
     */
    private boolean destroyed;

    public NotesScreen(NativeFeatureActivity activity) {
        this.activity = activity;
        headerAdapter = new NotesModeHeaderAdapter(activity, this::selectMode);
        timelineAdapter = new NotesTimelineAdapter(activity, new NotesTimelineAdapter.Listener() {
            public void open(JSONObject note) { openNote(note); }
            public void edit(JSONObject note) { editNote(note); }
            public void delete(JSONObject note) { confirmDelete(note); }
        });
        int columns = NativeAdaptiveGrid.learningColumns(activity);
        timelineAdapter.setGridColumns(columns);

        GridLayoutManager layout = new GridLayoutManager(activity, columns);
        // Position 0 spans every column. A timeline note takes one cell, and section rows and
        // anything past the timeline (the footer) take the full row. With 3 columns and a one-item
        // header, position 1 maps to timeline row 0: 3 spans if it is a section, otherwise 1.
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            public int getSpanSize(int position) {
                if (position == 0) return columns;
                int timelinePosition = position - headerAdapter.getItemCount();
                return timelinePosition >= 0 && timelinePosition < timelineAdapter.getItemCount()
                        && !timelineAdapter.isSection(timelinePosition) ? 1 : columns;
            }
        });
        activity.list().setLayoutManager(layout);
        // The path reads mode when each page is requested, so a reload after selectMode asks for
        // the new grouping, 20 notes at a time.
        pagination = new NativeSavedPagination(activity,
                offset -> "/notes/page?mode=" + (mode == 1 ? "subtitle" : "time") + "&offset=" + offset + "&limit=20",
                (items, reset, page) -> {
                    // A reset page replaces the list; any other page appends to it. Null entries
                    // in the array are skipped.
                    if (reset) notes.clear();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) notes.add(item);
                    }
                    JSONObject counts = page.optJSONObject("counts");
                    // Without a counts object the note total falls back to what is loaded so far,
                    // for example 20 after one page, and the subtitle total to 0.
                    noteTotal = counts == null ? notes.size() : counts.optInt("notes");
                    subtitleTotal = counts == null ? 0 : counts.optInt("subtitles");
                    applyData();
                });
        activity.list().setAdapter(new ConcatAdapter(headerAdapter, timelineAdapter, pagination.footer));
        activity.list().setItemAnimator(null);
        NativeAdaptiveGrid.centerList(activity.list(), activity, NativeAdaptiveGrid.LEARNING_MAX_WIDTH_DP, 12, 12, 24);
    }

    @Override public void start() { pagination.load(true); }

    /**
     * Choosing the mode already shown does nothing. Otherwise the list is emptied and shown empty
     * before the reload, so notes grouped the old way never appear under the new mode.
     */
    private void selectMode(int nextMode) {
        if (mode == nextMode) return;
        mode = nextMode;
        notes.clear();
        applyData();
        pagination.load(true);
    }

    private void applyData() {
        Set<String> saved = new HashSet<>();
        for (JSONObject note : notes) {
            String subtitleId = note.optString("refId", "");
            if (!subtitleId.isEmpty()) {
                saved.add(note.optString("videoId", "") + ":" + subtitleId);
            }
        }
        headerAdapter.setData(noteTotal, subtitleTotal, mode);
        // The flag tells the timeline whether to group by subtitle.
        timelineAdapter.setNotes(notes, mode == 1);
    }

    /**
     * Builds a player route from the note. With videoId "abc", refId "s1" and subtitleIndex 4 it
     * yields /player/abc?noteSubtitleId=s1&noteSubtitleIndex=4. Without a refId the index becomes
     * the first query parameter. Notes without a videoId cannot be opened.
     */
    private void openNote(JSONObject note) {
        String videoId = note.optString("videoId", "");
        if (videoId.isEmpty()) return;
        try {
            StringBuilder route = new StringBuilder("/player/").append(URLEncoder.encode(videoId, "UTF-8"));
            String refId = note.optString("refId", "");
            if (!refId.isEmpty()) {
                route.append("?noteSubtitleId=").append(URLEncoder.encode(refId, "UTF-8"));
            }
            if (note.has("subtitleIndex") && !note.isNull("subtitleIndex")) {
                route.append(refId.isEmpty() ? '?' : '&').append("noteSubtitleIndex=")
                        .append(note.optInt("subtitleIndex"));
            }
            activity.navigate(route.toString());
        } catch (Exception ignored) {
        }
    }

    private void editNote(JSONObject note) {
        EditText input = new EditText(activity);
        input.setText(note.optString("content", ""));
        // Puts the cursor after the existing text.
        input.setSelection(input.length());
        input.setMinLines(3);
        input.setMaxLines(7);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        LinearLayout controls = new LinearLayout(activity);
        controls.setPadding(activity.dp(20), 0, activity.dp(20), 0);
        controls.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.text("编辑笔记", "Edit note"))
                .setView(controls)
                .setNegativeButton(activity.text("取消", "Cancel"), null)
                .setPositiveButton(activity.text("保存", "Save"), null)
                .create();
        // The positive button's click listener is replaced after the dialog is shown, so a tap no
        // longer closes the dialog by default. Empty input is ignored, and a failed save leaves
        // the dialog open with the button enabled again.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String content = input.getText().toString().trim();
            if (content.isEmpty()) return;
            // Disabled while the request is in flight so repeated taps do not send duplicate
            // updates.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            JSONObject body = new JSONObject();
            try {
                body.put("content", content);
            } catch (Exception ignored) {
            }
            activity.api().putObject("/notes/" + encoded(note.optString("id", "")), body,
                    new NativeApiClient.Callback<JSONObject>() {
                        @Override public void onSuccess(JSONObject updated) {
                            if (destroyed) return;
                            int index = indexOf(note.optString("id", ""));
                            // The server's copy replaces the local one when the note is still in
                            // the list. Sorting by updatedAt descending then moves it to the front
                            // before the full reload arrives.
                            if (index >= 0) notes.set(index, updated);
                            notes.sort(Comparator.comparing((JSONObject item) ->
                                    item.optString("updatedAt", "")).reversed());
                            // Marks the notes feature as changed so other parts of the app can
                            // refresh.
                            activity.markChanged("notes");
                            applyData();
                            dialog.dismiss();
                            pagination.load(true);
                        }

                        @Override public void onError(Exception error) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            Toast.makeText(activity, activity.text("笔记保存失败，请稍后重试", "Could not save the note"), Toast.LENGTH_SHORT).show();
                        }
                    });
        }));
        dialog.show();
    }

    /**
     * Nothing is sent until the user confirms in this dialog.
     */
    private void confirmDelete(JSONObject note) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.text("删除笔记", "Delete note"))
                .setMessage(activity.text("删除后无法恢复，确定继续吗？", "This cannot be undone. Continue?"))
                .setNegativeButton(activity.text("取消", "Cancel"), null)
                .setPositiveButton(activity.text("删除", "Delete"), (dialog, which) -> deleteNote(note))
                .show();
    }

    private void deleteNote(JSONObject note) {
        String id = note.optString("id", "");
        activity.api().delete("/notes/" + encoded(id), new NativeApiClient.Callback<Boolean>() {
            @Override public void onSuccess(Boolean value) {
                if (destroyed) return;
                int index = indexOf(id);
                // The note may already be gone, for example after a reload in the meantime, so
                // removal only happens when the id is found.
                if (index >= 0) notes.remove(index);
                activity.markChanged("notes");
                applyData();
                pagination.load(true);
            }

            @Override public void onError(Exception error) {
                Toast.makeText(activity, activity.text("笔记删除失败，请稍后重试", "Could not delete the note"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Linear search by id string. Returns -1 when no note matches.
     */
    private int indexOf(String id) {
        for (int i = 0; i < notes.size(); i++) {
            if (id.equals(notes.get(i).optString("id", ""))) return i;
        }
        return -1;
    }

    /**
     * Falls back to the raw value if encoding throws.
     */
    private String encoded(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception ignored) { return value; }
    }

    /**
     * Stops pagination and sets the flag that makes later API successes return early.
     */
    @Override public void destroy() {
        destroyed = true;
        pagination.destroy();
    }
}
