/*
 * Footer adapter with one row that shows a status message under a list and can be tapped. show
 * stores the text and the tap action, then rebinds position 0; an empty message gives the row zero
 * height, and any other message makes it 64dp tall. The click listener is set again on every bind,
 * so a null action leaves the row not tappable.
 */
package com.braletor.android.letstube.features.content;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.features.NativeFeatureActivity;

final class NativeCategoryStatusAdapter extends RecyclerView.Adapter<NativeCategoryStatusAdapter.Holder> {
    private final NativeFeatureActivity activity;
    private String message = "";
    private Runnable retry;

    NativeCategoryStatusAdapter(@NonNull final NativeFeatureActivity activity) {
        this.activity = activity;
    }

    /**
     * A null value hides the row and a null callback removes the tap action; both replace whatever
     * was shown before.
     */
    void show(@Nullable final String value, @Nullable final Runnable callback) {
        message = value == null ? "" : value;
        retry = callback;
        notifyItemChanged(0);
    }

    @NonNull @Override public Holder onCreateViewHolder(@NonNull final ViewGroup parent,
            final int viewType) {
        final TextView label = new TextView(activity);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(activity.featureContext().secondaryTextColor());
        label.setTextSize(14);
        label.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return new Holder(label);
    }

    @Override public void onBindViewHolder(@NonNull final Holder holder, final int position) {
        holder.label.setText(message);
        holder.label.getLayoutParams().height =
                message.isEmpty() ? 0 : activity.dp(64);
        // The callback is captured at bind time, so a tap runs the action that was current when
        // the row was last bound.
        final Runnable callback = retry;
        holder.label.setOnClickListener(callback == null ? null : view -> callback.run());
        // The height was changed directly on the layout params, so a new layout pass is needed for
        // it to apply.
        holder.label.requestLayout();
    }

    @Override public int getItemCount() {
        return 1;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView label;

        Holder(@NonNull final TextView label) {
            super(label);
            this.label = label;
        }
    }
}
