/*
 * Runs an ExoPlayer inside a Media3 session service so playback has a system media session, and
 * tracks how much of each video is actually watched. An in-process caller binds with
 * ACTION_LOCAL_BIND, gets the service through PlaybackBinder, then calls prepare with a
 * PlaybackRequest. prepare resets the watch counters, builds a PlayerApiClient and the media item,
 * and starts playback and a 30-second checkpoint loop. The checkpoint, reportCheckpoint, the ENDED
 * state, stopPlayback and onDestroy all call flushPlayRecord, which saves the position to
 * PlaybackSnapshotStore and reports played time. Pauses only save a snapshot. The fields
 * lastPlayingStartedAtMs and playedSinceLastReportMs are shared by these paths.
 */
package com.braletor.android.letstube.player;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class NativePlaybackService extends MediaSessionService {
    /**
     * Only a bind intent with exactly this action gets the in-process PlaybackBinder; any other
     * action, including a null intent, goes to the Media3 session binding.
     */
    public static final String ACTION_LOCAL_BIND = "com.braletor.android.letstube.player.LOCAL_BIND";
    private static final String TAG = "LetsTubePlayback";

    private final PlaybackBinder binder = new PlaybackBinder();
    /**
     * Tied to the main looper; it drives the repeating checkpoint and lets callers cancel it with
     * removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one shared instance because prepare swaps its default request headers for each
     * video, and the media source factory built in onCreate creates its data sources from this
     * same object. Connects time out after 20 s and reads after 30 s.
     */
    private final DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent("LetsTube-Android-Native-Player")
            .setConnectTimeoutMs(20000)
            .setReadTimeoutMs(30000)
            .setAllowCrossProtocolRedirects(true);
    private MediaSession mediaSession;
    private ExoPlayer player;
    /**
     * Null before the first prepare and after stopPlayback; while it is null, flushPlayRecord and
     * persistSnapshot save and report nothing.
     */
    private PlaybackRequest request;
    private PlayerApiClient reportingApi;
    /**
     * Wall-clock time when playing last started, or 0 when no playing interval is being timed.
     */
    private long lastPlayingStartedAtMs;
    /**
     * Milliseconds actually played that have not yet been sent to reportingApi.
     */
    private long playedSinceLastReportMs;

    /**
     * Hands the service object itself to a caller in the same process.
     */
    public final class PlaybackBinder extends Binder {
        public NativePlaybackService service() {
            return NativePlaybackService.this;
        }
    }

    /**
     * Holds everything one playback needs: media URL and metadata, plus the API settings used for
     * reporting and for the Authorization header.
     */
    public static final class PlaybackRequest {
        final String videoId;
        final String url;
        final String title;
        final String author;
        final String apiBaseUrl;
        final String token;
        final String platform;
        final String appVersion;
        final String appBuild;
        final long startPositionMs;

        PlaybackRequest(String videoId, String url, String title, String author, String apiBaseUrl, String token, String platform, String appVersion, String appBuild, long startPositionMs) {
            this.videoId = videoId;
            this.url = url;
            this.title = title;
            this.author = author;
            this.apiBaseUrl = apiBaseUrl;
            this.token = token;
            this.platform = platform;
            this.appVersion = appVersion;
            this.appBuild = appBuild;
            // Negative start positions are clamped, so -500 becomes 0.
            this.startPositionMs = Math.max(0, startPositionMs);
        }
    }

    /**
     * Reports every 30 s and then reposts itself. prepare removes any pending copy before posting,
     * so only one chain runs; stopPlayback and onDestroy cancel it.
     */
    private final Runnable checkpoint = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "checkpoint" + playerStatus());
            flushPlayRecord(false);
            handler.postDelayed(this, 30000);
        }
    };

    private final Player.Listener reportingListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Log.i(TAG, "isPlaying=" + isPlaying + playerStatus());
            // Starting play stamps the clock. Stopping folds the elapsed interval into the counter
            // and saves a local snapshot without a network report.
            if (isPlaying) lastPlayingStartedAtMs = System.currentTimeMillis();
            else {
                accumulatePlayedTime();
                persistSnapshot(false);
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Log.i(TAG, "playbackState=" + stateName(playbackState) + playerStatus());
            // ENDED forces a report with completion set, even when no played time has built up.
            if (playbackState == Player.STATE_ENDED) flushPlayRecord(true);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Log.i(TAG, "playWhenReady=" + playWhenReady + " reason=" + reason + playerStatus());
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            Log.i(TAG, "suppressionReason=" + playbackSuppressionReason + playerStatus());
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Errors are only logged; playback is not retried here.
            Log.e(TAG, "playerError=" + error.getErrorCodeName() + playerStatus(), error);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        // Passing true lets the player manage audio focus for these media attributes.
        player = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory)).setAudioAttributes(attributes, true).build();
        // Network wake mode keeps the device and Wi-Fi awake while playing, so streaming goes on
        // with the screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.addListener(reportingListener);
        mediaSession = new MediaSession.Builder(this, player).build();
        // Registering the session lets the service show the media notification and run in the
        // foreground.
        addSession(mediaSession);
        Log.i(TAG, "serviceCreated sessionRegistered=true wakeMode=network");
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same single session.
        return mediaSession;
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        Log.i(TAG, "onBind action=" + action);
        return ACTION_LOCAL_BIND.equals(action) ? binder : super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind action=" + (intent == null ? "null" : intent.getAction()) + playerStatus());
        return super.onUnbind(intent);
    }

    /**
     * Returns null after onDestroy has run.
     */
    public ExoPlayer player() {
        return player;
    }

    public void prepare(PlaybackRequest value) {
        Log.i(TAG, "prepare video=" + value.videoId + " startMs=" + value.startPositionMs);
        request = value;
        // Counters restart at zero so time from the previous video is not counted against the new
        // videoId.
        playedSinceLastReportMs = 0;
        lastPlayingStartedAtMs = 0;
        // The previous client is shut down before being replaced, so only one exists at a time.
        if (reportingApi != null) reportingApi.shutdown();
        reportingApi = new PlayerApiClient(value.apiBaseUrl, value.token, value.platform, value.appVersion, value.appBuild);
        Map<String, String> headers = new HashMap<>();
        // The header is added only for a non-empty token; otherwise the empty map replaces any
        // headers left over from the previous request.
        if (value.token != null && !value.token.isEmpty()) headers.put("Authorization", "Bearer " + value.token);
        dataSourceFactory.setDefaultRequestProperties(headers);
        MediaMetadata metadata = new MediaMetadata.Builder().setTitle(value.title).setArtist(value.author).setMediaType(MediaMetadata.MEDIA_TYPE_VIDEO).build();
        MediaItem.Builder item = new MediaItem.Builder().setMediaId(value.videoId).setUri(value.url).setMediaMetadata(metadata);
        // A MIME hint is set only when the URL clearly names a format; otherwise the player infers
        // it.
        String mime = playbackMimeType(value.url);
        if (mime != null) item.setMimeType(mime);
        player.setMediaItem(item.build(), value.startPositionMs);
        player.prepare();
        player.play();
        handler.removeCallbacks(checkpoint);
        // Restarts the checkpoint chain so the first report comes 30 s after this prepare.
        handler.postDelayed(checkpoint, 30000);
    }

    /**
     * Lowercases the URL, then checks HLS first, then DASH, then MP4; the patterns allow a
     * trailing query or fragment. For example, "v.M3U8?sig=1" gives HLS, "a.mpd?kind=hls" gives
     * HLS because that check runs first, and "v.mp4.part" or a null URL gives null.
     */
    private String playbackMimeType(String value) {
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (normalized.contains("kind=hls") || normalized.matches(".*\\.m3u8(?:[?#].*)?$")) return MimeTypes.APPLICATION_M3U8;
        if (normalized.matches(".*\\.mpd(?:[?#].*)?$")) return MimeTypes.APPLICATION_MPD;
        if (normalized.matches(".*\\.mp4(?:[?#].*)?$")) return MimeTypes.VIDEO_MP4;
        return null;
    }

    /**
     * Lets a bound caller force a report outside the 30-second cycle.
     */
    public void reportCheckpoint() {
        flushPlayRecord(false);
    }

    public void stopPlayback() {
        Log.i(TAG, "stopPlayback" + playerStatus());
        // The flush must come before clearMediaItems(), which resets the position and ends
        // playback; the request is dropped so that ENDED state saves and reports nothing.
        flushPlayRecord(false);
        request = null;
        handler.removeCallbacks(checkpoint);
        if (player != null) {
            player.pause();
            player.clearMediaItems();
        }
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved playbackOngoing=" + isPlaybackOngoing() + playerStatus());
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "onStartCommand action=" + (intent == null ? "null" : intent.getAction()) + " startId=" + startId + " result=" + result + playerStatus());
        return result;
    }

    @Override
    public void onUpdateNotification(MediaSession session, boolean startInForegroundRequired) {
        Log.i(TAG, "notificationUpdate foregroundRequired=" + startInForegroundRequired + playerStatus());
        super.onUpdateNotification(session, startInForegroundRequired);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.w(TAG, "onTrimMemory level=" + level + playerStatus());
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, "onLowMemory" + playerStatus());
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "serviceDestroy" + playerStatus());
        // The checkpoint is cancelled first, and the flush runs while the player still exists,
        // because flushPlayRecord reads its position.
        handler.removeCallbacks(checkpoint);
        flushPlayRecord(false);
        // The session is removed from the service before being released.
        if (mediaSession != null && isSessionAdded(mediaSession)) removeSession(mediaSession);
        if (player != null) {
            player.removeListener(reportingListener);
            player.release();
            player = null;
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (reportingApi != null) reportingApi.shutdown();
        super.onDestroy();
    }

    private String playerStatus() {
        // Each result starts with a space so it can be appended straight onto a log message.
        if (player == null) return " player=null";
        return " positionMs=" + Math.max(0, player.getCurrentPosition()) + " state=" + stateName(player.getPlaybackState()) + " playWhenReady=" + player.getPlayWhenReady() + " suppression=" + player.getPlaybackSuppressionReason();
    }

    private static String stateName(int state) {
        if (state == Player.STATE_IDLE) return "idle";
        if (state == Player.STATE_BUFFERING) return "buffering";
        if (state == Player.STATE_READY) return "ready";
        if (state == Player.STATE_ENDED) return "ended";
        // Unknown state codes are logged as their number.
        return String.valueOf(state);
    }

    private void accumulatePlayedTime() {
        // Does nothing when no interval is being timed. For example, if play started at 1,000,000
        // ms and it is now 1,045,000 ms, 45,000 ms are added; a clock that moved backwards adds 0.
        if (lastPlayingStartedAtMs <= 0) return;
        playedSinceLastReportMs += Math.max(0, System.currentTimeMillis() - lastPlayingStartedAtMs);
        lastPlayingStartedAtMs = 0;
    }

    private void flushPlayRecord(boolean completed) {
        // Needs an active request and a reporting client; stopPlayback clears the request, so
        // later flushes stay silent.
        if (player == null || request == null || reportingApi == null) return;
        accumulatePlayedTime();
        long position = Math.max(0, player.getCurrentPosition());
        // An unknown duration is negative and clamps to 0, which means the 95% rule can never mark
        // it complete.
        long duration = Math.max(0, player.getDuration());
        // Complete when forced or when at least 95% is reached; for example, 570,000 of 600,000 ms
        // is exactly 0.95, so it counts.
        boolean complete = completed || duration > 0 && (double) position / duration >= 0.95;
        // The snapshot is saved on every flush, even when the network report below is skipped.
        PlaybackSnapshotStore.save(this, request.videoId, position, duration, complete);
        double playedSeconds = playedSinceLastReportMs / 1000.0;
        // With no new played time, the report is skipped unless playback ended.
        if (playedSeconds <= 0 && !completed) return;
        reportingApi.report(request.videoId, position / 1000.0, duration / 1000.0, playedSeconds, complete);
        playedSinceLastReportMs = 0;
        // Restarts timing from now so the next interval does not count the time just reported.
        if (player.isPlaying()) lastPlayingStartedAtMs = System.currentTimeMillis();
    }

    /**
     * Saves the same snapshot as flushPlayRecord, but does not touch the counters, needs no
     * reporting client and sends nothing.
     */
    private void persistSnapshot(boolean completed) {
        if (player == null || request == null) return;
        long position = Math.max(0, player.getCurrentPosition());
        long duration = Math.max(0, player.getDuration());
        PlaybackSnapshotStore.save(this, request.videoId, position, duration, completed || duration > 0 && (double) position / duration >= 0.95);
    }
}
