/*
 * Logs player launch milestones with the milliseconds elapsed since this object was created.
 * Elapsed time comes from elapsedRealtime, which is monotonic and unaffected by wall-clock
 * changes. Every line carries the video id, so one launch can be followed in the log.
 */
package com.braletor.android.letstube.player;

import android.os.SystemClock;
import android.util.Log;

final class PlayerLaunchMetrics {
  /**
   * Captured during field initialisation before the constructor body runs, so the
   * "activity-created" mark logs roughly 0 ms.
   */
  private final long startedAt = SystemClock.elapsedRealtime();
  private final String videoId;

  PlayerLaunchMetrics(String videoId) {
    // A null id is stored as an empty string so the log line never prints "null".
    this.videoId = videoId == null ? "" : videoId;
    mark("activity-created");
  }

  void mark(String event) {
    mark(event, "");
  }

  void mark(String event, String detail) {
    long elapsedMs = SystemClock.elapsedRealtime() - startedAt;
    Log.i(
        "LetsTubePlayerLaunch",
        "video="
            + videoId
            + " event="
            + event
            + " elapsedMs="
            + elapsedMs
            + " "
            + detail);
  }
}
