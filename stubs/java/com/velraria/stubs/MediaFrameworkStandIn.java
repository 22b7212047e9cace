package com.velraria.stubs;

import com.velraria.jni.Flac;
import com.velraria.jni.Mpg123;
import com.velraria.jni.Vorbis;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * Stand-in for Android's media framework as the player sees it: Robolectric's MediaPlayer plays
 * nothing and knows no file, so this tells it the real duration of the file set as its data
 * source, measured with the app's own MP3, Ogg and FLAC decoders. install() once per test.
 */
public final class MediaFrameworkStandIn {

    private MediaFrameworkStandIn() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis(path(source)), 0));
    }

    private static String path(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file's length in milliseconds, from its sample count and rate. */
    static int durationMillis(String path) {
        ByteBuffer format = ByteBuffer.allocateDirect(16).order(null);
        long samples;
        if (path.endsWith(".mp3")) {
            long handle = Mpg123.mpg123Init();
            Mpg123.mpg123Open(path, handle);
            Mpg123.getformat(handle, format);
            samples = Mpg123.mpg123Length(handle);
            Mpg123.mpg123free(handle);
        } else if (path.endsWith(".ogg")) {
            Vorbis.openOggFileForReading(path);
            Vorbis.getformat(format);
            samples = Vorbis.getVorbisLength();
            Vorbis.vorbisfree();
        } else {
            long decoder = Flac.streamDecoderNew();
            Flac.streamDecoderInitFile(new Object(), decoder, path);
            Flac.getMetaDecoderProcessFile(decoder, format);
            samples = Flac.getTotalSamples(decoder);
            Flac.streamDecoderDelete(decoder);
        }
        return (int) (samples * 1000 / format.getLong(8));
    }
}
