package com.braletor.android.letstube.stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device's audio output, which Robolectric does not play: its AudioTrack takes
 * every sample at once, so media would play to its end in an instant. Here a track plays in real
 * time: its playback head moves with the clock while it plays, and a write takes only what its
 * buffer has room for. Registered in src/test/resources/robolectric.properties.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long writtenFrames;
    private double playedFrames;
    private boolean playing;
    private long lastNanos;

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        advance();
        return (int) playedFrames;
    }

    @Override
    @Implementation
    protected void play() {
        advance();
        super.play();
        playing = true;
    }

    @Implementation
    protected void pause() {
        advance();
        playing = false;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        writtenFrames = 0;
        playedFrames = 0;
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        int room = room(size, blocking);
        return room == 0 ? 0 : super.native_write_byte(data, offset, room, format, blocking);
    }

    @Override
    @Implementation
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        int room = room(size, blocking);
        return room == 0 ? 0 : super.native_write_native_bytes(data, position, room, format, blocking);
    }

    /** The whole frames of size bytes that fit in the buffer now; a blocking write takes all. */
    private int room(int size, boolean blocking) {
        advance();
        int frame = track.getChannelCount() * bytesPerSample(track.getAudioFormat());
        long free = blocking ? size / frame : track.getBufferSizeInFrames() - (writtenFrames - (long) playedFrames);
        int frames = (int) Math.max(0, Math.min(size / frame, free));
        writtenFrames += frames;
        return frames * frame;
    }

    /** The head moves at the sample rate while playing, and never past what was written. */
    private void advance() {
        long now = System.nanoTime();
        if (playing && lastNanos > 0) {
            playedFrames = Math.min(writtenFrames, playedFrames + (now - lastNanos) * track.getSampleRate() / 1e9);
        }
        lastNanos = now;
    }

    private static int bytesPerSample(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT: return 1;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED: return 3;
            case AudioFormat.ENCODING_PCM_FLOAT:
            case AudioFormat.ENCODING_PCM_32BIT: return 4;
            default: return 2;
        }
    }
}
