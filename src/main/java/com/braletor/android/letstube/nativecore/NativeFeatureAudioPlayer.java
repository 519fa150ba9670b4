/*
 * Plays one audio clip at a time and reports start and end through a StateListener. The clip can
 * be a "data:" base64 URI, a "file:" or "content:" URI, or a server path resolved through the API
 * client with its Authorization header. Each play first calls stop, and both bump a generation
 * counter; the asynchronous prepared, completion and error callbacks compare the generation they
 * captured, so a superseded clip never reports to its listener. release frees a player, and only
 * for the current one it clears prepared, abandons audio focus and deletes any temp file. progress
 * reads the current prepared player.
 */
package com.braletor.android.letstube.nativecore;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public final class NativeFeatureAudioPlayer {
    public interface StateListener { void onState(boolean playing); }
    private final Context context;
    private final NativeApiClient api;
    private final AudioManager audioManager;
    private final AudioAttributes audioAttributes;
    private final AudioFocusRequest audioFocusRequest;
    private MediaPlayer player;
    /**
     * Incremented by every play and stop; each callback captures the value from its own play call
     * and treats any later value as superseded.
     */
    private int generation;
    /**
     * Set only after start succeeds, so progress returns 0 while a clip is still preparing.
     */
    private boolean prepared;
    /**
     * Cache file that holds decoded base64 audio, because MediaPlayer is given a path here and not
     * raw bytes; deleted when the current player is released.
     */
    private File temporaryAudio;
    public NativeFeatureAudioPlayer(Context context, NativeApiClient api) {
        this.context = context; this.api = api; audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        // Requests transient focus with a listener that does nothing, so focus changes never pause
        // or stop this player.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(audioAttributes).setOnAudioFocusChangeListener(change -> { }).build();
    }
    public void play(String value, StateListener listener) { play(value, listener, null); }
    public void play(String value, StateListener listener, Runnable onFailure) {
        // Stopping first bumps the generation, so callbacks of the previous clip that are still in
        // flight see a mismatch and stay silent.
        stop();
        int current = ++generation;
        String source = value == null ? "" : value.trim();
        // A null or blank value fails at once, before any player is created or focus is requested.
        if (source.isEmpty()) { fail(listener, onFailure); return; }
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            player = mediaPlayer;
            mediaPlayer.setAudioAttributes(audioAttributes);
            audioManager.requestAudioFocus(audioFocusRequest);
            if (source.startsWith("data:") && source.contains(";base64,")) {
                // The offset of 8 is the length of ";base64,", so only the payload after the
                // marker is decoded.
                byte[] data = Base64.decode(source.substring(source.indexOf(";base64,") + 8), Base64.DEFAULT);
                temporaryAudio = File.createTempFile("native-feature-audio-", ".tmp", context.getCacheDir());
                try (FileOutputStream output = new FileOutputStream(temporaryAudio)) { output.write(data); }
                mediaPlayer.setDataSource(temporaryAudio.getAbsolutePath());
            } else if (source.startsWith("file:") || source.startsWith("content:")) {
                mediaPlayer.setDataSource(context, Uri.parse(source));
            } else {
                HashMap<String, String> headers = new HashMap<>();
                // The header is added only when the client has a non-empty value, so anonymous
                // requests carry no Authorization header.
                if (!api.authorizationHeader().isEmpty()) headers.put("Authorization", api.authorizationHeader());
                mediaPlayer.setDataSource(context, Uri.parse(api.resolveUrl(source)), headers);
            }
            mediaPlayer.setOnPreparedListener(item -> {
                // A prepare that finishes after a newer play or stop only frees its own player; it
                // does not start or notify.
                if (current != generation) { release(item); return; }
                try { prepared = true; item.start(); listener.onState(true); }
                catch (RuntimeException failure) { release(item); fail(listener, onFailure); }
            });
            mediaPlayer.setOnCompletionListener(item -> { release(item); if (current == generation) listener.onState(false); });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener for this failure.
            mediaPlayer.setOnErrorListener((item, code, extra) -> { release(item); if (current == generation) fail(listener, onFailure); return true; });
            mediaPlayer.prepareAsync();
        } catch (Exception failure) { release(player); fail(listener, onFailure); }
    }
    public void stop() { generation++; release(player); player = null; }
    public float progress() {
        MediaPlayer current = player;
        if (current == null || !prepared) return 0f;
        try {
            int duration = current.getDuration();
            // The ratio is clamped to 0..1; for example position 30000 ms of 120000 ms gives 0.25.
            // A duration of 0 or less, as reported when the length is unknown, gives 0.
            return duration <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) current.getCurrentPosition() / duration));
        } catch (Exception ignored) { return 0f; }
    }
    private void release(MediaPlayer item) {
        if (item == null) return;
        // Checked before any cleanup, so a stale player being freed never clears the state, focus
        // or temp file of the current one.
        boolean current = player == item;
        try { item.stop(); } catch (Exception ignored) { }
        try { item.release(); } catch (Exception ignored) { }
        if (current) {
            prepared = false; player = null; audioManager.abandonAudioFocusRequest(audioFocusRequest);
            if (temporaryAudio != null) temporaryAudio.delete(); temporaryAudio = null;
        }
    }
    /**
     * When an onFailure callback is given it replaces the listener's onState(false) notification,
     * so exactly one of the two runs.
     */
    private void fail(StateListener listener, Runnable onFailure) { if (onFailure != null) onFailure.run(); else listener.onState(false); }
}
