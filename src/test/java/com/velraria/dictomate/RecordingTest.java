/*
 * Records a 440 Hz tone in each codec the app offers, MP3 by default and OGG or FLAC through the
 * "codec" preference, then decodes the file to check its length and pitch. record() is the shared
 * path: set the codec, launch, record 2 s, stop, check the button text, the row's name, length,
 * folder and file name, decode, then draw the waveform. Other tests use the recorder classes
 * directly through IAudioRecorder, count the bars that silence draws, start a take with external
 * storage removed, and compare FLAC samples with the source tone one by one.
 */
package com.velraria.dictomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.os.Environment;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.wave.WaveCreationService;
import com.velraria.dictomate.widget.RecordingService;
import com.velraria.media.audio.AudioFlacRecorder;
import com.velraria.media.audio.AudioMP3Recorder;
import com.velraria.media.audio.AudioOggRecorder;
import com.velraria.media.audio.IAudioRecorder;
import com.velraria.stubs.MicrophoneStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/**
 * Jobs 2 to 4: a tone recorded through the record button comes out as a real file of the chosen
 * codec, with its database row; and job 12's waveform drawn from each.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /** The microphone gain setting, in tenths. */
    private static void gain(int tenths) {
        // commit writes synchronously, so the gain is stored before record launches the app.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putInt("gain", tenths).commit();
    }

    private App.Decoded record(String codec, String extension) throws InterruptedException {
        // null keeps the default codec, MP3.
        if (codec != null) {
            App.setPref("codec", codec);
        }
        MainActivity main = App.launch().get();
        // The tone lasts 3 s but only 2 s are recorded.
        ServiceController<RecordingService> service = App.startRecording(main, App.tone(440, 3));
        App.idle(2000);
        App.stopRecording(main, service);

        assertEquals(main.getString(R.string.recording_start_stop_button),
                ((TextView) main.findViewById(R.id.recordButton)).getText().toString());
        List<Recording> recordings = new RecordingDAO(main).getAllRecordings();
        assertEquals(1, recordings.size());
        Recording recording = recordings.get(0);
        assertEquals("Recording " + recording.getId(), recording.getName());
        // Length in milliseconds, 2000 to 2499.
        assertTrue(recording.getLength() >= 2000 && recording.getLength() < 2500);
        File file = new File(recording.getFilename());
        assertEquals(new File(Prefs.getSaveToPreference(main)), file.getParentFile());
        // For example Dictomate_12.mp3.
        assertTrue(file.getName(), file.getName().matches("Dictomate_\\d+\\." + extension));
        App.Decoded decoded = App.decode(file.getPath());
        assertEquals(2.0, decoded.seconds(), 0.25);
        assertEquals(440, decoded.hertz(), 10);
        drawsWaveform(recording);
        return decoded;
    }

    /** Job 12's waveform: opening the recording makes WaveCreationService decode it to a picture. */
    private void drawsWaveform(Recording recording) throws InterruptedException {
        // The recording id is passed as a string extra.
        Intent open = new Intent(App.context(), GUIListBookmarksActivity.class)
                .putExtra("recordingId", Long.toString(recording.getId()))
                .putExtra("recordingName", recording.getName());
        Robolectric.buildActivity(GUIListBookmarksActivity.class, open).setup();
        // App.drawWave returns the file it drew, which must be this recording.
        assertEquals(recording.getFilename(), App.drawWave());
        // The picture lies beside the audio: take.mp3 becomes take.wave.png.
        File png = new File(recording.getFilename().replaceAll("\\.[a-z0-9]+$", ".wave.png"));
        assertTrue(BitmapFactory.decodeFile(png.getPath()).getWidth() > 0);
    }

    @Test
    public void recordsMp3ByDefault() throws InterruptedException {
        gain(30);
        // The 12000-amplitude tone times 3 is clipped at full scale, not wrapped round (which
        // would also double the tone's crossings checked in record).
        short[] samples = record(null, "mp3").samples;
        int peak = 0;
        for (short sample : samples) {
            // 12000 times 3 is 36000, past the short limit of 32767, so a clipped tone peaks above
            // 30000.
            peak = Math.max(peak, sample);
        }
        assertTrue("peak " + peak, peak > 30000);
    }

    @Test
    public void recordsOggVorbis() throws InterruptedException {
        record("OGG", "ogg");
    }

    /** Silence adds no bar to the waveform; a take that can't start leaves the last one alone. */
    @Test
    public void silenceDrawsNoBarAndAFailedTakeKeepsTheLastRecording() throws InterruptedException {
        // A 1 s tone in a 2 s take, so the second half is silence.
        App.setPref("codec", "FLAC");
        MainActivity main = App.launch().get();
        ServiceController<RecordingService> service = App.startRecording(main, App.tone(440, 1));
        App.idle(2000);
        App.stopRecording(main, service);
        Recording recording = new RecordingDAO(main).getAllRecordings().get(0);
        drawsWaveform(recording);
        Bitmap wave = BitmapFactory.decodeFile(recording.getFilename().replaceAll("\\.flac$", ".wave.png"));
        // A block of silence is no level at all: no column is drawn up to the top as a bar.
        int bars = 0;
        for (int x = 0; x < wave.getWidth(); x++) {
            // A column counts as a bar when its top pixel is mostly opaque, alpha above 100.
            bars += Color.alpha(wave.getPixel(x, 0)) > 100 ? 1 : 0;
        }
        assertEquals(0, bars);
        // The system restarts the sticky wave service with no intent after the process died.
        Robolectric.buildService(WaveCreationService.class).create().get().onStartCommand(null, 0, 2);

        // With storage removed the take cannot start, and the one row keeps its earlier length.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        App.startRecording(main, App.tone(440, 1));
        App.idle(1000);
        assertEquals(1, new RecordingDAO(main).getAllRecordings().size());
        assertEquals(recording.getLength(), new RecordingDAO(main).getAllRecordings().get(0).getLength());
    }

    /** Each recorder, reset after a take, records the next; released while paused, it finishes it. */
    @Test
    public void recordersRecordAgainAfterResetAndFinishWhenReleasedWhilePaused() throws Exception {
        App.launch();
        for (String codec : new String[]{"mp3", "ogg", "flac"}) {
            int mic = MediaRecorder.AudioSource.MIC, mono = AudioFormat.CHANNEL_CONFIGURATION_MONO, pcm = AudioFormat.ENCODING_PCM_16BIT;
            // All three recorders share one set of settings, so only the codec differs.
            IAudioRecorder recorder = codec.equals("mp3") ? new AudioMP3Recorder(true, mic, App.RATE, mono, pcm, App.context())
                    : codec.equals("ogg") ? new AudioOggRecorder(true, mic, App.RATE, mono, pcm, App.context())
                    : new AudioFlacRecorder(true, mic, App.RATE, mono, pcm, App.context());
            recorder.setOutputFile("first." + codec);
            recorder.prepare();
            // The first take has nothing fed to the microphone; it only sets up the reset below.
            recorder.start();
            App.idle(500);
            recorder.stop();
            recorder.reset();
            recorder.setOutputFile("second." + codec);
            recorder.prepare();
            // Only the second take gets a tone, 2 s long, of which 1 s is recorded before the
            // pause.
            MicrophoneStandIn.feed(App.tone(440, 2));
            recorder.start();
            App.idle(1000);
            recorder.pause();
            recorder.release();
            // getOutputFile gives the second file, which must decode to 1 s of 440 Hz.
            App.Decoded decoded = App.decode(recorder.getOutputFile());
            assertEquals(codec, 1.0, decoded.seconds(), 0.25);
            assertEquals(codec, 440, decoded.hertz(), 10);
        }
    }

    @Test
    public void recordsFlacLosslessly() throws InterruptedException {
        // 20 tenths doubles every sample; 12000 times 2 is 24000, which stays under full scale.
        gain(20);
        App.Decoded decoded = record("FLAC", "flac");
        short[] tone = App.tone(440, 3);
        int start = 0;
        // Finds where the decoded audio begins in the source tone, since recording starts partway
        // into it.
        while (decoded.samples[0] != tone[start] * 2) {
            start++;
        }
        for (int i = 0; i < decoded.samples.length; i++) {
            // Every decoded sample must equal the doubled source sample exactly.
            assertEquals(tone[start + i] * 2, decoded.samples[i]);
        }
    }
}
