/*
 * Tests moving a recording to Google Drive and back through the recordings list, against a
 * DriveServerStandIn that each test starts and whose root URL goes into the app's preferences.
 * Every test starts from one 1000 ms recording whose bytes are kept in audio, so uploads and
 * downloads can be compared byte for byte. The helpers press the cloud button on list child 1,
 * answer the dialog that follows, and poll the database row through stored(), because transfers
 * finish in the background. The row's Drive file name carries the state: a long id after upload,
 * "" after download, and "missing" when no id is known.
 */
package com.velraria.dictomate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.ListView;

import com.velraria.dictomate.metadata.db.BackupDatabase;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.util.GoogleDriveUtil;
import com.velraria.stubs.DriveServerStandIn;
import com.velraria.stubs.SignInStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 17: recordings kept on Google Drive, against the Drive server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    /**
     * Reassigned in aFailedDownloadKeepsTheRecordingOnDrive after it is stopped, so stopDrive
     * always acts on the instance that is current.
     */
    private DriveServerStandIn drive;
    private MainActivity main;
    private Recording recording;
    /**
     * Read before any upload, because an upload deletes the local file; every byte comparison uses
     * this copy.
     */
    private byte[] audio;

    @Before
    public void recordAndPointTheAppAtTheDriveStandIn() throws Exception {
        drive = DriveServerStandIn.start();
        main = App.launch().get();
        recording = App.record(main, 1000);
        // The file must exist at this point; the upload assertions later expect it to be gone.
        audio = Files.readAllBytes(new File(recording.getFilename()).toPath());
        // Written before any Drive screen is opened, so the app's Drive requests go to
        // drive.rootUrl().
        main.setVelrariaPreferenceString(GoogleDriveActivity.DRIVE_ROOT_URL, drive.rootUrl());
    }

    @After
    public void stopDrive() {
        // Runs after every test, including failing ones.
        drive.stop();
    }

    /** First visit to the recordings: the user chooses Drive in the intro and signs in. */
    private GUIListRecordingsActivity chooseDrive() {
        // On a fresh launch this button opens UseGoogleDriveActivity, captured below as the next
        // started activity, rather than the list.
        main.findViewById(R.id.recordingOrPauseButton).performClick();
        UseGoogleDriveActivity intro = Robolectric.buildActivity(UseGoogleDriveActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Choosing Drive here is what sets USE_GOOGLE_DRIVE to "true", as the first test checks.
        intro.useGoogleDriveClick(null);
        intro.skipToRecordings(null);
        // The intro's next started intent opens the recordings list, which then needs an account.
        return signIn(shadowOf(intro).getNextStartedActivity());
    }

    private static GUIListRecordingsActivity signIn(Intent open) {
        GUIListRecordingsActivity screen = Robolectric.buildActivity(GUIListRecordingsActivity.class, open).setup().get();
        // App.idle(0) after the pick lets work posted by the sign-in run before the screen is
        // used.
        SignInStandIn.pick(screen, "dictation@example.com");
        App.idle(0);
        return screen;
    }

    private static void tapCloud(GUIListRecordingsActivity screen) {
        ListView list = screen.findViewById(R.id.listView1);
        // The list holds one more entry than there are recordings (LibraryTest counts 3 for 2), so
        // child 1 is this test's only recording.
        list.getChildAt(1).findViewById(R.id.cloudButton).performClick();
        App.idle(0);
    }

    private Recording stored() {
        // Reloaded from the database on every call, because the recording field is never updated
        // by the app.
        return new RecordingDAO(main).load(recording.getId());
    }

    private int cloudIcon(GUIListRecordingsActivity screen) {
        ListView list = screen.findViewById(R.id.listView1);
        // The resource the background was created from encodes the row state: white upload, green
        // download, red download, or delete when Drive is off.
        return shadowOf(list.getChildAt(1).findViewById(R.id.cloudButton).getBackground()).getCreatedFromResId();
    }

    /** Taps the upload cloud and says yes to moving the recording to Drive. */
    private void upload(GUIListRecordingsActivity screen) {
        tapCloud(screen);
        // The positive button confirms moving the recording to Drive.
        App.answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private void waitForDriveId() throws InterruptedException {
        // A length above 10 separates a real Drive id from null, "" and "missing" (7 characters).
        App.waitFor(() -> stored().getDriveFilename() != null && stored().getDriveFilename().length() > 10);
    }

    @Test
    public void uploadMovesTheRecordingToDriveAndDownloadBringsItBack() throws Exception {
        GUIListRecordingsActivity screen = chooseDrive();
        assertEquals("true", main.getVelrariaPreferenceString(GoogleDriveUtil.USE_GOOGLE_DRIVE));
        assertEquals(R.drawable.ic_cloud_upload_white_36dp, cloudIcon(screen));
        tapCloud(screen);
        // Ticking this box is what lets the re-upload after the folder removal proceed with a bare
        // tapCloud and no dialog answer.
        CheckBox dontAsk = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkbox);
        dontAsk.setChecked(true);
        App.answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        App.waitFor(() -> stored().getDriveFilename() != null && stored().getDriveFilename().length() > 10);

        // Files are listed in creation order: the folder is created first, then the recording
        // inside it.
        DriveServerStandIn.DriveFile folder = drive.files().get(0);
        DriveServerStandIn.DriveFile file = drive.files().get(1);
        assertEquals("application/vnd.google-apps.folder", folder.metadata.getString("mimeType"));
        assertEquals(recording.getName(), file.metadata.getString("name"));
        assertEquals(folder.metadata.getString("id"), file.metadata.getJSONArray("parents").getString(0));
        assertArrayEquals(audio, file.content);
        assertEquals(file.metadata.getString("id"), stored().getDriveFilename());
        // An upload is a move: the local copy is deleted once Drive holds it.
        assertFalse(new File(recording.getFilename()).exists());
        // The icon updates in the background, so the test waits for it before asserting.
        App.waitFor(() -> cloudIcon(screen) == R.drawable.ic_cloud_download_green_36dp);
        assertEquals(R.drawable.ic_cloud_download_green_36dp, cloudIcon(screen));

        tapCloud(screen);
        // A finished download sets the Drive file name back to "".
        App.waitFor(() -> "".equals(stored().getDriveFilename()));
        assertArrayEquals(audio, Files.readAllBytes(new File(recording.getFilename()).toPath()));
        // Only the folder remains, so the download also deleted the recording from Drive.
        assertEquals(1, drive.files().size());

        String folderId = folder.metadata.getString("id");
        // The saved folder id now points at nothing; the next upload must notice and create a new
        // "Dictomate" folder whose id replaces it in GOOGLE_DRIVE_RESOURCE_ID.
        drive.remove(folderId);
        tapCloud(screen);
        waitForDriveId();
        // Index 0 is the new folder, since both the old folder and the old file are gone.
        DriveServerStandIn.DriveFile newFolder = drive.files().get(0);
        assertEquals("Dictomate", newFolder.metadata.getString("name"));
        assertNotEquals(folderId, newFolder.metadata.getString("id"));
        assertEquals(newFolder.metadata.getString("id"), main.getVelrariaPreferenceString(GoogleDriveUtil.GOOGLE_DRIVE_RESOURCE_ID));
        assertEquals(newFolder.metadata.getString("id"), drive.files().get(1).metadata.getJSONArray("parents").getString(0));
    }

    @Test
    public void aMissingRecordingIsFoundOnDriveByItsName() throws Exception {
        // The backup is taken before the upload, so restoring it later brings back a row with no
        // Drive id whose local file the upload has deleted.
        File backups = new File(main.getCacheDir(), "backups");
        backups.mkdirs();
        BackupDatabase database = new BackupDatabase(main, backups.getPath());
        database.doBackup();
        GUIListRecordingsActivity screen = chooseDrive();
        upload(screen);
        waitForDriveId();
        database.doRestore();
        // A new list screen reads the restored row, which again shows the white upload icon.
        screen = signIn(new Intent(main, GUIListRecordingsActivity.class));
        assertEquals(R.drawable.ic_cloud_upload_white_36dp, cloudIcon(screen));
        upload(screen);
        // With no local file to send, the upload marks the row "missing".
        App.waitFor(() -> "missing".equals(stored().getDriveFilename()));
        assertEquals("missing", stored().getDriveFilename());

        // An effectively final copy for the lambda, because screen was reassigned above.
        GUIListRecordingsActivity list = screen;
        App.waitFor(() -> cloudIcon(list) == R.drawable.ic_cloud_download_red_36dp);
        // With no id stored, the download finds the file on Drive by the recording's name and
        // toasts drive_download_file_found.
        tapCloud(screen);
        App.waitFor(() -> "".equals(stored().getDriveFilename()));
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.drive_download_file_found)));
        assertArrayEquals(audio, Files.readAllBytes(new File(recording.getFilename()).toPath()));
    }

    /** A download that fails, locally or on the network, leaves the recording on Drive. */
    @Test
    public void aFailedDownloadKeepsTheRecordingOnDrive() throws Exception {
        GUIListRecordingsActivity screen = chooseDrive();
        upload(screen);
        waitForDriveId();
        String driveId = stored().getDriveFilename();
        // Replacing the recordings folder with a plain file of the same name makes writing the
        // downloaded file fail on the device; && creates the file only if the rename worked.
        File folder = new File(recording.getFilename()).getParentFile();
        File away = new File(folder.getPath() + ".away");
        assertTrue(folder.renameTo(away) && folder.createNewFile());
        // Cleared so the wait below counts only toasts from this attempt.
        ShadowToast.reset();
        tapCloud(screen);
        App.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Sorry download failed.", ShadowToast.getTextOfLatestToast());
        // The id is unchanged, so the recording is still on Drive.
        assertEquals(driveId, stored().getDriveFilename());

        assertTrue(folder.delete() && away.renameTo(folder));
        // With the folder back, the second attempt fails on the network instead.
        drive.stop();
        ShadowToast.reset();
        tapCloud(screen);
        App.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(driveId, stored().getDriveFilename());
        // A running instance again, so stopDrive in the @After step does not act on the stopped
        // one.
        drive = DriveServerStandIn.start();
    }

    @Test
    public void drivePreferencesClearTheFolderAndTurnDriveOffAfterWhichTheListAsksToTurnItOn() throws Exception {
        upload(chooseDrive());
        waitForDriveId();
        // Prefs is opened after an upload; the folder preference is checked to be enabled at this
        // point.
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        PreferenceScreen root = prefs.getPreferenceScreen();
        DialogPreference folder = App.preference(root, R.string.google_drive_storage_folder);
        DialogPreference turnOff = App.preference(root, R.string.google_drive_disable_summary);
        assertTrue(folder.isEnabled());
        folder.performClick(root);
        App.answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Clearing the folder blanks the saved folder id.
        assertEquals("", main.getVelrariaPreferenceString(GoogleDriveUtil.GOOGLE_DRIVE_RESOURCE_ID));
        turnOff.performClick(root);
        App.answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("false", main.getVelrariaPreferenceString(GoogleDriveUtil.USE_GOOGLE_DRIVE));
        // Turning Drive off also finishes the preferences screen.
        assertTrue(prefs.isFinishing());

        GUIListRecordingsActivity screen = Robolectric.buildActivity(GUIListRecordingsActivity.class).setup().get();
        // With Drive off, the row of a recording held on Drive shows the delete icon.
        assertEquals(R.drawable.ic_action_delete, cloudIcon(screen));
        tapCloud(screen);
        assertEquals(screen.getString(R.string.google_drive_needs_activating), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Clicking the row itself gives the same toast as the cloud button.
        shadowOf((ListView) screen.findViewById(R.id.listView1)).performItemClick(1);
        assertEquals(screen.getString(R.string.google_drive_needs_activating), ShadowToast.getTextOfLatestToast());
    }
}
