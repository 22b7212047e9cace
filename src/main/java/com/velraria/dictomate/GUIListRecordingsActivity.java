/*
 * Shows the saved recordings in a list and runs actions on them, extending GoogleDriveActivity for
 * its Drive helper and the useDrive flag. Data comes from RecordingDAO into RecordingAdapter,
 * which also holds the multi-select state that every action handler reads. A header row sits above
 * the adapter's rows, so list positions are one higher than adapter positions, and the code
 * converts between the two where needed. Long-press selection opens an action mode whose menu
 * switches between single and multi variants. Imports from a VIEW intent or the menu, a
 * "refreshRecordings" broadcast, and deletes all reload the adapter. One MediaPlayer, shared by
 * the play and stop actions, is released in onPause and created again when play finds it null.
 */
package com.velraria.dictomate;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.velraria.dictomate.gui.adapters.RecordingAdapter;
import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.photo.CapturePhotoUtils;
import com.velraria.dictomate.prefs.AbstractFileSelector;
import com.velraria.dictomate.prefs.AbstractFolderSelector;
import com.velraria.dictomate.social.Share;
import com.velraria.dictomate.util.ExportAsyncTask;
import com.velraria.dictomate.util.FileUtil;
import com.velraria.dictomate.util.GoogleDriveUtil;
import com.velraria.dictomate.util.ImportAsyncTask;
import com.velraria.dictomate.util.TypefaceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GUIListRecordingsActivity extends GoogleDriveActivity {

    /**
     * Used as the log tag for the photo-deletion messages in the delete action.
     */
    private static final String TAG = "RecordingActivity";
    /**
     * Carries one header row above the adapter rows, so a list position maps to adapter position
     * minus one.
     */
    private ListView listView1 = null;

    /**
     * Used for the first load, the bookmark lookup and row removal during delete, the empty check
     * after delete, and the onResume check.
     */
    private RecordingDAO recordingDAO = null;

    /**
     * Holds the recordings and a selection map keyed by adapter position; most actions clear that
     * selection when they finish.
     */
    private RecordingAdapter recordingAdapter = null;
    /**
     * Created in onCreate, released and set to null in onPause, and created again on demand by the
     * play action.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * This view and the next form the empty-list message, which is hidden while at least one
     * recording exists.
     */
    private TextView textview1 = null;
    private TextView textview2 = null;
    /**
     * When set, onActivityResult deletes the file at this path.
     */
    private String fileOutputPath = null;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private BroadcastReceiver refreshRecordingsReceiver;

    private ProgressBar mProgressBar;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Lets any component make this screen reload its list by broadcasting the action
     * "refreshRecordings"; the intent's extras are read but play no part in the reload.
     */
    private void registerBcastReceiver() {
        Log.d(this.getClass().getName(), "Registering Broadcast receivers");
        IntentFilter iFilter = new IntentFilter("refreshRecordings");
        refreshRecordingsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(this.getClass().getName(), "Intent, Refresh Recordings");
                Bundle b = intent.getExtras();
                recordingAdapter.refreshData();
            }

        };
        registerReceiver(refreshRecordingsReceiver, iFilter);
    }

    /**
     * Undoes the registration done at the start of onCreate.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshRecordingsReceiver);
        super.onDestroy();
    }


    /**
     * Registers the refresh receiver, starts an import when launched with a VIEW intent, builds
     * the list from the DAO, then wires up the multi-select action mode and single-tap handling.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerBcastReceiver();

        // A VIEW intent carries a recording archive to import; any other action skips this block.
        if (getIntent() != null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri url = null;
                url = intent.getData();
                File tempFile = new File(url.getPath());
                // An existing file: URI is imported in place unless it already lies inside the
                // app's data directory. Any other URI, including a file: URI whose file is
                // missing, is streamed through the content resolver into a cache file instead.
                if (ContentResolver.SCHEME_FILE.equals(url.getScheme()) && tempFile.exists()) {
                    if (!isInAppDataDir(tempFile)) {
                        doImport(url.getPath());
                    }
                } else {
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = getContentResolver().openInputStream(url);
                        os = new FileOutputStream(getCacheDir() + "/" + "tempImport");
                        // Copies 4 KB at a time; read returns -1 at end of stream, which ends the
                        // loop.
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = is.read(buffer)) > 0) {
                            os.write(buffer, 0, read);
                        }
                        // The import reads from the cache copy, not from the original URI.
                        tempFile = new File(getCacheDir() + "/" + "tempImport");
                        if (tempFile.exists()) {
                            doImport(getCacheDir() + "/" + "tempImport");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Each stream is closed in its own try so a failure on one still closes
                        // the other; a stream that was never opened is null, and that exception is
                        // caught here like any other close failure.
                        try {
                            is.close();
                        } catch (Exception e) {
                            Log.d(getClass().toString(), "Error closing input stream, in import function");
                        }
                        try {
                            os.close();
                        } catch (Exception e) {
                            Log.d(getClass().toString(), "Error closing output stream, in import function");
                        }
                    }
                }
            }
        }

        // The layout is set after the import has started, so the import does not wait on the UI.
        setContentView(R.layout.activity_list_recordings);

        mediaPlayer = new MediaPlayer();

        Date today = new Date();
        long t = new Timestamp(today.getTime()).getTime();

        recordingDAO = new RecordingDAO(this);
        // This list is passed straight to the adapter, so it is also the adapter's first data set.
        List<Recording> theRecordings = recordingDAO.getAllRecordings();

        textview1 = (TextView) findViewById(R.id.txtNoRecordings1);
        textview2 = (TextView) findViewById(R.id.txtNoRecordings2);
        textview1.setTypeface(TypefaceUtil.getTypefaceLight(this));
        textview2.setTypeface(TypefaceUtil.getTypefaceLight(this));
        // The empty message is shown by default and hidden only when the DAO returned at least one
        // recording.
        textview1.setVisibility(View.VISIBLE);
        textview2.setVisibility(View.VISIBLE);
        if (theRecordings.size() > 0) {
            textview1.setVisibility(View.GONE);
            textview2.setVisibility(View.GONE);
        }
        // The adapter receives the inherited useDrive flag at construction.
        recordingAdapter = new RecordingAdapter(this, R.layout.recording_listview_item_row, theRecordings, useDrive);

        listView1 = (ListView) findViewById(R.id.listView1);
        // The header is added before setAdapter, so ListView wraps the adapter and the header
        // takes list position 0.
        View headerView = getLayoutInflater().inflate(R.layout.recording_listview_header_row, null);
        listView1.addHeaderView(headerView);

        // In this mode a long press opens the contextual action mode whose callbacks follow.
        listView1.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView1.setAdapter(recordingAdapter);

        final GUIListRecordingsActivity activity = this;
        // Keeps the adapter's own selection in step with the checked rows and shapes the action
        // menu to fit the current selection.
        listView1.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                onListItemSelect(position - 1);
                if (recordingAdapter.getSelectedCount() > 1) {
                    MenuInflater inflater = mode.getMenuInflater();
                    mode.getMenu().clear();
                    inflater.inflate(R.menu.recordings_list_menu_multi, mode.getMenu());
                }
                if (recordingAdapter.getSelectedCount() == 1) {
                    MenuInflater inflater = mode.getMenuInflater();
                    mode.getMenu().clear();
                    inflater.inflate(R.menu.recordings_list_menu_single, mode.getMenu());
                }
                SparseBooleanArray selected = recordingAdapter.getSelectedIds();
                // For a lone selected recording whose Drive filename is set and is neither "" nor
                // "missing" (for example "UPLOADING"), the upload, play, stop, share, export and
                // import items are hidden.
                if (recordingAdapter.getSelectedCount() == 1 && selected.valueAt(0)) {
                    Recording selectedRecording = (Recording) recordingAdapter.getItem(selected.keyAt(0));
                    if (selectedRecording.getDriveFilename() != null && !selectedRecording.getDriveFilename().equals("") && !selectedRecording.getDriveFilename().equals("missing")) {
                        mode.getMenu().findItem(R.id.action_upload_to_drive).setVisible(false);
                        mode.getMenu().findItem(R.id.action_play).setVisible(false);
                        mode.getMenu().findItem(R.id.action_stop).setVisible(false);
                        mode.getMenu().findItem(R.id.action_share).setVisible(false);
                        mode.getMenu().findItem(R.id.action_export).setVisible(false);
                        mode.getMenu().findItem(R.id.action_import).setVisible(false);
                    }
                }
            }

            // Starts with the single menu because the long press that opens the mode selects one
            // item.
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.recordings_list_menu_single, menu);
                return true;
            }

            // Returning false means the menu was not changed here; menu changes happen in
            // onItemCheckedStateChanged.
            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                return false;
            }

            /**
             * Runs the chosen action on the selected recordings: deleting, playing, sharing, etc...
            */
            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                // Keys are adapter positions, already shifted past the header.
                SparseBooleanArray selected = recordingAdapter.getSelectedIds();
                switch (item.getItemId()) {
                    // Plays only when exactly one item is selected; with any other count, the mode
                    // just closes and the selection is cleared.
                    case R.id.action_play:
                        if (selected.size() == 1) {
                            int selectedItem = selected.keyAt(0);
                            Recording selectedRecording = (Recording) recordingAdapter.getItem(selectedItem);
                            String outputFile = selectedRecording.getFilename();

                            // The player is null after onPause has released it.
                            if (mediaPlayer == null) {
                                mediaPlayer = new MediaPlayer();
                            }
                            try {
                                // stopPlayback resets a playing player to idle, and setDataSource
                                // in prepMediaPlayer needs that state; a track that finished was
                                // already reset by the completion listener.
                                stopPlayback();
                                prepMediaPlayer(outputFile);
                                // Only a prepared player starts.
                                mediaPlayer.start();
                            } catch (Exception e) {
                                Log.e(this.getClass().getName(), "Error while stopping playback/preparing: " + outputFile, e);
                            }
                        }
                        mode.finish();
                        recordingAdapter.removeSelection();
                        return true;
                    case R.id.action_stop:
                        stopPlayback();
                        mode.finish();
                        recordingAdapter.removeSelection();
                        return true;
                    // A folder picker opens at the save-to preference. After a folder is chosen,
                    // the selected recordings are exported there in the background, and the result
                    // is then offered through a share chooser as a zip.
                    case R.id.action_export:
                        try {
                            new AbstractFolderSelector(
                                getGUIListRecordingsActivity(),
                                new AbstractFolderSelector.OnFolderSelectionListener() {
                                @Override
                                public void onFolderSelection(String outputPath) {
                                    // Choosing ".." means no usable folder was picked, so nothing
                                    // is exported.
                                    if (!outputPath.equals("..")) {
                                        if (recordingAdapter.getSelectedCount() > 0) {
                                            stopPlayback();
                                            SparseBooleanArray selectedItems = recordingAdapter.getSelectedIds();
                                            ExportAsyncTask export = new ExportAsyncTask(FileUtil.sanitizePathEnd(outputPath), getGUIListRecordingsActivity(),
                                                new ExportAsyncTask.OnPostExecListener() {
                                                    @Override
                                                    public void onPostExecute(String exportedFile) {
                                                        // Uses a fixed cache name, so each export replaces
                                                        // the previous Share.zip.
                                                        File actualDest = new File(getApplicationContext().getCacheDir().getAbsolutePath() + File.separatorChar + "Share.zip");
                                                        if (actualDest.exists()) {
                                                            actualDest.delete();
                                                        }
                                                        try {
                                                            copy(new File(exportedFile), actualDest);
                                                        } catch (IOException ioe) {
                                                            ioe.printStackTrace();
                                                        }
                                                        // FileProvider turns the private cache file into a
                                                        // content URI. The read-grant flag lets the chosen
                                                        // app open it, and NEW_TASK is needed because the
                                                        // chooser starts from the application context, not
                                                        // from an activity.
                                                        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "uk.co.velraria.fileprovider", actualDest);

                                                        Intent shareIntent = ShareCompat.IntentBuilder.from(getGUIListRecordingsActivity())
                                                            .setType("application/" + "zip")
                                                            .addStream(fileUri)
                                                            .createChooserIntent();
                                                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        getApplicationContext().startActivity(shareIntent);
                                                    }
                                                }
                                            );
                                            // Builds one id per selected item in key order; for
                                            // example, selected adapter positions 0 and 3 produce
                                            // the ids of those two recordings, in that order, for
                                            // ExportAsyncTask.
                                            Long[] selectedRecordingIds = new Long[recordingAdapter.getSelectedCount()];
                                            for (int i = 0; i < recordingAdapter.getSelectedCount(); i++) {
                                                selectedRecordingIds[i] = ((Recording)recordingAdapter.getItem(selectedItems.keyAt(i))).getId();
                                            }
                                            export.execute(selectedRecordingIds);
                                        }
                                    }
                                    // Clears the adapter's selection after both real and ".."
                                    // choices; cancelling the picker clears it through the
                                    // listener below.
                                    recordingAdapter.removeSelection();
                                }
                            },
                            new AbstractFolderSelector.OnCancelSelectionListener() {
                                @Override
                                public void onCancelSelection() {
                                    recordingAdapter.removeSelection();
                                }
                            }, Prefs.getSaveToPreference(getApplicationContext()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The mode closes as soon as the picker is shown, so the picker callbacks
                        // rely on the adapter's selection, which survives until they clear it.
                        mode.finish();
                        return true;
                    // The message names the count when more than one item is selected; with 3
                    // selected it reads part1, then 3, then part2. The confirm dialog then does
                    // the work.
                    case R.id.action_delete:
                        String deleteDialogMessage = "";
                        String deleteDialogTitle = getString(R.string.drive_delete_recordings);
                        if (recordingAdapter.getSelectedCount() > 1) {
                            deleteDialogMessage = getString(R.string.drive_delete_all_recordings_part1) + " " + recordingAdapter.getSelectedCount() + " " + getString(R.string.drive_delete_all_recordings_part2);
                        } else {
                            deleteDialogMessage = getString(R.string.drive_delete_all_recordings_full);
                        }
                        if (recordingAdapter.getSelectedCount() > 0) {
                            final ContentResolver cr = getContentResolver();
                            final List<String> imagesToDelete = new ArrayList<String>();
                            new AlertDialog.Builder(getGUIListRecordingsActivity()).setTitle(deleteDialogTitle)
                                .setMessage(deleteDialogMessage).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        SparseBooleanArray selectedItems = recordingAdapter.getSelectedIds();
                                        // Walks the selection from the highest index down, so
                                        // removing an item from the adapter does not shift the
                                        // positions of items not yet handled.
                                        for (int i = (recordingAdapter.getSelectedCount() - 1); i >= 0; i--) {
                                            if (selectedItems.valueAt(i)) {
                                                Recording selectedRecording = (Recording) recordingAdapter.getItem(selectedItems.keyAt(i));
                                                String filename = selectedRecording.getFilename();
                                                boolean deleted = FileUtil.deleteFile(filename);

                                                // A file that could not be removed is only logged;
                                                // its database row and list entry are still deleted.
                                                if (!deleted) {
                                                    Log.d("Recordings Delete", "Failed to delete recording:" + filename);
                                                }
                                                // Photo paths are collected from the recording's
                                                // bookmarks before its row is deleted, so they can
                                                // be offered for deletion afterwards.
                                                List<Bookmark> thisRecordingsBookmarks = recordingDAO.getRecordingBookmarks(selectedRecording);
                                                for (Bookmark b : thisRecordingsBookmarks) {
                                                    if (b.getPhotopath() != null && !b.getPhotopath().isEmpty()) {
                                                        imagesToDelete.add(b.getPhotopath());
                                                    }
                                                }

                                                recordingDAO.delete(selectedRecording);
                                                recordingAdapter.remove(selectedRecording);
                                                GoogleDriveUtil driveUtil = googleDriveUtil;
                                                // Notifies listeners of "updateDriveIcon", always
                                                // with recording id 0.
                                                Intent intent = new Intent("updateDriveIcon");
                                                intent.putExtra("recordingID", 0L);
                                                sendBroadcast(intent);
                                            }
                                        }
                                        // A second dialog offers to delete the collected bookmark
                                        // photos; the keep button does nothing, so the photos
                                        // stay.
                                        if (!imagesToDelete.isEmpty()) {
                                            String dialogString = String.format(getString(R.string.perm_delete_photos), imagesToDelete.size());
                                            new AlertDialog.Builder(activity)
                                                .setTitle(deleteDialogTitle)
                                                .setMessage(dialogString)
                                                .setPositiveButton(getString(R.string.keep_photos), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.yes_delete), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        for (String photoPath : imagesToDelete) {
                                                            File photo = new File(CapturePhotoUtils.getPath(cr, photoPath));
                                                            if (photo.exists()) {
                                                                Log.d(TAG, "Deleting file on disk");
                                                                photo.delete();
                                                            }
                                                            if (photoPath != null && photoPath.contains("content://")) {
                                                                Log.d(TAG, "Deleting file from album");
                                                                cr.delete(Uri.parse(photoPath), null, null);
                                                            }
                                                        }
                                                    }
                                                }).show();
                                        }
                                        // Shows the empty-list message again once the DAO has no
                                        // recordings left.
                                        if (recordingDAO.getAllRecordings().size() == 0) {
                                            textview1.setVisibility(View.VISIBLE);
                                            textview2.setVisibility(View.VISIBLE);
                                        }
                                        recordingAdapter.removeSelection();
                                    }
                                }
                            ).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    recordingAdapter.removeSelection();
                                }
                            }).show();
                        } else {
                            recordingAdapter.removeSelection();
                        }
                        // The mode closes right away; the dialog callbacks still find the
                        // selection in the adapter.
                        mode.finish();
                        return true;
                    // Rename works only on a single selection and opens the edit dialog for that
                    // adapter position.
                    case R.id.action_rename:
                        if (selected.size() == 1) {
                            int selectedItem = selected.keyAt(0);
                            showEditDialog(selectedItem);
                        }
                        mode.finish();
                        recordingAdapter.removeSelection();
                        return true;
                    // Copies the single selected recording into the cache under its name with
                    // spaces removed plus its extension, so "My Memo" with extension "mp3" becomes
                    // "MyMemo.mp3". It is then shared as audio through FileProvider.
                    case R.id.action_share:
                        if (selected.size() == 1) {
                            int selectedItem = selected.keyAt(0);
                            Recording selectedRecording = (Recording) recordingAdapter.getItem(selectedItem);
                            String filePath = selectedRecording.getFilename();

                            String fullFilename = selectedRecording.getName().replaceAll(" ", "") + "." + selectedRecording.getExtension();

                            // The sanitized name is appended directly to the cache directory path
                            // string.
                            File actualDest = new File(getApplicationContext().getCacheDir() + FileUtil.sanitizePath(fullFilename));
                            if (actualDest.exists()) {
                                actualDest.delete();
                            }
                            try {
                                copy(new File(selectedRecording.getFilename()), actualDest);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "uk.co.velraria.fileprovider", actualDest);

                            Intent shareIntent = ShareCompat.IntentBuilder.from(getGUIListRecordingsActivity())
                                .setType("audio/*")
                                .addStream(fileUri)
                                .createChooserIntent();
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(shareIntent);
                        }
                        recordingAdapter.removeSelection();
                        mode.finish();
                        return true;
                    // A recording with a non-empty Drive filename shows only its short filename
                    // and a stored-on-Drive note; any other recording shows its full path and
                    // size.
                    case R.id.action_details:
                        if (selected.size() == 1) {
                            int selectedItem = selected.keyAt(0);
                            Recording selectedRecording = (Recording) recordingAdapter.getItem(selectedItem);
                            AlertDialog.Builder detailsBuilder = new AlertDialog.Builder(getGUIListRecordingsActivity());
                            if (selectedRecording.getDriveFilename() != null && selectedRecording.getDriveFilename().length() > 0) {
                                detailsBuilder.setTitle(selectedRecording.getName()).setMessage(getString(R.string.filename) + " " + selectedRecording.getJustFilename() + "\n\n" + getString(R.string.drive_currently_stored_on_drive));
                            } else {
                                detailsBuilder.setTitle(selectedRecording.getName()).setMessage(getString(R.string.drive_filename) + " " + selectedRecording.getFilename() + "\n" + getString(R.string.drive_size) + " " + selectedRecording.getFileSize());
                            }
                            detailsBuilder.setPositiveButton(R.string.drive_done, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            final AlertDialog ad = detailsBuilder.create();
                            ad.show();
                        }
                        mode.finish();
                        recordingAdapter.removeSelection();
                        return true;
                    // Asks the Drive helper to look for each selected recording whose Drive
                    // filename is "UPLOADING" or "missing"; the mode stays open.
                    case R.id.action_reconnect:
                        for (int i = (recordingAdapter.getSelectedCount() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                Recording selectedRecording = (Recording) recordingAdapter.getItem(selected.keyAt(i));
                                if (selectedRecording.getDriveFilename() != null) {
                                    if ((selectedRecording.getDriveFilename().equals("UPLOADING")) || (selectedRecording.getDriveFilename().equals("missing"))) {
                                        getGoogleDriveUtil().searchForMissingFile(selectedRecording);
                                    }
                                }
                            }
                        }
                        return true;
                    // With one item selected, this shows a toast if Drive is off and otherwise
                    // prompts an upload. With several selected, it prompts only for those that
                    // have no Drive filename. The mode stays open in both cases.
                    case R.id.action_upload_to_drive:

                        if (selected.size() == 1) {
                            if (!useDrive()) {
                                Toast.makeText(getApplicationContext(), R.string.drive_enable_drive_in_prefs, Toast.LENGTH_LONG).show();
                            } else {
                                int selectedItem = selected.keyAt(0);
                                Recording selectedRecording = (Recording) recordingAdapter.getItem(selectedItem);
                                getGoogleDriveUtil().promptUserUploadToDrive(selectedRecording);
                            }
                        } else if (recordingAdapter.getSelectedCount() > 1) {
                            for (int i = (recordingAdapter.getSelectedCount() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    Recording selectedRecording = (Recording) recordingAdapter.getItem(selected.keyAt(i));
                                    if (selectedRecording.getDriveFilename() == null || selectedRecording.getDriveFilename().equals("")) {
                                        getGoogleDriveUtil().promptUserUploadToDrive(selectedRecording);
                                    }
                                }
                            }
                        }
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
            }

            // Acts only on a player that exists and is playing; stop followed by reset leaves it
            // idle, ready for a new data source.
            private void stopPlayback() {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                }
            }
        });

        // Here the position counts the header, because getAdapter returns ListView's wrapping
        // adapter, so no minus one is needed.
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Recording selectedRecording = (Recording) listView1.getAdapter().getItem(position);
                // The header row has no recording behind it
                if (selectedRecording == null) {
                    return;
                }
                // A Drive filename that is null or at most one character long counts as a local
                // recording, which opens its bookmarks screen with the id as a string and the
                // title "pretty name - pretty length".
                if (selectedRecording.getDriveFilename() == null || selectedRecording.getDriveFilename().length() <= 1) {
                    Intent intent = new Intent(getApplicationContext(), GUIListBookmarksActivity.class);
                    intent.putExtra("recordingId", Long.toString(selectedRecording.getId()));
                    intent.putExtra("recordingName", selectedRecording.getPrettyName() + " - " + selectedRecording.getPrettyLength());
                    startActivity(intent);
                    return;
                } else if (!useDrive) {
                    Toast.makeText(getApplicationContext(), R.string.google_drive_needs_activating, Toast.LENGTH_LONG).show();
                } else {
                    if (selectedRecording.getDriveFilename().equals("UPLOADING")) {
                        Toast.makeText(getApplicationContext(), "Currently uploading!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Any other Drive filename offers a download, after saving where the list
                        // was scrolled.
                        new AlertDialog.Builder(getGUIListRecordingsActivity()).setTitle(R.string.drive_download_from_drive).setMessage(R.string.drive_currently_uploaded_want_to_download)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Stores the first visible row and its pixel offset below the
                                    // padding; a first child at top 20 with padding 8 gives an
                                    // offset of 12.
                                    int index = listView1.getFirstVisiblePosition();
                                    View v = listView1.getChildAt(0);
                                    int top = (v == null) ? 0 : (v.getTop() - listView1.getPaddingTop());
                                    setVelrariaPreferenceInt("RecordingListViewPosition", index);
                                    setVelrariaPreferenceInt("RecordingListViewPositionPadding", top);
                                    getGoogleDriveUtil().downloadFromDrive(selectedRecording);
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                    }
                }
            }
        });
        // Registers the list for context menus.
        registerForContextMenu(listView1);
        return;
    }

    /*
    * Adds the file or removes the file from the selected array
    */
    private void onListItemSelect(int position) {
        // Callers pass a list position minus one, so list row 1 toggles adapter item 0.
        recordingAdapter.toggleSelection(position);
    }

    /**
     * Errors from setting the source or preparing are logged and thrown, after the player is reset
     * to idle so that the next play can set a source.
     */
    private void prepMediaPlayer(String mp3File) throws IOException {
        // setDataSource only succeeds on an idle player, and prepare() is synchronous, so the
        // caller's start() runs on a ready player.
        try {
            mediaPlayer.setDataSource(mp3File);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            Log.e(this.getClass().getName(), "Error setting datasource: " + mp3File, e);
            mediaPlayer.reset();
            throw e;
        }
        // When a track finishes, reset returns the player to idle for the next play, and
        // mUnclockLockScreenRotation is called.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mUnclockLockScreenRotation();
            }
        });
    }

    private void showEditDialog(int position) {
        // The position comes from the selection keys, so it is already an adapter position; the
        // dialog receives the DAO to save changes.
        Recording selectedRecording = (Recording) recordingAdapter.getItem(position);
        RecordingDialog dia = new RecordingDialog(this, selectedRecording, recordingDAO);
        dia.show();
    }

    /**
     * Hides the rate group once the reviewed preference reads "YES", which the rateapp item
     * stores.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if ("YES".equals(Prefs.getReviewed(this))) {
            menu.setGroupVisible(R.id.group_rate, false);
        }
        return true;
    }

    /**
     * Handles the overflow menu. Help, feedback and privacy open URLs from string resources. Rate
     * appends the package name to its URL and records the review first. Import opens a zip file
     * picker. Any unmatched item still returns true, so it is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.howto:
                startActivity(new Intent(this, HowtoActivity.class));
                return true;
            case R.id.prefs:
                startActivity(new Intent(this, Prefs.class));
                return true;
            case R.id.help:
                String url = getString(R.string.help_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            case R.id.feedback:
                url = getString(R.string.feedback_url);
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            case R.id.about_app:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.privacy:
                url = getString(R.string.privacy_url);
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            case R.id.rateapp:
                url = getString(R.string.rateapp_url);
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url + getPackageName()));
                Prefs.setStringPref("reviewed", "YES", this);
                startActivity(i);
                return true;
            case R.id.share:
                Share.doSharing(this);
                return true;
            case R.id.imprt_recording: {
                try {
                    new AbstractFileSelector(
                        this,
                        new AbstractFolderSelector.OnFolderSelectionListener() {
                            @Override
                            public void onFolderSelection(String inputFileName) {
                                // As with export, ".." means no file was chosen.
                                if (!inputFileName.equals("..")) {
                                    doImport(inputFileName);
                                }
                            }
                        }, Prefs.getSaveToPreference(this), "zip"
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
            default:
                return true;
        }
    }

    /**
     * Saves the first visible row for onResume, then releases the player and sets it to null so
     * the next play creates a new one. When Drive is in use, it also unregisters the Drive
     * helper's local receiver from the application context.
     */
    @Override
    public void onPause() {
        super.onPause();
        setVelrariaPreferenceInt("RecordingListViewPosition", listView1.getFirstVisiblePosition());

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {

            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (useDrive) {
            this.getApplicationContext().unregisterReceiver(googleDriveUtil.getmLocalReceiver());
        }
    }

    /**
     * Compares canonical paths, so symlinks and ".." segments are resolved first. Appending the
     * separator stops a sibling such as "/data/app2" from matching "/data/app". If
     * canonicalization fails, it returns true, which makes the caller skip the import.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Copies the whole of src into dst in 1 KB chunks, creating dst or overwriting it.
     */
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Deletes the file at fileOutputPath after any activity result when that path is set;
     * otherwise it returns early.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fileOutputPath == null) {
            return;
        }
        File actualDest = new File(fileOutputPath);
        if (actualDest.exists()) {
            actualDest.delete();
        }
    }

    /**
     * Restores the saved first visible row at offset 0. When Drive is in use and recordings exist,
     * it also shows the long-press hint.
     */
    @Override
    protected void onResume() {
        super.onResume();

        int index = getVelrariaPreferenceInt("RecordingListViewPosition");
        listView1.setSelectionFromTop(index, 0);
        if (useDrive) {
            if (recordingDAO.getAllRecordings().size() != 0 && showLongPressMessage) {
                showLongPressMessage = false;
                Toast.makeText(this, R.string.drive_long_press_for_desc, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Static, so the hint shows at most once per process across all instances of this screen.
     */
    private static Boolean showLongPressMessage = true;

    /**
     * Runs the import in the background on the sanitized path, then reloads the adapter and
     * redraws the rows when it completes.
     */
    private void doImport(String inputFileName) {
        new ImportAsyncTask(
            this,
            new ImportAsyncTask.OnPostExecListener() {
                @Override
                public void onPostExecute(String exportedFile) {
                    recordingAdapter.refreshData();
                    listView1.invalidateViews();
                }
            }).execute(FileUtil.sanitizePathEnd(inputFileName));
    }

    /**
     * Replaces the default back behaviour: this screen finishes and MainActivity is started.
     */
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    public void onClick(View view) {
    }

    /**
     * Gives anonymous listeners a way to refer to the activity, since "this" inside them is the
     * listener.
     */
    private GUIListRecordingsActivity getGUIListRecordingsActivity() {
        return this;
    }
}
