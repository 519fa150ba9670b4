/*
 * Draws one icon drawable centred in a clickable View, picking the image from the Icon enum and,
 * for HEART and VIDEO_OFF, the filled flag. The drawable is cached in symbol and built lazily in
 * onDraw through NativeSymbols. Setters that change the image or its size clear the cache. Tint
 * changes only invalidate, because the tint is applied again on every draw.
 */
package com.braletor.android.letstube.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.nativecore.NativeSymbols;

final class PlayerIconButton extends View {
  enum Icon {
    BACK,
    CLOSE,
    HEART,
    CAPTIONS,
    SETTINGS,
    COPY,
    NOTE,
    MIC,
    VIDEO_OFF,
    REPEAT_ONE,
    FULLSCREEN,
    PREVIOUS,
    NEXT,
    PLAY,
    PAUSE
  }

  private Icon icon;
  private int tint = Color.rgb(25, 29, 40);
  private boolean filled;
  private float iconSizeDp = 22;
  /**
   * Null means the drawable must be rebuilt on the next onDraw.
   */
  private Drawable symbol;

  PlayerIconButton(Context context, Icon value) {
    super(context);
    icon = value;
    setClickable(true);
    setFocusable(true);
    setBackgroundColor(Color.TRANSPARENT);
  }

  void setIcon(Icon value) {
    icon = value;
    symbol = null;
    invalidate();
  }

  /**
   * Leaves the cached drawable in place because onDraw calls setTint on it each time.
   */
  void setIconTint(int value) {
    tint = value;
    invalidate();
  }

  void setFilled(boolean value) {
    filled = value;
    symbol = null;
    invalidate();
  }

  void setIconSize(float sizeDp) {
    iconSizeDp = sizeDp;
    symbol = null;
    invalidate();
  }

  private int resource() {
    switch (icon) {
      case BACK:
        return R.drawable.ic_arrow_left;
      case CLOSE:
        return R.drawable.ic_close;
      case HEART:
        // Only HEART and VIDEO_OFF vary with filled; every other icon ignores it.
        return filled ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline;
      case CAPTIONS:
        return R.drawable.ic_captions;
      case SETTINGS:
        return R.drawable.ic_sliders;
      case COPY:
        return R.drawable.ic_copy;
      case NOTE:
        return R.drawable.ic_note_text;
      case MIC:
        return R.drawable.ic_mic;
      case VIDEO_OFF:
        return filled ? R.drawable.ic_rectangle : R.drawable.ic_video_off;
      case REPEAT_ONE:
        return R.drawable.ic_repeat_one;
      case FULLSCREEN:
        return R.drawable.ic_fullscreen;
      case PREVIOUS:
        return R.drawable.ic_chevron_left;
      case NEXT:
        return R.drawable.ic_chevron_right;
      case PAUSE:
        return R.drawable.ic_pause_filled;
      case PLAY:
      // Any icon without its own case falls back to the play drawable.
      default:
        return R.drawable.ic_play_filled;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (symbol == null) {
      symbol = NativeSymbols.drawable(getContext(), resource(), Math.round(iconSizeDp), tint);
    }
    // Uses the requested icon size, shrunk to leave 2 dp on each side of a smaller view, and never
    // below 0. Example at density 2 with size 32: a 100×116 px view gives min(64, 100−8) = 64 px,
    // and left = (100−64)/2 = 18.
    int size =
        Math.max(
            0,
            Math.round(Math.min(dp(iconSizeDp), Math.min(getWidth(), getHeight()) - dp(4))));
    int left = (getWidth() - size) / 2;
    int top = (getHeight() - size) / 2;
    symbol.setBounds(left, top, left + size, top + size);
    symbol.setTint(tint);
    // A disabled button draws at alpha 90 of 255 instead of fully opaque.
    symbol.setAlpha(isEnabled() ? 255 : 90);
    symbol.draw(canvas);
  }

  private float dp(float value) {
    return value * getResources().getDisplayMetrics().density;
  }
}
