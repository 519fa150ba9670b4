/*
 * Builds a three-row playback control panel entirely in code: a top row of mode buttons (rate,
 * video toggle, single loop, A-B loop, fullscreen), a timeline with elapsed and total labels
 * around a seek bar, and a previous/play/next row. Each tap and each released seek is forwarded to
 * the Listener given at construction. The caller then pushes the resulting state back through the
 * setters. Setters that carry mode state store a flag and call refreshColors, which recomputes
 * every tint from fullscreenMode, darkTheme, accent, singleLoopEnabled and abState together.
 */
package com.braletor.android.letstube.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

final class PlayerControlBar extends LinearLayout {
  interface Listener {
    void onPlayPause();
    void onPrevious();
    void onNext();
    void onRate();
    void onVideoToggle();
    void onSingleLoop();
    void onABLoop();
    void onFullscreen();
    void onSeek(long positionMs);
  }

  /**
   * These view fields are final and assigned in the constructor, so refreshColors can touch every
   * one once construction finishes.
   */
  private final Button rate;
  private final PlayerIconButton video;
  private final PlayerIconButton singleLoop;
  private final Button abLoop;
  private final PlayerIconButton fullscreen;
  private final TextView elapsed;
  private final TextView duration;
  private final SeekBar seek;
  private final PlayerIconButton play;
  private final PlayerIconButton previous;
  private final PlayerIconButton next;
  private boolean singleLoopEnabled;
  /**
   * Zero draws the A-B label in the normal colour; any other value draws it in the accent colour.
   */
  private int abState;
  private boolean fullscreenMode;
  private boolean darkTheme;
  private int accent;

  PlayerControlBar(Context context, int accentColor, Listener listener) {
    super(context);
    accent = accentColor;
    setOrientation(VERTICAL);
    setPadding(dp(10), dp(10), dp(10), dp(10));
    setElevation(dp(12));

    LinearLayout top = row();
    rate = textButton("1.0x", 14, listener::onRate);
    video = icon(PlayerIconButton.Icon.VIDEO_OFF, "隐藏视频", listener::onVideoToggle);
    singleLoop = icon(PlayerIconButton.Icon.REPEAT_ONE, "单句循环", listener::onSingleLoop);
    abLoop = textButton("A-B", 15, listener::onABLoop);
    abLoop.setTypeface(null, Typeface.BOLD);
    fullscreen = icon(PlayerIconButton.Icon.FULLSCREEN, "全屏", listener::onFullscreen);
    top.addView(rate, weight());
    top.addView(video, weight());
    top.addView(singleLoop, weight());
    top.addView(abLoop, weight());
    top.addView(fullscreen, weight());

    LinearLayout timeline = row();
    elapsed = timeLabel("00:00"); duration = timeLabel("00:00");
    seek = new SeekBar(context); seek.setPadding(dp(9), 0, dp(9), 0); seek.setSplitTrack(false);
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
      @Override public void onStartTrackingTouch(SeekBar seekBar) {}
      // Seeking is reported only when the touch is released, not on every drag step. Progress
      // shares updateProgress's unit, milliseconds, so it can be passed straight on as positionMs.
      @Override public void onStopTrackingTouch(SeekBar seekBar) { listener.onSeek(seekBar.getProgress()); }
    });
    timeline.addView(elapsed, fixed(48, 28));
    timeline.addView(seek, new LayoutParams(0, dp(28), 1));
    timeline.addView(duration, fixed(48, 28));

    LinearLayout controls = row();
    controls.setPadding(dp(58), 0, dp(58), 0);
    previous = icon(PlayerIconButton.Icon.PREVIOUS, "上一句", listener::onPrevious);
    previous.setIconSize(24);
    play = icon(PlayerIconButton.Icon.PLAY, "播放", listener::onPlayPause);
    play.setIconSize(32);
    play.setIconTint(accent);
    play.setBackgroundColor(Color.TRANSPARENT);
    next = icon(PlayerIconButton.Icon.NEXT, "下一句", listener::onNext);
    next.setIconSize(24);
    controls.addView(previous, weight());
    LayoutParams playParams = new LayoutParams(0, dp(58), 1.12f);
    playParams.setMargins(dp(18), 0, dp(18), 0);
    controls.addView(play, playParams);
    controls.addView(next, weight());

    addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, dp(42)));
    addView(timeline, new LayoutParams(LayoutParams.MATCH_PARENT, dp(34)));
    addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, dp(76)));
    // "purple" is not "dark", so the bar starts in the light colour set. This call must stay last
    // because refreshColors reads every view field.
    applyTheme("purple", accent);
  }

  void updateProgress(long position, long length) {
    // Clamps to the range 0 to Integer.MAX_VALUE before the int cast. A negative length gives max
    // 0 rather than an invalid range, and a very long length cannot wrap to a negative int.
    seek.setMax((int) Math.min(Integer.MAX_VALUE, Math.max(0, length)));
    seek.setProgress((int) Math.min(Integer.MAX_VALUE, Math.max(0, position)));
    // For example, 125000 ms becomes 125 s and displays as "02:05". Minutes are not capped at 59,
    // so one hour shows "60:00".
    elapsed.setText(format(position));
    duration.setText(format(length));
  }

  void setPlaying(boolean playing) {
    play.setIcon(playing ? PlayerIconButton.Icon.PAUSE : PlayerIconButton.Icon.PLAY);
    play.setContentDescription(playing ? "暂停" : "播放");
  }

  void setRate(float speed) {
    rate.setText(String.format(Locale.US, "%.1fx", speed));
  }

  void setVideoVisible(boolean visible) {
    // Filled is the inverse of visible. With VIDEO_OFF, PlayerIconButton swaps to the rectangle
    // drawable while the video is hidden.
    video.setFilled(!visible);
  }

  void setSingleLoop(boolean enabled) {
    singleLoopEnabled = enabled;
    refreshColors();
  }

  void setABState(int state) {
    abState = state;
    // State 1 shows "A·" and every other state shows "A-B". Colour is decided separately in
    // refreshColors.
    abLoop.setText(state == 1 ? "A·" : "A-B");
    refreshColors();
  }

  void setFullscreen(boolean fullscreen) {
    fullscreenMode = fullscreen;
    refreshColors();
  }

  void applyTheme(String appearance, int accentColor) {
    accent = accentColor;
    darkTheme = "dark".equals(appearance);
    play.setBackgroundColor(Color.TRANSPARENT);
    updateThumb();
    refreshColors();
  }

  private void refreshColors() {
    // Fullscreen takes precedence over the theme and gives a translucent dark background (alpha
    // 205 of 255). Otherwise the dark theme picks dark navy and light picks white.
    int bg = fullscreenMode ? Color.argb(205, 12, 15, 22) : (darkTheme ? Color.rgb(20, 25, 38) : Color.WHITE);
    // A single "normal" colour serves every icon that is not currently highlighted. Highlighted
    // ones (rate, play, active loop modes) use the accent.
    int normal = fullscreenMode || darkTheme ? Color.WHITE : Color.rgb(30, 35, 48);
    setBackgroundColor(bg);
    elapsed.setTextColor(fullscreenMode || darkTheme ? Color.LTGRAY : Color.GRAY);
    duration.setTextColor(fullscreenMode || darkTheme ? Color.LTGRAY : Color.GRAY);
    rate.setTextColor(accent);
    video.setIconTint(normal);
    singleLoop.setIconTint(singleLoopEnabled ? accent : normal);
    abLoop.setTextColor(abState == 0 ? normal : accent);
    fullscreen.setIconTint(normal);
    previous.setIconTint(normal);
    next.setIconTint(normal);
    play.setIconTint(accent);
  }

  /**
   * A new thumb drawable is built on each call so that an accent change from applyTheme takes
   * effect. The track background stays a fixed light grey in every theme.
   */
  private void updateThumb() {
    GradientDrawable thumb = new GradientDrawable();
    thumb.setShape(GradientDrawable.OVAL);
    thumb.setColor(accent);
    thumb.setSize(dp(14), dp(14));
    seek.setThumb(thumb);
    seek.setProgressTintList(ColorStateList.valueOf(accent));
    seek.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(222, 226, 232)));
  }

  private PlayerIconButton icon(
      PlayerIconButton.Icon symbol, String description, Runnable action) {
    PlayerIconButton view = new PlayerIconButton(getContext(), symbol);
    view.setIconSize(20);
    view.setContentDescription(description);
    // Adapts the Runnable to a click listener and ignores the clicked view.
    view.setOnClickListener(ignored -> action.run());
    return view;
  }

  private Button textButton(String label, float sizeSp, Runnable action) {
    Button button = new Button(getContext());
    button.setText(label);
    button.setTextSize(sizeSp);
    button.setAllCaps(false);
    // Zeroes the minimum widths and padding so the button can shrink to its equal weighted share
    // of the row.
    button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(0,0,0,0);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setOnClickListener(ignored -> action.run());
    return button;
  }

  private LinearLayout row() {
    LinearLayout row = new LinearLayout(getContext());
    row.setGravity(android.view.Gravity.CENTER);
    return row;
  }

  private TextView timeLabel(String value) {
    TextView view = new TextView(getContext());
    view.setText(value); view.setGravity(android.view.Gravity.CENTER); view.setTextSize(11);
    return view;
  }

  private LayoutParams weight() { return new LayoutParams(0, LayoutParams.MATCH_PARENT, 1); }
  private LayoutParams fixed(int width, int height) { return new LayoutParams(dp(width), dp(height)); }
  /**
   * Rounds to the nearest pixel, e.g. 10 dp at density 2.75 is 27.5, which becomes 28 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * Negative input clamps to 0 s. Truncating division drops the sub-second part, so 59999 ms shows
   * "00:59".
   */
  private String format(long millis) { long s = Math.max(0,millis/1000); return String.format(Locale.US, "%02d:%02d", s/60, s%60); }
}
