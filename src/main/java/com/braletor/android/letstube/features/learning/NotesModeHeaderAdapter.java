package com.braletor.android.letstube.features.learning;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.features.NativeSegmentedControl;

import java.util.function.IntConsumer;

/**
 * Header row for the notes list: the note and subtitle totals and a switch between the subtitle
 * mode (1) and the time mode (0). It always holds exactly one item.
 */
final class NotesModeHeaderAdapter extends RecyclerView.Adapter<NotesModeHeaderAdapter.Holder> {
    private final NativeFeatureActivity activity;
    private final IntConsumer select;
    private int noteTotal;
    private int subtitleTotal;
    private int mode = 1;

    NotesModeHeaderAdapter(NativeFeatureActivity activity, IntConsumer select) {
        this.activity = activity;
        this.select = select;
    }

    void setData(int noteTotal, int subtitleTotal, int mode) {
        this.noteTotal = noteTotal;
        this.subtitleTotal = subtitleTotal;
        this.mode = mode;
        notifyItemChanged(0);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(12));
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView totals = new TextView(activity);
        totals.setTextSize(13);
        totals.setTextColor(activity.featureContext().secondaryTextColor());
        root.addView(totals);
        NativeSegmentedControl modes = new NativeSegmentedControl(activity, 38);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.dp(220), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = activity.dp(8);
        root.addView(modes, params);
        return new Holder(root, totals, modes);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.totals.setText(activity.text(
                noteTotal + " 条笔记 · " + subtitleTotal + " 条字幕",
                noteTotal + " notes · " + subtitleTotal + " subtitles"));
        // Segment 0 is the subtitle mode (1), segment 1 the time mode (0).
        holder.modes.setSegments(
                new String[] { activity.text("按字幕", "By subtitle"), activity.text("按时间", "By time") },
                mode == 1 ? 0 : 1,
                index -> select.accept(index == 0 ? 1 : 0));
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView totals;
        final NativeSegmentedControl modes;

        Holder(View itemView, TextView totals, NativeSegmentedControl modes) {
            super(itemView);
            this.totals = totals;
            this.modes = modes;
        }
    }
}
