/*
 * A horizontal row of equal-width text segments acting as a single-choice picker. setSegments
 * rebuilds the children and stores the selection, click listeners update selectedIndex, and
 * updateSelection restyles every child from it. The selection listener fires only on user clicks
 * that change the selection, not when setSegments sets the initial index. The background reads the
 * dark-theme flag once at construction, while text and accent colors are read again on each
 * restyle.
 */
package com.braletor.android.letstube.features;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

public final class NativeSegmentedControl extends LinearLayout {
    private final NativeFeatureActivity activity;
    private final int heightDp;
    /**
     * Not range-checked: a value outside the titles matches no child, so no segment is
     * highlighted.
     */
    private int selectedIndex;

    public NativeSegmentedControl(NativeFeatureActivity activity, int heightDp) {
        super(activity);
        this.activity = activity;
        this.heightDp = heightDp;
        setOrientation(HORIZONTAL);
        setBaselineAligned(false);
        setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2));
        setBackground(rounded(activity.featureContext().darkTheme() ? Color.rgb(52, 56, 68) : Color.rgb(233, 233, 238), 9));
    }

    public void setSegments(String[] titles, int selected, IntConsumer selectionListener) {
        // Clears any previous segments, so calling again with new titles resets the whole row.
        removeAllViews();
        selectedIndex = selected;
        for (int index = 0; index < titles.length; index++) {
            TextView segment = new TextView(activity);
            segment.setText(titles[index]);
            segment.setTextSize(13);
            segment.setMaxLines(1);
            segment.setEllipsize(TextUtils.TruncateAt.END);
            segment.setIncludeFontPadding(false);
            segment.setFallbackLineSpacing(false);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(activity.dp(3), 0, activity.dp(3), 0);
            // Shrinks text from 13sp down to 10sp in 1sp steps so long titles fit before they are
            // ellipsized.
            segment.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, TypedValue.COMPLEX_UNIT_SP);
            segment.setFocusable(true);
            // Reports each segment to accessibility services as a checkable radio button whose
            // checked state mirrors the setSelected call in updateSelection.
            segment.setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName("android.widget.RadioButton");
                    info.setCheckable(true);
                    info.setChecked(host.isSelected());
                }
            });
            final int position = index;
            segment.setOnClickListener(ignored -> {
                // Tapping the current segment again is ignored, so the listener only hears real
                // changes.
                if (selectedIndex == position) {
                    return;
                }
                selectedIndex = position;
                updateSelection();
                selectionListener.accept(position);
            });
            // Zero width with weight 1 splits the row evenly. The height subtracts the 2dp top and
            // bottom container padding, so heightDp 36 gives 32dp segments.
            addView(segment, new LayoutParams(0, activity.dp(heightDp) - activity.dp(2) * 2, 1));
        }
        updateSelection();
    }

    private void updateSelection() {
        for (int index = 0; index < getChildCount(); index++) {
            // The cast holds because setSegments adds only TextViews.
            TextView segment = (TextView) getChildAt(index);
            boolean active = index == selectedIndex;
            segment.setSelected(active);
            segment.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            segment.setTextColor(active ? Color.WHITE : activity.featureContext().primaryTextColor());
            segment.setBackground(rounded(active ? activity.featureContext().accentColor() : Color.TRANSPARENT, 7));
        }
    }

    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(activity.dp(radius));
        return drawable;
    }
}
