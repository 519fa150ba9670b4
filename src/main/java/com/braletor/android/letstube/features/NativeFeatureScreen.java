/*
 * Contract for a feature screen: start loads its content and destroy releases it. By default,
 * pull-to-refresh simply reruns start.
 */
package com.braletor.android.letstube.features;

import android.content.Intent;

public interface NativeFeatureScreen {
    void start();

    void destroy();

    default void onPullToRefresh() {
        start();
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
