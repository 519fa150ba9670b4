package com.braletor.android.letstube.features.learning.memory;

import android.app.Activity;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.nativecore.NativeSymbols;

/**
 * Labels of the controls that open a word's source video.
 */
final class MemoryVideoControls {
    private MemoryVideoControls() {}

    /** The label with the play icon before it. */
    static CharSequence label(Activity host, String text) {
        return NativeSymbols.text(host, R.drawable.ic_play_filled, text, 18, false);
    }
}
