package com.braletor.android.letstube.stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Stand-in for the device's microphone and audio recorder, which Robolectric does not play: its
 * MediaRecorder writes no file. Here a recording lasts from start to stop on the device's clock,
 * and holds what the microphone heard: a quiet room, and the user's voice (a voiced tone of
 * syllables) for as many seconds as a test has the user speak. With no AAC encoder on this host,
 * the recorder writes 16-bit PCM in a RIFF/WAVE file at the path the app gave. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class DeviceMicrophone extends ShadowMediaRecorder {
    private static double speaking;
    private long startedAt;

    /** The user speaks for the given seconds from the start of each recording (0: stays silent). */
    public static void speak(double seconds) {
        speaking = seconds;
    }

    @Resetter
    public static void quiet() {
        speaking = 0;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
        short[] samples = new short[(int) ((SystemClock.uptimeMillis() - startedAt) * rate / 1000)];
        Random room = new Random(startedAt);
        for (int s = 0; s < samples.length; s++) {
            double t = (double) s / rate;
            double voice = t >= speaking ? 0 : (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t)) * 8192 / 1.75
                    * (Math.sin(2 * Math.PI * 150 * t) + 0.5 * Math.sin(2 * Math.PI * 300 * t) + 0.25 * Math.sin(2 * Math.PI * 450 * t));
            samples[s] = (short) (voice + room.nextInt(81) - 40);
        }
        try (FileOutputStream output = new FileOutputStream(getOutputPath())) {
            output.write(PlayerApi.wav(samples, rate));
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }
}
