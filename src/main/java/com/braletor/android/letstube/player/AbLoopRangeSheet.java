/*
 * Builds a bottom-sheet dialog that lists every subtitle row, lets the user mark a start row and
 * an end row by tapping, and reports the pair or a cancel through the listener. All state lives in
 * one-element arrays captured by the lambdas: range holds the start and end indices, pickingEnd
 * the tap phase, and confirmed whether 确定 closed the sheet. Each row tap updates that state and
 * reruns refresh, which rewrites the hint and every row's label, colour and weight. The dismiss
 * listener is the only place a cancel is reported, so it must see confirmed set before the dialog
 * closes.
 */
package com.braletor.android.letstube.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet for picking the first and the last sentence of an A/B loop. The first tap picks A,
 * the next tap picks B (a row before A becomes the new A). Only 确定 confirms; 取消, back and an
 * outside tap cancel.
 */
final class AbLoopRangeSheet {
    /**
     * The indices given to onConfirmed are positions in rows, and start never exceeds end.
     */
    interface Listener {
        void onConfirmed(int startIndex, int endIndex);
        void onCancelled();
    }

    /**
     * Holds no state; show is the entry point.
     */
    private AbLoopRangeSheet() {
    }

    /** selectedStart and selectedEnd are -1 when no range is set; the current row is then preselected. */
    static void show(Context context, List<PlayerModels.Subtitle> rows, int selectedStart, int selectedEnd,
            int currentIndex, int accent, boolean dark, Listener listener) {
        // Clamps the current index into the list. With 10 rows, an index of 15 becomes 9 and -3
        // becomes 0.
        int current = Math.max(0, Math.min(rows.size() - 1, currentIndex));
        // A missing end falls back to the current row, so with no saved range and a current row of
        // 4 the sheet opens on 4 to 4.
        int[] range = {selectedStart >= 0 ? selectedStart : current, selectedEnd >= 0 ? selectedEnd : current};
        // Keeps start at or below end, which refresh and onConfirmed rely on; every tap handled
        // below keeps this true.
        if (range[1] < range[0]) range[1] = range[0];
        // True after A was picked and before B is.
        boolean[] pickingEnd = {false};
        // Read by the dismiss listener to tell a confirm apart from every other way of closing.
        boolean[] confirmed = {false};
        int text = dark ? Color.WHITE : Color.rgb(20, 25, 38);
        int muted = dark ? Color.rgb(185, 191, 204) : Color.rgb(100, 108, 122);
        int surface = dark ? Color.rgb(23, 28, 43) : Color.WHITE;
        int rowColor = dark ? Color.rgb(33, 39, 56) : Color.rgb(247, 248, 251);

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(context, 20), dp(context, 18), dp(context, 20), dp(context, 20));
        box.setBackground(round(context, surface, 22));
        TextView title = new TextView(context);
        title.setText("A/B 循环");
        title.setTextSize(21);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(text);
        box.addView(title);
        TextView hint = new TextView(context);
        hint.setTextSize(14);
        hint.setTextColor(muted);
        hint.setPadding(0, dp(context, 6), 0, dp(context, 10));
        box.addView(hint);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        List<TextView> items = new ArrayList<>();
        // Rebuilds every row from range, so it must run after any change to range or pickingEnd.
        // When A and B are the same row only the A mark shows, because the start check comes
        // first.
        Runnable refresh = () -> {
            hint.setText(pickingEnd[0] ? "请选择结束句（B）" : "第 " + (range[0] + 1) + " 句到第 " + (range[1] + 1)
                    + " 句，点按句子重新选择起始句（A）");
            for (int i = 0; i < items.size(); i++) {
                boolean inside = i >= range[0] && i <= range[1];
                String mark = i == range[0] ? "A  " : i == range[1] ? "B  " : "";
                TextView item = items.get(i);
                item.setText(mark + (i + 1) + ". " + rows.get(i).textEn);
                item.setTextColor(inside ? accent : text);
                item.setTypeface(null, inside ? Typeface.BOLD : Typeface.NORMAL);
            }
        };
        // One TextView per row, in order, so items.get(i) matches rows.get(i) and the index used
        // by refresh.
        for (int i = 0; i < rows.size(); i++) {
            final int index = i;
            TextView item = new TextView(context);
            item.setTextSize(15);
            item.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
            item.setBackground(round(context, rowColor, 12));
            item.setOnClickListener(view -> {
                // Worked taps from a range of 2 to 5: tapping 7 sets A and B to 7 and waits for B.
                // Tapping 4 next lies before A, so the pick restarts at 4. Tapping 9 then sets B
                // to 9 and ends the pick, giving 4 to 9.
                if (!pickingEnd[0] || index < range[0]) {
                    range[0] = index;
                    range[1] = index;
                    pickingEnd[0] = true;
                } else {
                    range[1] = index;
                    pickingEnd[0] = false;
                }
                refresh.run();
            });
            items.add(item);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, dp(context, 3), 0, dp(context, 3));
            list.addView(item, params);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        // Height 0 with weight 1 gives the list whatever height the title, hint and buttons leave,
        // so the buttons stay on screen however long the list is.
        box.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setPadding(0, dp(context, 14), 0, 0);
        Button cancel = button(context, "取消", rowColor, text);
        cancel.setOnClickListener(view -> dialog.dismiss());
        Button confirm = button(context, "确定", accent, Color.WHITE);
        confirm.setOnClickListener(view -> {
            // Set before dismiss so the dismiss listener skips onCancelled. If 确定 is tapped while
            // the sheet waits for B, the confirmed range is the single row A.
            confirmed[0] = true;
            dialog.dismiss();
            listener.onConfirmed(range[0], range[1]);
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, dp(context, 48), 1);
        cancelParams.setMargins(0, 0, dp(context, 6), 0);
        buttons.addView(cancel, cancelParams);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, dp(context, 48), 1);
        confirmParams.setMargins(dp(context, 6), 0, 0, 0);
        buttons.addView(confirm, confirmParams);
        box.addView(buttons);
        // Fills the hint and the row texts once before showing; until this runs the views are
        // empty.
        refresh.run();

        dialog.setContentView(box);
        dialog.setCancelable(true);
        // Every way of closing other than 确定 counts as a cancel.
        dialog.setOnDismissListener(ignored -> {
            if (!confirmed[0]) listener.onCancelled();
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            // The sheet takes 72% of the screen height, rounded; a 2222-pixel screen gives 1600.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.72f));
        }
        dialog.show();
        // Row positions are known only after layout, so the scroll is posted. Row 0 is already in
        // view and needs no scroll.
        if (current > 0 && current < items.size()) {
            scroll.post(() -> scroll.scrollTo(0, items.get(current).getTop()));
        }
    }

    private static Button button(Context context, String label, int background, int color) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(color);
        button.setBackground(round(context, background, 14));
        return button;
    }

    private static GradientDrawable round(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding; 20 dp at density 2.75 gives 55.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
