/*
 * Picks list column counts and side padding from the window width in dp and the font scale. Wide
 * windows get an extra column unless large text forces the narrow layout. Centering padding keeps
 * content inside a maximum width. Every width read goes through windowWidthDp.
 */
package com.braletor.android.letstube.features;

import androidx.recyclerview.widget.RecyclerView;

public final class NativeAdaptiveGrid {
    public static final int MEDIA_MAX_WIDTH_DP = 1080;
    public static final int LEARNING_MAX_WIDTH_DP = 1040;
    /**
     * Windows at least this wide get the extra column, unless the font scale check returns first.
     */
    private static final int WIDE_GRID_MIN_WIDTH_DP = 710;

    private NativeAdaptiveGrid() {
    }

    public static int mediaColumns(NativeFeatureActivity activity) {
        // Text scaled to 1.3 or more keeps the narrow layout whatever the width.
        if (activity.getResources().getConfiguration().fontScale >= 1.3f) {
            return 2;
        }
        return windowWidthDp(activity) >= WIDE_GRID_MIN_WIDTH_DP ? 3 : 2;
    }

    public static int learningColumns(NativeFeatureActivity activity) {
        if (activity.getResources().getConfiguration().fontScale >= 1.3f) {
            return 1;
        }
        return windowWidthDp(activity) >= WIDE_GRID_MIN_WIDTH_DP ? 2 : 1;
    }

    public static int centeredPaddingDp(NativeFeatureActivity activity, int maxWidthDp, int minimumPaddingDp) {
        // Example: a 1280dp window with a 1080dp maximum leaves 200dp, so each side gets 100dp, or
        // minimumPaddingDp if that is larger. Narrower windows clamp to 0 and fall back to the
        // minimum.
        int remainingDp = Math.max(0, windowWidthDp(activity) - maxWidthDp);
        return Math.max(minimumPaddingDp, remainingDp / 2);
    }

    public static void centerList(
        RecyclerView list,
        NativeFeatureActivity activity,
        int maxWidthDp,
        int minimumHorizontalPaddingDp,
        int topDp,
        int bottomDp
    ) {
        int sideDp = centeredPaddingDp(activity, maxWidthDp, minimumHorizontalPaddingDp);
        list.setPadding(
            activity.dp(sideDp),
            activity.dp(topDp),
            activity.dp(sideDp),
            activity.dp(bottomDp)
        );
    }

    private static int windowWidthDp(NativeFeatureActivity activity) {
        int width = activity.getResources().getConfiguration().screenWidthDp;
        // A screenWidthDp of 0 means the value is undefined, so the width is derived from pixel
        // width divided by density instead.
        if (width > 0) {
            return width;
        }
        return Math.round(activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density);
    }
}
