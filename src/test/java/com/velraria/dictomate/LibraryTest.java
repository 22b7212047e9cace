/*
 * Tests the recordings list through its row actions (rename, play, stop, details, share, delete)
 * and through export to and import from zip files. Recordings are made with App helpers, then
 * App.chooseAction runs an action on one or more adapter positions. Results are checked in the
 * database through RecordingDAO and BookmarkDAO, in files on disk, and in intents that Robolectric
 * captures. The newest recording sits at position 1 and older ones follow, since position 0 is not
 * a recording. Import is tried both from the menu and through ACTION_VIEW intents on a zip.
 */
package com.velraria.dictomate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.photo.CapturePhotoUtils;
import com.velraria.dictomate.widget.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Jobs 10 and 11: the recordings list and its actions, export and import.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private static String rowText(ListView list, int position, int id) {
        // A fresh row view from the adapter, so it works for any position whether or not it is
        // laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static MediaPlayer player(GUIListRecordingsActivity screen) {
        // Reads the private player by reflection.
        return App.field(screen, GUIListRecordingsActivity.class, "mediaPlayer");
    }

    private static void select() {
        // Confirms the choice in the latest alert dialog, such as the folder and file picker used
        // by export and import.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
    }

    @Test
    public void listShowsRecordingsAndRenamesPlaysSharesAndDeletes() throws Exception {
        MainActivity main = App.launch().get();
        // 2000 ms long with one bookmark at 1000 ms; arguments after the length are bookmark
        // times.
        Recording first = App.record(main, 2000, 1000);
        // A second recording made through the service, with a photo taken halfway so it carries a
        // photo bookmark.
        ServiceController<RecordingService> service = App.startRecording(main, App.tone(440, 2));
        App.idle(500);
        App.takePhoto(main);
        App.idle(500);
        App.stopRecording(main, service);
        GUIListRecordingsActivity screen = App.openRecordings(main);
        ListView list = screen.findViewById(R.id.listView1);

        // Two recordings plus the leading entry at position 0.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(first.getName(), rowText(list, 2, R.id.txtName));
        // The older recording (position 2) has one bookmark; the newer one (position 1) ends with
        // its photo count.
        assertTrue(rowText(list, 2, R.id.txtLength), rowText(list, 2, R.id.txtLength).endsWith("- (1 "
                + screen.getString(R.string.drive_bookmarks) + ")"));
        assertTrue(rowText(list, 1, R.id.txtLength), rowText(list, 1, R.id.txtLength).endsWith(", 1 photo)"));

        App.chooseAction(list, R.id.action_rename, 2);
        RecordingDialog rename = (RecordingDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editTextRecording)).setText("Meeting");
        // Saving writes the new name straight to the database.
        rename.findViewById(R.id.recordingSaveButton).performClick();
        assertEquals("Meeting", new RecordingDAO(screen).load(first.getId()).getName());

        // Hiding the newer recording's file makes play at position 1 fail to start the player.
        File moved = new File(((Recording) list.getAdapter().getItem(1)).getFilename());
        File away = new File(moved.getPath() + ".away");
        assertTrue(moved.renameTo(away));
        App.chooseAction(list, R.id.action_play, 1);
        assertFalse(player(screen).isPlaying());
        assertTrue(away.renameTo(moved));
        App.chooseAction(list, R.id.action_play, 2);
        // Once its file is back, the older recording plays and stop halts it.
        assertTrue(player(screen).isPlaying());
        App.chooseAction(list, R.id.action_stop, 2);
        assertFalse(player(screen).isPlaying());

        App.chooseAction(list, R.id.action_details, 2);
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The details message includes the full file path.
        assertTrue(details, details.contains(first.getFilename()));

        App.chooseAction(list, R.id.action_share, 2);
        Intent chooser = shadowOf(screen.getApplication()).getNextStartedActivity();
        // The chooser wraps the share intent; its EXTRA_STREAM uri must return exactly the file's
        // bytes.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = screen.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(Files.readAllBytes(new File(first.getFilename()).toPath()), in.readAllBytes());
        }

        Recording second = (Recording) list.getAdapter().getItem(1);
        // The photo path is resolved before the delete, which removes the bookmark that holds it.
        String photo = CapturePhotoUtils.getPath(screen.getContentResolver(),
                new BookmarkDAO(screen).getBookmarksForRecording(second.getId()).get(0).getPhotopath());
        App.chooseAction(list, R.id.action_delete, 1);
        // The delete asks twice: the first dialog is confirmed, the second answered with the
        // negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle(0);
        // Even so, the audio file and its photo are removed and the row disappears from both the
        // database and the list.
        assertFalse(new File(second.getFilename()).exists());
        assertFalse(new File(photo).exists());
        assertEquals(1, new RecordingDAO(screen).getAllRecordings().size());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void exportedZipImportsWithEachRecordingsOwnBookmarks() throws Exception {
        MainActivity main = App.launch().get();
        // One bookmark at 500 ms for one, two bookmarks at 500 and 1500 ms for two, which later
        // gives counts [1, 2].
        Recording one = App.record(main, 2000, 500);
        Recording two = App.record(main, 2000, 500, 1500);
        GUIListRecordingsActivity screen = App.openRecordings(main);
        ListView list = screen.findViewById(R.id.listView1);
        // Created under the save folder so the picker can go into it.
        File folder = new File(Prefs.getSaveToPreference(screen), "exports");
        folder.mkdirs();

        // Both recordings are picked for one export.
        App.chooseAction(list, R.id.action_export, 1, 2);
        App.pick("exports");
        select();
        // The export is done when it starts the share chooser; peek leaves that intent for
        // getNextStartedActivity below.
        App.waitFor(() -> shadowOf(screen.getApplication()).peekNextStartedActivity() != null);
        File[] zips = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            // The zip holds export.json and each audio file under its base name.
            assertTrue(zip.getEntry("export.json") != null);
            assertTrue(zip.getEntry(new File(one.getFilename()).getName()) != null);
            assertTrue(zip.getEntry(new File(two.getFilename()).getName()) != null);
        }
        Intent chooser = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // The import goes through the menu; the picker then goes into exports and picks the .zip.
        shadowOf(screen).clickMenuItem(R.id.imprt_recording);
        App.pick("exports");
        App.pick(".zip");
        select();
        // The import has finished, bookmarks included, when it says so.
        App.waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.importMessage)));

        List<Recording> all = new RecordingDAO(screen).getAllRecordings();
        assertEquals(4, all.size());
        BookmarkDAO bookmarks = new BookmarkDAO(screen);
        List<Integer> counts = new ArrayList<>();
        for (Recording r : all) {
            // Rows added by the import are the ones with ids above two's.
            if (r.getId() > two.getId()) {
                assertTrue(new File(r.getFilename()).exists());
                counts.add(bookmarks.getBookmarksForRecording(r.getId()).size());
            }
        }
        // Sorted because the import order of the two rows is not assumed.
        counts.sort(null);
        assertEquals(List.of(1, 2), counts);

        // Opening the same zip by ACTION_VIEW imports it a third time, giving 6 rows.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(zips[0]));
        Robolectric.buildActivity(GUIListRecordingsActivity.class, open).setup();
        App.waitFor(() -> new RecordingDAO(screen).getAllRecordings().size() == 6);
        assertEquals(6, new RecordingDAO(screen).getAllRecordings().size());
        Set<String> files = new HashSet<>();
        for (Recording r : new RecordingDAO(screen).getAllRecordings()) {
            assertTrue(new File(r.getFilename()).exists());
            files.add(r.getFilename());
        }
        // Six distinct file names show that a later import never overwrites an earlier one's
        // files.
        assertEquals(6, files.size());
    }

    private static void zip(File file, String... namesAndTexts) throws Exception {
        // Arguments alternate entry name and its UTF-8 text, so ("a", "x", "b", "y") writes two
        // entries.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** A zip that is no export is reported as such; keys the import does not read are passed over. */
    @Test
    public void importReportsAForeignZipAndPassesOverUnknownKeys() throws Exception {
        MainActivity main = App.launch().get();
        File folder = new File(Prefs.getSaveToPreference(main), "incoming");
        folder.mkdirs();
        File foreign = new File(folder, "photos.zip");
        // A zip without export.json.
        zip(foreign, "notes.txt", "not an export");
        Robolectric.buildActivity(GUIListRecordingsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(foreign))).setup();
        // The toast is the importError string followed by the reason.
        String reported = main.getString(R.string.importError) + " Zip file does not contain the correct files to import";
        App.waitFor(() -> ShadowToast.showedToast(reported));
        assertEquals(reported, ShadowToast.getTextOfLatestToast());

        File later = new File(folder, "later.zip");
        // The JSON's filename is /old/take.mp3, yet the import succeeds with the entry named
        // take.mp3, so only the base name is matched against the zip.
        zip(later, "export.json", "[{\"id\":7,\"filename\":\"/old/take.mp3\",\"drive_filename\":null,\"length\":1000,"
                + "\"name\":\"Take\",\"timestamp\":5,\"bookmarks\":[{\"id\":1,\"name\":\"Start\",\"r_id\":7,\"time\":0,"
                + "\"photopath\":null}]}]", "take.mp3", "audio");
        Robolectric.buildActivity(GUIListRecordingsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(later))).setup();
        App.waitFor(() -> ShadowToast.showedToast(main.getString(R.string.importMessage)));
        // The only row in the database.
        Recording take = new RecordingDAO(main).getAllRecordings().get(0);
        assertEquals("Take", take.getName());
        assertEquals(1, new BookmarkDAO(main).getBookmarksForRecording(take.getId()).size());
    }
}
