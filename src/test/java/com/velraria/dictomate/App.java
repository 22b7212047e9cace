package com.velraria.dictomate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.util.Singleton;
import com.velraria.dictomate.wave.WaveCreationService;
import com.velraria.dictomate.widget.RecordingService;
import com.velraria.jni.Mpg123;
import com.velraria.jni.Vorbis;
import com.velraria.media.audio.AudioFlacDecoder;
import com.velraria.stubs.MediaFrameworkStandIn;
import com.velraria.stubs.MediaStoreStandIn;
import com.velraria.stubs.MicrophoneStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests do as a user and as the device: open the app behind its licence dialog, record
 * a tone through the record button, and decode what the app wrote with its own decoders.
 */
final class App {

    static final int RATE = 22050;

    private App() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * What a fresh install on a phone gives: its normal permissions granted, 512 MB free on the
     * storage, and a new process, so FileProvider has not cached an earlier test's folders.
     */
    static void install() {
        shadowOf(context()).grantPermissions(Manifest.permission.BLUETOOTH);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 131072, 131072);
        App.<Map<?, ?>>field(null, FileProvider.class, "sCache").clear();
    }

    /** A field the framework or the app keeps private, read as the host sees it. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle(50);
            Thread.sleep(20);
        }
        idle(0);
    }

    /** Opens the main screen and answers the licence dialog with OK, as on a first start. */
    static ActivityController<MainActivity> launch() {
        Singleton.getInstance().setRecording(false);
        Singleton.getInstance().setPaused(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        install();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MediaFrameworkStandIn.install();
        shadowOf(context()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        return main;
    }

    static void sendAndIdle(Intent intent) {
        context().sendBroadcast(intent);
        idle(0);
    }

    /** The item a user picks in the context menu the system shows for a long-pressed list row. */
    static MenuItem contextMenuItem(int itemId, AdapterView<?> list, int position) {
        ContextMenu.ContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> "getItemId".equals(method.getName()) ? (Object) itemId
                        : "getMenuInfo".equals(method.getName()) ? info : null);
    }

    /** Taps the camera button; the camera app (the host's part) takes a 1800x1800 picture and returns. */
    static void takePhoto(MainActivity main) throws IOException {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        main.findViewById(R.id.cameraButton).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(1800, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle(0);
    }

    /** Taps the row of the open folder dialog whose file name ends with the given text. */
    static void pick(String ending) {
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((File) rows.getAdapter().getItem(i)).getName().endsWith(ending)) {
                shadowOf(rows).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + ending);
    }

    /** The preference of the settings screen shown with the given title. */
    static DialogPreference preference(PreferenceScreen root, int title) {
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            if (root.getContext().getString(title).equals(String.valueOf(root.getPreference(i).getTitle()))) {
                return (DialogPreference) root.getPreference(i);
            }
        }
        throw new AssertionError("no preference " + root.getContext().getString(title));
    }

    static void answerLatestDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(0);
    }

    static void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, value).commit();
    }

    /** A sine tone of the given frequency and length at RATE, as 16-bit mono samples. */
    static short[] tone(double hertz, double seconds) {
        short[] pcm = new short[(int) (seconds * RATE)];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (12000 * Math.sin(2 * Math.PI * hertz * i / RATE));
        }
        return pcm;
    }

    /** Taps record, lets the service start as the system does, and feeds it the sound. */
    static ServiceController<RecordingService> startRecording(MainActivity main, short[] sound) {
        MicrophoneStandIn.feed(sound);
        main.findViewById(R.id.recordButton).performClick();
        Intent started = shadowOf(context()).getNextStartedService();
        ServiceController<RecordingService> service =
                Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
        idle(0);
        return service;
    }

    /** Taps stop and destroys the service once it has asked to stop, as the system does. */
    static void stopRecording(MainActivity main, ServiceController<RecordingService> service) {
        main.findViewById(R.id.recordButton).performClick();
        idle(100);
        service.destroy();
        idle(0);
    }

    /** Records the tone for the given time, tapping bookmark at each of the given moments. */
    static Recording record(MainActivity main, long millis, long... bookmarkAt) {
        ServiceController<RecordingService> service = startRecording(main, tone(440, millis / 1000.0 + 1));
        long at = 0;
        for (long mark : bookmarkAt) {
            idle(mark - at);
            at = mark;
            main.findViewById(R.id.bookmarkButton).performClick();
            idle(0);
        }
        idle(millis - at);
        stopRecording(main, service);
        List<Recording> all = new RecordingDAO(main).getAllRecordings();
        Recording newest = all.get(0);
        for (Recording r : all) {
            newest = r.getId() > newest.getId() ? r : newest;
        }
        return newest;
    }

    /** Taps the recordings button; on the first visit the user declines Google Drive. */
    static GUIListRecordingsActivity openRecordings(MainActivity main) {
        main.findViewById(R.id.recordingOrPauseButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(UseGoogleDriveActivity.class.getName())) {
            UseGoogleDriveActivity choice = Robolectric.buildActivity(UseGoogleDriveActivity.class, next).setup().get();
            choice.dontUseGoogleDriveClick(null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
            next = shadowOf(choice).getNextStartedActivity();
        }
        return Robolectric.buildActivity(GUIListRecordingsActivity.class, next).setup().get();
    }

    /** Long-presses the rows at the given list positions and picks an action of the action bar. */
    static void chooseAction(ListView list, int actionId, int... positions) {
        for (int position : positions) {
            list.setItemChecked(position, true);
        }
        App.<ActionMode>field(list, AbsListView.class, "mChoiceActionMode").getMenu().performIdentifierAction(actionId, 0);
        idle(0);
    }

    /**
     * The system runs the WaveCreationService the screen asked for; returns the recording path of
     * its "waveGenerated" broadcast once it has drawn the picture.
     */
    static String drawWave() throws InterruptedException {
        Intent wave = shadowOf(context()).getNextStartedService();
        List<String> generated = new ArrayList<>();
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                generated.add(intent.getStringExtra("recordingFilePath"));
            }
        }, new IntentFilter("waveGenerated"));
        Robolectric.buildService(WaveCreationService.class, wave).create().startCommand(0, 1);
        waitFor(() -> !generated.isEmpty());
        return generated.get(0);
    }

    /** The first channel of an audio file the app wrote, as 16-bit samples, and its rate. */
    static final class Decoded {
        short[] samples;
        long rate;

        double seconds() {
            return samples.length / (double) rate;
        }

        /** The tone's frequency, from its rising crossings of zero (with a margin against noise). */
        double hertz() {
            int crossings = 0, first = -1, last = -1;
            boolean low = false;
            for (int i = 0; i < samples.length; i++) {
                if (samples[i] < -1000) {
                    low = true;
                } else if (low && samples[i] > 1000) {
                    low = false;
                    crossings++;
                    last = i;
                    first = first < 0 ? i : first;
                }
            }
            return (crossings - 1) * rate / (double) (last - first);
        }
    }

    static Decoded decode(String path) {
        Decoded out = new Decoded();
        ByteBuffer format = ByteBuffer.allocateDirect(16).order(null);
        short[] all = new short[0];
        int count = 0;
        if (path.endsWith(".flac")) {
            AudioFlacDecoder decoder = new AudioFlacDecoder(path);
            int[] block;
            while (decoder.getSamplesRead() < decoder.getFile_samples()
                    && (block = decoder.readFileBlock()).length > 0) {
                all = Arrays.copyOf(all, count + block.length);
                for (int v : block) {
                    all[count++] = (short) v;
                }
            }
            decoder.finishDecode();
            out.rate = RATE;
        } else {
            boolean mp3 = path.endsWith(".mp3");
            long handle = 0;
            ByteBuffer buffer = ByteBuffer.allocateDirect(4096);
            if (mp3) {
                handle = Mpg123.mpg123Init();
                Mpg123.mpg123Open(path, handle);
                Mpg123.getformat(handle, format);
            } else {
                Vorbis.openOggFileForReading(path);
                Vorbis.getformat(format);
            }
            int channels = format.getInt(0);
            out.rate = format.getLong(8);
            while (true) {
                int bytes;
                if (mp3) {
                    bytes = Mpg123.mpg123Read(4096, buffer, handle) == 0 ? 4096 : 0;
                } else {
                    bytes = Vorbis.readPcm(4096, buffer);
                }
                if (bytes == 0) {
                    break;
                }
                all = Arrays.copyOf(all, count + bytes / 2 / channels);
                for (int i = 0; i + 1 < bytes; i += 2 * channels) {
                    all[count++] = (short) ((buffer.get(i) & 0xff) | (buffer.get(i + 1) << 8));
                }
                buffer.clear();
            }
            if (mp3) {
                Mpg123.mpg123free(handle);
            } else {
                Vorbis.vorbisfree();
            }
        }
        out.samples = Arrays.copyOf(all, count);
        return out;
    }
}
