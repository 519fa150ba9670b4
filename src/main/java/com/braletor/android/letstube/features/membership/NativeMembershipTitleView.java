/*
 * Single-line title whose text size shrinks to fit its width; when marked lifetime, it also paints
 * a sliding gradient across the text. setAdaptiveTextSize stores the size range in pixels, and
 * applyAdaptiveTextSize refits on each size or text change. For lifetime titles, onDraw rebuilds
 * the LinearGradient when the width or palette changes and shifts it by phase, which a repeating
 * ValueAnimator moves between 0 and 1. Attach, visibility and focus callbacks all go through
 * updateAnimation, which runs the animator only while the view is attached, shown and focused and
 * system animators are enabled.
 */
package com.braletor.android.letstube.features.membership;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.braletor.android.letstube.features.NativeFeatureActivity;

public final class NativeMembershipTitleView extends AppCompatTextView {
    private final boolean lifetime;
    /**
     * Read once from the feature context at construction, so a later theme change does not affect
     * this view.
     */
    private final boolean darkPalette;
    private final Matrix gradientMatrix = new Matrix();
    private ValueAnimator animator;
    private LinearGradient gradient;
    private float gradientWidth;
    /**
     * Gradient offset from 0 to 1, written by the animator's listener and read in onDraw.
     */
    private float phase;
    private float adaptiveMinPx;
    private float adaptiveMaxPx;
    /**
     * Chooses the eight-stop palette over the dark or light one, and changing it clears the cached
     * gradient.
     */
    private boolean themePalette;

    public NativeMembershipTitleView(NativeFeatureActivity activity, String text,
                                     int headlineSp, boolean lifetime) {
        super(activity);
        this.lifetime = lifetime;
        darkPalette = activity.featureContext().darkTheme();
        setText(text);
        setTextColor(Color.WHITE);
        setTypeface(null, Typeface.BOLD);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        // Lifetime titles always floor at 12 sp; the others floor at the smaller of 12 and
        // headlineSp, so a 10 sp headline cannot shrink.
        setAdaptiveTextSize(lifetime ? 12f : Math.min(12, headlineSp), headlineSp);
    }

    /**
     * 按可用宽度在最小与最大字号之间缩放标题。
     */
    public void setAdaptiveTextSize(float minSp, float maxSp) {
        adaptiveMinPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, minSp, getResources().getDisplayMetrics());
        adaptiveMaxPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, maxSp, getResources().getDisplayMetrics());
        // Built-in autosizing is switched off so it does not compete with the manual fitting
        // below.
        setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, adaptiveMaxPx);
        applyAdaptiveTextSize();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        applyAdaptiveTextSize();
    }

    @Override protected void onTextChanged(CharSequence text, int start,
                                           int before, int count) {
        super.onTextChanged(text, start, before, count);
        applyAdaptiveTextSize();
    }

    private void applyAdaptiveTextSize() {
        // The constructor's setText reaches here before the range is set, and layout may not have
        // given a width yet; either way, nothing is fitted.
        if (adaptiveMaxPx <= 0 || getWidth() <= 0 || getText() == null) return;
        int availableWidth = getWidth() - getCompoundPaddingLeft()
                - getCompoundPaddingRight() - 1;
        if (availableWidth <= 0) return;
        TextPaint measuredPaint = new TextPaint(getPaint());
        measuredPaint.setTextSize(adaptiveMaxPx);
        float textWidth = measuredPaint.measureText(getText(), 0, getText().length());
        // Scales in proportion to the overflow: 300 px of text at 40 px in 240 px of space gives
        // 40 × 240 / 300 = 32 px, then clamps to the range.
        float adaptiveSize = textWidth > availableWidth
                ? adaptiveMaxPx * availableWidth / textWidth : adaptiveMaxPx;
        adaptiveSize = Math.max(adaptiveMinPx, Math.min(adaptiveMaxPx, adaptiveSize));
        // The 0.5 px tolerance skips re-setting the size, and the layout that follows, for
        // sub-pixel differences, so onSizeChanged does not keep refitting.
        if (Math.abs(getTextSize() - adaptiveSize) > 0.5f) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, adaptiveSize);
        }
    }

    public void setThemePalette(boolean themePalette) {
        if (this.themePalette == themePalette) return;
        this.themePalette = themePalette;
        gradient = null;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (lifetime) {
            // Uses the drawn text width, capped at the padded view width and at least 1, so the
            // gradient never has zero length.
            float textWidth = Math.max(1f, Math.min(
                    getPaint().measureText(getText().toString()),
                    getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight()));
            if (gradient == null || gradientWidth != textWidth) {
                gradientWidth = textWidth;
                int[] palette = themePalette
                        ? new int[]{0xff7d5efe, 0xff00c3fe, 0xffff395c, 0xff2563eb,
                        0xff7d5efe, 0xff00c3fe, 0xffff395c, 0xff2563eb}
                        : darkPalette
                        ? new int[]{0xffff8fb1, 0xfff0abfc, 0xffa78bfa,
                                0xff7dd3fc, 0xff67e8f9, 0xffff8fb1}
                        : new int[]{0xffff395c, 0xffff7be8, 0xff7d5efe,
                                0xff5e8cff, 0xff00c3fe, 0xffff395c};
                float[] stops = themePalette
                        ? new float[]{0f, .143f, .286f, .429f, .571f, .714f, .857f, 1f}
                        : darkPalette ? new float[]{0f, .22f, .46f, .72f, .86f, 1f}
                        : new float[]{0f, .22f, .46f, .64f, .82f, 1f};
                // The gradient spans 2 or 2.4 text widths and runs diagonally from 32% to 68% of
                // the height, so only part of it covers the text at a time.
                gradient = new LinearGradient(0, getHeight() * .32f,
                        textWidth * (themePalette ? 2f : 2.4f), getHeight() * .68f,
                        palette, stops, Shader.TileMode.CLAMP);
            }
            // At phase 1 the shift of 1 or 1.4 widths leaves exactly the last text width of the
            // gradient under the text: for example, 2.4w − 1.4w = 1w.
            gradientMatrix.setTranslate(-textWidth * (themePalette ? 1f : 1.4f) * phase, 0);
            gradient.setLocalMatrix(gradientMatrix);
            getPaint().setShader(gradient);
        }
        super.onDraw(canvas);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimation();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateAnimation();
    }

    private boolean animationsEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    private void updateAnimation() {
        // Any failed condition, such as a background window, hidden ancestor or lost focus, stops
        // the animator.
        boolean shouldAnimate = lifetime
                && isAttachedToWindow() && isShown()
                && hasWindowFocus() && animationsEnabled();
        if (!shouldAnimate) {
            stopAnimation();
            // With system animators off, the gradient is frozen at its midpoint instead of
            // wherever it last stopped.
            if (lifetime && !animationsEnabled()) {
                phase = .5f;
                invalidate();
            }
            return;
        }
        // A running animator is kept, so repeated lifecycle callbacks do not restart the sweep.
        if (animator != null) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        // Together with REVERSE and INFINITE, each pass takes 4.5 s, going 0 to 1 and then back.
        animator.setDuration(4500);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator == null) return;
        animator.cancel();
        animator.removeAllUpdateListeners();
        animator = null;
    }
}
