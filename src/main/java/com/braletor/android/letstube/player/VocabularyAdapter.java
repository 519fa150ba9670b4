/*
 * Backs a vertical word list with a RecyclerView adapter whose rows are built entirely in code.
 * setItems replaces the whole backing list and rebinds every row; onBindViewHolder fills each row
 * with the headword and one meaning, and sends row taps to the Listener along with the word now at
 * the tapped position. Holder lays out a white horizontal row: a weighted text column holding word
 * and meaning, then a fixed-size chevron at the end.
 */
package com.braletor.android.letstube.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.nativecore.NativeSymbols;

import java.util.ArrayList;
import java.util.List;

/** 词库模块的单词行。 */
final class VocabularyAdapter extends RecyclerView.Adapter<VocabularyAdapter.Holder> {
    /**
     * Receives the word behind a tapped row; it is called from the row's click listener on the UI
     * thread.
     */
    interface Listener { void onSelected(PlayerModels.Vocabulary word); }

    /**
     * The adapter's own list: setItems copies elements in, so later edits to the caller's list do
     * not show until the next setItems.
     */
    private final List<PlayerModels.Vocabulary> items = new ArrayList<>();
    private final Listener listener;

    VocabularyAdapter(Context context, Listener listener) { this.listener = listener; }

    /**
     * A full replacement followed by notifyDataSetChanged, so every visible row is rebound. An
     * empty list leaves zero rows. next must not be null, because addAll throws on null.
     */
    void setItems(List<PlayerModels.Vocabulary> next) { items.clear(); items.addAll(next); notifyDataSetChanged(); }

    @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(parent.getContext());
    }

    @Override public int getItemCount() { return items.size(); }

    @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
        PlayerModels.Vocabulary word = items.get(position);
        holder.word.setText(word.text);
        // The Chinese meaning is preferred; the English one is shown only when meaningZh is empty.
        holder.meaning.setText(word.meaningZh.isEmpty() ? word.meaningEn : word.meaningZh);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured from the bind argument,
            // because rows can shift after binding. NO_POSITION is returned while the row is
            // detached or the data is being reset, and the tap is then dropped.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener.onSelected(items.get(adapterPosition));
            }
        });
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView word;
        final TextView meaning;

        Holder(@NonNull Context context) {
            super(new LinearLayout(context));
            LinearLayout root = (LinearLayout) itemView;
            root.setGravity(Gravity.CENTER_VERTICAL);
            // Padding order is left, top, right, bottom, so the left side gets 20dp and the side
            // next to the chevron gets 14dp.
            root.setPadding(dp(context, 20), dp(context, 16), dp(context, 14), dp(context, 16));
            root.setBackgroundColor(Color.WHITE);

            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            word = new TextView(context);
            word.setTextSize(20);
            word.setTextColor(Color.rgb(20, 25, 38));
            word.setTypeface(null, Typeface.BOLD);
            meaning = new TextView(context);
            meaning.setTextSize(14);
            meaning.setTextColor(Color.rgb(100, 112, 128));
            meaning.setPadding(0, dp(context, 4), 0, 0);
            // Long meanings stop at two lines, so row heights stay close to each other.
            meaning.setMaxLines(2);
            text.addView(word);
            text.addView(meaning);
            // Width 0 with weight 1 gives the text column all the width left after the 40dp
            // chevron.
            root.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            TextView chevron = new TextView(context);
            chevron.setText(NativeSymbols.text(context, R.drawable.ic_chevron_right, ""));
            chevron.setTextSize(30);
            chevron.setTextColor(Color.rgb(128, 138, 153));
            chevron.setGravity(Gravity.CENTER);
            root.addView(chevron, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 48)));

            // These must be RecyclerView.LayoutParams because the row's parent is the
            // RecyclerView. The 5dp top and bottom margins add up to 10dp between neighbouring
            // rows.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(context, 14), dp(context, 5), dp(context, 14), dp(context, 5));
            root.setLayoutParams(params);
        }
    }

    /**
     * Converts dp to pixels by display density, rounding to the nearest pixel; for example, 16dp
     * at density 2.75 gives 44px.
     */
    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
