/*
 * Exercises the search results screen, the preferences screen with its dialogs and database
 * backup, the options menu on four screens, and the rate-us prompt, all under Robolectric. Tests
 * launch the main activity and make recordings through App.record. They then build each screen
 * from the intent the previous screen started, as the system would. Settings are read back through
 * Prefs getters and the default shared preferences, which the tests share with the app. Dialogs
 * are reached as the latest one Robolectric recorded.
 */
package com.velraria.dictomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.DBUtil;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 15, 16 and 21: search, the preferences screen and the menus.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Opens the results screen for a query and lists its rows in display order. A recording row
     * gives its name and a bookmark row gives its name after "- ". Any other row type fails the
     * cast.
     */
    private static List<String> results(String query) {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        GUISearchResultsActivity screen = Robolectric.buildActivity(GUISearchResultsActivity.class, search).setup().get();
        ListView list = screen.findViewById(R.id.listView1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            names.add(row instanceof Recording ? ((Recording) row).getName() : "- " + ((Bookmark) row).getName());
        }
        return names;
    }

    @Test
    public void searchFindsRecordingsAndBookmarksAndOpensTheBookmark() throws Exception {
        MainActivity main = App.launch().get();
        Recording board = App.record(main, 2000);
        Recording walk = App.record(main, 6000, 4000);
        board.setName("Board meeting");
        new RecordingDAO(main).update(board);
        Bookmark budget = new BookmarkDAO(main).getBookmarksForRecording(walk.getId()).get(0);
        budget.setName("Budget meeting notes");
        new BookmarkDAO(main).update(budget);

        // With default settings "meet" matches as a prefix. The walk recording appears because its
        // bookmark matches, and that bookmark follows it. With the wildcard off, "meet" finds
        // nothing while the whole word "board" still matches regardless of case.
        assertEquals(List.of("Board meeting", walk.getName(), "- Budget meeting notes"), results("meet"));
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("autoWildcardSearch", false).commit();
        assertEquals(List.of(), results("meet"));
        assertEquals(List.of("Board meeting"), results("board"));

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "budget");
        GUISearchResultsActivity screen = Robolectric.buildActivity(GUISearchResultsActivity.class, search).setup().get();
        // Row 0 is the walk recording and row 1 is its budget bookmark. Clicking the bookmark
        // starts the player screen, built here from that started intent.
        shadowOf((ListView) screen.findViewById(R.id.listView1)).performItemClick(1);
        Intent open = shadowOf(screen).getNextStartedActivity();
        GUIListBookmarksActivity playback = Robolectric.buildActivity(GUIListBookmarksActivity.class, open).setup().get();
        App.idle(0);
        // The player is a private field read by reflection. It plays within 300 of 2000 ms, not
        // from the start.
        MediaPlayer player = App.field(playback, GUIListBookmarksActivity.class, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition(), 300);

        // The result was shown before its bookmark was deleted: the recording opens, nothing plays.
        new BookmarkDAO(main).delete(budget);
        GUIListBookmarksActivity stale = Robolectric.buildActivity(GUIListBookmarksActivity.class, open).setup().get();
        assertFalse(((MediaPlayer) App.field(stale, GUIListBookmarksActivity.class, "mediaPlayer")).isPlaying());
    }

    /**
     * Depth-first search of a view tree, the root included, that returns the first view of the
     * given type, or null if there is none.
     */
    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a dialog preference and returns the dialog it opens. */
    private static AlertDialog open(PreferenceScreen root, String key) {
        ((DialogPreference) root.findPreference(key)).performClick(root);
        App.idle(0);
        // Assumes the preference opened an AlertDialog, taken as the most recent dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        // Dialog preferences save only when closed with the positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
    }

    @Test
    public void preferencesStoreUnderTheKeysTheAppReadsAndBackupRestores() throws Exception {
        MainActivity main = App.launch().get();
        App.record(main, 1000);
        shadowOf(main).clickMenuItem(R.id.prefs);
        // Built from the intent the menu click started, so Prefs runs exactly as the menu opened
        // it.
        Prefs prefs = Robolectric.buildActivity(Prefs.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceScreen root = prefs.getPreferenceScreen();

        AlertDialog dialog = open(root, "codec");
        // Spinner positions map to stored values: codec position 2 is FLAC, sample rate position 2
        // is 44100, and channel position 1 reads back as 3.
        find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(2);
        ok(dialog);
        assertEquals("FLAC", Prefs.getCodec(prefs));
        dialog = open(root, "sampleRate");
        find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(2);
        ok(dialog);
        assertEquals("44100", Prefs.getSampleRate(prefs));
        dialog = open(root, "channelSelection");
        find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(1);
        ok(dialog);
        assertEquals(3, Prefs.getChannelSelection(prefs));
        // Each seek bar is set to 7 and confirmed. Every getter then returns 7, so progress is
        // stored without offset or scaling.
        for (String key : new String[]{"gain", "bookmarkRewind", "autoBackspace", "seekSkip", "autoPause"}) {
            dialog = open(root, key);
            SeekBar bar = find(dialog.getWindow().getDecorView(), SeekBar.class);
            bar.setProgress(7);
            ok(dialog);
        }
        assertEquals(7, Prefs.getGain(prefs));
        assertEquals(7, Prefs.getBookmarkRewind(prefs));
        assertEquals(7, Prefs.getAutoBackspace(prefs));
        assertEquals(7, Prefs.getSeekSkip(prefs));
        assertEquals(7, Prefs.getAutoPauseThreshold(prefs));
        // Confirming the device dialog with no device chosen leaves the key unwritten.
        ok(open(root, "btDeviceSelection"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(prefs).contains("btDeviceSelection"));
        CheckBoxPreference instant = (CheckBoxPreference) root.findPreference("instantRecord");
        // One click turns instant recording on, so it starts off.
        instant.performClick(root);
        assertTrue(Prefs.getInstantRecordSelection(prefs));

        // The folder is made beside the save location. The picker is walked up with ".." and into
        // backups before confirming, and the preference then holds that folder's path.
        File backups = new File(Prefs.getSaveToPreference(prefs)).getParentFile();
        new File(backups, "backups").mkdirs();
        open(root, "backupPreference");
        App.pick("..");
        App.pick("backups");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(new File(backups, "backups").getPath(), Prefs.getBackupPreference(prefs));

        // The backup copies the database file into the chosen folder while it holds one recording.
        // After a second recording is made, restore brings the count back to one, so the copy
        // replaced the live file.
        App.preference(root, R.string.backup_database).performClick(root);
        assertTrue(new File(backups, "backups/" + DBUtil.DATABASE).length() > 0);
        App.record(main, 1000);
        assertEquals(2, new RecordingDAO(prefs).getAllRecordings().size());
        App.preference(root, R.string.restore_database).performClick(root);
        assertEquals(1, new RecordingDAO(prefs).getAllRecordings().size());
    }

    /** Picks each menu item on a screen and checks what it opens. */
    private static void menuOpensItsScreensAndLinks(Activity screen) {
        // Help, feedback and privacy each open their URL string with ACTION_VIEW.
        String[] links = {screen.getString(R.string.help_url), screen.getString(R.string.feedback_url),
                screen.getString(R.string.privacy_url)};
        int[] linkItems = {R.id.help, R.id.feedback, R.id.privacy};
        for (int i = 0; i < links.length; i++) {
            assertTrue(shadowOf(screen).clickMenuItem(linkItems[i]));
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }
        assertTrue(shadowOf(screen).clickMenuItem(R.id.howto));
        assertEquals(HowtoActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.about_app);
        assertEquals(AboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share goes through a chooser that wraps a SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Rating opens the store URL with the package name appended and sets the rated flag to
        // YES.
        shadowOf(screen).clickMenuItem(R.id.rateapp);
        assertEquals(screen.getString(R.string.rateapp_url) + screen.getPackageName(),
                shadowOf(screen).getNextStartedActivity().getDataString());
        assertEquals("YES", Prefs.getReviewed(screen));
        // Reset to NO so that the next screen's check that rating sets YES cannot pass on the
        // value this screen left.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("reviewed", "NO").commit();
    }

    @Test
    public void menusOfEveryScreenOpenTheirScreensAndLinks() {
        MainActivity main = App.launch().get();
        Recording recording = App.record(main, 1000);
        menuOpensItsScreensAndLinks(main);
        menuOpensItsScreensAndLinks(App.openRecordings(main));
        // The bookmarks screen takes the recording id as a string extra, not a long, together with
        // the recording's name.
        Intent open = new Intent(main, GUIListBookmarksActivity.class)
                .putExtra("recordingId", Long.toString(recording.getId())).putExtra("recordingName", recording.getName());
        menuOpensItsScreensAndLinks(Robolectric.buildActivity(GUIListBookmarksActivity.class, open).setup().get());
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Recording");
        menuOpensItsScreensAndLinks(Robolectric.buildActivity(GUISearchResultsActivity.class, search).setup().get());

        HowtoActivity howto = Robolectric.buildActivity(HowtoActivity.class).setup().get();
        howto.findViewById(R.id.createBookmarks).performClick();
        // The howto button opens a page whose file parameter is the URL-encoded page name.
        assertTrue(shadowOf(howto).getNextStartedActivity().getDataString().endsWith("thefile=Creating%2Bbookmarks.html"));
    }

    @Test
    public void reviewPromptComesAfterNineteenStopsAndLaterPutsItOff() {
        MainActivity main = App.launch().get();
        // The licence dialog shown at launch is the latest dialog. It stays latest through 19
        // recordings, so no prompt appears before the 20th.
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        for (int stop = 1; stop <= 19; stop++) {
            App.record(main, 100);
        }
        assertEquals(licence, ShadowAlertDialog.getLatestAlertDialog());
        App.record(main, 100);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.motivate_us_title), shadowOf(prompt).getTitle().toString());
        // The positive answer stores 19 under MotivateUsDialog. After one more recording, the
        // neutral button on the latest dialog stores 9.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(1000);
        assertEquals(19, main.getVelrariaPreferenceInt("MotivateUsDialog"));

        App.record(main, 100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.idle(0);
        assertEquals(9, main.getVelrariaPreferenceInt("MotivateUsDialog"));
    }
}
