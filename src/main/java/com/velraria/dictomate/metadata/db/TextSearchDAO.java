/*
 * Maintains and queries the full-text table full_txt_search, whose rows link an id (recordid) and
 * a type tag, RECORDING or BOOKMARK, to searchable text. create, update and delete each open and
 * close their own handle, and each addresses an entry by id plus tag, so the same number can index
 * both a recording and a bookmark. search runs one MATCH query per tag, joining to the recording
 * or bookmark table, and fills a SearchResults. When a bookmark's parent recording is not already
 * among the hits, search loads that recording through RecordingDAO, so each returned bookmark's
 * recording is present too.
 */
package com.velraria.dictomate.metadata.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velraria.dictomate.Prefs;


public class TextSearchDAO extends DAO {
    private static final String TAG = "TextSearchDAO";

    
    private DBUtil dbUtil;
    private String[] allColumns = { "_id", "filename",
            "name", "timestamp",
            "length"};
    private String[] allBookmarkColumns = { "_id", "name",
            "r_id", "time"};
    
    
    private Context context = null;
    
    /**
     * Type tags stored in recording_bookmark. Callers pass one of these to create, update and
     * delete.
     */
    public static final String RECORDING = "RECORDING";
    public static final String BOOKMARK = "BOOKMARK";
    
    public TextSearchDAO(Context context) {
        dbUtil = new DBUtil(context);
        this.context = context;
    }
    /*
     * METHODS:
     *  search
     *  delete
     *  update
     *  create
     */
    
    
    public SearchResults search(String searchTxt) {
    	SearchResults result = new SearchResults();
    	   
    	    SQLiteDatabase db = dbUtil.getReadableDatabase();
     	    String sql = "select * from " +  "full_txt_search" + " join " + "recording" + " on " +
     	    		"recordid" + " = " + "_id" + " where " +
     	    		"txt" + " match ? and " + "recording_bookmark" + " = '" + TextSearchDAO.RECORDING + "';";

     	    // With the auto-wildcard preference on, a trailing * turns the query into a prefix
     	    // match, so "meet" also finds "meeting".
     	    if (Prefs.getAutoWildcardSearch(this.context)) {
     	    	searchTxt = searchTxt + "*";
     	    }
     	    // The search text is bound as a parameter; only the fixed tag is built into the SQL
     	    // string.
     	    Cursor cursor = db.rawQuery(sql, new String[] { searchTxt });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Recording recording = cursorToRecording(cursor);
                result.addRecording(recording.getId(),recording);
                cursor.moveToNext();
            }
            cursor.close();

            //Search bookmark
     	    sql = "select * from " +  "full_txt_search" + " join " + "bookmark" + " on " +
     	    		"recordid" + " = " + "_id" + " where " +
     	    		"txt" + " match ? and " + "recording_bookmark" + " = '" + TextSearchDAO.BOOKMARK + "';";

     	    cursor = db.rawQuery(sql, new String[] { searchTxt });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Bookmark bookmark = cursorToBookmark(cursor);
                result.addBookmark(bookmark.getId(),bookmark);
                
                if (result.getRecording(bookmark.getR_id()) == null ) {
                	//this means we dont have the the parent recording 
                	//thus get and add it
                	Recording recording = new RecordingDAO(this.context).load(bookmark.getR_id());
                	result.addRecording(recording.getId(), recording);
                }
                
           
                cursor.moveToNext();
            }
            cursor.close();
        

    	db.close();
    	
    	
    	return result;
    }
    
    
    /**
     * Removes the index entry for this id and tag, both bound as parameters. If no entry matches,
     * nothing is deleted.
     */
    public void delete(Long id, String bookmark_recording) {

        SQLiteDatabase db = dbUtil.getWritableDatabase();
        
        db.delete("full_txt_search", "recordid" + "= ?  and " + "recording_bookmark" + " = ?", 
        		new String[]{String.valueOf(id),bookmark_recording});
        
        Log.i(TAG, "Index intry deleted [ID=" + id + "]");
        db.close();
    }
    
    /**
     * Replaces the indexed text of the entry for this id and tag. A count other than 1 is only
     * logged.
     */
    public void update(Long rec_id, String rec_Type, String name) {
    	   SQLiteDatabase db = dbUtil.getWritableDatabase();
           ContentValues values = new ContentValues();
           
           values.put("txt", name);
           
           int affectedRows = db.update("full_txt_search", values, "recordid" + " = " + rec_id + "" +
           		" and " + "recording_bookmark" + " = ?", new String[]{rec_Type});
           if (affectedRows != 1) {
               Log.e(TAG, "More than 1 row was updated!");
           }
           
           Log.i(TAG, "Searchable index updated [ID=" + rec_id + " type=" + rec_Type + "]");
           db.close();
    	
    }
    
    
    /**
     * Adds one index row. Nothing here checks for an existing entry with the same id and tag, so
     * calling it twice for one id stores two rows.
     */
    public void create(Long rec_id, String rec_Type, String name) {
    	ContentValues values = new ContentValues();
    	values.put("recordid", rec_id);
        values.put("recording_bookmark", rec_Type);
        values.put("txt", name);
        
        
        SQLiteDatabase db = dbUtil.getWritableDatabase();
        long insertId = db.insert("full_txt_search", null, values);
        Log.i(TAG, "Searchterm idx created [ID=" + insertId + "]");

        db.close();

    	
    }
}
