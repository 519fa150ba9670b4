/*
 * Draws a word in a TextView unchanged but framed by a rounded stroked rectangle, replacing the
 * span's normal rendering. getSize reserves the text width plus 8 pixels. draw uses those pixels:
 * the box runs from x+1 to x+width+7 and the text starts 4 pixels in. The shared Paint is switched
 * to stroke for the box and its settings are put back before returning.
 */
package com.braletor.android.letstube.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/** 在单词周围绘制圆角边框，文字保持原样。 */
final class WordOutlineSpan extends ReplacementSpan {
    private final int color;

    WordOutlineSpan(int color) { this.color = color; }

    /**
     * fm is left untouched, so line height comes from the surrounding text. Text measuring 52.6px
     * reserves 53 + 8 = 61px.
     */
    @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text, start, end)) + 8;
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                               int y, int bottom, Paint paint) {
        float width = paint.measureText(text, start, end);
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        float oldWidth = paint.getStrokeWidth();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        // The box is inset 2px from the top and bottom of the line and has a 5px corner radius.
        canvas.drawRoundRect(new RectF(x + 1f, top + 2, x + width + 7f, bottom - 2), 5f, 5f, paint);
        paint.setColor(oldColor);
        // Text is drawn with FILL whatever the incoming style was, then the original style and
        // stroke width are restored for later drawing with the same Paint.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, start, end, x + 4f, y, paint);
        paint.setStyle(oldStyle);
        paint.setStrokeWidth(oldWidth);
    }
}
