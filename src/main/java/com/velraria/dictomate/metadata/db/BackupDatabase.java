/*
 * Copies the application's SQLite database file to or from a file named by DBUtil.DATABASE in a
 * directory the caller supplies. Both methods open the database only to learn its file path. They
 * pass the copy to FileUtil with the third argument set to true, and return false on any
 * exception.
 */
package com.velraria.dictomate.metadata.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velraria.dictomate.util.FileUtil;

public class BackupDatabase {
	private DBUtil dbUtil = null;
	private String backupLocation = null;

	public BackupDatabase(Context context, String location) {
		dbUtil = new DBUtil(context);
		backupLocation = location;
	}

	public boolean doBackup() {
		try {
			// Opening the database is what supplies its on-disk path as the copy source.
			SQLiteDatabase db = dbUtil.getReadableDatabase();
			StringBuffer backupFilename = new StringBuffer();
			backupFilename.append(FileUtil.sanitizePathEnd(backupLocation));
			backupFilename.append(DBUtil.DATABASE);
			return FileUtil.copyFile(db.getPath(),
					backupFilename.toString(), true);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean doRestore() {
		try {
			SQLiteDatabase db = dbUtil.getReadableDatabase();
			// The connection is closed before its file is replaced, so no cached state outlives it.
			dbUtil.close();
			StringBuffer restoreFilename = new StringBuffer();
			restoreFilename.append(FileUtil.sanitizePathEnd(backupLocation));
			restoreFilename.append(DBUtil.DATABASE);
			return FileUtil.copyFile(
					restoreFilename.toString(), db.getPath(), true);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
