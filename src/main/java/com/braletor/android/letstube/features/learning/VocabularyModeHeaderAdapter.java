/*
 * Draws a one-item RecyclerView header for a vocabulary list. It has two count tabs, one for words
 * and one for sentences, and an export button. The owner pushes state in through the setters, and
 * each setter rebinds the single row. Taps go back out through Listener.select and
 * Listener.download. The export button opens a VocabularyExportSheet, which is kept in a field so
 * that setExporting, completeExport and dispose can reach it. The template picked in one sheet
 * seeds the next sheet.
 */
package com.braletor.android.letstube.features.learning;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.nativecore.NativeFeatureContext;
import com.braletor.android.letstube.nativecore.NativeSymbols;

final class VocabularyModeHeaderAdapter extends RecyclerView.Adapter<VocabularyModeHeaderAdapter.Holder> {
    interface Listener {
        void select(int mode);
        void download(int mode, String template);
    }

    private final NativeFeatureActivity activity;
    private final Listener listener;
    /**
     * Selected tab. It starts at 0, so the word tab shows as selected until setMode is called.
     */
    private int mode;
    private int wordCount;
    private int sentenceCount;
    private boolean canDownload;
    private boolean exporting;
    /**
     * The last template chosen in a sheet, passed to the next sheet so the choice carries over
     * between openings.
     */
    private String template = "dictation";
    /**
     * The most recently opened sheet. It stays referenced after dismissal until dispose clears it.
     */
    private VocabularyExportSheet sheet;

    VocabularyModeHeaderAdapter(NativeFeatureActivity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    void setMode(int mode) {
        this.mode = mode;
        // The header is the adapter's only item, so every state change refreshes position 0.
        notifyItemChanged(0);
    }

    void setCounts(int words, int sentences) {
        wordCount = words;
        sentenceCount = sentences;
        notifyItemChanged(0);
    }

    void setCanDownload(boolean canDownload) {
        this.canDownload = canDownload;
        notifyItemChanged(0);
    }

    boolean isExporting() {
        return exporting;
    }

    void setExporting(boolean exporting) {
        this.exporting = exporting;
        // Keeps an open sheet's busy state in step with the header button.
        if (sheet != null) sheet.setExporting(exporting);
        notifyItemChanged(0);
    }

    void completeExport() {
        // The sheet is dismissed but the reference is kept. The tap guard checks isShowing, so a
        // dismissed sheet does not block opening a new one.
        if (sheet != null) sheet.dismiss();
    }

    void dispose() {
        if (sheet != null) {
            sheet.dismiss();
            sheet = null;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(activity.dp(8), 0, activity.dp(8), activity.dp(8));
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView words = action();
        TextView sentences = action();
        TextView download = action();
        row.addView(words, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        row.addView(sentences, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        // The two tabs and this spacer share the width left after the fixed 80dp button at weights
        // 1:1:0.5. For example, 500px left over gives 200, 200 and 100, which pushes the button to
        // the right edge.
        row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 0.5f));
        row.addView(download, new LinearLayout.LayoutParams(activity.dp(80), activity.dp(48)));
        root.addView(row);
        View divider = new View(activity);
        // Alpha 50 of 255 gives a faint grey hairline under the row.
        divider.setBackgroundColor(Color.argb(50, 128, 128, 128));
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(1)));
        return new Holder(root, words, sentences, download);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Mode 0 lists words, mode 1 lists sentences.
        bindTab(holder.words, "单词 " + wordCount, mode == 0);
        bindTab(holder.sentences, "句子 " + sentenceCount, mode == 1);
        holder.words.setOnClickListener(v -> listener.select(0));
        holder.sentences.setOnClickListener(v -> listener.select(1));
        holder.download.setText(exporting
                ? "生成中"
                : NativeSymbols.text(activity, R.drawable.ic_document_download, "导出", 18, false));
        holder.download.setTextColor(activity.featureContext().accentColor());
        // The button is disabled and dimmed to 45% when there is nothing to export or an export is
        // running.
        holder.download.setEnabled(canDownload && !exporting);
        holder.download.setAlpha(canDownload && !exporting ? 1.0f : 0.45f);
        holder.download.setContentDescription(exporting ? "正在生成导出文件" : "导出当前列表");
        holder.download.setOnClickListener(view -> {
            // State is rechecked at tap time, and no second sheet opens while one is showing, so a
            // double tap opens only one.
            if (exporting || !canDownload || sheet != null && sheet.isShowing()) return;
            // Captures the tab at tap time, so the download callback reports the mode the sheet
            // was opened for even if the tab changes later.
            int currentMode = mode;
            // The count is the sentence count in mode 1 and the word count for any other mode.
            sheet = new VocabularyExportSheet(
                    activity,
                    currentMode,
                    currentMode == 1 ? sentenceCount : wordCount,
                    template,
                    value -> template = value,
                    exportType -> listener.download(currentMode, exportType)
            );
            sheet.show();
        });
    }

    private void bindTab(TextView view, String label, boolean selected) {
        view.setText(label);
        NativeFeatureContext context = activity.featureContext();
        view.setTextColor(selected ? context.accentColor() : context.secondaryTextColor());
        view.setSelected(selected);
        view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        int paintFlags = view.getPaintFlags();
        // Removes only the underline bit and keeps the view's other paint flags.
        view.setPaintFlags(paintFlags & ~Paint.UNDERLINE_TEXT_FLAG);
        // A selected tab gets an extra suffix in its accessibility description.
        view.setContentDescription(label + (selected ? "，已选择" : ""));
    }

    private TextView action() {
        TextView view = new TextView(activity);
        view.setTextSize(13);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        // Makes tabs and the button reachable by focus navigation.
        view.setFocusable(true);
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView words;
        final TextView sentences;
        final TextView download;
        Holder(View itemView, TextView words, TextView sentences, TextView download) {
            super(itemView);
            this.words = words;
            this.sentences = sentences;
            this.download = download;
        }
    }
}
