package com.velraria.stubs;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's microphone and Android's audio input, the host's part of recording
 * (a Robolectric shadow of AudioRecord, registered in robolectric.properties). It serves the
 * 16-bit PCM given to feed() to AudioRecord's reads, silence once that runs out, and while
 * recording delivers the periodic position notifications a device sends every
 * setPositionNotificationPeriod frames of audio time, on the main looper.
 */
@Implements(AudioRecord.class)
public class MicrophoneStandIn {

    private static short[] pcm = new short[0];
    private static int position = 0;

    @RealObject
    private AudioRecord record;

    private AudioRecord.OnRecordPositionUpdateListener listener;
    private int periodFrames;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable notification = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onPeriodicNotification(record);
            }
            handler.postDelayed(this, periodMillis());
        }
    };

    /**
     * Sets what the microphone hears from now on, interleaved by channel.
     */
    public static synchronized void feed(short[] samples) {
        pcm = samples;
        position = 0;
    }

    private static synchronized short next() {
        return position < pcm.length ? pcm[position++] : 0;
    }

    private long periodMillis() {
        return Math.max(1, periodFrames * 1000L / record.getSampleRate());
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 50 * 2 * channelCount;
    }

    @Implementation
    protected void setRecordPositionUpdateListener(AudioRecord.OnRecordPositionUpdateListener listener, Handler handler) {
        this.listener = listener;
    }

    @Implementation
    protected int setPositionNotificationPeriod(int periodInFrames) {
        periodFrames = periodInFrames;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        if (periodFrames > 0) {
            handler.postDelayed(notification, periodMillis());
        }
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected void native_stop() {
        handler.removeCallbacks(notification);
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        for (int i = 0; i + 1 < sizeInBytes; i += 2) {
            short sample = next();
            audioData[offsetInBytes + i] = (byte) sample;
            audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
        }
        return sizeInBytes;
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = next();
        }
        return sizeInShorts;
    }
}
