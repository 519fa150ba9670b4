/*
 * Shows a bottom-sheet dialog where the user records themselves reading one subtitle segment,
 * uploads the take for scoring and reviews the returned scores. A four-value state drives the
 * primary button: READY or RESULT starts a recording, RECORDING stops it and uploads, and
 * EVALUATING ignores taps until the upload callback arrives. Every state change goes through
 * render, which rebuilds the score summary, the clickable sentence and the word analysis from the
 * state, the last result and the selected word. The recorder and the playback player live in
 * fields and are released when the dialog is dismissed. Callers construct the sheet, then call
 * show(); the listener hears about successful saves and every reported error.
 */
package com.braletor.android.letstube.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.nativecore.NativeSymbols;

import java.io.File;
import java.util.Locale;

final class NativeFollowPracticeSheet {
    /**
     * onSaved fires only after an upload succeeds. onError receives the text from message(), so an
     * exception without a message still yields readable text.
     */
    interface Listener {
        void onSaved();
        void onError(String message);
    }

    /**
     * RESULT is reached after an upload callback, whether it succeeded or failed, so result may
     * still be null in RESULT.
     */
    private enum State { READY, RECORDING, EVALUATING, RESULT }

    private final Context context;
    private final Dialog dialog;
    private final PlayerModels.Subtitle segment;
    private final PlayerApiClient api;
    private final int accent;
    private final Listener listener;
    private final LinearLayout summary;
    private final TextView quote;
    private final Button recordingPlayback;
    private final TextView status;
    private final LinearLayout analysis;
    private final Button primary;
    private final Button retry;

    /**
     * Non-null only between a successful prepare/start in startRecording and the next
     * releaseRecorder call.
     */
    private MediaRecorder recorder;
    private MediaPlayer recordingPlayer;
    /**
     * Latest take that actually started; the retry button and playback both read it.
     */
    private File file;
    /**
     * Null until an upload succeeds, and cleared again whenever a new take starts.
     */
    private PlayerModels.Recording result;
    /**
     * Holds a normalized key (see normalize), not the raw token, so it can be compared directly
     * with keys built from the sentence.
     */
    private String selectedWord;
    private State state = State.READY;

    /**
     * The persistent views are built first because createDialog ends with render(null), which
     * reads all of them; dialog must therefore be assigned last.
     */
    NativeFollowPracticeSheet(Context context, PlayerModels.Subtitle segment,
            PlayerApiClient api, int accent, Listener listener) {
        this.context = context;
        this.segment = segment;
        this.api = api;
        this.accent = accent;
        this.listener = listener;
        summary = row(context);
        quote = text(context, "", 24, Color.rgb(20, 25, 38));
        recordingPlayback = button(context,
                NativeSymbols.text(context, R.drawable.ic_play_filled, "播放我的录音"), soft(accent, 0.14f), accent);
        status = text(context, "", 15, Color.rgb(103, 112, 128));
        analysis = column(context);
        primary = button(context, "开始录音", Color.rgb(255, 61, 96), Color.WHITE);
        retry = button(context, "重新评测", Color.WHITE, accent);
        // Replaces the filled background from button() with white plus a 1dp accent outline at 42%
        // opacity.
        retry.setBackground(stroke(Color.WHITE, soft(accent, 0.42f), 12, 1));
        dialog = createDialog();
    }

    void show() { dialog.show(); }

    /**
     * Stacks the handle, header, a scrolling content area and a fixed action row; only the middle
     * part scrolls.
     */
    private Dialog createDialog() {
        Dialog target = new Dialog(context);
        LinearLayout root = column(context);
        root.setPadding(dp(20), dp(12), dp(20), dp(12));
        root.setBackground(round(Color.WHITE, 26));
        TextView handle = new TextView(context);
        handle.setBackground(round(Color.rgb(207, 212, 222), 3));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(42), dp(5));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = dp(12);
        root.addView(handle, handleLp);
        root.addView(header());

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        LinearLayout content = column(context);
        content.setPadding(0, dp(14), 0, dp(8));
        summary.setPadding(dp(10), dp(10), dp(10), dp(10));
        summary.setGravity(Gravity.CENTER_VERTICAL);
        summary.setBackground(round(Color.rgb(247, 248, 252), 12));
        content.addView(summary, match(dp(96)));

        quote.setPadding(dp(18), dp(18), dp(18), dp(18));
        quote.setLineSpacing(0f, 1.12f);
        quote.setBackground(round(Color.rgb(247, 248, 252), 12));
        quote.setMovementMethod(LinkMovementMethod.getInstance());
        quote.setHighlightColor(Color.TRANSPARENT);
        content.addView(quote, margins(0, 16, 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT));

        recordingPlayback.setVisibility(View.GONE);
        recordingPlayback.setOnClickListener(v -> toggleRecordedPlayback());
        content.addView(recordingPlayback, margins(0, 12, 0, 0, 48));

        status.setPadding(dp(4), dp(12), dp(4), dp(6));
        content.addView(status);

        analysis.setPadding(dp(16), dp(16), dp(16), dp(16));
        analysis.setBackground(round(Color.rgb(247, 248, 252), 12));
        content.addView(analysis, margins(0, 8, 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take whatever height is left between the
        // header and the action row, so the buttons stay pinned at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));

        LinearLayout actions = row(context);
        actions.setPadding(0, dp(10), 0, 0);
        actions.setGravity(Gravity.CENTER);
        actions.addView(primary, weight(1, dp(54)));
        actions.addView(retry, marginsWeight(12, 0, 0, 0, 1, 54));
        primary.setOnClickListener(v -> onPrimary());
        retry.setOnClickListener(v -> upload());
        root.addView(actions);

        target.setContentView(root);
        // Window sizing is applied on show. The sheet spans full width and 90% of screen height,
        // so a 2000px-high display gives 1800px; the transparent window background lets the
        // rounded root corners show.
        target.setOnShowListener(d -> {
            Window window = target.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.9f));
                window.setGravity(Gravity.BOTTOM);
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        });
        // Dismissing while recording releases the recorder without stopping it, so that take is
        // never uploaded.
        target.setOnDismissListener(d -> {
            releaseRecorder();
            releaseRecordingPlayback();
        });
        // Fills the views for the initial READY state before the dialog is first shown.
        render(null);
        return target;
    }

    /**
     * The 88dp blank view on the left matches the 44dp badge plus the 44dp close button on the
     * right, which keeps the title centred.
     */
    private View header() {
        LinearLayout bar = row(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(context, "跟读练习", 24, Color.rgb(18, 25, 38));
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        // The segment index is zero-based, so index 0 is shown as 1.
        TextView badge = text(context, String.valueOf(segment.index + 1), 16, Color.rgb(100, 108, 125));
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(stroke(Color.WHITE, accent, 22, 1));
        Button close = new Button(context);
        close.setText(NativeSymbols.text(context, R.drawable.ic_close, ""));
        close.setTextSize(31);
        close.setTextColor(Color.rgb(18, 25, 38));
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setMinWidth(0);
        close.setMinimumWidth(0);
        close.setMinHeight(0);
        close.setMinimumHeight(0);
        close.setPadding(0, 0, 0, 0);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭跟读练习");
        close.setOnClickListener(v -> dialog.dismiss());
        bar.addView(new View(context), new LinearLayout.LayoutParams(dp(88), dp(48)));
        bar.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        bar.addView(badge, new LinearLayout.LayoutParams(dp(44), dp(44)));
        bar.addView(close, new LinearLayout.LayoutParams(dp(44), dp(48)));
        return bar;
    }

    /**
     * EVALUATING deliberately falls through both branches, so taps while an upload is pending do
     * nothing.
     */
    private void onPrimary() {
        if (state == State.RECORDING) stopAndUpload();
        else if (state != State.EVALUATING) startRecording();
    }

    /**
     * Each take gets a new timestamped file in the cache directory, recorded as 16 kHz mono AAC in
     * an MPEG-4 container. MediaRecorder requires this call order: source, then format, encoder,
     * output, prepare and finally start.
     */
    private void startRecording() {
        try {
            File next = new File(context.getCacheDir(), "letstube-follow-" + System.currentTimeMillis() + ".m4a");
            // On API 31 and above, the recorder is created with the context-taking constructor.
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) : new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(next.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The earlier take stays the file to retry and play until this one has started.
            file = next;
            // Any playback of the earlier take is stopped, and the old selection and result are
            // dropped so the summary falls back to "--".
            releaseRecordingPlayback();
            selectedWord = null;
            result = null;
            state = State.RECORDING;
            render(null);
        } catch (Exception error) {
            releaseRecorder();
            status.setText(message(error));
            listener.onError(message(error));
        }
    }

    /**
     * The recorder is released after stopping in both paths, so a later startRecording always
     * builds a new one.
     */
    private void stopAndUpload() {
        try {
            if (recorder != null) recorder.stop();
        } catch (Exception error) {
            // A recording stopped before it held any audio is not finalized, so nothing is
            // uploaded and a new one can start.
            releaseRecorder();
            state = State.READY;
            render(null);
            status.setText(message(error));
            listener.onError(message(error));
            return;
        }
        releaseRecorder();
        upload();
    }

    /**
     * Called both after stopping and from the retry button; retry re-sends the same file without
     * recording again. It does nothing if no take exists or the file has been deleted.
     */
    private void upload() {
        if (file == null || !file.exists()) return;
        state = State.EVALUATING;
        render(null);
        api.uploadRecording(file, segment, new PlayerApiClient.Callback<PlayerModels.Recording>() {
            @Override public void onSuccess(PlayerModels.Recording value) {
                result = value;
                // After a new result, the selection resets to the first word of the sentence
                // rather than keeping the old pick.
                selectedWord = firstSentenceWord();
                state = State.RESULT;
                // The listener is told before the sheet re-renders with the new scores.
                listener.onSaved();
                render(selectedWord);
            }

            @Override public void onError(Exception error) {
                state = State.RESULT;
                render(null);
                // render sets the default status text for RESULT, so the error message must be
                // written after it or it would be overwritten.
                status.setText(message(error));
                listener.onError(message(error));
            }
        });
    }

    /**
     * A non-null word replaces the selection and null keeps it. In RESULT an empty selection falls
     * back to the first word, so the analysis always has a target when a sentence word exists.
     */
    private void render(String activeWord) {
        if (activeWord != null) selectedWord = activeWord;
        if (state == State.RESULT && selectedWord == null) selectedWord = firstSentenceWord();
        renderSummary();
        renderQuote(selectedWord);
        renderAnalysis(selectedWord);
        // Visibility is set before updateRecordedPlayback, which only relabels the button while it
        // is visible.
        recordingPlayback.setVisibility(state == State.RESULT && file != null ? View.VISIBLE : View.GONE);
        updateRecordedPlayback(recordingPlayer != null && recordingPlayer.isPlaying());
        switch (state) {
            case READY:
                status.setText("点击开始录音后，系统将使用麦克风录制本句跟读并生成发音评测。");
                primary.setText(NativeSymbols.text(context, R.drawable.ic_mic_filled, "开始录音"));
                primary.setEnabled(true);
                setRetryEnabled(false);
                break;
            case RECORDING:
                status.setText("正在录音…再次点击即可结束并提交评测。");
                primary.setText(NativeSymbols.text(context, R.drawable.ic_stop_filled, "结束录音"));
                primary.setEnabled(true);
                setRetryEnabled(false);
                break;
            case EVALUATING:
                status.setText("正在上传录音并生成评测结果…");
                primary.setText("评测中");
                primary.setEnabled(false);
                setRetryEnabled(false);
                break;
            case RESULT:
                // The server's evaluationText replaces the default hint whenever it is non-empty.
                status.setText(result == null || result.evaluationText.isEmpty()
                        ? "评测完成。点击句中的单词可查看该词发音情况。"
                        : result.evaluationText);
                primary.setText(NativeSymbols.text(context, R.drawable.ic_mic_filled, "重新录音"));
                primary.setEnabled(true);
                // Retry needs a take on disk; upload itself also returns early if the file is
                // gone.
                setRetryEnabled(file != null);
                break;
        }
    }

    /**
     * Without a result, the total is NaN, so tone gives gray and the borders use lower opacity.
     * With a score of 72, the summary, quote and analysis borders all turn orange at 72% opacity.
     * The child views are rebuilt from scratch on every call.
     */
    private void renderSummary() {
        summary.removeAllViews();
        double total = result == null ? Double.NaN : result.score;
        int scoreColor = tone(total);
        summary.setBackground(stroke(Color.rgb(247, 248, 252), soft(scoreColor, Double.isNaN(total) ? 0.36f : 0.72f), 12, 1));
        quote.setBackground(stroke(Color.rgb(247, 248, 252), soft(scoreColor, Double.isNaN(total) ? 0.28f : 0.72f), 12, 1));
        analysis.setBackground(stroke(Color.rgb(247, 248, 252), soft(scoreColor, Double.isNaN(total) ? 0.36f : 0.72f), 12, 1));

        // number(NaN) yields "--", so the empty summary reads as "--" over the label.
        TextView score = text(context, number(total) + "\n总分", 21, Double.isNaN(total) ? Color.GRAY : scoreColor);
        score.setTypeface(null, Typeface.BOLD);
        score.setGravity(Gravity.CENTER);
        score.setBackground(stroke(Color.WHITE, soft(scoreColor, 0.68f), 36, 4));
        summary.addView(score, new LinearLayout.LayoutParams(dp(72), dp(72)));

        LinearLayout metrics = row(context);
        metrics.setGravity(Gravity.CENTER_VERTICAL);
        metrics.addView(metric("发音", result == null ? Double.NaN : result.pronunciationScore),
                new LinearLayout.LayoutParams(0, dp(62), 1));
        metrics.addView(metric("流畅", result == null ? Double.NaN : result.fluencyScore),
                new LinearLayout.LayoutParams(0, dp(62), 1));
        metrics.addView(metric("完整", result == null ? Double.NaN : result.completenessScore),
                new LinearLayout.LayoutParams(0, dp(62), 1));
        metrics.addView(metric("语速", result == null ? Double.NaN : result.speedWpm),
                new LinearLayout.LayoutParams(0, dp(62), 1));
        summary.addView(metrics, new LinearLayout.LayoutParams(0, dp(72), 1));
    }

    /**
     * The speed metric is an integer words-per-minute value on two lines, and the others are
     * integer percentages. The cast truncates, so 87.6 shows as "87%" here but as 88 in number().
     * Speed is coloured with the same 60/85 thresholds as the scores.
     */
    private View metric(String label, double value) {
        LinearLayout box = column(context);
        box.setGravity(Gravity.CENTER);
        String raw = Double.isNaN(value) ? "--"
                : label.equals("语速")
                ? (int) value + "\n词/分" : (int) value + "%";
        TextView number = text(context, raw, label.equals("语速") ? 15 : 17,
                Double.isNaN(value) ? Color.GRAY : tone(value));
        number.setTypeface(null, Typeface.BOLD);
        number.setGravity(Gravity.CENTER);
        // Fixing two lines keeps the two-line speed cell and the one-line percentage cells the
        // same height.
        number.setLines(2);
        box.addView(number, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
        TextView name = text(context, label, 12, Color.GRAY);
        name.setGravity(Gravity.CENTER);
        box.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(18)));
        return box;
    }

    /**
     * The sentence is split on single spaces and rebuilt with single spaces, so each span covers
     * exactly one token. Tokens whose normalized form matches a word score become clickable spans
     * coloured by that score; tapping one re-renders with its key. Unscored tokens are plain dark
     * text, and before any result every token is unscored.
     */
    private void renderQuote(String activeWord) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        String[] tokens = segment.textEn.split(" ");
        for (int index = 0; index < tokens.length; index++) {
            String token = tokens[index];
            String key = normalize(token);
            int start = spannable.length();
            spannable.append(token);
            final PlayerModels.RecordingWordScore score = wordScore(key);
            int textColor = score == null ? Color.rgb(18, 25, 38) : tone(scoreValue(score));
            // activeWord is already normalized, so "Hello," matches a selection of "hello".
            final boolean active = key.equals(activeWord);
            if (score != null) {
                spannable.setSpan(new ClickableSpan() {
                    @Override public void onClick(View widget) { render(key); }
                    @Override public void updateDrawState(TextPaint ds) {
                        ds.setColor(textColor);
                        // Only the selected word is underlined; the spans are recreated on each
                        // render, so the underline moves with the selection.
                        ds.setUnderlineText(active);
                    }
                }, start, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannable.setSpan(new ForegroundColorSpan(textColor), start, spannable.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (index < tokens.length - 1) spannable.append(" ");
        }
        quote.setText(spannable);
    }

    /**
     * There are three outcomes: a hint when there are no word scores, a notice when the target
     * word has no score, or a heading with feedback and a row of cells.
     */
    private void renderAnalysis(String word) {
        analysis.removeAllViews();
        TextView title = text(context, "单词发音分析", 19, Color.rgb(18, 25, 38));
        title.setTypeface(null, Typeface.BOLD);
        analysis.addView(title);
        if (result == null || result.wordScores.isEmpty()) {
            analysis.addView(text(context, "完成录音后，可点击句中已评测的单词查看发音情况。",
                    15, Color.GRAY), margins(0, 10, 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        // target is null only when no sentence token normalizes to a non-empty key.
        String target = word == null ? firstSentenceWord() : word;
        PlayerModels.RecordingWordScore score = wordScore(target);
        if (score == null) {
            analysis.addView(text(context, (target == null ? "该单词" : target) + " 暂无可用的单词级评分。",
                    16, Color.GRAY), margins(0, 10, 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        double value = scoreValue(score);
        TextView heading = text(context, score.word + "   " + number(value) + " 分",
                24, tone(value));
        heading.setTypeface(null, Typeface.BOLD);
        analysis.addView(heading, margins(0, 10, 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An empty phoneme string means only the word-level score is available.
        String description = score.phoneme.isEmpty()
                ? feedback(value) + "。当前评测服务未返回更细的音素拆分。"
                : "音素 " + score.phoneme + " · " + feedback(value);
        analysis.addView(text(context, description, 15, Color.GRAY),
                margins(0, 6, 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT));

        HorizontalScrollView phonemeScroll = new HorizontalScrollView(context);
        phonemeScroll.setHorizontalScrollBarEnabled(false);
        phonemeScroll.setFillViewport(true);
        LinearLayout phonemeCells = row(context);
        phonemeCells.setGravity(Gravity.CENTER_VERTICAL);
        phonemeCells.setPadding(0, dp(8), dp(4), 0);
        // Without phonemes, the word is shown letter by letter.
        String[] phones = score.phoneme.isEmpty() ? score.word.split("") : score.phoneme.split(" ");
        for (int index = 0; index < phones.length; index++) {
            // Every cell repeats the word's overall value; no per-phoneme score is read.
            TextView cell = text(context, phones[index] + "\n" + number(value), 14, tone(value));
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(5), dp(6), dp(5), dp(6));
            cell.setLines(2);
            cell.setBackground(stroke(Color.WHITE, Color.rgb(222, 226, 234), 12, 1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(60));
            // Only cells after the first get a 6dp gap on the left.
            lp.setMargins(index == 0 ? 0 : dp(6), 0, 0, 0);
            phonemeCells.addView(cell, lp);
        }
        phonemeScroll.addView(phonemeCells, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        analysis.addView(phonemeScroll, margins(0, 4, 0, 0, 68));
    }

    /**
     * A tap while playing stops and releases the player. Otherwise it builds a new player for the
     * current file and prepares it synchronously. Failures only update the status line; the
     * listener is not notified.
     */
    private void toggleRecordedPlayback() {
        if (recordingPlayer != null && recordingPlayer.isPlaying()) {
            releaseRecordingPlayback();
            updateRecordedPlayback(false);
            return;
        }
        if (file == null || !file.exists()) return;
        try {
            releaseRecordingPlayback();
            recordingPlayer = new MediaPlayer();
            recordingPlayer.setDataSource(file.getAbsolutePath());
            // On completion the player releases itself and the label returns to "play".
            recordingPlayer.setOnCompletionListener(player -> {
                releaseRecordingPlayback();
                updateRecordedPlayback(false);
            });
            recordingPlayer.prepare();
            recordingPlayer.start();
            updateRecordedPlayback(true);
        } catch (Exception error) {
            releaseRecordingPlayback();
            status.setText("无法播放本次录音：" + message(error));
        }
    }

    /**
     * The label changes only while the button is visible; render calls this on every pass, so the
     * label is correct whenever the button reappears.
     */
    private void updateRecordedPlayback(boolean playing) {
        if (recordingPlayback.getVisibility() == View.VISIBLE) {
            recordingPlayback.setText(NativeSymbols.text(context,
                    playing ? R.drawable.ic_stop_filled : R.drawable.ic_play_filled,
                    playing ? "停止播放" : "播放我的录音"));
        }
    }

    /**
     * A disabled retry button is also dimmed to 42% opacity.
     */
    private void setRetryEnabled(boolean enabled) {
        retry.setEnabled(enabled);
        retry.setAlpha(enabled ? 1f : 0.42f);
    }

    private void releaseRecordingPlayback() {
        if (recordingPlayer == null) return;
        // stop can throw if the player is not in a started or paused state; the error is ignored
        // so release still runs.
        try { recordingPlayer.stop(); } catch (Exception ignored) {}
        recordingPlayer.release();
        recordingPlayer = null;
    }

    /**
     * Linear scan comparing normalized server words with the key; when a word repeats, the first
     * score wins. It returns null before any result or for a null key.
     */
    private PlayerModels.RecordingWordScore wordScore(String key) {
        if (result == null || key == null) return null;
        for (PlayerModels.RecordingWordScore score : result.wordScores) {
            if (normalize(score.word).equals(key)) return score;
        }
        return null;
    }

    /**
     * Splits on runs of whitespace and skips tokens that normalize to nothing, such as "—" or
     * "123"; it returns null if every token does.
     */
    private String firstSentenceWord() {
        for (String token : segment.textEn.split("\\s+")) {
            String key = normalize(token);
            if (!key.isEmpty()) return key;
        }
        return null;
    }

    /**
     * Accuracy is preferred; the general score is used only when accuracy is NaN.
     */
    private double scoreValue(PlayerModels.RecordingWordScore score) {
        return Double.isNaN(score.accuracy) ? score.score : score.accuracy;
    }

    private String normalize(String value) {
        // Lowercases with a fixed locale and keeps only a–z, apostrophes and hyphens, so "Don't!"
        // becomes "don't" and "well-known," becomes "well-known".
        return value == null ? "" : value.toLowerCase(Locale.US).replaceAll("[^a-z'-]", "");
    }

    private String number(double value) {
        // Math.round rounds halves up, so 84.5 becomes "85".
        return Double.isNaN(value) ? "--" : String.valueOf((int) Math.round(value));
    }

    /**
     * The bands are below 60, then 60 up to but not including 85, then 85 and above; so 84.9 is
     * orange and 85 is green.
     */
    private int tone(double value) {
        if (Double.isNaN(value)) return Color.GRAY;
        if (value < 60) return Color.rgb(235, 58, 68);
        if (value < 85) return Color.rgb(230, 151, 15);
        return Color.rgb(41, 176, 97);
    }

    private int soft(int color, float alpha) {
        // A fraction is scaled to 0–255, so 0.42 becomes alpha 107.
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Uses the same thresholds as tone, so the feedback text always agrees with the colour.
     */
    private String feedback(double value) {
        if (Double.isNaN(value)) return "暂无评分";
        if (value < 60) return "需要提升";
        if (value < 85) return "发音一般";
        return "发音很好";
    }

    /**
     * The recorder is released without calling stop, which also covers one that failed during
     * setup in startRecording.
     */
    private void releaseRecorder() {
        if (recorder == null) return;
        try { recorder.release(); } catch (Exception ignored) {}
        recorder = null;
    }

    /**
     * Falls back to a generic recording-failed message when the exception has none.
     */
    private String message(Exception error) {
        return error.getMessage() == null ? "录音失败，请稍后重试" : error.getMessage();
    }

    private LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private TextView text(Context context, CharSequence value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(0f, 1.12f);
        return view;
    }

    /**
     * Zeroing the minimum sizes lets the layout params alone decide the button size.
     */
    private Button button(Context context, CharSequence text, int background, int textColor) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(17);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(textColor);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setGravity(Gravity.CENTER);
        button.setBackground(round(background, 12));
        return button;
    }

    private LinearLayout.LayoutParams match(int height) { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height); }
    private LinearLayout.LayoutParams weight(float value, int height) { return new LinearLayout.LayoutParams(0, height, value); }
    /**
     * Heights are in dp; any negative value means wrap content, so passing WRAP_CONTENT (-2) works
     * through the same check.
     */
    private LinearLayout.LayoutParams margins(int left, int top, int right, int bottom, int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, height < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(height));
        lp.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return lp;
    }
    /**
     * Zero width plus a weight makes the view share the row's width; the margins are in dp.
     */
    private LinearLayout.LayoutParams marginsWeight(int left, int top, int right, int bottom,
            float value, int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, height < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(height), value);
        lp.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return lp;
    }
    private GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    private GradientDrawable stroke(int color, int strokeColor, int radius, int width) {
        GradientDrawable drawable = round(color, radius);
        drawable.setStroke(dp(width), strokeColor);
        return drawable;
    }
    private int dp(int value) {
        // Rounds dp to pixels with the screen density; at density 2.75, 12dp becomes 33px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
