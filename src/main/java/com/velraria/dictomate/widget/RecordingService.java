/*
 * Runs one audio take as a foreground service. onCreate registers app-internal broadcast
 * receivers, goes foreground, builds the DAOs, timer and file size checker, then starts a recorder
 * with the codec, sample rate, channel and mic source from Prefs and stores a Recording row. Later
 * broadcasts pause, resume, bookmark or query the take. The stop broadcast ends it, saves its
 * length and stops the service, whose onDestroy unregisters the receivers and releases the wake
 * lock. With auto-bookmark on, a window of accelerometer readings turns each flip of the device
 * into a bookmark, and wave levels received by broadcast are buffered and rebroadcast for display.
 */
package com.velraria.dictomate.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.velraria.dictomate.MainActivity;
import com.velraria.dictomate.Prefs;
import com.velraria.dictomate.R;
import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.time.FileSizeChecker;
import com.velraria.dictomate.time.Timer;
import com.velraria.dictomate.util.FileUtil;
import com.velraria.dictomate.util.Singleton;
import com.velraria.media.audio.AudioFlacRecorder;
import com.velraria.media.audio.AudioMP3Recorder;
import com.velraria.media.audio.AudioOggRecorder;
import com.velraria.media.audio.IAudioRecorder;
import com.velraria.media.audio.Mp3FrameScanner;
import com.velraria.media.audio.fx.IntRingBuffer;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * This service performs the recording and handles the broadcasts that control it
 * (stop, pause, resume, bookmark, status requests).
 */

public class RecordingService extends Service implements SensorEventListener {

    private static final int NOTIFICATION_ID = 4097;

    /**
     * A client broadcasts this action to ask for status, and the reply goes out under
     * RECORDING_STATUS.
     */
    public static final String GET_RECORDING_STATUS = "com.velraria.dictomate.widget.RecordingService.GET_RECORDING_STATUS";
    public static final String RECORDING_STATUS = "com.velraria.dictomate.widget.RecordingService.RECORDING_STATUS";
    /**
     * Both the size of the z-axis window and the number of same-sign readings that count as a
     * flip; with readings processed more than 200 ms apart, a flip shows only after five readings
     * spanning more than 800 ms.
     */
    private static final int sensorReadingsToCollect = 5;
    private static final long sensorTimeFilter = 200; // 0.2 Seconds
    /**
     * A flip seen within 2000 ms of the last sensor bookmark is not counted until that time has
     * passed, and is acted on by the next reading after it.
     */
    private static final long bookmarkFilterTime = 2000; // 2 seconds

    private NotificationManager mNM;
    private boolean setLED = false;

    /**
     * Frame position where the last wave scan ended; each scan resumes one frame after it, so
     * frames already read are not scanned again.
     */
    private long lastReadFramePos = 0;

    private IAudioRecorder audioRecorder;

    /**
     * Static, so every instance shares it; it is set to null at each start and filled only once
     * the take's row has been created.
     */
    private static Recording currentRecording;
    /**
     * Kept so stopRecording can release it; null when the preference is off or the device offers
     * no suppressor.
     */
    private NoiseSuppressor noiseSuppressor;
    // A circular buffer for retrieving the latest buffersize samples
    private IntRingBuffer intRingBuffer = new IntRingBuffer();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, the main
     * thread, so the wave task runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Bare file name of the current take; where a full path is needed, the save-to folder from
     * Prefs is prefixed to its sanitised form.
     */
    private String newFilename = "";
    /**
     * Widget id sent in every broadcast to the widget; it stays 0 until a bookmark broadcast with
     * extras sets it, and such a broadcast without the id sets it back to 0, since Bundle.getInt
     * defaults to 0.
     */
    private int widgetNumber;

    // Main database engines
    private RecordingDAO recordingDAO = null;
    private BookmarkDAO bookmarkDAO = null;

    // Number of bookmarks made by this service.
    private int bookmarkCount = 0;

    // Timer functionality
    private Timer timer;

    // File stuff
    private FileSizeChecker fileSizeChecker;

    // Sensor parameters
    private boolean isFaceUp = true;

    /**
     * Both start at 0, so the first accelerometer reading is processed at once and the first flip
     * is not held back by the bookmark gap.
     */
    private long lastSensorReadingTime;
    private long lastBookmarkTime;
    /**
     * Holds the latest z-axis values; registerSensorListener swaps in an empty queue of capacity
     * five each time it runs.
     */
    private ArrayBlockingQueue<Float> sensorReadings;
    /**
     * Assigned only when registerSensorListener runs with auto-bookmark on.
     */
    private SensorManager mSensorManager;

    /**
     * Once posted, it reads new sound levels from the take's MP3 file, appends them to the ring
     * buffer, broadcasts the buffer's contents and reposts itself, until stopRecording removes it.
     */
    private Runnable mUpdateWaveDataTask = new Runnable() {
        public void run() {

            // Read fresh sound levels from the recorded file and pass them to the plot view
            Mp3FrameScanner mp3scanner = new Mp3FrameScanner();
            // Built the same way as the filename stored in the Recording row by startRecording.
            String mp3Filename = Prefs.getSaveToPreference(getApplicationContext()) + FileUtil.sanitizePath(newFilename);

            mp3scanner
                    .setInputMp3File(mp3Filename);

            // The scan starts one frame past the last one read; a non-numeric sample rate
            // preference makes Integer.parseInt throw here.
            int level[] = mp3scanner.getSoundWaveData(100, lastReadFramePos + 1, Integer.parseInt(Prefs.getSampleRate(getApplicationContext()))); // put new values in plotdata

            // Saved so the next run continues after the frames just read.
            lastReadFramePos = mp3scanner.getLastReadFramePosition();

            Log.d("Recording Service", "Len of wave data:" + level.length);
            intRingBuffer.appendInts(level);

            // Update the UI
            Intent intent = new Intent("waveDataBcast");
            intent.putExtra("waveData", intRingBuffer.getHeldInts());
            getApplicationContext().sendBroadcast(intent);

            // Reset timer for this thread
            mHandler.postAtTime(this, SystemClock.uptimeMillis() + 500); // plot an update every 0.5 seconds.
        }
    };

    /* Broadcast receivers controlling the recording */
    private BroadcastReceiver toggleAutoPauseReceiver;
    /**
     * Each receiver is created in registerBcastReceiver and unregistered in onDestroy;
     * unregistering a receiver that was never registered throws, so both methods must cover the
     * same eight.
     */
    private BroadcastReceiver bookmarkReceiver;
    private BroadcastReceiver stopRecReceiver;
    private BroadcastReceiver pauseRecReceiver;
    private BroadcastReceiver resumeRecReceiver;
    private BroadcastReceiver getStatusReceiver;
    private BroadcastReceiver intervalReceiver;
    private BroadcastReceiver powerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(getClass().getName(), "Created widgetReceiver");

        // Registered before the take starts, so stop, bookmark and status broadcasts sent right
        // after the start are handled.
        registerBcastReceiver();

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Display a notification about us starting.  We put an icon in the status bar.
        startForeground(999, showNotificationNew());

        // Instantiate the Database Access objects.
        recordingDAO = new RecordingDAO(this);
        bookmarkDAO = new BookmarkDAO(this);

        // The timer and the file size checker must exist before startRecording, which resets and
        // starts the timer, and before the failure path below, whose stopRecording stops both.
        timer = new Timer(getApplicationContext());

        // Update widget to recording
        Intent widgetIntent = new Intent(getApplicationContext(), Widget.class);
        // widgetNumber is still 0 here: receivers registered without a handler run on the main
        // thread, which is busy in onCreate, so no bookmark broadcast has set it yet.
        widgetIntent.setAction(Widget.STARTED_RECORDING);
        widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetNumber); //add the extra called AppWidgetManager.EXTRA_APPWIDGET_ID to the intent and assign it the variable appWidgetId that contains the new widget ID.
        widgetIntent.putExtra("Record_Status", 1);
        sendBroadcast(widgetIntent);

        // Set up the file size checker.
        fileSizeChecker = new FileSizeChecker(getApplicationContext());

        // Start recording as soon as the service is created.
        startRecording();

        // audioRecorder is null when startRecording threw before building a recorder, and in ERROR
        // when the recorder reports failure after start; in either case the take is torn down and
        // the service ends.
        if (audioRecorder == null || audioRecorder.getState() == IAudioRecorder.State.ERROR) {
            stopRecording();
            // The widget was told of a start above, so it is told this take stopped.
            sendBroadcast(new Intent(getApplicationContext(), Widget.class).setAction(Widget.STOPPED_RECORDING));
            stopSelf();
        } else {
            // The sensor listener and the size checker are set up only for a take that started,
            // and the checker watches the file the recorder writes.
            registerSensorListener();
            fileSizeChecker.resetChecker();
            fileSizeChecker.setFilePath(audioRecorder.getOutputFile());
            fileSizeChecker.startChecker();
        }

    }

    /**
     * Builds one receiver per control action and registers each one as not exported; the wear
     * listener and other app components drive the take by broadcasting these action strings.
     */
    private void registerBcastReceiver() {
        Log.d(getClass().getName(), "Registering Broadcast receivers");
        IntentFilter bookmarkFilter = new IntentFilter("bookmark");
        bookmarkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(getClass().getName(), "Intent, Bookmark recording");
                String photoPath = null;
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    widgetNumber = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                    // photoPath stays null when the extra is absent, and bookmark stores it as
                    // given.
                    photoPath = extras.getString("photoPath");
                }
                bookmark(photoPath);
            }
        };

        IntentFilter intervalFilter = new IntentFilter("updateInterval");
        intervalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notice = new Notification();
                // red LED, blinking
                notice.ledARGB = 0xFFFF0000;
                notice.ledOffMS = 1000;
                notice.ledOnMS = 100;
                notice.flags = Notification.FLAG_SHOW_LIGHTS;
                setLED = true;
            }
        };

        IntentFilter stopFilter = new IntentFilter("stopRecording");
        stopRecReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("Recieved");
                Log.d(getClass().getName(), "Intent, Stop recording");
                // The take is finished and its length saved before the widget and the activities
                // are told it stopped.
                stopRecording();

                // Broadcast the intent for the widget
                Intent widgetIntent = new Intent(getApplicationContext(), Widget.class);
                widgetIntent.setAction(Widget.STOPPED_RECORDING);
                widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetNumber); //add the extra called AppWidgetManager.EXTRA_APPWIDGET_ID to the intent and assign it the variable appWidgetId that contains the new widget ID.
                widgetIntent.putExtra("Record_Status", 0);
                sendBroadcast(widgetIntent);

                // Broadcast the intent for the activities.
                Intent activityIntent = new Intent(Widget.STOPPED_RECORDING);
                activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetNumber); //add the extra called AppWidgetManager.EXTRA_APPWIDGET_ID to the intent and assign it the variable appWidgetId that contains the new widget ID.
                activityIntent.putExtra("Record_Status", 0);
                sendBroadcast(activityIntent);

                // Set recording state booleans
                Singleton.getInstance().setRecording(false);

                // Stop service
                stopForeground(true);
                // Stopping the service leads to onDestroy, which unregisters this receiver and the
                // others and releases the wake lock.
                stopService(new Intent(getApplicationContext(), RecordingService.class));
            }
        };

        IntentFilter pauseFilter = new IntentFilter("pauseRecording");
        pauseRecReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(getClass().getName(), "Intent, Pause recording");
                pauseRecording();
            }
        };

        IntentFilter toggleFilter = new IntentFilter("ToggleAutoPause");
        toggleAutoPauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(getClass().getName(), "Intent, Toggle Auto Pause");
                toggleAutoPause();
            }
        };

        IntentFilter resumeFilter = new IntentFilter("resumeRecording");
        resumeRecReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(getClass().getName(), "Intent, Resume recording");
                resumeRecording();
            }
        };

        IntentFilter getStatusFilter = new IntentFilter(GET_RECORDING_STATUS);
        getStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcast the intent for the Home Activity
                Log.d(getClass().getName(), "Request for status received...");
                // The reply always carries the widget id. CurrentRecordingId is added only while a
                // row exists. RecordingStatus is added, as false, only when no recorder exists;
                // otherwise that extra is absent.
                Intent activityIntent = new Intent(RECORDING_STATUS);
                activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetNumber); //add the extra called AppWidgetManager.EXTRA_APPWIDGET_ID to the intent and assign it the variable appWidgetId that contains the new widget ID.
                if (currentRecording != null) {
                    activityIntent.putExtra("CurrentRecordingId", currentRecording.getId());
                }
                if (audioRecorder == null) {
                    activityIntent.putExtra("RecordingStatus", false);
                }
                sendBroadcast(activityIntent);
            }
        };

        // Power LED and waveform udpate broadcast
        IntentFilter updatePowerFilter = new IntentFilter("wavePowerReading");
        powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The ring buffer appends arrays, so the single level is wrapped in a one-element
                // array; a missing waveLevel extra reads as 0 from Bundle.getInt.
                int level[] = new int[1];
                level[0] = intent.getExtras().getInt("waveLevel");
                intRingBuffer.appendInts(level) ;

                // Update the UI
                Intent waveIntent = new Intent("waveDataBcast");
                // Each broadcast carries the whole held window, not just the new level.
                waveIntent.putExtra("waveData", intRingBuffer.getHeldInts());
                getApplicationContext().sendBroadcast(waveIntent);
            }

        };

        registerLocalReceiver(powerReceiver, updatePowerFilter);
        registerLocalReceiver(pauseRecReceiver, pauseFilter);
        registerLocalReceiver(resumeRecReceiver, resumeFilter);
        registerLocalReceiver(bookmarkReceiver, bookmarkFilter);
        registerLocalReceiver(stopRecReceiver, stopFilter);
        registerLocalReceiver(getStatusReceiver, getStatusFilter);
        registerLocalReceiver(intervalReceiver, intervalFilter);
        registerLocalReceiver(toggleAutoPauseReceiver, toggleFilter);
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, such as the stopRecording
     * and bookmark broadcasts from the wear listener; ContextCompat applies the flag on platforms
     * that support it.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Builds and starts a recorder from the current preferences, and creates the take's row only
     * if the recorder is not in ERROR afterwards. Any exception is caught and shown as a toast, so
     * onCreate learns of a failure only through audioRecorder's value and state.
     */
    public void startRecording() {

        // A take that fails to start must not reach the previous recording's row.
        currentRecording = null;
        try {
            // Stop current recording if one in progress
            if (audioRecorder != null) {
                Log.d(getClass().getName(), "Releasing audioRecorder");
                // A previous recorder is released before a new one replaces it in the field.
                audioRecorder.release();
            }

            // The timer restarts from zero for each take; bookmark times and the saved length are
            // read from it.
            timer.resetTimer();
            timer.startTimer();

            if (Prefs.getScreenLockSelection(this)) { // Only lock screen if required, set in preference

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                Singleton singleton = Singleton.getInstance();
                // The shared wake lock is acquired only when the Singleton holds one that is not
                // yet held, so repeated starts do not acquire it twice; releaseWakeLock undoes
                // this in onDestroy.
                if (singleton.getWl() != null && !singleton.getWl().isHeld()) {
                    singleton.getWl().acquire(); // released in releaseWakeLock()
                }
            }

            // Stamped into the file name: with the MP3 codec, a take started at 1700000000000 ms
            // gets a name ending in _1700000000000.mp3.
            long currentTimestamp = System.currentTimeMillis();

            // A non-numeric sample rate throws here. Called from onCreate, that leaves
            // audioRecorder null, and the service stops itself.
            int sampleRate = Integer.valueOf(Prefs.getSampleRate(this));

            int channel = Prefs.getChannelSelection(this);
			// Grab the microphone input source selection from preferences:
			String userSelectMic = Prefs.getMicSelection(getApplication());

			// MIC is the fallback: "Mic" maps to DEFAULT, "Camcorder Mic" to CAMCORDER, "Phone
			// Call" to VOICE_CALL, and any other value keeps MIC.
			int audioSource = MediaRecorder.AudioSource.MIC;
			if (userSelectMic.equals("Mic")) {
				audioSource = MediaRecorder.AudioSource.DEFAULT;
			} else if (userSelectMic.equals("Camcorder Mic")) {
				audioSource = MediaRecorder.AudioSource.CAMCORDER;
			} else if (userSelectMic.equals("Phone Call")) {
				audioSource = MediaRecorder.AudioSource.VOICE_CALL;
			}

            // The codec preference picks the recorder class and the extension together: "MP3"
            // gives .mp3, "OGG" gives .ogg, and anything else, including null, falls through to
            // FLAC.
            if ("MP3".equals(Prefs.getCodec(this))) {
                newFilename = this.getString(R.string.media_filename) + "_" + currentTimestamp + ".mp3";
                audioRecorder = new AudioMP3Recorder(true, audioSource, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, getApplicationContext());
            } else if ("OGG".equals(Prefs.getCodec(this))) {
                newFilename = this.getString(R.string.media_filename) + "_" + currentTimestamp + ".ogg";
                audioRecorder = new AudioOggRecorder(true, audioSource, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, getApplicationContext());
            } else { // FLAC defaults
                newFilename = this.getString(R.string.media_filename) + "_" + currentTimestamp + ".flac";
                audioRecorder = new AudioFlacRecorder(true, audioSource, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, getApplicationContext());
            }

            // Only the bare name is passed here, while the row below stores the save-to folder
            // plus the sanitised name.
            audioRecorder.setOutputFile(newFilename);

            // Enable noise suppressor if the device is running Jelly Bean
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                    && Prefs.getNoiseSuppressor(getApplicationContext())) {
                // The suppressor attaches to the recorder's audio session, so it is created only
                // after the recorder is built; create returns null on a device without one.
                NoiseSuppressor ns = NoiseSuppressor.create(audioRecorder.getAudioSession());
                noiseSuppressor = ns;
                if (ns != null) {
                    ns.setEnabled(true);
                    if (!ns.getEnabled()) {
                        Log.d(getClass().getName(), "Noise suppressor not enabled");
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "Noise suppressor enabled",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Noise suppressor not implemented on this device",
                            Toast.LENGTH_LONG).show();
                }
            }

            audioRecorder.prepare();
            audioRecorder.start();
            // A recorder in ERROR gets no toast and no row, which leaves currentRecording null.
            boolean recorderInErrorState = audioRecorder.getState() == IAudioRecorder.State.ERROR;

            if (!recorderInErrorState) {
			    Toast toast = Toast.makeText(getApplicationContext(), "Recording Started", Toast.LENGTH_LONG);
			    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 2);
			    toast.show();

                // The row is created first to get its id, then renamed and updated; id 12, for
                // example, gives "Recording 12". The length starts at 0 and is written by
                // stopRecording.
                currentRecording = new Recording(this.newFilename, 0, 0, null);
                currentRecording.setFilename(Prefs.getSaveToPreference(getApplicationContext()) + FileUtil.sanitizePath(newFilename));
                currentRecording.setTimestamp(new Date().getTime());
                currentRecording = recordingDAO.create(currentRecording);
                currentRecording.setName("Recording " + currentRecording.getId());
                currentRecording = recordingDAO.update(currentRecording);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Your Microphone source may not be compatible. Error Message:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The timer pauses together with the recorder, and the sensor listener is removed, so turning
     * the device over while paused adds no bookmark.
     */
    public void pauseRecording() {
        timer.pauseTimer();
        audioRecorder.pause();

        Singleton singleton = Singleton.getInstance();
        singleton.setPaused(true);

        unregisterSensorListener();
    }

    /**
     * Delegates to the recorder; the service keeps no auto-pause state of its own.
     */
    public void toggleAutoPause() {
        audioRecorder.toggleAutopause();
    }

    /**
     * Re-registering the sensor listener starts a fresh, empty window and sets isFaceUp back to
     * true, so the first flip after resuming is judged from face up.
     */
    public void resumeRecording() {
        audioRecorder.resume();

        timer.resumeTimer();
        Singleton singleton = Singleton.getInstance();
        singleton.setPaused(false);

        registerSensorListener();
    }

    /**
     * Called both by the stop receiver and by onCreate's failure path. The recorder, the
     * suppressor and the row are each checked for null, while the timer and the size checker are
     * expected to exist. It neither unregisters the receivers nor stops the service.
     */
    public void stopRecording() {
        Log.d(getClass().getName(), "In stopped recording");

        // Stop updating wave display
        mHandler.removeCallbacks(mUpdateWaveDataTask);

        unregisterSensorListener();

        Singleton singleton = Singleton.getInstance();
        singleton.setPaused(false);

        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }

        // Perform stopping actions if recording was started
        if (audioRecorder != null) {
            // The recorder is stopped, released and then cleared, so a later bookmark finds no
            // recorder and shows only the toast.
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;
        } else {
            Log.d(getClass().getName(), "audioRecorder is NULL");
        }

        Toast.makeText(getApplicationContext(),
                "Recording Stopped!",
                Toast.LENGTH_LONG).show();
        // The elapsed time returned by the timer becomes the row's length.
        long length = timer.stopTimer();

        fileSizeChecker.stopChecker();

        // Save new length of the recording
        if (currentRecording != null) {
            currentRecording.setLength(length);
            currentRecording = recordingDAO.update(currentRecording);
        }

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        int currPos = sharedPreferences.getInt("RecordingListViewPosition", 0);
        // A saved list position of 0 is left alone; any other position is moved down by one, so 3
        // becomes 4.
        if (currPos != 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("RecordingListViewPosition", currPos + 1);
            editor.commit();
        }
    }

    /**
     * Ends the service's hold on the system by unregistering all eight receivers, releasing the
     * wake lock and cancelling the notification; the recording itself is ended by stopRecording,
     * not here.
     */
    @Override
    public void onDestroy() {
        Log.d(getClass().getName(), "in onDestroy");

        super.onDestroy();

        unregisterSensorListener();

        Log.d(getClass().getName(), "Unregister receivers.");
        // Dereg receivers
        unregisterReceiver(bookmarkReceiver);
        unregisterReceiver(stopRecReceiver);
        unregisterReceiver(pauseRecReceiver);
        unregisterReceiver(resumeRecReceiver);
        unregisterReceiver(getStatusReceiver);
        unregisterReceiver(intervalReceiver);
        unregisterReceiver(powerReceiver);
        unregisterReceiver(toggleAutoPauseReceiver);

        // Matches the conditional acquire in startRecording.
        releaseWakeLock();

        mNM.cancel(NOTIFICATION_ID);

        setLED = false;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // We only need this for started service, not bound service.
        return null;
    }

    /**
     * Releases the lock only while it is held, so it can run after a start that never acquired it.
     */
    public void releaseWakeLock() {
        Singleton singleton = Singleton.getInstance();
        if (singleton.getWl() != null && singleton.getWl().isHeld()) {
            singleton.getWl().release();
        }
    }

    public void bookmark() {
        bookmark(null);
    }

    /**
     * Adds a bookmark only while the recorder reports RECORDING; a paused or stopped take gets a
     * toast instead. The bookmark's time comes from the timer, and the copy returned by the DAO
     * supplies the id that is broadcast.
     */
    public void bookmark(String photoPath) {
        Log.d(getClass().getName(), "Do bookmark");

        // Check recording is actually in progress!
        boolean recording = audioRecorder != null && audioRecorder.getState() == IAudioRecorder.State.RECORDING;

        if (recording) {
            if (audioRecorder != null) {
                // The count lasts as long as the service, so within a take the names run Bookmark
                // 1, Bookmark 2 and so on.
                bookmarkCount++;

                // Create the bookmark and save to db.
                Bookmark bookmark = new Bookmark();
                bookmark.setPhotopath(photoPath);
                bookmark.setR_id(currentRecording.getId());
                bookmark.setName("Bookmark " + bookmarkCount);
                long totalRunningTime = timer.getTotalRunningTime();
                bookmark.setTime(totalRunningTime);

                // Save bookmark
                bookmark = bookmarkDAO.create(bookmark);

                // Broadcast the new bookmark.
                Intent intent = new Intent(Widget.BOOKMARKED_RECORDING);
                intent.setAction(Widget.BOOKMARKED_RECORDING);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetNumber); //add the extra called AppWidgetManager.EXTRA_APPWIDGET_ID to the intent and assign it the variable appWidgetId that contains the new widget ID.
                intent.putExtra("BookmarkNumber", bookmarkCount);
                intent.putExtra("BookmarkID", bookmark.getId());
                intent.putExtra("photo", bookmark.getPhotopath());
                sendBroadcast(intent);
            } else {
                Toast.makeText(getApplicationContext(), R.string.start_recording_first,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Start recording first!",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the notification handed to startForeground in onCreate; tapping it opens
     * MainActivity.
     */
    private Notification showNotificationNew() {
        // We use the same text for the ticker and the expanded notification
        CharSequence text = getText(R.string.recording_service_started);

        String NOTIFY_CHANNEL_ID = "DICTO_NOTIFY_CHANNEL";
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(),NOTIFY_CHANNEL_ID)
                        .setSmallIcon(R.drawable.record)
                        .setTicker(text)  // the status text
                        .setWhen(System.currentTimeMillis())  // the time stamp
                        .setPriority(Notification.PRIORITY_LOW)
                        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0)) // The intent to send when the entry is clicked
                        .setContentTitle("Dictomate")
                        .setContentText(text);

        return mBuilder.build();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    /**
     * Does anything only when auto-bookmark is on. SENSOR_DELAY_UI sets how often events arrive,
     * and onSensorChanged thins them further to one every 200 ms or more.
     */
    public void registerSensorListener() {
        if (Prefs.getAutoBookmark(this)) {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Readings arrive only after this registration, which is also where sensorReadings is
            // created, so processSensorEvent always finds a queue.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            // Create a queue with the number of sensor readings to collect to fill it.
            sensorReadings = new ArrayBlockingQueue<Float>(sensorReadingsToCollect);
            isFaceUp = true;
        }
    }

    public void unregisterSensorListener() {
        // mSensorManager stays null until registerSensorListener has run with auto-bookmark on;
        // the setting may have been turned off since.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * Keeps a window of the last five z-axis values and bookmarks when all five share a sign
     * opposite to isFaceUp. Example: with isFaceUp true, the device is laid face down; once five
     * readings are all at or below zero, one bookmark is made and isFaceUp becomes false. Turning
     * it back then needs five positive readings and more than 2000 ms since that bookmark.
     */
    public void processSensorEvent(SensorEvent sensorEvent) {
        if (!sensorReadings.isEmpty()) {
            // Remove the first element if full
            if (sensorReadings.size() == sensorReadingsToCollect) {
                try {
                    // Removing the oldest value keeps the queue below its capacity of five,
                    // because add on a full ArrayBlockingQueue throws IllegalStateException; take
                    // cannot block here, since the queue is known to be non-empty.
                    sensorReadings.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        sensorReadings.add(sensorEvent.values[2]);

        long now = System.currentTimeMillis();

        // Only bookmark again once the filter time has passed since the last bookmark.
        if (now - lastBookmarkTime > bookmarkFilterTime) {
            Log.d(getClass().getName(), "Been longer than " + bookmarkFilterTime + "ms since last bookmark was made");
            // Both checks below need the whole window to agree, so a single stray reading delays a
            // bookmark until it leaves the queue.
            int faceUpCount = 0;
            int downFaceCount = 0;
            Iterator<Float> iterator = sensorReadings.iterator();
            while (iterator.hasNext()) {
                float axisReading = iterator.next();
                // A reading of exactly zero counts as face down.
                if (axisReading > 0) {
                    faceUpCount++;
                } else {
                    downFaceCount++;
                }
            }

            // Bookmark when the device has been turned over.
            if (faceUpCount == sensorReadingsToCollect && !isFaceUp) {
                bookmark();
                isFaceUp = true;
                lastBookmarkTime = now;
            }

            if (downFaceCount == sensorReadingsToCollect && isFaceUp) {
                bookmark();
                isFaceUp = false;
                lastBookmarkTime = now;
            }
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent sensorEvent) {
        // Synchronised on the service, so the throttle timestamp and the window are updated by one
        // event at a time.
        synchronized (this) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // No need to process every event - its just a waste of time.
                long now = System.currentTimeMillis();
                // Only process readings periodically.
                if (now - lastSensorReadingTime > sensorTimeFilter) {
                    Log.d(getClass().getName(), "Been longer than " + sensorTimeFilter + "ms since last sensor reading was processed");
                    lastSensorReadingTime = now;
                    processSensorEvent(sensorEvent);
                }
            }
        }
    }
}
