/*
 * Speaks a word or sentence in US or UK English through the platform TextToSpeech engine and
 * reports playback through a NativeFeatureAudioPlayer.StateListener. Each play first stops the
 * previous request and bumps the generation counter. If the engine is not ready yet, the request
 * is parked in pending for the init callback. Engine callbacks go through complete, which hops to
 * the UI thread and ends playback only if the utterance id still matches. An accepted request gets
 * onState(true) and later at most one onState(false), while a rejected request gets only
 * onState(false). destroy shuts the engine down.
 */
package com.braletor.android.letstube.features.learning;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.nativecore.NativeFeatureAudioPlayer;

import java.util.Locale;

final class VocabularySpeechPlayer {
    private final NativeFeatureActivity activity;
    private final TextToSpeech synthesizer;
    private NativeFeatureAudioPlayer.StateListener listener;
    private Runnable pending;
    /**
     * Id of the utterance in flight. Completion callbacks for any other id are ignored.
     */
    private String utteranceID;
    // Bumped on every play/stop so callbacks from older requests are ignored.
    private int generation;
    private boolean ready;
    /**
     * Set when engine start-up fails. Every later play ends at once.
     */
    private boolean failed;
    private boolean destroyed;

    VocabularySpeechPlayer(NativeFeatureActivity activity) {
        this.activity = activity;
        // Engine start-up is asynchronous. A request made before it is ready waits in pending. If
        // start-up fails, the current listener is told playback ended, and later requests end at
        // once.
        synthesizer = new TextToSpeech(activity, status -> {
            ready = status == TextToSpeech.SUCCESS;
            if (ready && pending != null) {
                pending.run();
                pending = null;
            } else if (!ready) {
                failed = true;
                finish(generation);
            }
        });
        synthesizer.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            // Start is already reported by play, so there is nothing to do here.
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                complete(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                complete(utteranceId);
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                complete(utteranceId);
            }
        });
    }

    void play(String value, boolean british, NativeFeatureAudioPlayer.StateListener stateListener) {
        // Stopping first means the previous listener hears onState(false) before the new one hears
        // onState(true).
        stop();
        String text = value == null ? "" : value.trim();
        if (text.isEmpty() || destroyed || failed) {
            stateListener.onState(false);
            return;
        }
        // Example: with generation at 4, stop makes it 5 and this request takes 6, so its
        // utterance id is "vocabulary-6".
        int current = ++generation;
        listener = stateListener;
        stateListener.onState(true);
        Runnable speak = () -> speak(text, british, current);
        if (ready) {
            speak.run();
        } else {
            pending = speak;
        }
    }

    void stop() {
        generation++;
        pending = null;
        utteranceID = null;
        try {
            // Any exception from the engine's stop is swallowed so the listener below is still
            // notified.
            synthesizer.stop();
        } catch (Exception ignored) {
        }
        NativeFeatureAudioPlayer.StateListener current = listener;
        listener = null;
        if (current != null) current.onState(false);
    }

    void destroy() {
        destroyed = true;
        stop();
        // After shutdown the engine is unusable, and the destroyed flag turns any later play or
        // parked speak into a no-op.
        synthesizer.shutdown();
    }

    private void speak(String text, boolean british, int current) {
        // Drops a request that a newer play or a stop has overtaken, including one that was parked
        // in pending.
        if (destroyed || current != generation) return;
        Locale locale = british ? Locale.UK : Locale.US;
        int languageStatus = synthesizer.setLanguage(locale);
        // Falls back to generic English when the regional voice lacks data or support. The
        // fallback's own result is not checked.
        if (languageStatus == TextToSpeech.LANG_MISSING_DATA || languageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
            synthesizer.setLanguage(Locale.ENGLISH);
        }
        utteranceID = "vocabulary-" + current;
        // QUEUE_FLUSH drops anything still queued. An immediate ERROR result ends this request's
        // playback here.
        if (synthesizer.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceID) == TextToSpeech.ERROR) {
            finish(current);
        }
    }

    private void complete(String id) {
        activity.runOnUiThread(() -> {
            // stop and finish clear utteranceID, so a callback arriving after either one is
            // ignored. A matching id proves the request is current, hence finish(generation).
            if (id != null && id.equals(utteranceID)) finish(generation);
        });
    }

    private void finish(int current) {
        // Ignores stale generations, so a failure from an overtaken request cannot end a newer
        // one.
        if (current != generation) return;
        pending = null;
        utteranceID = null;
        NativeFeatureAudioPlayer.StateListener currentListener = listener;
        listener = null;
        if (currentListener != null) currentListener.onState(false);
    }
}
