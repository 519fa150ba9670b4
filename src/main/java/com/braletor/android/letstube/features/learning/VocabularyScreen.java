package com.braletor.android.letstube.features.learning;

import android.app.DownloadManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.features.NativeAdaptiveGrid;
import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.features.NativeFeatureScreen;
import com.braletor.android.letstube.nativecore.NativeApiClient;
import com.braletor.android.letstube.nativecore.NativeFeatureContext;
import com.braletor.android.letstube.nativecore.NativeSavedPagination;
import com.braletor.android.letstube.nativecore.NativeSymbols;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The vocabulary book ("/vocabulary"): the saved words (mode 0) or sentences (mode 1) with their
 * counts and export in the header, each entry with its phonetics and a tap to hear it in US or UK
 * English. Opened as "/vocabulary/memory" it also offers starting a memory practice.
 */
public final class VocabularyScreen implements NativeFeatureScreen {
    private final NativeFeatureActivity activity;
    private final VocabularyModeHeaderAdapter headerAdapter;
    private final EntryAdapter entryAdapter = new EntryAdapter();
    private final NativeSavedPagination pagination;
    private final VocabularySpeechPlayer speech;
    private final List<JSONObject> entries = new ArrayList<>();
    private final boolean memory;
    private int mode;
    private int wordTotal;
    private int sentenceTotal;
    // The entry and accent ("id:us" or "id:uk") being spoken, or "".
    private String speaking = "";
    private boolean starting;
    private boolean destroyed;

    public VocabularyScreen(NativeFeatureActivity activity) {
        this.activity = activity;
        memory = "memory".equals(activity.featureContext().resourceId);
        activity.setScreenTitle(memory ? activity.text("记忆练习", "Memory practice") : activity.text("生词本", "Vocabulary"));
        speech = new VocabularySpeechPlayer(activity);
        headerAdapter = new VocabularyModeHeaderAdapter(activity, new VocabularyModeHeaderAdapter.Listener() {
            public void select(int next) { selectMode(next); }
            public void download(int exportMode, String template) { export(exportMode, template); }
        });
        activity.list().setLayoutManager(new LinearLayoutManager(activity));
        pagination = new NativeSavedPagination(activity,
                offset -> "/vocabulary/page?mode=" + (mode == 1 ? "sentence" : "word") + "&offset=" + offset + "&limit=20",
                (items, reset, page) -> {
                    if (reset) entries.clear();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) entries.add(item);
                    }
                    JSONObject counts = page.optJSONObject("counts");
                    wordTotal = counts == null ? 0 : counts.optInt("words");
                    sentenceTotal = counts == null ? 0 : counts.optInt("sentences");
                    applyData();
                });
        ConcatAdapter adapter = new ConcatAdapter();
        if (memory) adapter.addAdapter(new PracticeAdapter());
        adapter.addAdapter(headerAdapter);
        adapter.addAdapter(entryAdapter);
        adapter.addAdapter(pagination.footer);
        activity.list().setAdapter(adapter);
        activity.list().setItemAnimator(null);
        NativeAdaptiveGrid.centerList(activity.list(), activity, NativeAdaptiveGrid.LEARNING_MAX_WIDTH_DP, 12, 12, 24);
    }

    @Override public void start() { pagination.load(true); }

    private void selectMode(int next) {
        if (mode == next) return;
        mode = next;
        speech.stop();
        entries.clear();
        applyData();
        pagination.load(true);
    }

    private void applyData() {
        headerAdapter.setMode(mode);
        headerAdapter.setCounts(wordTotal, sentenceTotal);
        headerAdapter.setCanDownload((mode == 1 ? sentenceTotal : wordTotal) > 0);
        entryAdapter.notifyDataSetChanged();
    }

    /**
     * The server builds the file for the mode and template; the system download then fetches it.
     * The header shows "生成中" until the file is built.
     */
    private void export(int exportMode, String template) {
        if (headerAdapter.isExporting()) return;
        headerAdapter.setExporting(true);
        JSONObject body = new JSONObject();
        try {
            body.put("mode", exportMode == 1 ? "sentence" : "word");
            body.put("template", template);
        } catch (Exception ignored) {
        }
        activity.api().postObject("/vocabulary/exports", body, new NativeApiClient.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject file) {
                if (destroyed) return;
                headerAdapter.setExporting(false);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(activity.api().resolveUrl(file.optString("url"))));
                String authorization = activity.api().authorizationHeader();
                if (!authorization.isEmpty()) request.addRequestHeader("Authorization", authorization);
                request.setTitle(file.optString("fileName"));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.optString("fileName"));
                activity.getSystemService(DownloadManager.class).enqueue(request);
                headerAdapter.completeExport();
                Toast.makeText(activity, activity.text("已开始下载 ", "Downloading ") + file.optString("fileName"), Toast.LENGTH_SHORT).show();
            }

            @Override public void onError(Exception error) {
                if (destroyed) return;
                headerAdapter.setExporting(false);
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates a practice session and opens it; the body names no length or training mode, so the
     * server takes the account's saved preferences.
     */
    private void startPractice(PracticeHolder holder) {
        if (starting) return;
        starting = true;
        holder.start.setEnabled(false);
        JSONObject body = new JSONObject();
        try {
            body.put("limit", 10).put("interactionVersion", 3);
        } catch (Exception ignored) {
        }
        activity.api().postObject("/vocabulary-learning/sessions", body, new NativeApiClient.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject session) {
                if (destroyed) return;
                starting = false;
                holder.start.setEnabled(true);
                activity.navigate("/vocabulary/memory/session/" + Uri.encode(session.optString("id")));
            }

            @Override public void onError(Exception error) {
                if (destroyed) return;
                starting = false;
                holder.start.setEnabled(true);
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void speak(JSONObject entry, boolean british) {
        String key = entry.optString("id") + (british ? ":uk" : ":us");
        if (key.equals(speaking)) {
            speech.stop();
            return;
        }
        speech.play(mode == 1 ? entry.optString("textEn") : entry.optString("text"), british, playing -> {
            speaking = playing ? key : "";
            entryAdapter.notifyDataSetChanged();
        });
    }

    @Override public void destroy() {
        destroyed = true;
        pagination.destroy();
        headerAdapter.dispose();
        speech.destroy();
    }

    private TextView text(int size, boolean strong, int color) {
        TextView view = new TextView(activity);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, activity.dp(2), 0, activity.dp(2));
        if (strong) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    private static final class EntryHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView phonetic;
        final TextView meaning;
        final TextView us;
        final TextView uk;
        EntryHolder(View view, TextView title, TextView phonetic, TextView meaning, TextView us, TextView uk) {
            super(view);
            this.title = title;
            this.phonetic = phonetic;
            this.meaning = meaning;
            this.us = us;
            this.uk = uk;
        }
    }

    private final class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
        @Override public EntryHolder onCreateViewHolder(ViewGroup parent, int type) {
            NativeFeatureContext context = activity.featureContext();
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
            card.setBackground(activity.cardBackground());
            TextView title = text(18, true, context.primaryTextColor());
            TextView phonetic = text(13, false, context.secondaryTextColor());
            TextView meaning = text(14, false, context.primaryTextColor());
            card.addView(title);
            card.addView(phonetic);
            card.addView(meaning);
            LinearLayout voices = new LinearLayout(activity);
            voices.setGravity(Gravity.CENTER_VERTICAL);
            TextView us = text(13, false, context.accentColor());
            TextView uk = text(13, false, context.accentColor());
            us.setMinHeight(activity.dp(40));
            uk.setMinHeight(activity.dp(40));
            us.setGravity(Gravity.CENTER_VERTICAL);
            uk.setGravity(Gravity.CENTER_VERTICAL);
            voices.addView(us, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            gap.leftMargin = activity.dp(20);
            voices.addView(uk, gap);
            card.addView(voices);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = activity.dp(8);
            card.setLayoutParams(params);
            return new EntryHolder(card, title, phonetic, meaning, us, uk);
        }

        @Override public void onBindViewHolder(EntryHolder holder, int position) {
            JSONObject entry = entries.get(position);
            if (mode == 1) {
                holder.title.setText(entry.optString("textEn"));
                holder.phonetic.setVisibility(View.GONE);
                holder.meaning.setText(entry.optString("textZh"));
            } else {
                holder.title.setText(entry.optString("text"));
                String us = VocabularyPhoneticFormatter.primary(entry.optString("usPhonetic"));
                String uk = VocabularyPhoneticFormatter.primary(entry.optString("ukPhonetic"));
                holder.phonetic.setText(("美 " + us + "   英 " + uk).trim());
                holder.phonetic.setVisibility(us.isEmpty() && uk.isEmpty() ? View.GONE : View.VISIBLE);
                holder.meaning.setText(entry.optString("meaningZh"));
            }
            holder.meaning.setVisibility(holder.meaning.getText().length() == 0 ? View.GONE : View.VISIBLE);
            bindVoice(holder.us, entry, false, "美音");
            bindVoice(holder.uk, entry, true, "英音");
        }

        private void bindVoice(TextView view, JSONObject entry, boolean british, String label) {
            boolean playing = (entry.optString("id") + (british ? ":uk" : ":us")).equals(speaking);
            view.setText(NativeSymbols.text(activity, playing ? R.drawable.ic_pause_filled : R.drawable.ic_play_filled, label, 16, false));
            view.setContentDescription((playing ? "停止播放" : "播放") + label);
            view.setOnClickListener(v -> speak(entry, british));
        }

        @Override public int getItemCount() { return entries.size(); }
    }

    private static final class PracticeHolder extends RecyclerView.ViewHolder {
        final Button start;
        PracticeHolder(View view, Button start) {
            super(view);
            this.start = start;
        }
    }

    private final class PracticeAdapter extends RecyclerView.Adapter<PracticeHolder> {
        @Override public PracticeHolder onCreateViewHolder(ViewGroup parent, int type) {
            NativeFeatureContext context = activity.featureContext();
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
            card.setBackground(activity.cardBackground());
            TextView title = text(18, true, context.primaryTextColor());
            title.setText(activity.text("用生词本练习记忆", "Practise your saved words"));
            TextView hint = text(13, false, context.secondaryTextColor());
            hint.setText(activity.text("语境听辨与拼写回忆，每轮最多 10 个单词", "Recognition and spelling, up to 10 words a round"));
            Button start = new Button(activity);
            start.setAllCaps(false);
            start.setText(activity.text("开始练习", "Start practice"));
            start.setTextColor(Color.WHITE);
            start.setBackground(roundedAccent(context));
            card.addView(title);
            card.addView(hint);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48));
            params.topMargin = activity.dp(8);
            card.addView(start, params);
            RecyclerView.LayoutParams outer = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            outer.bottomMargin = activity.dp(8);
            card.setLayoutParams(outer);
            PracticeHolder holder = new PracticeHolder(card, start);
            start.setOnClickListener(v -> startPractice(holder));
            return holder;
        }

        @Override public void onBindViewHolder(PracticeHolder holder, int position) {
            holder.start.setEnabled(!starting);
        }

        @Override public int getItemCount() { return 1; }
    }

    private GradientDrawable roundedAccent(NativeFeatureContext context) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(context.accentColor());
        background.setCornerRadius(activity.dp(12));
        return background;
    }
}
