/*
 * Moves audio recordings between the device and a Drive folder, and keeps each recording's Drive
 * state in its database row. Callers queue recordings through promptUserUploadToDrive or
 * downloadFromDrive. The doFile methods drain those queues, handing each recording to a task on a
 * single-thread executor, and the task listeners then update the row, delete the local copy or
 * show a toast, cancel the notification and refresh the list view. The Drive client must be set
 * with setmDriveService before any transfer. The driveFilename field doubles as a status: empty
 * means local, a Drive id means stored remotely, and "UPLOADING", "DOWNLOADING" or "missing" mark
 * transfers in progress or a lost file.
 */
package com.velraria.dictomate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.velraria.dictomate.BaseActivity;
import com.velraria.dictomate.MainActivity;
import com.velraria.dictomate.R;
import com.velraria.dictomate.gui.adapters.RecordingAdapter;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GoogleDriveUtil extends VelrariaDriveEventService {

    private static final String TAG = "GoogleDriveUtil";

    /**
     * Source of preferences, dialogs and the recordings ListView; the constructor casts to
     * BaseActivity, so any other Activity throws ClassCastException there.
     */
    private BaseActivity activity;
    /**
     * Application context, used for toasts, broadcasts, the DAO and notifications.
     */
    private Context context;
    /**
     * Null until registerUpdateIconListener runs; exposed through getmLocalReceiver.
     */
    private BroadcastReceiver mLocalReceiver;
    /**
     * One thread means uploads, downloads and searches run one at a time, in the order they were
     * submitted.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor(); //Used for upload/download
    /**
     * Null until setmDriveService is called; both doFile methods refuse to run while it is null.
     */
    private Drive mDriveService = null;

    /**
     * Passed to startResolutionForResult, so the hosting activity's onActivityResult receives this
     * code.
     */
    public static final int REQUEST_CODE_RESOLUTION = 3;
    public static final String GOOGLE_DRIVE_RESOURCE_ID = "GOOGLE_DRIVE_RESOURCE_ID"; //shared preferences key
    public static final String GOOGLE_DRIVE_FOLDER_ID = "GOOGLE_DRIVE_FOLDER_ID"; //shared preferences key
    public static final String USE_GOOGLE_DRIVE = "UseGoogleDrive"; //shared preferences key
    /**
     * Action of the broadcasts this class sends; the receiver from registerUpdateIconListener
     * listens for it.
     */
    public static final String LOCAL_BROADCAST_RECEIVER = "updateDriveIcon";

    private Long recordingId = 0L;
    /**
     * Gates uploads only; downloads do not check it.
     */
    private Boolean useDrive = false;
    /**
     * Both queues are emptied completely by their doFile method; recordings stay queued if Drive
     * is not connected when draining starts.
     */
    private Queue<Recording> recordingsUploadQueue = new LinkedList<>();
    private Queue<Recording> recordingsDownloadQueue = new LinkedList<>();

    /**
     * Leaves activity and context null, so the transfer, message and notification methods need the
     * two-argument constructor.
     */
    public GoogleDriveUtil(){}

    public GoogleDriveUtil(Activity activity, Boolean useDrive){
        this.activity = (BaseActivity)activity;
        this.useDrive = useDrive;
        this.context = activity.getApplicationContext();
    }

    /**
     * This downloads a file to local storage
     * @param recording_to_download Recording object we are working with
     */
    public void downloadFromDrive(final Recording recording_to_download){
        // Draining also starts any recordings left in the queue by an earlier call that found
        // Drive not connected.
        this.recordingsDownloadQueue.add(recording_to_download);
        this.doFileDownloading();
    }

    public void promptUserUploadToDrive(final Recording recordingToUpload){

        // A stored 1 means the user ticked "don't prompt again"; any other value shows the dialog.
        int hideDriveUploadPopup = this.activity.getVelrariaPreferenceInt("hide_drive_upload_popup");
        if(hideDriveUploadPopup!=1) {
            View view = View.inflate(activity, R.layout.checkbox,null);
            CheckBox checkBox = view.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The checked state b is ignored, so toggling the box in either direction
                    // stores 1.
                    GoogleDriveUtil.this.activity.setVelrariaPreferenceInt("hide_drive_upload_popup", 1);
                }
            });
            checkBox.setText(R.string.drive_dont_prompt_again);

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.drive_move_to_drive)
                    .setView(view)
                    .setMessage(R.string.drive_move_recording_to_drive_full)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The upload is queued only on Yes; No leaves the recording local and
                            // unqueued.
                            recordingsUploadQueue.add(recordingToUpload);
                            doFileUploading();

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }else{
            // With the prompt suppressed, the upload starts at once.
            this.recordingsUploadQueue.add(recordingToUpload);
            this.doFileUploading();
        }
    }

    /**
     * Upload queued recordings to drive
     */
    public void doFileUploading(){

        // Returns silently, leaving anything queued in place.
        if(!this.useDrive){
            return;
        }

        if(this.mDriveService == null){
            this.showMessage(context.getString(R.string.driveNotConnected));
            return;
        }

        // Each poll starts an async task and the loop does not wait for it, so every recording is
        // submitted to the executor before any listener runs; Task listeners added without an
        // executor run on the main thread.
        while(this.recordingsUploadQueue.size() != 0) {

            Recording rec = this.recordingsUploadQueue.poll();
            this.uploadFileAsync(rec)
                    .addOnSuccessListener(createResult -> {

                        // rc 0 means Drive accepted the file; rc 1 means an IOException was caught
                        // inside the upload task.
                        Integer rc = createResult.first;
                        Pair<Recording, String> recAndId = createResult.second;
                        Recording uploaded = recAndId.first;
                        String driveFileId = recAndId.second;

                        if(rc == 0){
                            // Store the Google Drive ID into SQLite to prevent duplicates
                            RecordingDAO recDAO = new RecordingDAO(this.context);

                            // The row is reloaded by id, so the update writes the current database
                            // values plus the new Drive id.
                            Recording r = recDAO.load(uploaded.getId());
                            r.setDriveFilename(driveFileId);

                            recDAO.update(r);

                            // Delete recording from Internal Storage
                            Log.d("GoogleDriveUtil", "Deleting recording from local disk: "+uploaded.getFilename());

                            // The local file is removed only after the Drive id has been saved.
                            File fileToRemove = new File(uploaded.getFilename());
                            fileToRemove.delete();

                            showMessage("File uploaded to drive");
                        }else if(rc == 1 && new File(uploaded.getFilename()).exists()){
                            // rc 1 comes from any IOException during the upload; the recording is
                            // still on the device, so it stays local.
                            uploaded.setDriveFilename("");
                            new RecordingDAO(this.context).update(uploaded);
                            showMessage("Sorry upload failed. Network issue?");
                        }else if(rc == 1){
                            //file not found on device
                            RecordingDAO recDAO = new RecordingDAO(this.context);
                            uploaded.setDriveFilename("missing");
                            recDAO.update(uploaded);
                            this.showMessage("Recording not found on device!");
                        }

                        // Runs for every rc, cancelling the notification that uploadNotification
                        // posted under the same id.
                        cancelNotification(uploaded, this.context);
                        updateRecordingListview(this.activity);

                    }).addOnFailureListener(e -> {
                        // Reached when the task throws, for example an IOException from the folder
                        // lookup or from folder creation, which the task does not catch.
                        showMessage("Sorry upload failed. Network issue?");
                        Log.e("GoogleDriveUtil", "Couldn't create file.", e);
                    });

        }
    }

    /**
     * Result is (code, (recording, Drive file id)); code 0 carries the new id, code 1 an empty
     * string.
     */
    public Task<Pair<Integer, Pair<Recording, String>>> uploadFileAsync(Recording recording) {
        return Tasks.call(mExecutor, () -> {

                    //Check if folder exists
                    String googleDriveFolderResourceId = this.activity.getVelrariaPreferenceString(GOOGLE_DRIVE_RESOURCE_ID);
                    // Set true only when the stored folder id is non-empty and Drive returns that
                    // folder; otherwise a new folder is created below.
                    Boolean driveFolderExists = false;

                    if(googleDriveFolderResourceId != null && !googleDriveFolderResourceId.isEmpty()) {
                        com.google.api.services.drive.model.File storageFolder = null;


                        try {
                            // A JSON error response, such as for a folder deleted on Drive, clears
                            // the id so a new folder is made; other IOExceptions leave the task
                            // and fail it.
                            storageFolder = this.mDriveService.files().get(googleDriveFolderResourceId).execute();
                        } catch (GoogleJsonResponseException e){
                            Log.d("GoogleDriveUtil", "Folder not found on drive");
                            googleDriveFolderResourceId = "";
                        }

                        if(storageFolder != null) {
                            Log.d("GoogleDriveUtil", "Folder found on drive");
                            driveFolderExists = true;
                        }
                    }

                    //If folder doesn't exist create it.
                    String StorageFolderResourceId = null;
                    // createStorageFolderOnDrive also saves the new id, so later uploads look it
                    // up instead of creating again.
                    if(!driveFolderExists) {
                        StorageFolderResourceId = this.createStorageFolderOnDrive();
                    }
                    else {
                        StorageFolderResourceId = googleDriveFolderResourceId;
                    }

                    // File's metadata.
                    com.google.api.services.drive.model.File fileMetaData = new com.google.api.services.drive.model.File();
                    // The Drive name is the recording's name, which is what searchForFileAsync
                    // later queries by.
                    fileMetaData.setName(recording.getName());
                    fileMetaData.setParents(
                            Collections.singletonList(StorageFolderResourceId));

                    // The filename field holds the full local path.
                    java.io.File originalFile = new java.io.File(recording.getFilename());

                    // Convert content to an AbstractInputStreamContent instance.
                    FileContent driveContent = new FileContent("audio/mpeg3", originalFile);

                    // Only the notification, the status write and the create call are covered;
                    // errors raised earlier fail the task instead of returning code 1.
                    try {
                        // Notification id is the recording id, the same id the upload listener
                        // cancels.
                        this.uploadNotification(recording);

                        RecordingDAO recDAO = new RecordingDAO(this.context);
                        // Temporary marker; the listener overwrites it with the Drive id, "" or
                        // "missing".
                        recording.setDriveFilename("UPLOADING");
                        recDAO.update(recording);
                        // A recordingID of 0 makes the receiver only refresh the list, so it shows
                        // the UPLOADING state.
                        Intent broadcastIntent = new Intent(GoogleDriveUtil.LOCAL_BROADCAST_RECEIVER);
                        broadcastIntent.putExtra("recordingID", 0L);
                        context.sendBroadcast(broadcastIntent);

                        // setFields("id") limits the response to the id, the only field used.
                        com.google.api.services.drive.model.File file = this.mDriveService.files().create(fileMetaData, driveContent)
                                .setFields("id")
                                .execute();

                        // This value reaches the success listener in doFileUploading.
                        return Pair.create(0, Pair.create(recording, file.getId() ));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Any IOException caught above ends here with code 1 and an empty id.
                    return Pair.create(1, Pair.create(recording, ""));
                }
        );
    }

    /**
     * Will create a folder for the app (dictomate folder)
     * returns ResourceId String
     */
    private String createStorageFolderOnDrive() throws IOException {
        // Each call creates a new folder; it does not search for an existing folder of this name.
        final String storageFolderName = "Dictomate";
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(storageFolderName);
        // This MIME type is what makes the new Drive item a folder.
        fileMetadata.setMimeType("application/vnd.google-apps.folder");

        com.google.api.services.drive.model.File file;

        try {
            // A JSON error response returns null; other IOExceptions propagate to the caller, here
            // the upload task.
            file = this.mDriveService.files().create(fileMetadata).setFields("id").execute();
        } catch (GoogleJsonResponseException e){
            return null;
        }

        String StorageFolderResourceId = file.getId();

        // The id is written to the "UserPrefs" file under GOOGLE_DRIVE_RESOURCE_ID; commit writes
        // synchronously, on the executor thread.
        if (!StorageFolderResourceId.isEmpty()) {
            Log.d("GoogleDriveUtil", "Created folder ResourceId: " + StorageFolderResourceId);
            //Saving folder id locally
            SharedPreferences.Editor editor = this.context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit();
            editor.putString(GoogleDriveUtil.GOOGLE_DRIVE_RESOURCE_ID, StorageFolderResourceId);
            editor.commit();
        }

        return StorageFolderResourceId;
    }

    /**
     * Cancels by the same (int) recording id that both notification builders post under.
     */
    private void cancelNotification(final Recording recording, Context c){
        NotificationManager notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The long id is narrowed to int, e.g. 4294967297 becomes 1, matching the cast used when
        // notifying.
        notificationManager.cancel((int) recording.getId());
    }

    /**
     * Called when Google Play services could not be connected to.
     * Starts the resolution if one exists, otherwise shows the localized error dialog.
     */
    public void onConnectionFailed(ConnectionResult result) {
        // Logs the failure, then either shows Play services' own error dialog or starts its
        // resolution flow.
        Log.i("GoogleDriveUtil", "GoogleApiClient connection failed: " + result.toString());

        // With no resolution, the Play services error dialog is shown with request code 0.
        if (!result.hasResolution()) {
            // show the localized error dialog.
            GoogleApiAvailability.getInstance().getErrorDialog(this.activity, result.getErrorCode(), 0).show();
            return;
        }

        try {
            // The result of the resolution activity returns to the activity with
            // REQUEST_CODE_RESOLUTION.
            result.startResolutionForResult(this.activity, REQUEST_CODE_RESOLUTION);
        } catch (IntentSender.SendIntentException e) {
            Log.e("GoogleDriveUtil", "Exception while starting resolution activity", e);
        }
    }

    /**
     * Long toast through the application context; the overload below shows a short toast through
     * the given context.
     */
    public void showMessage(String message) {
        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
    }
    public void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void sendLocalBroadcast(Intent intent){
        context.sendBroadcast(intent);
    }

    /**
     * Registers with context.registerReceiver, so it receives the ordinary broadcasts this class
     * sends with sendBroadcast.
     */
    public void registerUpdateIconListener() {
        IntentFilter mIntentFilter = new IntentFilter(LOCAL_BROADCAST_RECEIVER);
        mLocalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extract data included in the Intent
                Long recordingID = intent.getExtras().getLong("recordingID");

                // The id defaults to 0 when the extra exists but holds no long.
                Log.d(getClass().getName(), "Intent, Do ICON update here for id "+recordingID);

                // Every sender in this class puts 0, so from them only the refresh below runs; a
                // non-zero id also shows a toast and cancels that notification.
                if (recordingID != 0){
                    GoogleDriveUtil.this.showMessage(context, "Google drive upload complete!");
                    NotificationManager notificationManager =
                            (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(recordingID.intValue());
                }
                // Refresh runs for every broadcast received.
                updateRecordingListview(activity);
            }
        };
        context.registerReceiver(mLocalReceiver, mIntentFilter);
    }

    /**
     * Update GUI with latest data
     */
    private void updateRecordingListview(final Activity activity) {

        // Loads every recording through the DAO on the calling thread, then swaps in a new
        // adapter.
        List<Recording> allRecordings = new RecordingDAO(activity).getAllRecordings();
        RecordingAdapter adapter = new RecordingAdapter(activity, R.layout.recording_listview_item_row, allRecordings, true);
        ListView lv = activity.findViewById(R.id.listView1);
        lv.setAdapter(adapter);
        // The cast assumes the ListView has header or footer views, in which case getAdapter
        // returns a HeaderViewListAdapter wrapping the adapter just set.
        final BaseAdapter outerAdapter = (BaseAdapter)((HeaderViewListAdapter)lv.getAdapter()).getWrappedAdapter();
        // The scroll restore and change notification are posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //seek to correct position in listview
                int listViewPosition = ((BaseActivity)activity).getVelrariaPreferenceInt("RecordingListViewPosition");
                int listViewPositionPadding = ((BaseActivity)activity).getVelrariaPreferenceInt("RecordingListViewPositionPadding");
                // Restores the saved item index and its pixel offset from the top, both read from
                // preferences.
                lv.setSelectionFromTop(listViewPosition, listViewPositionPadding);
                outerAdapter.notifyDataSetChanged();
            }
        }  );
    }


    /**
     * Downloads queued recordings to local storage
     */
    private void doFileDownloading(){

        // Unlike uploading, there is no useDrive check here.
        if(this.mDriveService == null){
            this.showMessage(context.getString(R.string.driveNotConnected));
            return;
        }

        // Same pattern as uploads: every task is submitted before any listener runs.
        while(this.recordingsDownloadQueue.size() != 0) {

            Recording rec = this.recordingsDownloadQueue.poll();
            this.downloadFromDriveAsync(rec)
                    .addOnSuccessListener(downloaded -> {

                        // "missing" is set by the task when Drive answered 404; it is kept, while
                        // a successful download clears the field to "" to mark the file as local.
                        if(downloaded.getDriveFilename().equals("missing")) {
                            this.showMessage("File NOT retrieved from Google Drive!");
                        }else{
                            this.showMessage("File retrieved from Google Drive!");
                            downloaded.setDriveFilename("");
                        }

                        // Persists the final state, overwriting the DOWNLOADING marker.
                        new RecordingDAO(context).update(downloaded);

                        this.cancelNotification(downloaded, this.context);
                        this.updateRecordingListview(this.activity); //This will update the recordings/listview to show changes

                    }).addOnFailureListener(e -> {
                        // The recording keeps its Drive ID, so it can be downloaded again.
                        showMessage("Sorry download failed.");
                        Log.e("GoogleDriveUtil", "Couldn't download file.", e);
                        // Cancels and refreshes here too, since the task's failure paths restored
                        // the Drive id before throwing.
                        cancelNotification(rec, this.context);
                        updateRecordingListview(this.activity);
                    });

        }
    }

    /**
     * Downloads the file into memory, writes it to the recording's path, then deletes it from
     * Drive; returns the recording with its updated status.
     */
    public Task<Recording> downloadFromDriveAsync(Recording rec) {
        return Tasks.call(mExecutor, () -> {

                    // Captured before the field is overwritten, so it can be restored on failure
                    // and used for the get and delete calls.
                    final String driveFileID = rec.getDriveFilename();

                    RecordingDAO recDAO = new RecordingDAO(this.context);
                    rec.setDriveFilename("DOWNLOADING");
                    recDAO.update(rec);

                    // Posted under the recording id, cancelled later by the listener.
                    downloadNotification(rec);

                    Boolean fileIsOnDrive = true;
                    // The whole file is buffered in memory before anything is written to disk.
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    try {
                        // executeMediaAndDownloadTo fetches the file's content rather than its
                        // metadata.
                        mDriveService.files().get(driveFileID)
                                .executeMediaAndDownloadTo(outputStream);
                    }catch(IOException e){
                        // Only Drive's "not found" marks the recording as missing; after any other
                        // error, a network one included, it keeps its Drive ID.
                        if (!(e instanceof HttpResponseException) || ((HttpResponseException) e).getStatusCode() != 404) {
                            rec.setDriveFilename(driveFileID);
                            recDAO.update(rec);
                            throw e;
                        }
                        // Only a 404 reaches here, sending the recording to the "missing" branch
                        // below.
                        fileIsOnDrive = false;
                    }

                    //File found on drive
                    if(fileIsOnDrive) {
                        //Save file to local filesystem with filename
                        FileOutputStream localFile = null;
                        try {
                            // Overwrites any file already at the recording's path.
                            localFile = new FileOutputStream(rec.getFilename());
                            outputStream.writeTo(localFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The local copy could not be written, so the recording stays on Drive.
                            rec.setDriveFilename(driveFileID);
                            recDAO.update(rec);
                            throw e;
                        } finally {
                            if (localFile != null) {
                                localFile.close();
                            }
                            //Broadcast we are done with downloading
                            Intent broadcastIntent = new Intent(GoogleDriveUtil.LOCAL_BROADCAST_RECEIVER);
                            // Sent from finally, so the list refreshes whether the write succeeded
                            // or not.
                            broadcastIntent.putExtra("recordingID", 0L);
                            context.sendBroadcast(broadcastIntent);
                        }

                        //Delete recording from Google Drive
                        try {
                            Log.d(getClass().getName(), "Deleting file from drive " + driveFileID);
                            // Runs only after the local write succeeded; a delete failure is only
                            // logged, so the file can remain on Drive while the row is cleared to
                            // "".
                            this.mDriveService.files().delete(driveFileID).execute();
                            Log.d(getClass().getName(), "Done");
                        } catch (IOException e) {
                            Log.d(getClass().getName(), "Error deleting file from drive!");
                        }
                    }else{//File not found on drive
                        // Returned as "missing"; the success listener keeps this value and saves
                        // it.
                        rec.setDriveFilename("missing");
                    }

                    return rec;
                }
        );
    }

    /**
     * Builds the upload notification on channel DICTO_NOTIFY_CHANNEL; tapping it opens
     * MainActivity. It is called from the executor thread.
     */
    private void uploadNotification(Recording recording) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "DICTO_NOTIFY_CHANNEL")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Dictomate")
                .setContentText("File uploading (" + recording.getPrettyName() + ")")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                // Set the intent that will fire when the user taps the notification
                .setContentIntent(PendingIntent.getActivity(this.context, 0,
                        new Intent(this.context, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // notification id is taken from the recording id
        int notificationId = (int) recording.getId();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Same as uploadNotification, but with the download icon and text.
     */
    private void downloadNotification(Recording recording) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "DICTO_NOTIFY_CHANNEL")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Dictomate")
                .setContentText("File downloading (" + recording.getPrettyName() + ")")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                // Set the intent that will fire when the user taps the notification
                .setContentIntent(PendingIntent.getActivity(this.context, 0,
                        new Intent(this.context, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // notification id is taken from the recording id
        int notificationId = (int) recording.getId();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * True only when there is an active network and it reports connected.
     */
    public Boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        Log.e(this.toString(),"Checking if device");
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Searches Google drive for file
     * @param filename used to search for file
     * @return File
     */
    public Task<com.google.api.services.drive.model.File> searchForFileAsync(String filename) {
        // Runs the query on the executor; the result is the first match, or null when none.
        return Tasks.call(mExecutor, () -> {
                    // Query for filename; quotes and backslashes are escaped for the query syntax
                    String escapedName = filename.replace("\\", "\\\\").replace("'", "\\'");
                    // Matches the exact name and the audio/mpeg3 type used for uploads, searches
                    // only the user's Drive space, and returns just id and name.
                    FileList result = mDriveService.files().list()
                            .setQ("name='" + escapedName + "' and mimeType = 'audio/mpeg3'")
                            .setSpaces("drive")
                            .setFields("files(id, name)")
                            .execute();

                    // With several files of the same name, only the first one returned is used.
                    if (result.getFiles().isEmpty()) {
                        return null;
                    }

                    return result.getFiles().get(0);
                }
        );
    }

    /**
     * Checks google drive if file exists it will download.
     * @param recording_to_search used to search for
     * @return 1 if the file exists locally, 2 otherwise
     */
    public Integer searchForMissingFile(final Recording recording_to_search) {
        // Returned whenever the file is not on the device, before the Drive search finishes; its
        // outcome is reported only through toasts, the download and a broadcast.
        Integer result = 2; //missing

        //First check if file exists locally
        if (new File(recording_to_search.getFilename()).exists()) {
            // The file is on the device, so the Drive marker is cleared.
            RecordingDAO recDAO = new RecordingDAO(this.context);
            recording_to_search.setDriveFilename("");
            recDAO.update(recording_to_search);
            // "refreshRecordings" is a different action from LOCAL_BROADCAST_RECEIVER, so the
            // receiver in this class does not handle it.
            Intent broadcastIntent = new Intent("refreshRecordings");
            context.sendBroadcast(broadcastIntent);
            //file exists locally
            return 1;
        } else {
            searchForFileAsync(recording_to_search.getName())
                    .addOnSuccessListener(file -> {

                        if (file != null) {

                            this.showMessage(this.context.getString(R.string.drive_download_file_found));

                            RecordingDAO recDAO = new RecordingDAO(this.context);
                            // The found id is stored first, because downloadFromDriveAsync reads
                            // the Drive id from this field.
                            recording_to_search.setDriveFilename(file.getId());

                            recDAO.update(recording_to_search);

                            this.downloadFromDrive(recording_to_search); //Downloads the files

                            Intent broadcastIntent = new Intent("refreshRecordings");
                            context.sendBroadcast(broadcastIntent);

                        } else {

                            this.showMessage(this.context.getString(R.string.drive_cannot_download_file_missing));

                        }
                    });
        }
        return result;
    }

    /**
     * Must be called before any upload, download or search.
     */
    public void setmDriveService(Drive mDriveService) {
        this.mDriveService = mDriveService;
    }

    public BroadcastReceiver getmLocalReceiver() {
        return mLocalReceiver;
    }

}
