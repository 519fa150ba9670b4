/*
 * Draws a centered left-arrow icon as a clickable, focusable view. The icon takes its color from
 * setIconTint and is dimmed while the view is disabled. The drawable is created lazily on the
 * first draw.
 */
package com.braletor.android.letstube.features;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.nativecore.NativeSymbols;

public final class NativeNavigationBackButton extends View {
    private int tint = Color.rgb(25, 29, 40);
    private Drawable symbol;

    public NativeNavigationBackButton(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        setBackgroundColor(Color.TRANSPARENT);
        setContentDescription("返回");
    }

    public void setIconTint(int color) {
        tint = color;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // The icon side is 22dp, shrunk to leave 2dp per side in small views. Example: a 20dp-tall
        // view at density 2 gives min(44, 40 - 8) = 32px.
        int size = Math.max(0, Math.round(Math.min(22 * density, Math.min(getWidth(), getHeight()) - 4 * density)));
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        // Created once with the tint current at the first draw; later tint changes are applied by
        // setTint below.
        if (symbol == null) symbol = NativeSymbols.drawable(getContext(), R.drawable.ic_arrow_left, 22, tint);
        symbol.setBounds(left, top, left + size, top + size);
        symbol.setTint(tint);
        // An alpha of 90 out of 255 marks the disabled state.
        symbol.setAlpha(isEnabled() ? 255 : 90);
        symbol.draw(canvas);
    }
}
