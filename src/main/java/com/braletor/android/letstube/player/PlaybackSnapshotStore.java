/*
 * Stores resume data per video in a private SharedPreferences file, under keys made of the
 * videoId, a colon and a field name. save clamps negatives to 0, adds a wall-clock updatedAt stamp
 * and writes asynchronously with apply. load rebuilds a Snapshot only when the position key
 * exists, and otherwise returns null.
 */
package com.braletor.android.letstube.player;

import android.content.Context;
import android.content.SharedPreferences;

final class PlaybackSnapshotStore {
    private static final String NAME = "native_player_resume";

    private PlaybackSnapshotStore() {}

    static Snapshot load(Context context, String videoId) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String prefix = videoId + ":";
        // Only the position key decides; a missing duration or completed flag falls back to 0 or
        // false.
        if (!preferences.contains(prefix + "position")) return null;
        return new Snapshot(preferences.getLong(prefix + "position", 0), preferences.getLong(prefix + "duration", 0), preferences.getBoolean(prefix + "completed", false));
    }

    static void save(Context context, String videoId, long positionMs, long durationMs, boolean completed) {
        String prefix = videoId + ":";
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
                .putLong(prefix + "position", Math.max(0, positionMs))
                .putLong(prefix + "duration", Math.max(0, durationMs))
                .putBoolean(prefix + "completed", completed)
                .putLong(prefix + "updatedAt", System.currentTimeMillis())
                .apply();
    }

    /**
     * Clamps again, so values saved outside save still come out non-negative.
     */
    static final class Snapshot {
        final long positionMs;
        final long durationMs;
        final boolean completed;

        Snapshot(long positionMs, long durationMs, boolean completed) {
            this.positionMs = Math.max(0, positionMs);
            this.durationMs = Math.max(0, durationMs);
            this.completed = completed;
        }
    }
}
