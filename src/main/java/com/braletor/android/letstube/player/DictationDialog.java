/*
 * Shows the dictation state of one subtitle sentence as a bottom sheet: a position counter, an
 * editable draft, and previous, play and next buttons that only forward to the listener. The
 * listener answers by calling update with the new sentence and its stored draft, and setPlaying as
 * playback starts and stops. The subtitle field is swapped by update and read whenever the text
 * changes, so each edit is reported under whichever sentence is shown at that moment. The filling
 * flag keeps a draft loaded by update from being echoed back as a new edit.
 */
package com.braletor.android.letstube.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Dictation of one sentence at a time: the sentence counter, an input for what was heard, play,
 * previous and next. The player keeps the drafts; every edit is reported through onDraft under the
 * sentence's id. Any way of closing reports onClosed.
 */
final class DictationDialog extends Dialog {
    interface Listener {
        void onDraft(String subtitleId, String value);
        void onPlay();
        void onPrevious();
        void onNext();
        void onClosed();
    }

    /**
     * Total number of sentences; it drives the counter and the next-button state computed in the
     * constructor.
     */
    private final int count;
    private final int accent;
    /**
     * Fill for the secondary buttons and the input; setPlaying also gives it to the play button
     * while playing.
     */
    private final int surface;
    private final Listener listener;
    private final TextView counter;
    private final EditText input;
    private final Button previous;
    private final Button play;
    private final Button next;
    /**
     * The sentence now shown; replaced on every update.
     */
    private PlayerModels.Subtitle subtitle;
    /** Set while update() fills the input, so that text is not reported as a draft. */
    private boolean filling;

    DictationDialog(Context context, PlayerModels.Subtitle subtitle, String draft, int count, int accent,
            boolean dark, float playbackSpeed, Listener listener) {
        super(context);
        this.subtitle = subtitle;
        this.count = count;
        this.accent = accent;
        this.listener = listener;
        int text = dark ? Color.WHITE : Color.rgb(20, 25, 38);
        int muted = dark ? Color.rgb(185, 191, 204) : Color.rgb(100, 108, 122);
        surface = dark ? Color.rgb(33, 39, 56) : Color.rgb(240, 242, 246);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(22), dp(18), dp(22), dp(22));
        box.setBackground(round(dark ? Color.rgb(23, 28, 43) : Color.WHITE, 22));
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        title.setText("听写");
        title.setTextSize(21);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(text);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        counter = new TextView(context);
        counter.setTextSize(15);
        counter.setTextColor(muted);
        header.addView(counter);
        box.addView(header);
        TextView hint = new TextView(context);
        // Locale.US keeps a dot as the decimal mark, so a speed of 0.5 reads 0.5x whatever the
        // device locale.
        hint.setText(String.format(Locale.US, "听句子（%.1fx），写下你听到的英文", playbackSpeed));
        hint.setTextSize(14);
        hint.setTextColor(muted);
        hint.setPadding(0, dp(6), 0, dp(12));
        box.addView(hint);

        input = new EditText(context);
        input.setHint("输入听到的句子");
        input.setMinLines(3);
        input.setGravity(Gravity.TOP);
        input.setTextColor(text);
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        input.setBackground(round(surface, 12));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable value) {
                // Reads the field, not the constructor argument, so after update swaps sentences
                // the draft is stored under the new id.
                if (!filling) listener.onDraft(DictationDialog.this.subtitle.id, value.toString());
            }
        });
        box.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setPadding(0, dp(14), 0, 0);
        previous = button("上一句", surface, text);
        previous.setOnClickListener(view -> listener.onPrevious());
        play = button("播放", accent, Color.WHITE);
        play.setOnClickListener(view -> listener.onPlay());
        next = button("下一句", surface, text);
        next.setOnClickListener(view -> listener.onNext());
        buttons.addView(previous, weighted());
        buttons.addView(play, weighted());
        buttons.addView(next, weighted());
        box.addView(buttons);
        Button close = button("关闭", surface, text);
        // dismiss fires the dismiss listener, so 关闭 reports onClosed just as back and an outside
        // tap do.
        close.setOnClickListener(view -> dismiss());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        closeParams.setMargins(0, dp(10), 0, 0);
        box.addView(close, closeParams);

        setContentView(box);
        setCancelable(true);
        setOnDismissListener(ignored -> listener.onClosed());
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Disables previous on the first sentence and next on the last; with a count of 10, index
        // 9 disables next.
        update(subtitle, draft, subtitle.index > 0, subtitle.index + 1 < count);
    }

    /** Shows the sentence's place and draft; the buttons follow where it stands in the list. */
    void update(PlayerModels.Subtitle subtitle, String draft, boolean hasPrevious, boolean hasNext) {
        this.subtitle = subtitle;
        counter.setText((subtitle.index + 1) + " / " + count);
        // setText runs afterTextChanged at once, so the flag must be set around it to skip the
        // draft report.
        filling = true;
        // A null draft shows an empty input.
        input.setText(draft == null ? "" : draft);
        // Puts the cursor after the loaded draft so typing continues it.
        input.setSelection(input.getText().length());
        filling = false;
        previous.setEnabled(hasPrevious);
        // A disabled button is also dimmed to 40% opacity, since its plain colour background does
        // not change with the enabled state.
        previous.setAlpha(hasPrevious ? 1f : 0.4f);
        next.setEnabled(hasNext);
        next.setAlpha(hasNext ? 1f : 0.4f);
    }

    /**
     * While playing, the play button takes the surface fill with accent text and the label 播放中…;
     * passing false restores the accent look. The enabled state is left as is.
     */
    void setPlaying(boolean playing) {
        play.setText(playing ? "播放中…" : "播放");
        play.setBackground(round(playing ? surface : accent, 14));
        play.setTextColor(playing ? accent : Color.WHITE);
    }

    private Button button(String label, int background, int color) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(color);
        button.setBackground(round(background, 14));
        return button;
    }

    /**
     * Three equal-width buttons, 48 dp tall, with 4 dp on each side.
     */
    private LinearLayout.LayoutParams weighted() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
        params.setMargins(dp(4), 0, dp(4), 0);
        return params;
    }

    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding, using the dialog's context.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
