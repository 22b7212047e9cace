/*
 * Tests the bookmarks screen that plays one recording: its bookmark list, the marks on the
 * waveform, seeking, the wake lock and deleting bookmarks; sharing a clip through ShareDialog; and
 * the equaliser with its saved settings. openRecording gives each test a 20 s recording with
 * bookmarks at 5 s and 12 s, opened by clicking it in the recordings list. It returns the
 * controller so a test can recreate the activity, and hands the recording back through a
 * one-element array. Private player, wake lock and equaliser fields are read by reflection with
 * App.field.
 */
package com.velraria.dictomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.views.VerticalSeekBar;
import com.velraria.media.audio.fx.AudioEqualizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 12 to 14: the playback screen, sharing a bookmark clip and the equaliser.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** Records 20 s with bookmarks at 5 s and 12 s, then taps it in the recordings list. */
    private static ActivityController<GUIListBookmarksActivity> openRecording(Recording[] made) {
        MainActivity main = App.launch().get();
        made[0] = App.record(main, 20000, 5000, 12000);
        GUIListRecordingsActivity list = App.openRecordings(main);
        // Position 1 is the only recording; the click starts the bookmarks screen, whose intent is
        // captured and built.
        shadowOf((ListView) list.findViewById(R.id.listView1)).performItemClick(1);
        Intent open = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(GUIListBookmarksActivity.class, open).setup();
    }

    private static int position(GUIListBookmarksActivity screen) {
        // The current playback position in milliseconds.
        return ((MediaPlayer) App.field(screen, GUIListBookmarksActivity.class, "mediaPlayer")).getCurrentPosition();
    }

    @Test
    public void playsFromBookmarksWithMarksOnTheWaveAndSeeksByThePreferences() throws Exception {
        Recording[] made = new Recording[1];
        ActivityController<GUIListBookmarksActivity> controller = openRecording(made);
        GUIListBookmarksActivity screen = controller.get();
        ListView bookmarks = screen.findViewById(R.id.listView1);
        // The two bookmarks plus a "play from beginning" entry at position 0.
        assertEquals(3, bookmarks.getAdapter().getCount());
        assertEquals(screen.getString(R.string.play_from_beginning), ((Bookmark) bookmarks.getAdapter().getItem(0)).getName());
        SeekBar seekBar = screen.findViewById(R.id.seekBar1);
        // Draws the waveform; idling then lets it be set as the seek bar's background.
        App.drawWave();
        App.idle(0);
        Bitmap wave = ((BitmapDrawable) seekBar.getBackground()).getBitmap();
        List<Integer> marks = new ArrayList<>();
        for (int x = 0; x < wave.getWidth(); x++) {
            boolean yellow = Color.red(wave.getPixel(x, wave.getHeight() / 2)) > 128;
            // A red pixel more than 2 px past the last mark starts a new mark, so a mark a few
            // pixels wide counts once.
            if (yellow && (marks.isEmpty() || marks.get(marks.size() - 1) < x - 2)) {
                marks.add(x);
            }
        }
        assertEquals(2, marks.size());
        // The two marks must keep the bookmarks' 12 s to 5 s ratio, 2.4, to within 0.1.
        assertEquals(12.0 / 5, (marks.get(1) - 49) / (double) (marks.get(0) - 49), 0.1);

        shadowOf(bookmarks).performItemClick(2);
        App.idle(0);
        // The 12 s bookmark starts play at 10 s, 2 s before it; the share preview likewise starts
        // at 3 s for the 5 s bookmark.
        assertEquals(10000, position(screen), 100);
        assertEquals(20000, seekBar.getMax(), 300);
        App.idle(1000);
        Button pause = screen.findViewById(R.id.pausePlayback);
        pause.performClick();
        App.idle(0);
        // 1 s of play reaches about 11 s, yet the paused position is 9 s, 2 s back.
        assertEquals(9000, position(screen), 100);
        assertEquals(screen.getString(R.string.playIcon), pause.getText().toString());
        // Turning the phone while paused keeps the place.
        screen = controller.recreate().get();
        assertEquals(9000, position(screen), 100);
        // Recreating builds a new activity, so its views are looked up again.
        bookmarks = screen.findViewById(R.id.listView1);
        pause = screen.findViewById(R.id.pausePlayback);
        pause.performClick();
        screen.findViewById(R.id.bookmarkButton).performClick();
        assertEquals(4, bookmarks.getAdapter().getCount());
        // Index 1 places the new 9 s bookmark between the 5 s and 12 s ones.
        assertEquals(9000, new BookmarkDAO(screen).getBookmarksForRecording(made[0].getId()).get(1).getTime(), 100);
        screen.fastforward(null);
        App.idle(0);
        // Fast forward adds 10 s (9 s to 19 s) and rewind takes them back.
        assertEquals(19000, position(screen), 100);
        screen.rewind(null);
        App.idle(0);
        assertEquals(9000, position(screen), 100);

        // Another bookmark while playing takes the screen's wake lock over; the end lets it go.
        PowerManager.WakeLock first = App.field(screen, GUIListBookmarksActivity.class, "wl");
        shadowOf(bookmarks).performItemClick(1);
        App.idle(0);
        // Starting a new bookmark lets go of the lock the previous play held.
        assertFalse(first.isHeld());
        // 21 s runs past the end of the 20 s recording.
        App.idle(21000);
        assertFalse(((PowerManager.WakeLock) App.field(screen, GUIListBookmarksActivity.class, "wl")).isHeld());
        // A recording whose file is gone does not play.
        File file = new File(made[0].getFilename());
        File away = new File(file.getPath() + ".away");
        assertTrue(file.renameTo(away));
        shadowOf(bookmarks).performItemClick(1);
        App.idle(0);
        // With the file renamed away, the player does not start.
        assertFalse(((MediaPlayer) App.field(screen, GUIListBookmarksActivity.class, "mediaPlayer")).isPlaying());
        assertTrue(away.renameTo(file));

        // Context action 1 is delete; on the "play from beginning" entry it is refused with a
        // toast.
        assertTrue(screen.onContextItemSelected(App.contextMenuItem(1, bookmarks, 0)));
        assertEquals(screen.getString(R.string.bookmarks_item_cannot_be_deleted), ShadowToast.getTextOfLatestToast());
        // Deleting the 9 s bookmark at position 3 after two dialogs leaves 3 entries and 2 stored
        // bookmarks.
        screen.onContextItemSelected(App.contextMenuItem(1, bookmarks, 3));
        App.answerLatestDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        App.answerLatestDialog(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, bookmarks.getAdapter().getCount());
        assertEquals(2, new BookmarkDAO(screen).getBookmarksForRecording(made[0].getId()).size());
    }

    @Test
    public void sharesTheChosenSecondsFromAnMp3BookmarkAndPreviewsThem() throws Exception {
        Recording[] made = new Recording[1];
        GUIListBookmarksActivity screen = openRecording(made).get();
        ListView bookmarks = screen.findViewById(R.id.listView1);
        // Context action 2 on the 5 s bookmark opens ShareDialog.
        screen.onContextItemSelected(App.contextMenuItem(2, bookmarks, 1));
        ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
        SeekBar seconds = share.findViewById(R.id.shareTime);
        // The seconds bar appears only once the dialog is ready, so the test waits for it.
        App.waitFor(() -> seconds.getVisibility() == View.VISIBLE);
        // 4 here gives a clip that decodes to 4 s.
        seconds.setProgress(4);

        Button preview = share.findViewById(R.id.previewShare);
        preview.performClick();
        App.idle(0);
        assertEquals(screen.getString(R.string.preview_share_stop_button), preview.getText().toString());
        assertEquals(3000, ((MediaPlayer) App.field(share, ShareDialog.class, "mediaPlayer")).getCurrentPosition());
        App.idle(5000);
        // After the clip has played, the button reads the preview label again.
        assertEquals(screen.getString(R.string.preview_share_button), preview.getText().toString());

        share.findViewById(R.id.bookmarkShareButton).performClick();
        Intent chooser = shadowOf(screen.getApplication()).getNextStartedActivity();
        Uri clip = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        File copy = new File(screen.getCacheDir(), "clip.mp3");
        try (InputStream in = screen.getContentResolver().openInputStream(clip)) {
            // Copied to a file because App.decode reads from a path.
            Files.copy(in, copy.toPath());
        }
        App.Decoded decoded = App.decode(copy.getPath());
        assertEquals(4.0, decoded.seconds(), 0.15);
        // The clip keeps the recorded 440 Hz tone.
        assertEquals(440, decoded.hertz(), 10);
    }

    @Test
    public void equaliserBarsSetBandsAndSavedSettingsComeBack() throws Exception {
        Recording[] made = new Recording[1];
        GUIListBookmarksActivity screen = openRecording(made).get();
        screen.showEqualizer(null);
        // Idling lets the equaliser DialogFragment be added.
        App.idle(0);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().getFragments().get(0);
        View bar = dialog.getDialog().findViewById(256 + 2);
        ((VerticalSeekBar) bar).setProgress(90);
        // The change is passed to the activity by direct call; band 2 then reads 90, within 1.
        screen.onVseekBarChanged(dialog, bar);
        AudioEqualizer equalizer = App.field(screen, GUIListBookmarksActivity.class, "ae");
        assertEquals(90, equalizer.getSeekBarBandLevel((short) 2), 1);

        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button stores the equaliser properties under "eqPrefs" as their string
        // form.
        App.idle(0);
        String saved = PreferenceManager.getDefaultSharedPreferences(screen).getString("eqPrefs", null);
        assertEquals(equalizer.getProperties().toString(), saved);
        // A new AudioEqualizer reads those saved settings back: band 2 at 90, 5 bands.
        AudioEqualizer next = new AudioEqualizer(new MediaPlayer(), screen);
        assertEquals(90, next.getSeekBarBandLevel((short) 2), 1);
        assertEquals(5, next.getTotalBandSize());
        // Only checks that EqualizerActivity sets up when given 5 bands.
        Robolectric.buildActivity(EqualizerActivity.class, new Intent(screen, EqualizerActivity.class)
                .putExtra("noBands", 5)).setup();
    }
}
