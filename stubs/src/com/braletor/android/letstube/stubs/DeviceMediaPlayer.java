package com.braletor.android.letstube.stubs;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Stand-in for the device's media player, which Robolectric does not play: it knows no media of
 * its own. Here a player given an http address fetches it with the app's headers, as a device
 * would, and plays a PCM WAV for as long as the file lasts; an address that fails or is no WAV
 * fails as it would on a device. Registered in src/test/resources/robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
    @Override
    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            DataSource source = DataSource.toDataSource(context, uri, headers);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                if (headers != null) headers.forEach(connection::setRequestProperty);
                if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                byte[] data;
                try (InputStream input = connection.getInputStream()) {
                    data = input.readAllBytes();
                }
                ByteBuffer wav = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (data.length < 44 || wav.getInt(0) != 0x46464952) throw new IOException("Unsupported media");
                addMediaInfo(source, new MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0));
            } catch (IOException error) {
                addException(source, error);
            }
        }
        super.setDataSource(context, uri, headers);
    }
}
