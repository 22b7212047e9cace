package com.velraria.dictomate.metadata.db;

import android.database.Cursor;

/**
 * Shared cursor-to-object mapping for DAO subclasses.
 */
public class DAO {

	/**
	 * Utility method to convert {@link Cursor} to {@link Bookmark}.
	 * 
	 * @param cursor
	 *            The cursor to convert to {@link Bookmark}.
	 * @return the resultant {@link Bookmark} object.
	 */
	protected Bookmark cursorToBookmark(Cursor cursor) {
		Bookmark bookmark = new Bookmark();
		bookmark.setId(cursor.getLong(cursor.getColumnIndex(DBUtil.B_ID)));
		bookmark.setR_id(cursor.getLong(cursor.getColumnIndex(DBUtil.B_R_ID)));
		bookmark.setName(cursor.getString(cursor
				.getColumnIndex(DBUtil.B_NAME)));
		bookmark.setTime(cursor.getLong(cursor.getColumnIndex(DBUtil.B_TIME)));
		bookmark.setPhotopath(cursor.getString(cursor.getColumnIndex(DBUtil.B_PHOTOPATH)));
		return bookmark;
	}

	/**
	 * Utility method to convert {@link Cursor} to {@link Recording}.
	 * 
	 * @param cursor
	 *            The cursor to convert to {@link Recording}.
	 * @return the resultant {@link Recording} object.
	 */
	protected Recording cursorToRecording(Cursor cursor) {
		Recording recording = new Recording();
		recording.setId(cursor.getLong(cursor.getColumnIndex(DBUtil.R_ID)));
		recording.setFilename(cursor.getString(cursor
				.getColumnIndex(DBUtil.R_FILENAME)));
		recording.setName(cursor.getString(cursor
				.getColumnIndex(DBUtil.R_NAME)));
		recording.setTimestamp(cursor.getLong(cursor
				.getColumnIndex(DBUtil.R_TIMESTAMP)));
		recording.setLength(cursor
				.getLong(cursor.getColumnIndex(DBUtil.R_LENGTH)));
		recording.setDriveFilename(cursor.getString(cursor
				.getColumnIndex(DBUtil.R_DRIVE_FILENAME)));
		return recording;
	}

}
