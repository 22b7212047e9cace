package com.velraria.dictomate.metadata.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookmark assets DAO.<br/>
 * 
 * <p>
 * Provides a number of methods to help manage the bookmark assets within the
 * app.
 * </p>
 */
public class BookmarkDAO {
	/**
	 * The columns listed in allColumns are the only ones read back, and description is not among
	 * them.
	 */
	private static final String TAG = "BookmarkDAO";
	private DBUtil dbUtil = null;
	private String[] allColumns = { DBUtil.B_ID, DBUtil.B_R_ID,
			DBUtil.B_NAME, DBUtil.B_TIME,DBUtil.B_PHOTOPATH };
	private Context context = null;

	/**
	 * Default constructor.
	 * 
	 * Pass the context to the new object.
	 * 
	 * @param context
	 *            The context of the application.
	 */
	public BookmarkDAO(Context context) {
		dbUtil = new DBUtil(context);
		this.context = context;
	}

	/**
	 * Create a new Bookmark in the DB.
	 * 
	 * @param bookmark
	 *            The new Bookmark to persist to the DB.
	 * @return The created Bookmark.
	 */
	public Bookmark create(Bookmark bookmark) {
		// Description is not written, so only r_id, name, time and photopath are persisted.
		ContentValues cv = new ContentValues();

		// Set the values to add
		cv.put(DBUtil.B_R_ID, bookmark.getR_id());
		cv.put(DBUtil.B_NAME, bookmark.getName());
		cv.put(DBUtil.B_TIME, bookmark.getTime());
		cv.put(DBUtil.B_PHOTOPATH, bookmark.getPhotopath());

		SQLiteDatabase database = dbUtil.getWritableDatabase();
		long insertId = database.insert(DBUtil.TABLE_BOOKMARK, null, cv);
		Log.i(TAG, "Bookmark created [ID=" + insertId + "]");
		// The row is read back by its generated ID, so the returned Bookmark carries the ID the
		// database assigned.
		Cursor cursor = database.query(DBUtil.TABLE_BOOKMARK, allColumns,
				DBUtil.B_ID + "=" + insertId, null, null, null, null);
		cursor.moveToFirst();
		Bookmark newBookmark = cursorToBookmark(cursor);
		cursor.close();
		database.close();
		// Add to FTS table
		TextSearchDAO textSearchDAO = new TextSearchDAO(context);
		// Every bookmark row has a matching full-text entry tagged "BOOKMARK". Create, update and
		// delete keep both in step.
		textSearchDAO.create(newBookmark.getId(), TextSearchDAO.BOOKMARK,
				newBookmark.getName());

		return newBookmark;
	}

	public Bookmark update(Bookmark bookmark) {
		ContentValues cv = new ContentValues();

		// Set the values to add
		cv.put(DBUtil.B_R_ID, bookmark.getR_id());
		cv.put(DBUtil.B_NAME, bookmark.getName());
		cv.put(DBUtil.B_TIME, bookmark.getTime());
		cv.put(DBUtil.B_PHOTOPATH, bookmark.getPhotopath());

		SQLiteDatabase database = dbUtil.getWritableDatabase();
		int updateId = database.update(DBUtil.TABLE_BOOKMARK, cv, DBUtil.B_ID
				+ " = " + bookmark.getId(), null);
		// Only a log entry is made on a mismatch. The full-text entry is still updated, and the
		// input object is returned as is.
		if (updateId != 1) {
			Log.e(TAG, "None or more than 1 row was updated!");
		}
		Log.i(TAG, "Bookmark updated [ID=" + bookmark.getId() + "]");
		database.close();

		// Update FTS table entry
		TextSearchDAO textSearchDAO = new TextSearchDAO(context);
		textSearchDAO.update(bookmark.getId(), TextSearchDAO.BOOKMARK, bookmark.getName());

		return bookmark;
	}

	/**
	 * Retrieve a bookmark from the DB.
	 * 
	 * @param bookmark_id
	 *            The ID of the bookmark to load.
	 * @return The loaded bookmark.
	 */
	public Bookmark load(long bookmark_id) {
		SQLiteDatabase database = dbUtil.getReadableDatabase();
		Cursor cursor = database.query(DBUtil.TABLE_BOOKMARK, allColumns,
				DBUtil.B_ID + "=" + bookmark_id, null, null, null, null);
		cursor.moveToFirst();

		Bookmark bookmark = cursorToBookmark(cursor);
		cursor.close();
		database.close();
		return bookmark;
	}

	/**
	 * Delete a Bookmark from the DB.
	 * 
	 * @param bookmark
	 *            The bookmark to delete from the DB.
	 */
	public void delete(Bookmark bookmark) {
		long id = bookmark.getId();
		SQLiteDatabase database = dbUtil.getWritableDatabase();
		database.delete(DBUtil.TABLE_BOOKMARK, DBUtil.B_ID + "=" + id, null);
		Log.i(TAG, "Bookmark deleted [ID=" + id + "]");

		// Update FTS table entry
		TextSearchDAO textSearchDAO = new TextSearchDAO(context);
		// Removes the search entry so full-text results do not point at a deleted bookmark.
		textSearchDAO.delete(bookmark.getId(), TextSearchDAO.BOOKMARK);

		database.close();
	}

	/**
	 * Retrieves a {@link List} of all {@link Bookmark}s in the DB.
	 * 
	 * @return A {@link List} of all {@link Bookmark}s.
	 */
	public List<Bookmark> getAllBookmarks() {
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();

		SQLiteDatabase database = dbUtil.getReadableDatabase();
		Cursor cursor = database.query(DBUtil.TABLE_BOOKMARK, allColumns, null,
				null, null, null, DBUtil.B_TIME);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Bookmark bookmark = cursorToBookmark(cursor);
			bookmarks.add(bookmark);
			cursor.moveToNext();
		}
		cursor.close();
		database.close();
		return bookmarks;
	}

	/**
	 * Retrieves a {@link List} of all {@link Bookmark}s in the DB for a given
	 * {@link Recording}.
	 * 
	 * @param recording
	 *            The {@link Recording} to get bookmarks for.
	 * @return A {@link List} of all {@link Bookmark}s.
	 */
	public List<Bookmark> getBookmarksForRecording(Recording recording) {
		return getBookmarksForRecording(recording.getId());
	}

	/**
	 * Retrieves a {@link List} of all {@link Bookmark}s in the DB for a given
	 * {@link Recording}.
	 * 
	 * @param recordingId
	 *            The ID of the {@link Recording} to get bookmarks for.
	 * @return A {@link List} of all {@link Bookmark}s.
	 */
	public List<Bookmark> getBookmarksForRecording(long recordingId) {
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();

		SQLiteDatabase database = dbUtil.getReadableDatabase();
		Cursor cursor = database.query(DBUtil.TABLE_BOOKMARK, allColumns,
				DBUtil.B_R_ID + "=" + recordingId, null, null, null,
				DBUtil.B_TIME);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Bookmark bookmark = cursorToBookmark(cursor);
			bookmarks.add(bookmark);
			cursor.moveToNext();
		}
		cursor.close();
		database.close();
		return bookmarks;
	}

	/**
	 * Returns the latest bookmark at or before the given time, or null if there is none. For
	 * example, with bookmarks at 1000 and 5000, a time of 4000 returns the one at 1000.
	 */
	public Bookmark getBookmarkForTime(String recId, int time) {
		SQLiteDatabase database = dbUtil.getReadableDatabase();
		Cursor cursor = database.query(true, DBUtil.TABLE_BOOKMARK, allColumns,
				DBUtil.B_R_ID + "=? and " + DBUtil.B_TIME
						+ "<=" + time, new String[] { recId }, null, null, DBUtil.B_TIME
						+ " DESC", "1");
		cursor.moveToFirst();

		Bookmark b = null;
		while (!cursor.isAfterLast()) {
			b = cursorToBookmark(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		database.close();
		return b;
	}

	/**
	 * Utility method to convert {@link Cursor} to {@link Bookmark}.
	 * 
	 * @param cursor
	 *            The cursor to convert to {@link Bookmark}.
	 * @return the resultant {@link Bookmark} object.
	 */
	private Bookmark cursorToBookmark(Cursor cursor) {
		// Columns are found by name, so the order of allColumns does not matter. The cursor must
		// be positioned on a row.
		Bookmark bookmark = new Bookmark();
		bookmark.setId(cursor.getLong(cursor.getColumnIndex(DBUtil.B_ID)));
		bookmark.setR_id(cursor.getLong(cursor.getColumnIndex(DBUtil.B_R_ID)));
		bookmark.setName(cursor.getString(cursor
				.getColumnIndex(DBUtil.B_NAME)));
		bookmark.setTime(cursor.getLong(cursor.getColumnIndex(DBUtil.B_TIME)));
		bookmark.setPhotopath(cursor.getString(cursor.getColumnIndex(DBUtil.B_PHOTOPATH)));
		return bookmark;
	}
}
