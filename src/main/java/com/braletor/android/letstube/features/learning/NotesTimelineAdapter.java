package com.braletor.android.letstube.features.learning;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.features.NativeFeatureActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The notes, grouped under full-width section rows: by subtitle (the subtitle's text heads each
 * group) or by time (the day of updatedAt heads each group). Groups keep the order in which their
 * first note arrives. A tap on a note opens it; its edit and delete actions call the listener.
 */
final class NotesTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    interface Listener {
        void open(JSONObject note);
        void edit(JSONObject note);
        void delete(JSONObject note);
    }

    private static final int SECTION = 0;
    private static final int NOTE = 1;

    /** A section row has a title and no note; a note row knows its place in its section. */
    private static final class Row {
        final String title;
        final String subtitle;
        final JSONObject note;
        final int indexInSection;

        Row(String title, String subtitle, JSONObject note, int indexInSection) {
            this.title = title;
            this.subtitle = subtitle;
            this.note = note;
            this.indexInSection = indexInSection;
        }
    }

    private final NativeFeatureActivity activity;
    private final Listener listener;
    private final List<Row> rows = new ArrayList<>();
    private boolean groupBySubtitle;
    private int columns = 1;

    NotesTimelineAdapter(NativeFeatureActivity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    void setGridColumns(int columns) {
        this.columns = Math.max(1, columns);
    }

    boolean isSection(int position) {
        return rows.get(position).note == null;
    }

    void setNotes(List<JSONObject> notes, boolean groupBySubtitle) {
        this.groupBySubtitle = groupBySubtitle;
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject note : notes) {
            String key = groupBySubtitle
                    ? note.optString("videoId") + ":" + note.optString("refId")
                    : day(note.optString("updatedAt"));
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(note);
        }
        rows.clear();
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
            JSONObject first = group.getValue().get(0);
            rows.add(groupBySubtitle
                    ? new Row(first.optString("textEn"), first.optString("videoTitle"), null, 0)
                    : new Row(group.getKey(), "", null, 0));
            for (int index = 0; index < group.getValue().size(); index++) {
                rows.add(new Row("", "", group.getValue().get(index), index));
            }
        }
        notifyDataSetChanged();
    }

    @Override public int getItemCount() {
        return rows.size();
    }

    @Override public int getItemViewType(int position) {
        return isSection(position) ? SECTION : NOTE;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (viewType == SECTION) {
            root.setPadding(activity.dp(4), activity.dp(14), activity.dp(4), activity.dp(6));
            return new SectionHolder(root, text(root, 15, true), text(root, 12, false));
        }
        root.setBackground(activity.cardBackground());
        root.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(6));
        TextView content = text(root, 15, true);
        TextView detail = text(root, 12, false);
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.END);
        root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dp(40)));
        TextView edit = action(actions, activity.text("编辑", "Edit"));
        TextView delete = action(actions, activity.text("删除", "Delete"));
        return new NoteHolder(root, content, detail, edit, delete);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        if (holder instanceof SectionHolder) {
            SectionHolder section = (SectionHolder) holder;
            section.title.setText(row.title);
            section.subtitle.setText(row.subtitle);
            section.subtitle.setVisibility(row.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
            return;
        }
        NoteHolder cell = (NoteHolder) holder;
        JSONObject note = row.note;
        cell.content.setText(note.optString("content"));
        // Grouped by subtitle, the section already shows the subtitle, so the cell shows its time;
        // grouped by time, the cell shows which subtitle of which video it belongs to.
        cell.detail.setText(groupBySubtitle
                ? time(note.optString("updatedAt"))
                : note.optString("textEn") + " · " + note.optString("videoTitle"));
        cell.itemView.setOnClickListener(view -> listener.open(note));
        cell.edit.setOnClickListener(view -> listener.edit(note));
        cell.delete.setOnClickListener(view -> listener.delete(note));
        int column = row.indexInSection % columns;
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) cell.itemView.getLayoutParams();
        params.setMargins(column == 0 ? 0 : activity.dp(4), activity.dp(4),
                column == columns - 1 ? 0 : activity.dp(4), activity.dp(4));
    }

    /** "2026-12-16T09:30:00Z" gives "2026-12-16". */
    private static String day(String updatedAt) {
        return updatedAt.length() >= 10 ? updatedAt.substring(0, 10) : updatedAt;
    }

    /** "2026-12-16T09:30:00Z" gives "2026-12-16 09:30". */
    private static String time(String updatedAt) {
        return updatedAt.length() >= 16 ? updatedAt.substring(0, 16).replace('T', ' ') : updatedAt;
    }

    private TextView text(LinearLayout parent, int size, boolean primary) {
        TextView view = new TextView(activity);
        view.setTextSize(size);
        view.setTextColor(primary
                ? activity.featureContext().primaryTextColor()
                : activity.featureContext().secondaryTextColor());
        if (primary) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, activity.dp(2), 0, activity.dp(2));
        parent.addView(view);
        return view;
    }

    private TextView action(LinearLayout parent, String label) {
        TextView view = new TextView(activity);
        view.setText(label);
        view.setTextSize(13);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(activity.featureContext().accentColor());
        view.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    static final class SectionHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        SectionHolder(View itemView, TextView title, TextView subtitle) {
            super(itemView);
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    static final class NoteHolder extends RecyclerView.ViewHolder {
        final TextView content;
        final TextView detail;
        final TextView edit;
        final TextView delete;

        NoteHolder(View itemView, TextView content, TextView detail, TextView edit, TextView delete) {
            super(itemView);
            this.content = content;
            this.detail = detail;
            this.edit = edit;
            this.delete = delete;
        }
    }
}
