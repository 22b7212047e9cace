/*
 * Stores and reads rows of the SQLite table "recording" through DBUtil, and keeps the full-text
 * index in step with them. create, update and delete each end by writing the matching
 * TextSearchDAO entry under the RECORDING tag. Every method opens its own database handle and
 * closes it before returning, so calls share no open connection. Bookmarks of a recording are read
 * here straight from the "bookmark" table, but they are deleted through BookmarkDAO. Cursor rows
 * become objects through cursorToRecording and cursorToBookmark, which look up each column by
 * name.
 */
package com.velraria.dictomate.metadata.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordingDAO {
    private static final String TAG = "RecordingDAO";

    private DBUtil dbUtil;
    private BookmarkDAO bookmarkDAO;
    /**
     * Columns read for each recording. cursorToRecording looks up each of these by name, so a
     * column left out here makes getColumnIndex return -1 for it.
     */
    private String[] allColumns = { "_id", "filename",
            "name", "timestamp",
            "length",    "drive_filename"};
    /**
     * Columns read by getRecordingBookmarks. They must cover every column that cursorToBookmark
     * reads.
     */
    private String[] allBookmarkColumns = { "_id", "name",
            "r_id", "time", "photopath"};
    
    private Context context = null;
    
    public RecordingDAO(Context context) {
        dbUtil = new DBUtil(context);
        bookmarkDAO = new BookmarkDAO(context);
        this.context = context;
    }
    
    /**
     * Inserts the recording's fields without an id, so the database assigns one. It then reads the
     * row back by that id and adds an index entry for the recording's name. Returns a new object
     * built from the stored row, not the argument.
     */
    public Recording create(Recording recording) {
        ContentValues values = new ContentValues();
        values.put("filename", recording.getFilename());
        values.put("name", recording.getName());
        values.put("timestamp", recording.getTimestamp());
        values.put("length", recording.getLength());
        values.put("drive_filename", recording.getDriveFilename());
        
        SQLiteDatabase db = dbUtil.getWritableDatabase();
        // db.insert returns the new row id, or -1 on failure. That value is used both to re-read
        // the row and as the key of the index entry.
        long insertId = db.insert("recording", null, values);
        Log.i(TAG, "Recording created [ID=" + insertId + "]");
        
        Cursor cursor = db.query("recording", allColumns, "_id" + "=" + insertId, null, null, null, null);
        cursor.moveToFirst();
        Recording newRecording = cursorToRecording(cursor);
        cursor.close();
        // TextSearchDAO opens and closes its own handle, so the index write runs after this handle
        // is closed.
        db.close();
        // This repeats the id that cursorToRecording already read from the row.
        newRecording.setId(insertId);

        //make new entry in index
        new TextSearchDAO(context).create(newRecording.getId(),TextSearchDAO.RECORDING,newRecording.getName());
        
        return newRecording;
    }
    
    /**
     * Writes every field of the recording to the row with its id, then sets the index entry's text
     * to the current name. The same object is returned unchanged.
     */
    public Recording update(Recording recording) {
        ContentValues values = new ContentValues();
        values.put("filename", recording.getFilename());
        values.put("name", recording.getName());
        values.put("timestamp", recording.getTimestamp());
        values.put("length", recording.getLength());
        values.put("drive_filename", recording.getDriveFilename());
        
        SQLiteDatabase db = dbUtil.getWritableDatabase();
        int affectedRows = db.update("recording", values, "_id" + " = " + recording.getId(), null);
        // Matching on _id selects at most one row. A count other than 1 is only logged, and the
        // index update still runs.
        if (affectedRows != 1) {
            Log.e(TAG, "More than 1 row was updated!");
        }
        Log.i(TAG, "Recording updated [ID=" + recording.getId() + "]");
        db.close();
        //update index
      new TextSearchDAO(context).update(recording.getId(),TextSearchDAO.RECORDING,recording.getName());

        
        return recording;
    }
    
    /**
     * Reads one recording by primary key and returns it as a new object.
     */
    public Recording load(long recordingId) {
        SQLiteDatabase db = dbUtil.getReadableDatabase();
        Cursor cursor = db.query("recording", allColumns, "_id" + "=" + recordingId, null, null, null, null);
        cursor.moveToFirst();
        Recording recording = cursorToRecording(cursor);
        cursor.close();
        db.close();
        return recording;
    }
    
    /**
     * Deletes in this order: the recording's bookmarks (found by r_id and removed one by one
     * through BookmarkDAO), then the recording row, then its index entry.
     */
    public void delete(Recording recording) {
        long id = recording.getId();

        // delete all bookmarks of the recording
        for (Bookmark bookmark : getRecordingBookmarks(recording)) {
            bookmarkDAO.delete(bookmark);
        }
        
        SQLiteDatabase db = dbUtil.getWritableDatabase();
        db.delete("recording", "_id" + "=" + id, null);
        Log.i(TAG, "Recording deleted [ID=" + id + "]");
        db.close();
        // update index
        new TextSearchDAO(context).delete(recording.getId(),TextSearchDAO.RECORDING);

    }
    
    /**
     * Returns every recording, newest timestamp first. An empty table yields an empty list,
     * because isAfterLast is already true after moveToFirst.
     */
    public List<Recording> getAllRecordings() {
        List<Recording> recordings = new ArrayList<Recording>();
        
        SQLiteDatabase db = dbUtil.getReadableDatabase();
        Cursor cursor = db.query("recording", allColumns, null, null, null, null, "timestamp" + " DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Recording recording = cursorToRecording(cursor);
            recordings.add(recording);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return recordings;
    }
    
    /**
     * Prefixes every stored filename with the absolute path of external storage, using one SQL
     * UPDATE over the whole table. Each call adds the prefix again: with storage at "/sdcard",
     * "/a.3gp" becomes "/sdcard/a.3gp" after one call and "/sdcard/sdcard/a.3gp" after two.
     */
    public void fixRecordings() {
        SQLiteDatabase db = dbUtil.getReadableDatabase(); 

        File sdcard = Environment.getExternalStorageDirectory();
        String extstore = sdcard.getAbsolutePath();
        db.execSQL("UPDATE recording SET filename = '"+extstore+"' || filename");
        db.close();
    }
    
    /**
     * Loads every bookmark whose r_id equals the recording's id. A recording with no bookmarks
     * gives an empty list.
     */
    public List<Bookmark> getRecordingBookmarks(Recording recording) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        
        SQLiteDatabase db = dbUtil.getReadableDatabase();
        Cursor cursor = db.query("bookmark", allBookmarkColumns,
                "r_id" + "=" + recording.getId(), null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Bookmark bookmark = cursorToBookmark(cursor);
            bookmarks.add(bookmark);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return bookmarks;
    }
    
    /**
     * Copies the cursor's current row into a new Recording. The cursor must already sit on a row
     * and carry every column listed in allColumns.
     */
    private Recording cursorToRecording(Cursor cursor) {
        Recording recording = new Recording();
        recording.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        recording.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
        recording.setName(cursor.getString(cursor.getColumnIndex("name")));
        recording.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        recording.setLength(cursor.getLong(cursor.getColumnIndex("length")));
        recording.setDriveFilename(cursor.getString(cursor.getColumnIndex("drive_filename")));
        return recording;
    }
    
    private Bookmark cursorToBookmark(Cursor cursor) {
        Bookmark bookmark = new Bookmark();
        bookmark.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        bookmark.setR_id(cursor.getLong(cursor.getColumnIndex("r_id")));
        bookmark.setName(cursor.getString(cursor.getColumnIndex("name")));
        bookmark.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        bookmark.setPhotopath(cursor.getString(cursor.getColumnIndex("photopath")));
        return bookmark;
    }
    
	/**
	 * Counts by loading every recording and taking the list size, so the work grows with the
	 * table.
	 */
	public Long getRecordingCount() {
		List<Recording> resultsArray = getAllRecordings();
		return (long) resultsArray.size();
	}
    /**
     * Gets the highest _id by sorting descending with a limit of 1. An empty table returns 1, not
     * 0, so a result of 1 can mean either no rows or a single row with id 1.
     */
    public long getMaxRecordingId() {
        long max_id = 0;
        
        SQLiteDatabase db = dbUtil.getReadableDatabase();
        Cursor cursor = db.query("recording", allColumns, null,
                                         null, null, null, "_id" +" DESC", "1");
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            max_id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        db.close();
        if (max_id == 0) {
            max_id = 1;
        }
        return max_id;
    }
    /**
     * Returns the filename of the row with the highest _id, or an empty string when the table is
     * empty.
     */
    public String getMaxRecordingFilename() {
        String fname = "";
        
        SQLiteDatabase db = dbUtil.getReadableDatabase();
        Cursor cursor = db.query("recording", allColumns, null,
                                         null, null, null, "_id" +" DESC", "1");
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
        	fname = cursor.getString(cursor.getColumnIndex("filename"));
        }
        cursor.close();
        db.close();
        return fname;
    }
    
    /**
     * Loads the recording by id and returns its getPrettyName value. The int id widens to long for
     * load.
     */
    public String getRecordingTitle(int recid) {
 	   Recording frec = load(recid);
 	   return frec.getPrettyName();
 	   
    }
    
    /**
     * Returns true as soon as one bookmark has a non-null, non-empty photopath. No bookmarks, or
     * none with a photo, gives false.
     */
    public Boolean doesRecordingHavePhotos(Recording recording) {
    	List<Bookmark> blist = getRecordingBookmarks(recording);
    	for (Bookmark bookmark : blist) {
    		if(bookmark.getPhotopath()!=null && !bookmark.getPhotopath().isEmpty()) return true;
    		
    	}
    	
    	return false;

    }
}
