/*
 * Plays one recording from its bookmarks, lists those bookmarks and draws their positions as
 * yellow marks on a wave image used as the seek bar background. onCreate builds the list from the
 * DAO plus an unsaved time-zero entry. A row click stops any current playback, prepares the file,
 * seeks to the bookmark time minus a rewind preference and starts three self-rescheduling Handler
 * loops that refresh the highlighted row, the seek bar and the elapsed-time header while the
 * player is playing. The MediaPlayer is released in onPause and recreated in onResume, and
 * pausedPlayBack, seekPosition and currentFile carry a paused session across that gap. When no
 * wave image exists, a WaveCreationService is started and two broadcast receivers show its
 * progress and draw the finished image. Context menu items rename, delete or share a bookmark;
 * sharing scans MP3 frames on a background task.
 */
package com.velraria.dictomate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.velraria.dictomate.gui.adapters.BookmarkAdapter;
import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.photo.CapturePhotoUtils;
import com.velraria.dictomate.social.Share;
import com.velraria.dictomate.util.FileUtil;
import com.velraria.dictomate.util.TypefaceUtil;
import com.velraria.dictomate.util.WaveGenerator;
import com.velraria.dictomate.views.VerticalSeekBar;
import com.velraria.dictomate.wave.WaveCreationService;
import com.velraria.media.audio.Mp3Frame;
import com.velraria.media.audio.Mp3FrameScanner;
import com.velraria.media.audio.fx.AudioEqualizer;
import com.velraria.media.audio.fx.EqualizerException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class GUIListBookmarksActivity extends BaseActivity implements
        EqualizerDialoge.EqualizerDialogeListener {

    private static final int REQUEST_CODE_CAPTURE_IMAGE = 1;

    private static final int REQUEST_CODE_CREATOR = 2;

    private static final int REQUEST_CODE_RESOLUTION = 3;

    private static final String TAG = "BookmarkActivity";

    static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    /**
     * Horizontal progress dialog for wave generation. It is built at the end of onCreate, shown by
     * loadWave, updated by the "ProcessingWave" receiver and dismissed by the "waveGenerated"
     * receiver.
     */
    ProgressDialog barProgressDialog;
    private boolean readFromDisk = true;

    /**
     * Title from the "recordingName" extra. The timer loop puts it in front of the elapsed time in
     * the header.
     */
    private String recordingTitle;

    private Typeface font;

    private GoogleApiClient mGoogleApiClient;

    private ListView listView1 = null;

    private BookmarkDAO bookmarkDAO = null;

    private BookmarkAdapter bookmarkAdapter = null;

    private MediaPlayer mediaPlayer = null;

    /**
     * Backing list given to the adapter. It holds the DAO's bookmarks for this recording plus the
     * time-zero entry, and drawBookmarksOnWave walks it to place the marks.
     */
    private List<Bookmark> bookmarkData = null;

    private SeekBar seekBar;

    /**
     * Player position in ms, stored when playback is paused. After onPause releases the player,
     * onResume seeks the new player back to it, and it is kept in the saved instance state for a
     * paused session.
     */
    private int seekPosition;

    private BroadcastReceiver waveGeneratedReceiver;

    private BroadcastReceiver waveGenerationProgressReceiver;

    /**
     * Equalizer bound to the current mediaPlayer. attachEqualiser releases the old one before
     * building a new one, and onPause releases it along with the player.
     */
    AudioEqualizer ae = null;

    /**
     * Reference to this activity for ScanMP3Task, where a bare this would refer to the task.
     */
    private GUIListBookmarksActivity bookmarksActivity = this;

    /**
     * Id of the bookmark whose click last started playback, or -1. A second click on that same row
     * stops playback instead of restarting it.
     */
    private long previousClickedBookmarkId = -1;

    /**
     * Id of the row shown as playing, or -1. List views are invalidated each time it changes so
     * rows can redraw, and it is exposed through getPlayingBookmarkId.
     */
    private long playingBookmarkId = -1;

    /**
     * Recording id kept as the string from the intent extras. It is parsed with Long.parseLong
     * wherever a DAO needs it, so it has to be numeric.
     */
    private String recordingId = "";

    /**
     * Screen wake lock held during playback. obtainWakeLock and releaseWakeLock are its only
     * writers and releasers.
     */
    private PowerManager.WakeLock wl = null;

    /**
     * Each polling loop has its own handler: bookmark highlight and seek bar every 1000 ms, header
     * timer every 200 ms.
     */
    private final Handler handler = new Handler();

    private final Handler seekBarHandler = new Handler();

    private final Handler timerHandler = new Handler();

    /**
     * True while the user has paused playback. It decides whether onPause stores the position and
     * whether onResume re-prepares currentFile.
     */
    private Boolean pausedPlayBack = false;

    /**
     * Path of the file being played. Set on each row click, it is what onResume re-prepares for a
     * paused session.
     */
    private String currentFile = "";

    private TextView bookmarkHeader = null;

    /**
     * Bookmark id from the "playBookmarkID" extra. onResume plays it once and then sets it to
     * null.
     */
    private String playBookmarkid = null;

    /**
     * Draws the stored wave image of the recording onto the seek bar, or, if
     * none exists yet, starts the wave creation service and shows the
     * progress dialog.
     *
     * @param totalWidth
     * @param totalHeight
     */
    private void loadWave(int totalWidth, int totalHeight) {
        try {

            // The wave image sits beside the audio file, with the extension swapped for
            // ".wave.png"; for example "/rec/a.mp3" gives "/rec/a.wave.png".
            RecordingDAO dao = new RecordingDAO(this);
            Recording rec = dao.load(Long.parseLong(this.recordingId));
            String extension = "mp3";
            if (rec.getFilename().endsWith(".mp3")) {
                extension = ".mp3";
            } else if (rec.getFilename().endsWith(".ogg")) {
                extension = ".ogg";
            } else if (rec.getFilename().endsWith(".flac")) {
                extension = ".flac";
            }
            File f = new File(rec.getFilename().replaceAll(extension,
                    ".wave.png"));
            // An existing image is decorated with bookmark marks right away. Otherwise generation
            // is requested only when the wave preference is on, and the image arrives later
            // through the "waveGenerated" broadcast.
            if (f.exists()) {
                Drawable waveImg = drawBookmarksOnWave(rec.getFilename());
                seekBar.setBackgroundDrawable(waveImg);
            } else {
                if (Prefs.getWaveGenPref(getApplication()
                        .getApplicationContext())) {
                    Intent intent = new Intent(getApplicationContext(),
                            WaveCreationService.class);
                    // The dialog is shown before the service starts so its progress broadcasts
                    // have a visible target. The service receives the seek bar's measured width
                    // and height and the audio path in its extras.
                    barProgressDialog.show();
                    Bundle b = new Bundle();
                    b.putInt("waveWidth", totalWidth);
                    b.putInt("waveHeight", totalHeight);
                    b.putString("mp3FilePath", rec.getFilename());
                    intent.putExtras(b);

                    startService(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_bookmarks);

        // Receivers are registered before the layout listener below can call loadWave, so the
        // service that loadWave may start already has listeners for its broadcasts.
        registerBcastReceiver();

        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        // Every touch calls seekChange. Returning false lets the SeekBar still handle the touch
        // itself, so the thumb keeps moving with the finger.
        seekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                seekChange(v);
                return false;
            }
        });
        seekBar.incrementProgressBy(1);
        // The listener fires after layout passes, when the seek bar has a real width and height.
        // It stays registered, so loadWave runs again on each later global layout pass.
        seekBar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        loadWave(seekBar.getWidth(), seekBar.getHeight());
                    }
                });

        // The icon font from assets is applied to the bookmark and pause buttons.
        font = Typeface.createFromAsset(getAssets(), "fa-solid-900.ttf");
        Button bookmarkButton = (Button) findViewById(R.id.bookmarkButton);
        Button pausePlaybackButton = (Button) findViewById(R.id.pausePlayback);
        bookmarkButton.setTypeface(this.font);
        pausePlaybackButton.setTypeface(this.font);

        Bundle extras = getIntent().getExtras();
        // A player exists before attachEqualiser so the equalizer has a player to bind to.
        this.mediaPlayer = new MediaPlayer();

        attachEqualiser();

        // The bookmark list and its listeners are only set up when the intent carries extras.
        if (extras != null) {
            // load bookmarks related to this recording

            this.recordingId = extras.getString("recordingId");
            this.playBookmarkid = extras.getString("playBookmarkID");
            // set up a default
            Bookmark b = new Bookmark();
            b.setName(getString(R.string.play_from_beginning));
            b.setR_id(Long.parseLong(this.recordingId));

            b.setTime(0);

            this.bookmarkDAO = new BookmarkDAO(this);
            bookmarkData = bookmarkDAO.getBookmarksForRecording(Long.parseLong(
                    this.recordingId));

            bookmarkData.add(b);
            // Sorting uses Bookmark's own ordering, so the time-zero entry is placed by that
            // ordering together with the stored bookmarks.
            Collections.sort(bookmarkData);

            this.bookmarkAdapter = new BookmarkAdapter(this,
                    R.layout.bookmark_listview_item_row, bookmarkData);
            this.listView1 = (ListView) findViewById(R.id.listView1);
            getLayoutInflater().inflate(R.layout.bookmark_listview_header_row,
                    null);

            recordingTitle = extras.getString("recordingName");
            if (recordingTitle != null) {

                bookmarkHeader = (TextView) findViewById(R.id.bookmarksHeader);
                bookmarkHeader.setTypeface(TypefaceUtil.getTypefaceLight(getApplicationContext()));
                bookmarkHeader.setText(recordingTitle);
            }


            this.listView1.setAdapter(this.bookmarkAdapter);
            this.listView1
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        // A row click works as a toggle. Any audio that is playing is stopped and
                        // reset first. If the clicked bookmark is not the one that started the
                        // current session, its file is prepared and played from the bookmark time;
                        // otherwise the click only clears the session state.
                        @Override
                        public void onItemClick(AdapterView<?> arg0,
                                                View arg1, int index, long arg3) {

                            Bookmark b = getBookmarkFromList(index);
                            if (b != null) {
                                RecordingDAO dao = new RecordingDAO(getApplicationContext());
                                Recording rec = dao.load(b.getR_id());

                                // Start Playback
                                ImageView playerIcon = (ImageView) arg1
                                        .findViewById(R.id.playIcon);
                                // stop followed by reset puts the player back in the idle state,
                                // which setDataSource in prepMediaPlayer requires.
                                if (mediaPlayer.isPlaying()) {
                                    Log.d("mediaplayer", "Media Player Stopping");
                                    mediaPlayer.stop();
                                    Log.d("mediaplayer", "Media Player Stopped");
                                    Log.d("mediaplayer", "Media Player resetting");
                                    mediaPlayer.reset();
                                    Log.d("mediaplayer", "Media Player reset");
                                    playingBookmarkId = -1;
                                    listView1.invalidateViews();
                                }
                                //If the other bookmark is not the same as the one clicked on
                                if (previousClickedBookmarkId != b.getId()) {
                                    Log.d(getClass().toString(), "Audio session " + mediaPlayer.getAudioSessionId());
                                    // Screen rotation is locked while playing and unlocked on
                                    // every way the session ends here: prepare failure, a second
                                    // click or completion.
                                    mLockScreenRotation();
                                    playingBookmarkId = b.getId();
                                    Button pausePlaybackButton = (Button) getWindow().getDecorView().findViewById(R.id.pausePlayback);
                                    pausePlaybackButton.setText(R.string.pauseText);
                                    playerIcon.setImageResource(R.drawable.stop);
                                    String scanFileName = rec.getFilename();
                                    currentFile = rec.getFilename();
                                    // If prepare fails, the player has already been reset to idle
                                    // and no wake lock or updater was started, so only the
                                    // highlight and the rotation lock need undoing.
                                    if (!prepMediaPlayer(scanFileName)) {
                                        // The file can't be played, so the row goes back to idle.
                                        playingBookmarkId = -1;
                                        mUnclockLockScreenRotation();
                                        listView1.invalidateViews();
                                        return;
                                    }

                                    // The start point is the bookmark time minus the rewind
                                    // preference in seconds, clamped at 0. For example, a bookmark
                                    // at 12000 ms with a 5 s rewind starts at 7000 ms, and one at
                                    // 3000 ms starts at 0.
                                    int rewindTime = Prefs.getBookmarkRewind(getApplicationContext());

                                    int startAt = (int) b
                                            .getTime() - rewindTime * 1000;
                                    if (startAt < 0) {
                                        startAt = 0;
                                    }
                                    // The seek bar range is the duration in ms, so seek bar
                                    // progress and player positions use the same units.
                                    seekBar.setMax(mediaPlayer.getDuration());
                                    mediaPlayer.seekTo(startAt);

                                    mediaPlayer.start();
                                    // Each updater only reschedules itself while the player is
                                    // playing. They stop on their own after a pause or completion
                                    // and have to be restarted on resume, as pausePlayback does.
                                    startPlayBookmarkUpdater();
                                    startProgressBarUpdater();
                                    startTimerUpdater();
                                    obtainWakeLock();
                                    // This is set only after a successful start, so the next click
                                    // on the same row takes the stop branch.
                                    previousClickedBookmarkId = b.getId();

                                    Toast.makeText(GUIListBookmarksActivity.this, "Click bookmark again to stop playback", Toast.LENGTH_SHORT).show();
                                } else {
                                    previousClickedBookmarkId = -1;
                                    mUnclockLockScreenRotation();
                                    releaseWakeLock();
                                }
                            }
                        }

                    }
            );
            registerForContextMenu(this.listView1);
            if (bookmarkData.size() == 0) {

                CharSequence text = getString(R.string.bookmarks_no_bookmarks_for_recording);
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(getApplicationContext(), text, duration);
                toast.show();

            }
        }

        // The max starts at 100, but each progress broadcast replaces it with the total sample
        // count it carries.
        barProgressDialog = new ProgressDialog(this);
        barProgressDialog.setTitle(getResources().getString(R.string.wave_progress_dialoge_title));
        barProgressDialog.setMessage(getResources().getString(R.string.wave_progress_dialoge_body));
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        barProgressDialog.setProgress(0);
        barProgressDialog.setMax(100);


    }

    /**
     * Scans the adapter rows for the bookmark with the given id and returns its position, or -1 if
     * none matches; onResume treats -1 as nothing to play.
     */
    private int getItemPositionByObjectId(final long objectId) {
        for (int i = 0; i < this.bookmarkAdapter.getCount(); i++) {
            Bookmark item = this.bookmarkAdapter.getItem(i);
            if (item.getId() == objectId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Connects the activity to the wave service through the "waveGenerated" and "ProcessingWave"
     * actions. The receivers are only unregistered in onDestroy, so they stay active while the
     * activity is paused or stopped.
     */
    private void registerBcastReceiver() {
        Log.d(getClass().getName(), "Registering Broadcast receivers");
        IntentFilter waveGenIntentFilter = new IntentFilter("waveGenerated");
        waveGeneratedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(getClass().getName(), "Intent, Wave Generated");
                Bundle b = intent.getExtras();
                if (b != null) {
                    // The path carried by the broadcast, not the recording loaded here, decides
                    // which wave image is decorated. The progress dialog is dismissed once the
                    // image is set.
                    String recordingFilePath = b.getString("recordingFilePath");
                    Drawable wavImg = drawBookmarksOnWave(recordingFilePath);
                    seekBar.setBackgroundDrawable(wavImg);
                    barProgressDialog.dismiss();
                }
            }
        };

        IntentFilter progressFilter = new IntentFilter("ProcessingWave");

        waveGenerationProgressReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(getClass().getName(),
                        "Progress updated received");
                Bundle b = intent.getExtras();
                if (b != null) {
                    // Sample counts arrive as longs and are narrowed to int for the dialog.
                    // Progress and max are both refreshed on every update.
                    barProgressDialog.setProgress((int) b
                            .getLong("CurrentSample"));
                    barProgressDialog.setMax((int) b.getLong("TotalSample"));
                }
            }
        };

        registerReceiver(waveGeneratedReceiver, waveGenIntentFilter);
        registerReceiver(waveGenerationProgressReceiver, progressFilter);
    }

    /**
     * Makes a transparent layer the same size as the saved wave image and draws each bookmark on
     * it as a two-pixel yellow vertical line. The layer is then padded and laid over the wave. The
     * scale divides the recording length by the image width less 100 pixels: a length of 60000 and
     * an image 1100 pixels wide give 60 per pixel, so a bookmark at 30000 gets lines at x = 500
     * and 499.
     */
    private Drawable drawBookmarksOnWave(String recordingFilePath) {
        String extension = "";
        if (recordingFilePath.endsWith(".mp3")) {
            extension = ".mp3";
        } else if (recordingFilePath.endsWith(".ogg")) {
            extension = ".ogg";
        } else if (recordingFilePath.endsWith(".flac")) {
            extension = ".flac";
        }

        Bitmap src = BitmapFactory.decodeFile(recordingFilePath.replaceAll(
                extension, ".wave.png"));
        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas cv = new Canvas(dest);

        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.rgb(255, 255, 0));

        double pixelsToSamples = new RecordingDAO(this.getApplicationContext())
                .load(Long.parseLong(this.recordingId)).getLength() / (src.getWidth() - 100);

        for (Bookmark b : this.bookmarkData) {
            // Entries at time 0, including the play-from-beginning row, get no mark.
            if (b.getTime() != 0) {
                int x = (int) (b.getTime() / pixelsToSamples);
                // there has to be a better way of drawing a thicker line.
                cv.drawLine(x, src.getHeight(), x, 0, fillPaint);
                cv.drawLine((x - 1), src.getHeight(), (x - 1), 0, fillPaint);
            }
        }

        // The padded marker layer is drawn on top of the wave. overlay keeps the wave's size, so
        // anything in the padded layer past the wave's edges is clipped.
        Bitmap merged = overlay(src, WaveGenerator.addPadding(dest, 50));
        Drawable dr = new BitmapDrawable(getResources(), merged);

        return dr;
    }

    /**
     * Draws bmp1 and then bmp2 at the origin onto a new bitmap with bmp1's size and config, so
     * bmp2 ends up on top.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(),
                bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    /**
     * Unregisters the two receivers that were registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(waveGeneratedReceiver);
        unregisterReceiver(waveGenerationProgressReceiver);
        super.onDestroy();
    }

    /**
     * Failures in setDataSource or prepare are logged, the player is reset to idle and false is
     * returned. The completion listener is attached either way.
     */
    private boolean prepMediaPlayer(String scanFile) {
        boolean prepared = false;
        try {
            // The player has to be idle here. Callers either reset it first or pass a newly
            // created player.
            mediaPlayer.setDataSource(scanFile);
            mediaPlayer.prepare();
            prepared = true;
            // The equalizer is rebuilt only after a successful prepare, so it binds to the player
            // as it is now set up.
            attachEqualiser();
        } catch (Exception e) {
            Log.e("Starting Playback", "Error setting datasource: " + scanFile);
            mediaPlayer.reset();
        }

        // When playback ends on its own, the highlight, toggle id, rotation lock and wake lock are
        // all cleared. The next click on any row, including the one just played, then starts
        // playback again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                playingBookmarkId = -1;
                previousClickedBookmarkId = -1;
                listView1.invalidateViews();
                mUnclockLockScreenRotation();
                releaseWakeLock();
            }
        });
        return prepared;
    }

    /**
     * Releases any earlier equalizer and binds a new one to the current mediaPlayer. An
     * EqualizerException is only printed, and ae keeps the reference it already had.
     */
    private void attachEqualiser() {
        try {
            if (ae != null) {
                ae.release();
            }
            ae = new AudioEqualizer(mediaPlayer, getApplicationContext());

        } catch (EqualizerException e) {
            e.printStackTrace();
        }
    }


    /**
     * A playing session is first paused through pausePlayback, which applies the auto-backspace
     * rewind and sets pausedPlayBack, so the stored position is the rewound one. The player and
     * equalizer are then released and mediaPlayer is set to null, which the updater loops check
     * before using it.
     */
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                View v =  getWindow().getDecorView().findViewById(R.id.pausePlayback);
                pausePlayback(v);
                releaseWakeLock();
            }
            if (ae != null) {
                ae.release();
            }
            if (pausedPlayBack) {
                seekPosition = mediaPlayer.getCurrentPosition();
            }
            // A paused session holds the lock too; onResume takes it again.
            releaseWakeLock();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A new player is created every time. A paused session is re-prepared from currentFile and
     * sought to seekPosition but left paused, so the user continues with the pause button.
     * onRestoreInstanceState runs before this, so restored values are already in place.
     */
    public void onResume() {
        super.onResume();
        mediaPlayer = new MediaPlayer();
        if (pausedPlayBack && prepMediaPlayer(currentFile)) {
            mediaPlayer.seekTo(seekPosition);
            obtainWakeLock();
        }

        // A bookmark id passed in the intent is played once by simulating a click on its row, if
        // the bookmark still exists.
        if (playBookmarkid != null) {
            int index = getItemPositionByObjectId(Long.valueOf(playBookmarkid));
            playBookmarkid = null;
            if (index >= 0) {
                // A row view is built with getView because the click listener reads the play icon
                // from the view it is passed.
                this.listView1.performItemClick(this.listView1.getAdapter().getView(index, null, null), index, this.listView1.getAdapter().getItemId(index));
            }
        }
        // This runs again even after prepMediaPlayer may have built an equalizer, and replaces it
        // with a new one bound to the same player.
        attachEqualiser();
    }

    //Obtain a wakelock .Caution - This could potentially consume a large amount of power if
    //not released properly.
    public void obtainWakeLock() {
        // A lock taken earlier is let go first, so only one is ever held.
        releaseWakeLock();
        // SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed, and ACQUIRE_CAUSES_WAKEUP turns it
        // on when the lock is acquired. The lock has no timeout, so it stays held until
        // releaseWakeLock runs on completion, on a second click of the playing row or in onPause.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "dictomate:wakelock");
        wl.acquire();
    }

    //Release the wakelock
    public void releaseWakeLock() {
        // The isHeld check avoids releasing a lock that is not held, which WakeLock rejects with
        // an exception.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
    }


    /**
     * Once a second while playing, asks the DAO for the bookmark at the current position and
     * highlights it; a null result leaves the earlier highlight. It also replaces the shared
     * bookmarkDAO with a new instance on each tick.
     */
    public void startPlayBookmarkUpdater() {
        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying()) {
                bookmarkDAO = new BookmarkDAO(this);
                Bookmark b = bookmarkDAO.getBookmarkForTime(
                        String.valueOf(recordingId),
                        mediaPlayer.getCurrentPosition());

                if (b != null) {
                    playingBookmarkId = b.getId();
                    listView1.invalidateViews();
                }

                Runnable notification = new Runnable() {
                    public void run() {
                        startPlayBookmarkUpdater();
                    }
                };
                handler.postDelayed(notification, 1000);
            }
        }
    }

    /**
     * Moves the seek bar to the player position once a second. The bar's max was set to the
     * duration when playback started.
     */
    public void startProgressBarUpdater() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());

                Runnable notification = new Runnable() {
                    public void run() {
                        startProgressBarUpdater();
                    }
                };
                seekBarHandler.postDelayed(notification, 1000);
            }
        }
    }

    /**
     * Every 200 ms rewrites the header as title, " / " and the elapsed time; 3725000 ms shows as
     * "01:02:05".
     */
    public void startTimerUpdater() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {

                String timeElapsed = DurationFormatUtils.formatDuration(mediaPlayer.getCurrentPosition(), "HH':'mm':'ss");
                bookmarkHeader.setText(recordingTitle + " / " + timeElapsed);

                Runnable notification = new Runnable() {
                    public void run() {
                        startTimerUpdater();
                    }
                };
                timerHandler.postDelayed(notification, 200);
            }
        }
    }

    /**
     * Seeks only while playing. When paused, dragging moves the bar but not the player.
     */
    private void seekChange(View v) {
        if (mediaPlayer.isPlaying()) {
            SeekBar sb = (SeekBar) v;
            mediaPlayer.seekTo(sb.getProgress());
        }
    }

    /**
     * Menu ids 0, 1 and 2 are rename, delete and share, and onContextItemSelected matches on those
     * ids. Share is offered only when the recording's extension is "mp3".
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        menu.setHeaderTitle(R.string.bookmark_operations);
        menu.add(0, 0, 0, R.string.rename);
        menu.add(0, 1, 1, R.string.delete);
        RecordingDAO recordingDAO = new RecordingDAO(this);
        Recording recording = recordingDAO.load(Long.parseLong(recordingId));
        if ("mp3".equals(recording.getExtension())) {
            menu.add(0, 2, 2, R.string.share);
        }
    }

    /**
     * The seek position is saved only for a paused session. Otherwise getInt on restore returns
     * its default of 0.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("playingBookMark", playingBookmarkId);
        outState.putLong("previousClickBookMark", previousClickedBookmarkId);
        outState.putBoolean("pausedState", pausedPlayBack);
        if (pausedPlayBack) outState.putInt("seekValue", seekPosition);
        outState.putString("currentFile", currentFile);
    }

    /**
     * Restores the toggle ids and the paused-session values. The player itself is not restored;
     * onResume rebuilds it from currentFile and seekPosition.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        playingBookmarkId = savedInstanceState.getLong("playingBookMark");
        previousClickedBookmarkId = savedInstanceState.getLong("previousClickBookMark");
        pausedPlayBack = savedInstanceState.getBoolean("pausedState");
        currentFile = savedInstanceState.getString("currentFile");
        seekPosition = savedInstanceState.getInt("seekValue");
        this.listView1.invalidateViews();
    }

    /**
     * Rename and delete are refused at position 0, where the time-zero row is expected, and share
     * is still allowed there. Each action reads the bookmark from the adapter at the context
     * menu's position.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int position = info.position;
        if ((item.getItemId() == 0 || item.getItemId() == 1) && position == 0) {
            Toast.makeText(this, R.string.bookmarks_item_cannot_be_deleted,
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        if (item.getItemId() == 0) {
            Bookmark b = (Bookmark) this.listView1.getAdapter().getItem(
                    position);
            if (b != null) {
                showEditDialog(position);
            }
        }

        if (item.getItemId() == 1) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            long itemId = this.listView1.getItemIdAtPosition(menuInfo.position);
            // The resolver is captured as final so the nested photo dialog can delete the album
            // entry.
            final ContentResolver cr = getContentResolver();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.bookmarks_delete_bookmarks)
                    .setMessage(R.string.bookmarks_delete_bookmarks_full)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                                            .getMenuInfo();
                                    // The user was asked to delete,
                                    // so delete it.
                                    final Bookmark bookMark = (Bookmark) GUIListBookmarksActivity.this.listView1
                                            .getAdapter().getItem(
                                                    menuInfo.position);
                                    BookmarkAdapter bookmarkAdapter = ((BookmarkAdapter) GUIListBookmarksActivity.this.listView1
                                            .getAdapter());
                                    // The row is removed from the adapter and the bookmark from
                                    // the database as soon as deletion is confirmed. The photo
                                    // dialog is non-blocking and only decides whether the photo is
                                    // deleted too.
                                    bookmarkAdapter.remove(bookMark);
                                    if (bookMark.getPhotopath() != null
                                            && !bookMark.getPhotopath()
                                            .isEmpty()) {

                                        new AlertDialog.Builder(
                                                GUIListBookmarksActivity.this)
                                                .setTitle(
                                                        R.string.bookmarks_delete_bookmarks)
                                                .setMessage(
                                                        R.string.bookmark_delete_photo)
                                                .setPositiveButton(
                                                        R.string.yes,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int whichButton) {

                                                                File out = new File(
                                                                        CapturePhotoUtils.getPath(
                                                                                cr, bookMark
                                                                                        .getPhotopath()));
                                                                if (out
                                                                        .exists()) {
                                                                    Log.d(TAG,
                                                                            "Deleting file on disk");
                                                                    out.delete();
                                                                }
                                                                if (bookMark
                                                                        .getPhotopath() != null
                                                                        && bookMark
                                                                        .getPhotopath()
                                                                        .contains(
                                                                                "content://")) {
                                                                    Log.d(TAG,
                                                                            "Deleting file from album");
                                                                    cr.delete(
                                                                            Uri.parse(bookMark
                                                                                    .getPhotopath()),
                                                                            null,
                                                                            null);
                                                                }

                                                            }
                                                        })
                                                .setNegativeButton(
                                                        R.string.no,
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                            }
                                                        }).show();
                                    }
                                    GUIListBookmarksActivity.this.bookmarkDAO
                                            .delete(bookMark);

                                }
                            })
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // The user was asked to delete,
                                    // but chose not to, so do nothing
                                }
                            }).show();
        }

        // Share deletes any earlier bookmark-part file in the save folder, then scans the
        // recording's MP3 frames in the background. The bookmark time is passed in seconds, so
        // 95000 ms becomes 95.
        if (item.getItemId() == 2) {
            Bookmark b = (Bookmark) this.listView1.getAdapter().getItem(
                    position);
            RecordingDAO dao = new RecordingDAO(getApplicationContext());
            String scanFileName = dao.load(b.getR_id()).getFilename();
            String fileInputPath = Prefs
                    .getSaveToPreference(getApplicationContext())
                    + FileUtil.sanitizePath(getString(R.string.media_filename)
                    + "_bookmarkPart.mp3");
            File fileToDelete = new File(fileInputPath);
            if (fileToDelete.exists()) {
                fileToDelete.delete();
            }

            double bookmarkPosition = (b.getTime() / 1000);
            new ScanMP3Task(bookmarkPosition, scanFileName)
                    .execute(new String[]{scanFileName});
            return true;
        }
        return false;
    }

    /**
     * Shows the share dialog with a progress bar, scans the file's MP3 frames off the UI thread,
     * then swaps the progress bar for the share controls and hands the frames to the dialog. Only
     * the last input's frames are returned, and the caller passes a single path.
     */
    private class ScanMP3Task extends
            AsyncTask<String, Long, ArrayList<Mp3Frame>> {

        private ShareDialog shareDialog;

        private double bookmarkPosition;

        private String fileInputPath;

        public ScanMP3Task(double bookmarkPosition, String fileInputPath) {
            super();
            this.bookmarkPosition = bookmarkPosition;
            this.fileInputPath = fileInputPath;
        }

        /**
         * Runs on the UI thread before the scan, so the dialog is on screen while doInBackground
         * works.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            shareDialog = new ShareDialog(bookmarksActivity, bookmarkPosition,
                    fileInputPath);
            shareDialog.show();
        }

        @Override
        protected ArrayList<Mp3Frame> doInBackground(String... arg) {

            ArrayList<Mp3Frame> frames = null;
            for (String input : arg) {
                Mp3FrameScanner mp3FrameScanner = new Mp3FrameScanner();
                mp3FrameScanner.setInputMp3File(input);
                frames = mp3FrameScanner.scan();

            }

            return frames;
        }

        /**
         * Runs on the UI thread, so the dialog's views can be changed here. The frames go to the
         * dialog after its controls become visible.
         */
        protected void onPostExecute(ArrayList<Mp3Frame> result) {
            ((ProgressBar) shareDialog.findViewById(R.id.fileScanprogressBar))
                    .setVisibility(View.INVISIBLE);
            ((SeekBar) shareDialog.findViewById(R.id.shareTime))
                    .setVisibility(View.VISIBLE);
            ((Button) shareDialog.findViewById(R.id.bookmarkShareButton))
                    .setVisibility(View.VISIBLE);
            ((Button) shareDialog.findViewById(R.id.previewShare))
                    .setVisibility(View.VISIBLE);
            ((TextView) shareDialog.findViewById(R.id.shareText))
                    .setText(R.string.bookmarks_share_for_period);
            ((TextView) shareDialog.findViewById(R.id.secsToShare))
                    .setVisibility(View.VISIBLE);
            shareDialog.setFrames(result);
        }

    }

    /**
     * Opens the rename dialog for the bookmark at that row and gives it this activity's DAO.
     */
    private void showEditDialog(int pos) {

        Bookmark b = getBookmarkFromList(pos);
        BookMarkDialog bookmarkDialog = new BookMarkDialog(this, b,
                this.bookmarkDAO);
        bookmarkDialog.show();

    }

    /**
     * Reads through the ListView's adapter. No header views are added to listView1, so list
     * positions match adapter indexes.
     */
    private Bookmark getBookmarkFromList(int pos) {
        return (Bookmark) this.listView1.getAdapter().getItem(pos);
    }

    public void onClick(View v) {
    }

    /**
     * Adds a bookmark at the current position, and only while playing. The default name uses the
     * adapter count, which includes the time-zero row, so with three rows the new one gets the
     * number 3. The bookmark returned by the DAO is the one added to the adapter, and the backing
     * list is then re-sorted.
     */
    public void bookmark(View v) {
        if (this.mediaPlayer.isPlaying()) {
            Bookmark b = new Bookmark();

            int index = this.bookmarkAdapter.getCount();
            b.setName(getString(R.string.bookmark) + " " + index);
            b.setR_id(Long.valueOf(this.recordingId));

            b.setTime(this.mediaPlayer.getCurrentPosition());

            b = bookmarkDAO.create(b);
            bookmarkAdapter.add(b);
            Collections.sort(bookmarkData);

            CharSequence text = getString(R.string.bookmarks_adding_bookmark);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(getApplicationContext(), text,
                    duration);
            toast.show();
        }

    }

    /**
     * Passes each band's current level as "band<i>" and its formatted centre frequency as
     * "bandFreq<i>" to the dialog. If no equalizer can be built, a toast is shown instead.
     */
    public void showEqualizer(View v) {
        DialogFragment eqFragment = new EqualizerDialoge();
        Bundle bundle = new Bundle();
        if (ae == null) {
            attachEqualiser();
        }
        if (ae != null) {
            for (short i = 0; i < ae.getTotalBandSize(); i++) {
                bundle.putShort("band" + i, ae.getSeekBarBandLevel(i));
                bundle.putString("bandFreq" + i,
                        formatFrequency(ae.getCenterFrequency(i)));
            }
            ae.getProperties();
            eqFragment.setArguments(bundle);
            eqFragment.show(getSupportFragmentManager(), "");
        } else {
            Toast.makeText(this, "Unable to access Graphic Equaliser on this device", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The input is divided by 1000 first. Results below 1000 are shown in Hz, and results between
     * 1000 and 25000 in kHz using integer division: 60000 gives "60Hz" and 3600000 gives "3Khz". A
     * scaled value of exactly 1000, or of 25000 and above, gives an empty string.
     */
    public String formatFrequency(int frequency) {
        String freqFormat = "";
        frequency = frequency / 1000;
        if (frequency < 1000) {
            freqFormat = String.valueOf(frequency) + "Hz";
        }
        if (frequency > 1000 && frequency < 25000) {
            freqFormat = String.valueOf(frequency / 1000) + "Khz";
        }
        return freqFormat;
    }

    /**
     * Toggles pause. Pausing seeks back by the auto-backspace preference: paused at 20000 ms with
     * a 3 s backspace, the player seeks to 17000 and the position after that seek is stored.
     * Resuming restarts the three updater loops, which stopped while paused.
     */
    public void pausePlayback(View v) {
        Log.i("bookmarks", v.toString());
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                int pos = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();

                ((Button) v).setText(R.string.playIcon);
                int rewindMills = Prefs.getAutoBackspace(getApplicationContext()) * 1000;
                int seekPos = pos - rewindMills;
                mediaPlayer.seekTo(seekPos);
                pausedPlayBack = true;
                seekPosition = mediaPlayer.getCurrentPosition();
            } else {
                mediaPlayer.start();
                pausedPlayBack = false;
                ((Button) v).setText(R.string.pauseText);
                startPlayBookmarkUpdater();
                startTimerUpdater();
                startProgressBarUpdater();
            }
        }
    }

    /**
     * Skips forward by the seek-skip preference in seconds, and only while playing; with 10 s at
     * 5000 ms it seeks to 15000.
     */
    public void fastforward(View v) {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                int seekFwn = Prefs.getSeekSkip(this) * 1000;
                int currentPos = mediaPlayer.getCurrentPosition();
                mediaPlayer.seekTo(currentPos + seekFwn);
            }
        }

    }

    /**
     * Skips back by the same preference, only while playing; with 10 s at 25000 ms it seeks to
     * 15000.
     */
    public void rewind(View v) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                int seekBackValue = Prefs.getSeekSkip(this) * 1000;
                int cPos = this.mediaPlayer.getCurrentPosition();
                mediaPlayer.seekTo(cPos - seekBackValue);
            }
        }

    }

    /**
     * The band index is the view id minus 256, so id 256 is band 0 and id 258 is band 2. Without
     * an equalizer the change is ignored.
     */
    public void onVseekBarChanged(DialogFragment dialog, View view) {
        VerticalSeekBar vBar = (VerticalSeekBar) view;
        short seekBarID = (short) (vBar.getId() - 256); // Passing the seek bar
        // ID
        if (ae != null) {
            ae.setGain0_100(seekBarID, (short) vBar.getProgress());
        }
    }

    @Override
    public void onCancelClicked(DialogFragment dialog) {
    }

    /**
     * Stores the equalizer's properties as a string under "eqPrefs".
     */
    @Override
    public void onSaveClicked(DialogFragment dialog) {
        Prefs.setStringPref("eqPrefs", ae.getProperties().toString(),
                getApplicationContext());
    }

    public long getPlayingBookmarkId() {
        return playingBookmarkId;
    }

    public void setPlayingBookmarkId(long playingBookmarkId) {
        this.playingBookmarkId = playingBookmarkId;
    }

    public long getPreviousClickedBookmarkId() {
        return previousClickedBookmarkId;
    }

    public void setPreviousClickedBookmarkId(long previousClickedBookmarkId) {
        this.previousClickedBookmarkId = previousClickedBookmarkId;
    }

    /**
     * Hides the rate group once the "reviewed" preference is "YES", which choosing rateapp sets.
     * The search and import items are removed on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if ("YES".equals(Prefs.getReviewed(this))) {
            menu.setGroupVisible(R.id.group_rate, false);
        }
        menu.removeItem(R.id.action_search);
        menu.removeItem(R.id.imprt_recording);
        return true;
    }

    /**
     * Each handled item starts an activity or a view intent and returns true. rateapp stores the
     * review flag before opening the store URL with the package name appended.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about_app:
                startActivity(new Intent(GUIListBookmarksActivity.this, AboutActivity.class));
                return true;
            case R.id.help:
                String helpUrl = getString(R.string.help_url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
                startActivity(browserIntent);
                return true;
            case R.id.rateapp:
                String storeurl = getString(R.string.rateapp_url);
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeurl + getPackageName()));
                Prefs.setStringPref("reviewed", "YES", GUIListBookmarksActivity.this);
                startActivity(rateIntent);
                return true;
            case R.id.privacy:
                String privacyurl = getString(R.string.privacy_url);
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyurl));
                startActivity(privacyIntent);
                return true;
            case R.id.howto:
                startActivity(new Intent(GUIListBookmarksActivity.this, HowtoActivity.class));
                return true;
            case R.id.feedback:
                String feedbackurl = getString(R.string.feedback_url);
                Intent feedbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedbackurl));
                startActivity(feedbackIntent);
                return true;
            case R.id.prefs:
                startActivity(new Intent(GUIListBookmarksActivity.this, Prefs.class));
                return true;
            case R.id.share:
                Share.doSharing(this);
                return true;
            default:
                break;
        }
        return false;
    }

}
