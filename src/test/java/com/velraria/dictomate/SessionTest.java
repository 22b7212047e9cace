/*
 * Robolectric tests that drive MainActivity while RecordingService records a sample buffer given
 * to App.startRecording, then check the screen, the paused flag in Singleton, and what
 * RecordingDAO and BookmarkDAO read back. Each test launches the activity, starts recording,
 * advances the clock with App.idle between user actions, and ends by passing the service
 * controller to App.stopRecording. Waits are in milliseconds and stored times are checked with
 * tolerances.
 */
package com.velraria.dictomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.photo.CapturePhotoUtils;
import com.velraria.dictomate.util.Singleton;
import com.velraria.dictomate.views.PowerBarView;
import com.velraria.dictomate.widget.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 5 to 9: what a user does on the main screen while recording.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Casts the view to TextView, so a view of another type throws ClassCastException and a
     * missing id gives a NullPointerException.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The first pass sums the lengths so the result is sized exactly, and the second copies each
     * part at the running offset: parts of 3 and 2 samples give 5, the second starting at index 3.
     */
    private static short[] join(short[]... parts) {
        int length = 0;
        for (short[] part : parts) {
            length += part.length;
        }
        short[] all = new short[length];
        int at = 0;
        for (short[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    @Test
    public void pauseStopsEncodingAndTheTimerUntilResume() {
        MainActivity main = App.launch().get();
        ServiceController<RecordingService> service = App.startRecording(main, App.tone(440, 5));
        App.idle(1000);
        Button pause = main.findViewById(R.id.recordingOrPauseButton);
        assertEquals(main.getString(R.string.pauseText), pause.getText().toString());
        pause.performClick();
        App.idle(100);
        assertEquals(main.getString(R.string.resumeText), pause.getText().toString());
        assertFalse(main.findViewById(R.id.bookmarkButton).isEnabled());
        String pausedAt = text(main, R.id.timeDisplay);
        App.idle(1500);
        assertEquals(pausedAt, text(main, R.id.timeDisplay));
        pause.performClick();
        assertEquals(main.getString(R.string.pauseText), pause.getText().toString());
        App.idle(1000);
        pause.performClick();
        App.idle(1000);
        App.stopRecording(main, service);

        // Recorded time is the 1000 ms before the first pause plus the 1000 ms between resume and
        // the second pause, about 2000 ms; the decoded file must match, so paused audio was not
        // encoded.
        Recording recording = new RecordingDAO(main).getAllRecordings().get(0);
        assertEquals(2000, recording.getLength(), 300);
        assertEquals(2.0, App.decode(recording.getFilename()).seconds(), 0.3);

        // The last session stopped while paused; a new one must start with bookmarking enabled
        // again.
        service = App.startRecording(main, App.tone(440, 2));
        assertTrue(main.findViewById(R.id.bookmarkButton).isEnabled());
        App.stopRecording(main, service);
    }

    @Test
    public void autoPausePausesOnSilenceAndResumesOnSound() {
        MainActivity main = App.launch().get();
        // Tone, then a zero-filled block of App.RATE * 5 samples as silence, then tone again.
        short[] sound = join(App.tone(440, 1), new short[App.RATE * 5], App.tone(440, 3));
        ServiceController<RecordingService> service = App.startRecording(main, sound);
        Button pause = main.findViewById(R.id.recordingOrPauseButton);
        // A long click switches auto-pause on; the second long click below switches it off, after
        // which 5 s more must not pause.
        pause.performLongClick();
        // From here the first tone ends near 1 s and silence lasts to near 6 s: at 3.5 s the
        // silence is not yet long enough to pause, by 5 s it is, and at 6.5 s the second tone has
        // resumed recording.
        App.idle(3500);
        assertFalse(Singleton.getInstance().getPaused());
        App.idle(1500);
        assertTrue(Singleton.getInstance().getPaused());
        assertEquals(main.getString(R.string.resumeText), pause.getText().toString());
        App.idle(1500);
        assertFalse(Singleton.getInstance().getPaused());
        // The button label follows the flag later, so it is checked after another 1.1 s.
        App.idle(1100);
        assertEquals(main.getString(R.string.pauseText), pause.getText().toString());

        pause.performLongClick();
        App.idle(5000);
        assertFalse(Singleton.getInstance().getPaused());
        App.stopRecording(main, service);
    }

    @Test
    public void bookmarksFromButtonKeyAndBroadcastCanBeRenamedAndDeleted() {
        MainActivity main = App.launch().get();
        ServiceController<RecordingService> service = App.startRecording(main, App.tone(440, 5));
        App.idle(1000);
        // Bookmarks come from the button near 1000 ms, the release of the volume-up key near 2000
        // ms and a "bookmark" broadcast near 2500 ms.
        main.findViewById(R.id.bookmarkButton).performClick();
        App.idle(1000);
        long now = SystemClock.uptimeMillis();
        main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
        App.idle(500);
        App.sendAndIdle(new Intent("bookmark"));

        BookmarkDAO bookmarkDAO = new BookmarkDAO(main);
        long recordingId = new RecordingDAO(main).getAllRecordings().get(0).getId();
        List<Bookmark> bookmarks = bookmarkDAO.getBookmarksForRecording(recordingId);
        assertEquals(3, bookmarks.size());
        assertEquals(1000, bookmarks.get(0).getTime(), 150);
        assertEquals(2000, bookmarks.get(1).getTime(), 150);
        assertEquals(2500, bookmarks.get(2).getTime(), 150);
        ListView list = main.findViewById(R.id.listView1);
        // The list has one row more than there are bookmarks, so bookmark i sits at position i +
        // 1.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Bookmark 2", ((Bookmark) list.getAdapter().getItem(2)).getName());

        // Position 2 is the second bookmark, so the rename must reach bookmarks.get(1) in the
        // database.
        shadowOf(list).performItemClick(2);
        BookMarkDialog edit = (BookMarkDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editTextBookMark)).setText("Key point");
        edit.findViewById(R.id.bookmarkSaveButton).performClick();
        assertEquals("Key point", bookmarkDAO.load(bookmarks.get(1).getId()).getName());

        // Context menu item 1 on position 3 targets the third bookmark; the confirmation's
        // positive button deletes it, and idle(0) runs pending work before the counts are checked
        // for a drop of one.
        assertTrue(main.onContextItemSelected(App.contextMenuItem(1, list, 3)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(2, bookmarkDAO.getBookmarksForRecording(recordingId).size());
        App.stopRecording(main, service);
    }

    @Test
    public void photoFromTheCameraAppBecomesABookmarkButNotWhilePaused() throws IOException {
        MainActivity main = App.launch().get();
        ServiceController<RecordingService> service = App.startRecording(main, App.tone(440, 5));
        App.idle(1000);

        App.takePhoto(main);

        // The taken photo becomes the recording's first bookmark, shown at list position 1; the
        // stored picture is 1800 pixels wide and its thumbnail half that, 900.
        long recordingId = new RecordingDAO(main).getAllRecordings().get(0).getId();
        Bookmark photo = new BookmarkDAO(main).getBookmarksForRecording(recordingId).get(0);
        String path = CapturePhotoUtils.getPath(main.getContentResolver(), photo.getPhotopath());
        assertEquals(1800, BitmapFactory.decodeFile(path).getWidth());
        ListView list = main.findViewById(R.id.listView1);
        ImageView thumbnail = list.getAdapter().getView(1, null, list).findViewById(R.id.photo);
        assertEquals(900, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        AudioManager audio = main.getSystemService(AudioManager.class);
        // The system stream stays muted while the camera activity is open; a cancelled result
        // unmutes it and adds no bookmark.
        main.findViewById(R.id.cameraButton).performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertEquals(1, new BookmarkDAO(main).getBookmarksForRecording(recordingId).size());

        // Once paused, the camera button starts no activity and shows a toast instead.
        main.findViewById(R.id.recordingOrPauseButton).performClick();
        App.idle(100);
        main.findViewById(R.id.cameraButton).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(main.getString(R.string.start_recording_first), ShadowToast.getTextOfLatestToast());
        App.stopRecording(main, service);
    }

    @Test
    public void liveDisplayFollowsTheRecording() {
        MainActivity main = App.launch().get();
        List<int[]> waves = new ArrayList<>();
        // Registered before recording starts so no waveform broadcast is missed; arrays are kept
        // in arrival order and the last one is checked.
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                waves.add(intent.getIntArrayExtra("waveData"));
            }
        }, new IntentFilter("waveDataBcast"));
        ServiceController<RecordingService> service = App.startRecording(main, App.tone(440, 5));
        App.idle(2100);
        assertEquals("00:00:02", text(main, R.id.timeDisplay));
        // The tone's variance, 12000^2 / 2, scaled by 500 / 655360, without overflowing.
        int[] wave = waves.get(waves.size() - 1);
        // 72,000,000 × 500 / 655360 ≈ 54931.6, checked within 3000 against the last value of the
        // newest array.
        assertEquals(54931, wave[wave.length - 1], 3000);
        // The size text must show a positive kilobyte count with no leading zero and free space in
        // MB or GB; the text is also the failure message.
        assertTrue(text(main, R.id.sizeDisplay), text(main, R.id.sizeDisplay)
                .matches("File Size: [1-9]\\d*KB / Available: [\\d.,]+(MB|GB)"));
        assertTrue(((PowerBarView) main.findViewById(R.id.powerguage)).getPowerLevel() < 0);
        assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.wave)).getDrawable()).getBitmap());
        App.stopRecording(main, service);
    }
}
