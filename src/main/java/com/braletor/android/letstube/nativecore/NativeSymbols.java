/*
 * Places a drawable resource inline in text as an object replacement character that carries a
 * ReplacementSpan, before or after a label and separated by two spaces. drawable loads the
 * resource, mutates it and sizes it to a square of dp units. The span enlarges the line metrics so
 * a tall icon is not clipped, centers the icon on the text, and tints it with the paint color on
 * each draw, so the icon follows the view's text color.
 */
package com.braletor.android.letstube.nativecore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

public final class NativeSymbols {
    private NativeSymbols() {}

    public static void icon(TextView view, int icon, int size) {
        leading(view, icon, "", size);
    }

    public static void leading(TextView view, int icon, CharSequence text, int size) {
        view.setText(text(view.getContext(), icon, text, size, false));
    }

    public static void trailing(TextView view, int icon, CharSequence text, int size) {
        view.setText(text(view.getContext(), icon, text, size, true));
    }

    public static CharSequence text(Context context, int icon, CharSequence text) {
        return text(context, icon, text, 20, false);
    }

    public static CharSequence text(
        Context context,
        int icon,
        CharSequence text,
        int size,
        boolean trailing
    ) {
        String label = text == null ? "" : text.toString();
        // An empty or null label gives the icon alone; otherwise two spaces separate it from the
        // label, and index selects the last character when trailing or the first when leading.
        String plainText = label.isEmpty()
            ? "\uFFFC"
            : trailing ? label + "  \uFFFC" : "\uFFFC  " + label;
        SpannableString value = new SpannableString(plainText);
        int index = trailing ? plainText.length() - 1 : 0;
        // The tint is replaced by the text color when the span is drawn.
        value.setSpan(new SymbolSpan(drawable(context, icon, size, Color.TRANSPARENT)), index, index + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return value;
    }

    public static Drawable drawable(Context context, int icon, int dp, int color) {
        // mutate gives this drawable its own state, so setting its bounds and tint does not affect
        // other uses of the same resource.
        Drawable drawable = AppCompatResources.getDrawable(context, icon).mutate();
        // Converts dp to pixels; 20 dp at density 2.75 gives a 55 px square.
        int size = Math.round(dp * context.getResources().getDisplayMetrics().density);
        drawable.setBounds(0, 0, size, size); drawable.setTint(color); return drawable;
    }

    private static final class SymbolSpan extends ReplacementSpan {
        private final Drawable icon;
        SymbolSpan(Drawable icon) { this.icon = icon; }
        @Override public int getSize(Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt metrics) {
            if (metrics != null) {
                Paint.FontMetricsInt font = paint.getFontMetricsInt();
                // Ascent is negative, so this is the text's vertical center relative to the
                // baseline, and the icon is centered on the same point in draw.
                int center = (font.ascent + font.descent) / 2;
                metrics.ascent = Math.min(font.ascent, center - icon.getBounds().height() / 2);
                // The +1 rounds an odd height up on the descent side: a 55 px icon extends 27 px
                // above center and 28 px below.
                metrics.descent = Math.max(font.descent, center + (icon.getBounds().height() + 1) / 2);
                metrics.top = Math.min(font.top, metrics.ascent);
                metrics.bottom = Math.max(font.bottom, metrics.descent);
            }
            return icon.getBounds().width();
        }
        @Override public void draw(Canvas canvas, CharSequence text, int start, int end,
            float x, int top, int baseline, int bottom, Paint paint) {
            Paint.FontMetricsInt font = paint.getFontMetricsInt();
            float center = baseline + (font.ascent + font.descent) / 2f;
            canvas.save();
            canvas.translate(x, center - icon.getBounds().height() / 2f);
            // The tint is applied on each draw, so the icon changes with the text color and stays
            // in step with selection or disabled states.
            icon.setTint(paint.getColor()); icon.draw(canvas); canvas.restore();
        }
    }
}
