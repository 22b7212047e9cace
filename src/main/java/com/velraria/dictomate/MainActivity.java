/*
 * Main screen of a dictation recorder. It drives a background RecordingService and a timer only
 * through broadcasts: it sends actions such as stopRecording, pauseRecording and bookmark, and it
 * redraws the screen from the interval, power, wave, file size, bookmark and status broadcasts it
 * receives. Receivers are created and registered in onResume and removed in onPause, so the screen
 * is only updated while it is in the foreground. The recording flag, the wake lock and the
 * Bluetooth profile live in the shared Singleton, so they outlive any one instance of this screen.
 * Bookmarks, including photo bookmarks taken with the camera, are listed under a header row that
 * occupies list position 0.
 */
package com.velraria.dictomate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import com.velraria.dictomate.gui.adapters.MainScreenAdapter;
import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.photo.CapturePhotoUtils;
import com.velraria.dictomate.social.Share;
import com.velraria.dictomate.time.Timer;
import com.velraria.dictomate.util.BluetoothUtil;
import com.velraria.dictomate.util.FileUtil;
import com.velraria.dictomate.util.GoogleDriveUtil;
import com.velraria.dictomate.util.Singleton;
import com.velraria.dictomate.util.TypefaceUtil;
import com.velraria.dictomate.util.WaveGenerator;
import com.velraria.dictomate.views.PowerBarView;
import com.velraria.dictomate.widget.BluetoothIntentReceiver;
import com.velraria.dictomate.widget.RecordingService;
import com.velraria.dictomate.widget.Widget;
import com.velraria.media.audio.IAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Button labels double as state: click handlers compare a button's current text with string
 * resources to decide what a click means, so startStateColours and stopStateColours must keep
 * those labels in step.
 */
public class MainActivity extends BaseActivity {

    /**
     * Id under which createNotificationChannel registers its channel; it is public, so any
     * notification posted to this channel must use the same string.
     */
    public static final String CHANNEL_ID = "DICTO_NOTIFY_CHANNEL";
    private static final String TAG = "MainActivity";
    private static final int REQUEST_CODE_SIGN_IN = 1;
    private static final int REQUEST_CODE_OPEN_DOCUMENT = 2;
    /**
     * Request code passed to requestPermissions in startStopRecording and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_AUDIO_RECORD = 11;
    /**
     * Static and mutable: it starts at 500, initBookmarkButtonSize overwrites it once the layout
     * is measured, and every instance in the process shares the last value.
     */
    public static int LARGE_BOOKMARK_BUTTON_SIZE = 500;
    /**
     * Used as the layout height, in pixels, when the large-bookmark preference is off.
     */
    public static final int SMALL_BOOKMARK_BUTTON_SIZE = 220;
    private static int waveCounter = 0;
    /**
     * Request code given to startActivityForResult in cameraButtonClick; onActivityResult uses it
     * to unmute the shutter and to store the photo.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Static, so it survives recreation of the activity, such as a rotation; instant recording
     * therefore fires only on the first onCreate in a process.
     */
    private static boolean initialLoad = true;

    /**
     * Cached copy of the stored counter, reread at the start of each showMotivateUsDialog; the
     * value 999 means the prompt is finished for good.
     */
    private static int motivateCounterValue = -1;

    /**
     * Counter value at which the review prompt appears instead of being incremented.
     */
    private int motivateTriggerValue = 19;

    protected GoogleDriveUtil googleDriveUtil;
    /**
     * Each of these receivers is replaced by a new instance on every onResume and unregistered in
     * onPause, so the fields always hold the currently registered objects.
     */
    private BroadcastReceiver receiver;
    private BroadcastReceiver powerReceiver;
    private BroadcastReceiver fileSizeReceiver;
    private BroadcastReceiver bookmarkReceiver;
    private BroadcastReceiver stoppedReceiver;
    private BroadcastReceiver serviceStatusReceiver;
    private BroadcastReceiver waveDataReceiver;
    private BluetoothIntentReceiver mBluetoothConnectReceiver;
    private BluetoothIntentReceiver mBluetoothDisconnectReceiver;
    private ImageView waveImageView;

    private Timer timer;
    private TextView bookmarksHeader = null;
    private ListView bookmarkListview = null;
    private int backClickCount = 0;

    private boolean activityOnPauseCloseCheck = true;
    private RecordingDAO recordingDAO = null;
    private BookmarkDAO bookmarkDAO = null;
    private PowerBarView powerMeter = null;
    /**
     * Two decimals with grouping; for example, 1234.5 is formatted as "1,234.50".
     */
    DecimalFormat df = new DecimalFormat("#,###,###,##0.00");
    private MainScreenAdapter mainScreenAdapter = null;
    /**
     * Set true only by startRecordIntent and reset on every onResume.
     */
    private boolean startedLocal = false;
    /**
     * Colour string handed to WaveGenerator for every wave frame; startStateColours switches it
     * between a grey for paused and the default for recording.
     */
    private String waveColour = "#33B5E5";
    /**
     * Icon font loaded from the assets in onCreate and applied to the record, pause and bookmark
     * buttons.
     */
    private Typeface font;
    /**
     * Overwritten by resizeBookmarkButton before it is ever used as a height.
     */
    private Integer bookmarkButtonSize = 80;
    private IAudioRecorder audioRecorder;
    /**
     * Holds the camera output file from cameraButtonClick until onActivityResult; it may be
     * replaced by the gallery path and is set to null once the bookmark is sent.
     */
    private String currentPhotoPath = null;

    /**
     * Runs on every onCreate; registering an existing channel id again does not create a
     * duplicate, and below API 26 the method does nothing.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            // Low importance means notifications on this channel appear without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Handles the answer to the three-permission request made in startStopRecording; the result
     * indices follow the order of the requested array: record audio, read storage, write storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_AUDIO_RECORD: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    // When every permission is granted, recording starts at once, so the user does
                    // not have to press record again.
                    startRecordIntent();
                } else {
                    // The application will not run without permissions, tell the user
                    Toast.makeText(this,
                            "The application will not run without the permissions requested.", Toast.LENGTH_LONG).show();
                }
                // Other request codes fall through without any action.
                return;
            }
        }
    }

    /**
     * Builds nine receivers and registers all of them: seven for this app's own actions and two
     * for Bluetooth link events. Called from each onResume; onPause must unregister exactly these
     * instances before the next call replaces them.
     */
    private void registerBcastReceivers() {
        // broadcast receiver to listen for interval updates
        IntentFilter filt = new IntentFilter("updateInterval");
        // Interval tick from the timer carrying the elapsed-time text and a pause status.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                Bundle b = i.getExtras();
                TextView tv = (TextView) findViewById(R.id.timeDisplay);
                tv.setTypeface(TypefaceUtil.getTypefaceLight(c));
                tv.setText("" + b.getString("message"));
                int state = b.getInt("status", 0);
                // Each tick marks the shared flag as recording, so the updateStatus call below
                // shows the recording header and the bookmark button even on a screen that did not
                // start the recording.
                Singleton.getInstance().setRecording(true);
                Log.d(getClass().toString(), "Received interval..., paused status:" + state);
                // A missing status reads as 0; only Timer.PAUSED selects the paused colours, and
                // every other value selects the running ones.
                if (state == Timer.PAUSED) {
                    startStateColours(true);
                } else {
                    startStateColours(false);
                }
                updateStatus();
            }
        };

        // broadcast receiver to listen for file size updates
        IntentFilter fileSizeFilter = new IntentFilter("fileSizeIntent");
        fileSizeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                Bundle b = i.getExtras();
                TextView sizeDisplay = (TextView) findViewById(R.id.sizeDisplay);
                sizeDisplay.setTypeface(TypefaceUtil.getTypefaceThin(c));
                // An update without extras leaves the display unchanged.
                if (b != null) {
                    double avail = FileUtil.getMBFreespace(Prefs.getSaveToPreference(c));
                    String mbOrGb = "MB";
                    // Values above 1000 MB are shown in GB by dividing by 1024; for example, 2048
                    // MB becomes "2.00GB", while exactly 1000 stays "1,000.00MB".
                    if (avail > 1000) {
                        avail = avail / 1024;
                        mbOrGb = "GB";
                    }
                    String freespace = df.format(avail);
                    String display = "File Size: " + b.getLong("size") + "KB / Available: " + freespace + mbOrGb;
                    sizeDisplay.setText(display);
                }
            }
        };

        // receiver to listen for bookmark intents
        IntentFilter bookmarkFilter = new IntentFilter(Widget.BOOKMARKED_RECORDING);
        // Appends a bookmark created elsewhere by loading it from the database by id; the list's
        // transcript mode then scrolls to it.
        bookmarkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                Log.d(getClass().toString(), "Adding bookmark");
                Bundle b = i.getExtras();
                if (b != null) {
                    // If the extra is absent, getLong returns 0, and that id is what gets loaded.
                    long bookmarkId = b.getLong("BookmarkID");
                    Bookmark bookmark = bookmarkDAO.load(bookmarkId);
                    mainScreenAdapter.add(bookmark);
                }
            }
        };

        IntentFilter stoppedFilter = new IntentFilter(Widget.STOPPED_RECORDING);
        stoppedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                Log.d(getClass().toString(), "Stopping recording");
                Singleton.getInstance().setRecording(false);
                stopStateColours();
                setBookmarkButtonVisibility();
            }
        };

        // receiver to listen for the recording status from the background service
        IntentFilter statusFilter = new IntentFilter(RecordingService.RECORDING_STATUS);
        // Reply to the GET_RECORDING_STATUS request sent in onResume; it rebuilds the bookmark
        // list for the recording in progress.
        serviceStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                Bundle b = i.getExtras();
                if (b != null) {
                    long recordingId = b.getLong("CurrentRecordingId", -1L);
                    // -1 means no recording is running, and the list is then left as it is.
                    if (recordingId != -1L) {
                        // The ListView reports a HeaderViewListAdapter because a header was added,
                        // so the MainScreenAdapter is reached through getWrappedAdapter; that is
                        // the same object as mainScreenAdapter, which receives the reloaded
                        // bookmarks.
                        HeaderViewListAdapter hvla = (HeaderViewListAdapter) bookmarkListview.getAdapter();
                        MainScreenAdapter ba = (MainScreenAdapter) hvla.getWrappedAdapter();
                        ba.clear();

                        for (Bookmark book : bookmarkDAO.getBookmarksForRecording(recordingId)) {
                            mainScreenAdapter.add(book);
                        }
                    }
                }
            }
        };

        // receiver to listen for the wave data sent by the timer
        IntentFilter waveFilter = new IntentFilter("waveDataBcast");
        // Renders each wave frame into a fresh bitmap sized to the view's current width and
        // height, drawn in the colour that matches the paused or recording state.
        waveDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                Bundle b = i.getExtras();
                int[] data = b.getIntArray("waveData");
                Bitmap image = Bitmap.createBitmap(waveImageView.getWidth(), waveImageView.getHeight(), Bitmap.Config.ARGB_8888);
                WaveGenerator.generate(data, image, waveImageView.getWidth(), waveImageView.getHeight(), getWaveColour());
                waveImageView.setImageBitmap(image);
                waveImageView.refreshDrawableState();

            }
        };

        // receiver to listen for when the timer sends the power info
        IntentFilter powerFilter = new IntentFilter("updatePowerReading");
        // Power readings drive the meter; a load counter of 3 or more shows a warning toast on
        // every such update.
        powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                Bundle b = i.getExtras();
                Double powerLevel = b.getDouble("powerLevel");
                // getInt returns 0 for a missing extra, so the boxed value is never null here.
                Integer loadCounter = b.getInt("loadCounter");
                if ((loadCounter != null) && (loadCounter >= 3)) {
                    Toast.makeText(MainActivity.this, getString(R.string.recording_load_label), Toast.LENGTH_SHORT).show();
                }
                powerMeter.setPowerLevel(powerLevel);
            }
        };
        // Registered as not exported, so other apps cannot deliver these actions to the receivers.
        ContextCompat.registerReceiver(this, powerReceiver, powerFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, fileSizeReceiver, fileSizeFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, receiver, filt, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, bookmarkReceiver, bookmarkFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, stoppedReceiver, stoppedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, serviceStatusReceiver, statusFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, waveDataReceiver, waveFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // set up a broadcast receiver to detect Bluetooth connect events
        mBluetoothConnectReceiver = new BluetoothIntentReceiver();
        // ACL connect and disconnect are system broadcasts, so they are registered with plain
        // registerReceiver rather than the not-exported form used above.
        final IntentFilter connectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(mBluetoothConnectReceiver, connectFilter);

        // set up a broadcast receiver to detect Bluetooth disconnect events
        mBluetoothDisconnectReceiver = new BluetoothIntentReceiver();
        final IntentFilter disconnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mBluetoothDisconnectReceiver, disconnectFilter);
    }

    /**
     * Always hides the import group, and hides the rate group once the stored review flag equals
     * "YES"; that flag is written when the rate item is chosen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.setGroupVisible(R.id.group_import, false);
        String reviewed = Prefs.getReviewed(this);
        if ("YES".equals(reviewed)) {
            menu.setGroupVisible(R.id.group_rate, false);
        }
        return true;
    }

    /**
     * Sets up the UI, the data access objects, the license check and the shared wake lock. The
     * bookmark list and the button colours are left at their defaults until onResume asks the
     * service for its status.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check for an app close request, make sure app fully closes
        Boolean appClose = getIntent().getBooleanExtra("EXIT", false);
        // An EXIT extra finishes the activity before any setup; an activity finished in onCreate
        // never reaches onResume, so no receivers are registered for this instance.
        if (appClose) {
            finish();
            return;
        }

        font = Typeface.createFromAsset(getAssets(), "fa-solid-900.ttf");
        createNotificationChannel();
        setContentView(R.layout.activity_main);

        // Must follow setContentView because it looks up the root layout; the size itself is only
        // measured later, in a posted runnable.
        initBookmarkButtonSize();

        recordingDAO = new RecordingDAO(this);
        bookmarkDAO = new BookmarkDAO(this);
        waveImageView = (ImageView) findViewById(R.id.wave);

        // configure the pause button
        Button pauseButton = findViewById(R.id.recordingOrPauseButton);
        // A long press acts only while the button shows the pause text, which means a recording is
        // running; it then asks for auto-pause to be toggled.
        pauseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Button b = (Button) v;
                if (b.getText().toString().equals(getString(R.string.pauseText))) {
                    Log.d(TAG, "long pause clicked, firing autoPauseRecording intent");
                    Intent i = new Intent("ToggleAutoPause");
                    sendBroadcast(i);
                }
                return true;
            }
        });

        // Get the accepted license agreement version
        String licenceAgreement = Prefs.getLicenseAgreement(this);
        // The stored value has the form "version:answer"; for example, "2.1:YES" gives a version
        // of "2.1" and an answer of "YES".
        String licVersion = licenceAgreement.substring(0, licenceAgreement.indexOf(":"));
        String licAgreed = licenceAgreement.substring(licenceAgreement.indexOf(":") + 1, licenceAgreement.length());
        try {
            boolean agreed = false;
            // get the app version from the package info
            if (!"NO".equals(licAgreed)) {
                PackageInfo pkginfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (pkginfo.versionName.equals(licVersion)) {
                    agreed = true;
                }
            }

            // if not agreed pop up the licence form
            if (!agreed) {
                // OK stores the current versionName with "YES"; Cancel closes the activity.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.license_title))
                        .setMessage(getString(R.string.license_text))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Save the accepted licence version
                                try {
                                    Prefs.setStringPref("licenseAgree", getPackageManager().getPackageInfo(getPackageName(), 0).versionName + ":" + "YES", MainActivity.this);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create().show();
            }
        } catch (Exception er) {
            er.printStackTrace();
            Log.d(getClass().toString(), "Failed to get version of application");
            // close down the application
            finish();
            return;
        }
        // try to get a wakelock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Singleton singleton = Singleton.getInstance();
        PowerManager.WakeLock wl = singleton.getWl();
        // The wake lock is created once per process and kept in the Singleton, so later instances
        // reuse it; onPause releases it if it is held. The dim-screen flag keeps the screen on but
        // dimmed, and the wakeup flag turns the screen on when the lock is acquired.
        if (wl == null) {
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "dictomate:wakelock_2");
            singleton.setWl(wl);
        }

        // set the power meter
        powerMeter = findViewById(R.id.powerguage);
        timer = new Timer(getApplicationContext());
        Log.d(TAG, "On Create");

        // Starts empty; bookmarks arrive from the status, bookmark and start-recording paths.
        mainScreenAdapter = new MainScreenAdapter(this, R.layout.main_screen_listview_item_row, new ArrayList<Bookmark>());

        bookmarkListview = (ListView) findViewById(R.id.listView1);
        // Always-scroll transcript mode keeps the newest bookmark in view as rows are appended.
        bookmarkListview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // add the header to the bookmarks
        LayoutInflater inflater = getLayoutInflater();
        // The header is added before setAdapter and takes list position 0, so every bookmark
        // position is shifted by one; showEditDialog relies on this.
        View header = inflater.inflate(R.layout.main_activity_listview_header, null);
        bookmarksHeader = header.findViewById(R.id.bookmarksHeader);
        bookmarkListview.addHeaderView(header);
        bookmarkListview.setAdapter(mainScreenAdapter);
        bookmarkListview.setItemsCanFocus(true);
        bookmarkListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The position counts the header, and showEditDialog ignores position 0.
                showEditDialog(position);
            }
        });
        registerForContextMenu(bookmarkListview);

        // update the status every time you go to the screen.
        updateStatus();

        // Instant record runs at most once per process because the static flag is cleared first.
        if (initialLoad) {
            initialLoad = false;
            // fire the instant record if the user has it set
            if (Prefs.getInstantRecordSelection(this)) {
                startStopRecording(null);
            }
        }
    }

    /**
     * Called once per stop of a recording. The stored counter is incremented until it reaches the
     * trigger, the review prompt is shown from then on, and 999 ends the cycle. Example: "Later"
     * on a stored 19 saves 9; the next ten stops raise it back to 19, and the prompt returns on
     * the eleventh.
     */
    private void showMotivateUsDialog() {
        motivateCounterValue = getVelrariaPreferenceInt("MotivateUsDialog");
        Log.d(TAG, "stored value=" + motivateCounterValue + ", trigger=" + motivateTriggerValue);

        if (motivateCounterValue != 999) {
            if (motivateCounterValue >= motivateTriggerValue) {

                new AlertDialog.Builder(this)
                        .setTitle(R.string.motivate_us_title)
                        .setMessage(getText(R.string.motivate_us))
                        .setPositiveButton(R.string.motivate_us_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the Play in-app review flow: first request a ReviewInfo,
                                // then launch the flow with it.
                                ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
                                Task<ReviewInfo> request = manager.requestReviewFlow();
                                request.addOnCompleteListener(task -> {
                                    // If the request fails, the counter stays at or above the
                                    // trigger, so the prompt reappears after the next stop.
                                    if (task.isSuccessful()) {
                                        // We can get the ReviewInfo object
                                        ReviewInfo reviewInfo = task.getResult();
                                        Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                                        flow.addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                // the review flow failed
                                                Toast.makeText(MainActivity.this, "Review Failed", Toast.LENGTH_SHORT).show();
                                            }
                                        }).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                // A complete listener fires after success and after
                                                // failure, so 999 is stored once the launched flow
                                                // ends either way.
                                                setVelrariaPreferenceInt("MotivateUsDialog", 999);
                                            }
                                        });
                                    }
                                });
                            }
                        })
                        .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                motivateCounterValue = motivateCounterValue - 10;
                                setVelrariaPreferenceInt("MotivateUsDialog", motivateCounterValue);
                            }
                        })
                        .create().show();
            } else {
                motivateCounterValue++;
                setVelrariaPreferenceInt("MotivateUsDialog", motivateCounterValue);
            }
        }
    }

    /**
     * layout.post runs after the first layout pass, so the measured height is available.
     * Horizontal orientation, the two-column landscape layout, uses 100; vertical uses a third of
     * the height, for example 1800 gives 600. A null pointer falls back to 400.
     */
    private void initBookmarkButtonSize() {
        // get the size of the screen so we can set the size of the bookmark button
        final LinearLayout layout = findViewById(R.id.fullDisplay);
        layout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int orientation = layout.getOrientation(); // 1 vertical, 0 horizontal
                    // handle two column layout in landscape orientation
                    if (orientation == 0) {
                        LARGE_BOOKMARK_BUTTON_SIZE = 100;
                    } else {
                        LARGE_BOOKMARK_BUTTON_SIZE = layout.getMeasuredHeight() / 3;
                    }
                } catch (NullPointerException npe) {
                    LARGE_BOOKMARK_BUTTON_SIZE = 400;
                }
            }
        });
    }

    /**
     * Applies the large or small size as the height of the bookmark button row; if this runs
     * before the posted measurement, the static default of 500 is used.
     */
    private void resizeBookmarkButton() {
        if (Prefs.getLargeBookmarkPref(this)) {
            bookmarkButtonSize = LARGE_BOOKMARK_BUTTON_SIZE;
        } else {
            bookmarkButtonSize = SMALL_BOOKMARK_BUTTON_SIZE;
        }
        LinearLayout ll = findViewById(R.id.bookmarkButtonLayout);
        ViewGroup.LayoutParams params = ll.getLayoutParams();
        params.height = bookmarkButtonSize;
        ll.setLayoutParams(params);
        ll.invalidate();
    }

    /**
     * Sets the header text and the bookmark button visibility from the shared flag. It only resets
     * colours when idle; the recording colours come from startRecordIntent and the interval
     * receiver.
     */
    private void updateStatus() {
        Log.d(getClass().toString(), "Updating status header");
        TextView statusText = (TextView) findViewById(R.id.bookmarksHeader);
        statusText.setTypeface(TypefaceUtil.getTypefaceLight(getApplicationContext()));
        setBookmarkButtonVisibility();
        // set the default status on startup
        if (!Singleton.getInstance().getRecording()) {
            statusText.setText(getString(R.string.recordings_bookmarks_header_txt));
            stopStateColours();
        } else {
            statusText.setText(getString(R.string.recordings_bookmarks_header_txt_recoring));
        }
    }

    /**
     * Volume-up release sends a bookmark request. Enter release gives one 100 ms buzz when
     * stopping, or two 100 ms pulses when starting, and then toggles recording. Every event
     * returns true and super is never called, so no key reaches the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) && (event.getAction() == KeyEvent.ACTION_UP)) {
            Intent i = new Intent("bookmark");
            sendBroadcast(i);
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v.hasVibrator()) {
                if (Singleton.getInstance().getRecording()) {
                    v.vibrate(100);
                } else {
                    // Pattern: no delay, on 100, off 100, on 100, off 100; the -1 means it plays
                    // once without repeating.
                    long[] pattern = {0, 100, 100, 100, 100};
                    v.vibrate(pattern, -1);
                }
            }
            startStopRecording(null);
        }
        return true;
    }

    /**
     * Item ids 0 for rename and 1 for delete are matched in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.bookmar_operations);
        menu.add(0, 0, 0, R.string.rename);
        menu.add(0, 1, 1, R.string.delete);
    }

    /**
     * Handles the menu items that open other screens, web pages or sharing; ids not listed return
     * false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about_app:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                return true;

            case R.id.prefs:
                Intent prefsIntent = new Intent(this, Prefs.class);
                startActivity(prefsIntent);
                return true;

            case R.id.privacy: {
                String url = getString(R.string.privacy_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }


            case R.id.rateapp: {
                String url = getString(R.string.rateapp_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The package name is appended to the rating URL. The reviewed flag is saved
                // before launching, so onCreateOptionsMenu hides the rate group afterwards.
                i.setData(Uri.parse(url + getPackageName()));
                Prefs.setStringPref("reviewed", "YES", this);
                startActivity(i);
                return true;
            }

            case R.id.feedback: {
                String url = getString(R.string.feedback_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }

            case R.id.help: {
                String url = getString(R.string.help_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }

            case R.id.howto: {
                startActivity(new Intent(this, HowtoActivity.class));
                return true;
            }

            case R.id.share: {
                Share.doSharing(this);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu position includes the header; a header view added without data yields a null
        // item, so the header row opens no dialog.
        if (item.getItemId() == 0) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int index = info.position;
            Bookmark bookmark = (Bookmark) bookmarkListview.getAdapter().getItem(index);
            if (bookmark != null) {
                showEditDialog(index);
            }
        }
        if (item.getItemId() == 1) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            bookmarkListview.getItemIdAtPosition(info.position);
            Bookmark bookmark = (Bookmark) bookmarkListview.getAdapter().getItem(info.position);
            if (bookmark != null) {
                // Confirmation dialog; only the positive button changes anything.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.bookmark_delete_title))
                        .setMessage(getString(R.string.bookmark_delete_question))
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            // Removes the bookmark from the adapter first, so the list updates at
                            // once, and then deletes it from the database.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                                Bookmark bookmark = (Bookmark) bookmarkListview.getAdapter().getItem(info.position);
                                HeaderViewListAdapter hvla = (HeaderViewListAdapter) bookmarkListview.getAdapter();
                                MainScreenAdapter ba = (MainScreenAdapter) hvla.getWrappedAdapter();
                                ba.remove(bookmark);
                                bookmarkDAO.delete(bookmark);
                                Toast.makeText(MainActivity.this, getString(R.string.bookmark_deleted), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
            return true;
        }
        return false;

    }


    /**
     * Position 0 is the header and is skipped. Other positions are passed straight to the
     * HeaderViewListAdapter, which subtracts the header count itself, so getItem returns the
     * bookmark.
     */
    private void showEditDialog(int index) {
        if (index != 0) {
            Bookmark bookmark = (Bookmark) bookmarkListview.getAdapter().getItem(index);
            BookMarkDialog bmd = new BookMarkDialog(this, bookmark, bookmarkDAO);
            bmd.show();
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Undoes onResume: closes the Bluetooth profile proxy and unregisters all nine receivers.
     * Unregistering a receiver that is not registered throws, so this list must match
     * registerBcastReceivers one-for-one. Finally releases the shared wake lock if it is held.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Singleton singleton = Singleton.getInstance();
        // close the bluetooth profile
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothUtil.getInputDeviceHiddenConstant(), singleton.getBtProfile());
        }


        // turn off the broadcast receivers
        unregisterReceiver(receiver);
        unregisterReceiver(powerReceiver);
        unregisterReceiver(fileSizeReceiver);
        unregisterReceiver(bookmarkReceiver);
        unregisterReceiver(stoppedReceiver);
        unregisterReceiver(serviceStatusReceiver);
        unregisterReceiver(mBluetoothConnectReceiver);
        unregisterReceiver(mBluetoothDisconnectReceiver);
        unregisterReceiver(waveDataReceiver);
        PowerManager.WakeLock wl = Singleton.getInstance().getWl();
        if (wl.isHeld()) {
            wl.release();
        }
        Log.d(TAG, "On pause");
    }

    /**
     * Registers the receivers, then resets the buttons to the idle colours and asks the service
     * for its status; replies from a running recording switch the screen back to recording colours
     * and reload its bookmarks.
     */
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "On Resume");
        registerBcastReceivers();
        // startedLocal is only set on user event 'start recording'
        startedLocal = false;
        // sets the correct button state when the activity comes on screen
        Intent myIntent = new Intent(RecordingService.GET_RECORDING_STATUS);
        sendBroadcast(myIntent);
        stopStateColours();

        // get hold of the default bluetooth adapter
        final BluetoothProfile.ServiceListener profileListener = BluetoothUtil.detectBluetooth(getApplicationContext());
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.d("Bluetooth Scan", "Bluetooth not supported by device");
        } else {
            // The profile listener comes from BluetoothUtil, and the proxy is closed again in
            // onPause.
            bluetoothAdapter.getProfileProxy(getApplicationContext(), profileListener, BluetoothUtil.getInputDeviceHiddenConstant());
        }
        updateStatus();
    }

    /**
     * One button with three roles, chosen by its label. The idle label opens the recordings list,
     * or the storage-choice screen when the Drive preference is empty. The pause label pauses and
     * disables bookmarking. The resume label resumes and enables bookmarking.
     */
    public void showRecordingsOrPauseRecordingButtonClick(View view) {
        Log.d(TAG, "Pause Recordings button clicked");
        final Button b = (Button) view;
        Button bm = (Button) findViewById(R.id.bookmarkButton);
        bm.setTypeface(font);
        if (b.getText().toString().equals(getString(R.string.recording_navigation_pause_button))) {
            // handle Recordings state click
            Intent goRecording;
            if (getVelrariaPreferenceString(GoogleDriveUtil.USE_GOOGLE_DRIVE) == "") {
                goRecording = new Intent(MainActivity.this, UseGoogleDriveActivity.class);
            } else {
                goRecording = new Intent(MainActivity.this, GUIListRecordingsActivity.class);
            }
            startActivity(goRecording);
        } else {
            // handle Recording & Pause state click
            if (b.getText().toString().equals(getString(R.string.pauseText))) {
                b.setText(R.string.resumeText);
                // disable bookmark button
                bm.setEnabled(false);
                // send the pause command by intent
                Log.d(TAG, "pause clicked, firing pauseRecording intent");
                Intent i = new Intent("pauseRecording");
                sendBroadcast(i);
                return;
            }
            // enable the bookmark button and send an intent to resume recording
            if (b.getText().toString().equals(getString(R.string.resumeText))) {
                Log.d(TAG, "Resume Click detected");
                b.setText(R.string.pauseText);
                // enable bookmark button
                bm.setEnabled(true);
                // send the resume command by intent
                Log.d(TAG, "resume clicked, firing resumeRecording intent");
                Intent i = new Intent("resumeRecording");
                sendBroadcast(i);
                return;
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the idle layout does not reserve space for the button.
     */
    private void setBookmarkButtonVisibility() {
        LinearLayout bookmarkButtonLayout = findViewById(R.id.bookmarkButtonLayout);
        if (Singleton.getInstance().getRecording()) {
            bookmarkButtonLayout.setVisibility(View.VISIBLE);
        } else {
            bookmarkButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles recording. Stopping only sends the stop request: the shared flag is cleared later,
     * when STOPPED_RECORDING arrives, while the colours reset and the review counter advances at
     * once. Starting first checks the permissions, and if any is missing, it continues in
     * onRequestPermissionsResult. The view is null when called from code.
     */
    public void startStopRecording(View view) {
        resizeBookmarkButton();

        // sends the stop recording intent. Wait for recording to stop
        if (Singleton.getInstance().getRecording()) {
            Log.d(getClass().toString(), "Sending intent to stop recording");
            Intent i = new Intent("stopRecording");
            sendBroadcast(i);
            stopStateColours();
            Log.d(getClass().toString(), "Intent sent to stop recording.");
            showMotivateUsDialog();


        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_AUDIO_RECORD);
            } else {
                startRecordIntent();
            }
        }
        updateStatus();
    }


    /**
     * Sets the shared flag before the service starts, so the caller's updateStatus already shows
     * the recording state, and clears the bookmarks left from the previous recording.
     */
    private void startRecordIntent() {
        Singleton.getInstance().setRecording(true);
        startedLocal = true;

        HeaderViewListAdapter hvla = (HeaderViewListAdapter) bookmarkListview.getAdapter();
        MainScreenAdapter ba = (MainScreenAdapter) hvla.getWrappedAdapter();
        ba.clear();
        // send the start recording intent to the background service
        Intent s = new Intent(getApplicationContext(), RecordingService.class);
        startService(s);
        startStateColours(false);
    }

    public void bookmark(View view) {
        Intent i = new Intent("bookmark");
        sendBroadcast(i);
    }

    /**
     * Idle look: the pause button returns to the navigation label, which its click handler reads
     * as "open recordings", and power bar colour 0 turns the meter off.
     */
    public void stopStateColours() {
        Button bb = (Button) findViewById(R.id.bookmarkButton);
        bb.setBackgroundResource(R.drawable.black_button);
        TextView recordStopButton = (TextView) findViewById(R.id.recordButton);
        recordStopButton.setTypeface(font);
        recordStopButton.setText(getString(R.string.recording_start_stop_button));
        Button recordPause = (Button) findViewById(R.id.recordingOrPauseButton);
        recordPause.setTypeface(font);
        recordPause.setText(getString(R.string.recording_navigation_pause_button));
        bookmarksHeader.setText(getString(R.string.recordings_bookmarks_header_txt));
        // turn off the power meter

        powerMeter.setPowerBarColour(0);
    }

    /**
     * Recording look; when paused, it greys the wave, turns off the meter and shows the resume
     * label, which the pause button's click handler relies on.
     */
    public void startStateColours(boolean paused) {
        LinearLayout bookmarkButtonLayout = findViewById(R.id.bookmarkButtonLayout);
        Button bb = (Button) findViewById(R.id.bookmarkButton);
        bb.setTypeface(font);
        bb.setBackgroundResource(R.drawable.green_button);
        TextView recordStopButton = (TextView) findViewById(R.id.recordButton);
        recordStopButton.setText(getString(R.string.recording_stop_record_button));

        // pause / resume button
        Button recordPause = (Button) findViewById(R.id.recordingOrPauseButton);
        // paused state, show resume text and turn bookmarking button off
        if (paused) {
            Log.d(getClass().toString(), "Setting paused state for button, resume text");
            recordPause.setText(R.string.resumeText);
            bb.setBackgroundResource(R.drawable.black_button);
            // turn off the power meter
            powerMeter.setPowerBarColour(0);
            setWaveColour("#CCCCCC");
        } else {
            // play state, show the pause button and turn the bookmarking button on
            Log.d(getClass().toString(), "Setting play state for button, pause text");
            recordPause.setText(R.string.pauseText);
            bb.setBackgroundResource(R.drawable.green_button);
            bb.setEnabled(true);
            // turn on the power meter
            powerMeter.setPowerBarColour(1);
            setWaveColour("#33B5E5");
        }
    }

    /**
     * Takes a photo to attach as a bookmark; this is refused while the recording is paused. The
     * system stream is muted to silence the shutter, and onActivityResult unmutes it.
     */
    public void cameraButtonClick(View view) {
        Log.d(getClass().toString(), "Camera click");
        if (Singleton.getInstance().getPaused()) {
            Log.d(getClass().toString(), "Recording paused, not creating bookmark, returning!");
            Toast.makeText(getApplicationContext(), R.string.start_recording_first, Toast.LENGTH_LONG).show();
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Check if there is default app to handle it
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // mute the shutter sound
            try {
                AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);
            } catch (SecurityException e) {
                Log.d(getClass().toString(), "Can not mute camera");
            }
            // create the file the camera app writes the picture to
            File photoFile = null;
            try {
                photoFile = createImageFile();
                currentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                Log.d(getClass().toString(), "Error creating file on disk");
            }
            // continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider declared for the app; the
                // camera app writes to this content URI.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                        "uk.co.velraria.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        } else {
            Toast.makeText(this, "Sorry unable to take picture", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unmutes first, whatever the camera app returned. On success it copies the photo into the
     * shared pictures folder and deletes the private file, but only if the copy returned a path;
     * otherwise the private path is kept. Either path is sent with a bookmark request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TAKE_PHOTO) {
            // unmute the shutter sound, whatever the camera app returned
            try {
                AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mgr.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            } catch (SecurityException e) {
                Log.d(getClass().toString(), "Can not mute camera");
            }
        }
        if ((requestCode == REQUEST_TAKE_PHOTO) && (resultCode == RESULT_OK)) {

            // store the photo in the pictures folder
            try {
                File imageFile = new File(currentPhotoPath);
                if (imageFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath);
                    String newPhotoPath = CapturePhotoUtils.storeImageInPhotosFolder(getContentResolver(), bitmap, imageFile.getName(), null);
                    if (newPhotoPath != null) {
                        currentPhotoPath = newPhotoPath;
                        imageFile.delete();
                    }
                }
            } catch (Exception e) {
                // just catch the error and move on.
                Log.d(TAG, "Error storing picture, moving on");
            }
            // create and send the intent to bookmark it
            Intent intent = new Intent("bookmark");
            intent.putExtra("photoPath", currentPhotoPath);
            sendBroadcast(intent);
            // clear the reference variable
            currentPhotoPath = null;
        }
    }

    public String getWaveColour() {
        return waveColour;
    }

    public void setWaveColour(String waveColour) {
        this.waveColour = waveColour;
    }

    /**
     * Only builds the path: the file is not created here, and the camera app writes it. The name
     * is the prefix plus a yyyyMMdd_HHmmss timestamp and .jpg, placed in the app's own pictures
     * directory, which needs no storage permission.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Dictomate_" + timeStamp + ".jpg";
        File storageDir = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir + "/" + imageFileName);
        return image;
    }
}
