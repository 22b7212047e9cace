package com.velraria.dictomate.metadata.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

/**
 * Database object.
 * 
 */
public class DBUtil extends SQLiteOpenHelper {
	/**
	 * Owns the schema. Raising VERSION makes SQLiteOpenHelper call onUpgrade on existing installs.
	 */
	private static final String TAG = "DBUtil";
	public static final String DATABASE = "database.db";

	private static final int VERSION = 5;

	// Table Recording
	public static final String TABLE_RECORDING = "recording";
	/**
	 * "_id" is the primary key name Android's CursorAdapter expects.
	 */
	public static final String R_ID = "_id";
	public static final String R_FILENAME = "filename";
	public static final String R_NAME = "name";
	public static final String R_TIMESTAMP = "timestamp";
	public static final String R_LENGTH = "length";
	public static final String R_DRIVE_FILENAME = "drive_filename";

	// Temporary Table Recording
	public static final String TABLE_RECORDING_TMP = "recording_tmp";

	// Table Bookmark
	public static final String TABLE_BOOKMARK = "bookmark";
	public static final String B_ID = "_id";
	public static final String B_R_ID = "r_id";
	public static final String B_NAME = "name";
	public static final String B_TIME = "time";
	public static final String B_PHOTOPATH = "photopath";

	// Table Install
	public static final String TABLE_INSTALL = "install";
	public static final String I_ID = "_id";
	public static final String I_NAME = "name";
	public static final String I_RECCOUNT = "reccount";
	public static final String I_TIME = "time";

	/**
	 * FTS3 columns are untyped. recordid holds the owning row's _id, and recording_bookmark holds
	 * "RECORDING" or "BOOKMARK".
	 */
	public static final String TABLE_FTS_VIRTUAL_TABLE = "full_txt_search";
	public static final String FTS_ID = "_id";
	public static final String FTS_TXT = "txt";
	public static final String FTS_RECORDID = "recordid";
	public static final String FTS_RECORDING_BOOKMARK = "recording_bookmark";

	private static final String DB_CREATE_RECORDING = "CREATE TABLE "
			+ TABLE_RECORDING + " (" + R_ID
			+ " integer primary key autoincrement, " + R_FILENAME + " text, "
			+ R_NAME + " text, " + R_TIMESTAMP + " int not null, " + R_LENGTH
			+ " int not null, " + R_DRIVE_FILENAME + " text);";

	private static final String DB_CREATE_BOOKMARK = "CREATE TABLE "
			+ TABLE_BOOKMARK + " (" + B_ID
			+ " integer primary key autoincrement, " + B_R_ID + " int not null, "
			+ B_NAME + " text, " + B_TIME + " int not null,"
			+ B_PHOTOPATH + " text);";

	/**
	 * No autoincrement here, so the copied _id values are kept as they are.
	 */
	private static final String DB_CREATE_TMP_RECORDING = "CREATE TABLE "
			+ TABLE_RECORDING_TMP
			+ " ("
			+ R_ID
			+ " integer primary key, "
			+ R_FILENAME
			+ " text, " + R_NAME + " text, " + R_TIMESTAMP
			+ " int not null, " + R_LENGTH + " int not null, " + R_DRIVE_FILENAME
			+ " text);";

	private static final String DB_CREATE_INSTALL = "CREATE TABLE "
			+ TABLE_INSTALL + " (" + I_ID
			+ " integer primary key autoincrement, " + I_NAME + " text, "
			+ I_RECCOUNT + " integer, " + I_TIME + " int not null);";

	private static final String FTS_TABLE_CREATE = "CREATE VIRTUAL TABLE "
			+ TABLE_FTS_VIRTUAL_TABLE + " USING fts3 (" + FTS_TXT + ", "
			+ FTS_RECORDID + ", " + FTS_RECORDING_BOOKMARK + ")";

	private Context context;

	/**
	 * Default constructor. Pass the context to the new object.
	 * 
	 * @param context
	 *            The context of the application.
	 */
	public DBUtil(Context context) {
		super(context, DATABASE, null, VERSION);
		this.context = context;
	}

	/**
	 * Called when creating the SQLLite database.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Builds the current schema directly, including photopath and drive_filename, so fresh
		// installs run no upgrade steps.
		database.execSQL(DB_CREATE_RECORDING);
		database.execSQL(DB_CREATE_BOOKMARK);
		database.execSQL(DB_CREATE_INSTALL);
		database.execSQL(FTS_TABLE_CREATE);
	}

	/**
	 * Called when upgrading an existing database.
	 * 
	 * @param db
	 *            The database to upgrade
	 * @param oldVersion
	 *            The old version of the database
	 * @param newVersion
	 *            The new version of the database
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ".");
		// Only the exact old/new pairs listed below do anything. Within a branch, steps run in
		// ascending order because each one expects the previous schema.
		if (oldVersion == 1 && newVersion == 2) {
			upgrade1to2(db);
		}
		if (oldVersion == 1 && newVersion == 3) {
			upgrade1to2(db);
			upgrade2to3(db);
		}
		if (oldVersion == 1 && newVersion == 4) {
			upgrade1to2(db);
			upgrade2to3(db);
			upgrade3to4(db);
		}
		if (oldVersion == 1 && newVersion == 5) {
			upgrade1to2(db);
			upgrade2to3(db);
			upgrade3to4(db);
			upgrade4to5(db);
		}
		if (oldVersion == 2 && newVersion == 3) {
			upgrade2to3(db);
		}
		if (oldVersion == 2 && newVersion == 4) {
			upgrade2to3(db);
			upgrade3to4(db);
		}
		if (oldVersion == 3 && newVersion == 4) {
			upgrade3to4(db);
		}
		if (oldVersion == 2 && newVersion == 5) {
			upgrade2to3(db);
			upgrade3to4(db);
			upgrade4to5(db);
		}
		if (oldVersion == 3 && newVersion == 5) {
			upgrade3to4(db);
			upgrade4to5(db);
		}
		if (oldVersion == 4 && newVersion == 5) {
			upgrade4to5(db);
		}
	}

	/**
	 * Called if upgrading version 1 to version 2 of the database.
	 */
	public void upgrade1to2(SQLiteDatabase db) {
		//
		// Need to create temp
		//
		db.execSQL(DB_CREATE_TMP_RECORDING);

		//
		// Copy existing data
		//
		// The version 1 table has no drive filename, so its five columns are named.
		db.execSQL("INSERT INTO " + TABLE_RECORDING_TMP + " (" + R_ID + ", " + R_FILENAME + ", "
				+ R_NAME + ", " + R_TIMESTAMP + ", " + R_LENGTH + ") SELECT * FROM "
				+ TABLE_RECORDING);

		// update filename field entries to have full path
		db.execSQL("UPDATE " + TABLE_RECORDING
				+ " SET "
				+ R_FILENAME
				+ " = '"
				+ Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "' || " + R_FILENAME);
	}

	/**
	 * Called if upgrading version 2 to version 3 of the database.
	 */
	public void upgrade2to3(SQLiteDatabase db) {
		// No temporary table for this schema change
		db.execSQL(FTS_TABLE_CREATE);
		// copy recording names into FTS table
		db.execSQL("INSERT INTO " + TABLE_FTS_VIRTUAL_TABLE + " SELECT " + R_NAME + "," + R_ID + ", 'RECORDING' FROM "
				+ TABLE_RECORDING);
		// copy bookmark names into FTS table
		db.execSQL("INSERT INTO " + TABLE_FTS_VIRTUAL_TABLE + " SELECT " + B_NAME + "," + B_ID + ", 'BOOKMARK' FROM "
				+ TABLE_BOOKMARK);
	}

	/**
	 * Called if upgrading version 3 to version 4 of the database.
	 */
	public void upgrade3to4(SQLiteDatabase db) {
		// Existing rows get NULL in the new column.
		db.execSQL("ALTER TABLE " + TABLE_RECORDING + " ADD COLUMN " + R_DRIVE_FILENAME + " TEXT");
	}

	/**
	 * Called if upgrading version 4 to version 5 of the database.
	 */
	public void upgrade4to5(SQLiteDatabase db) {
		// Existing bookmarks get a NULL photopath, which is what "no photo attached" means.
		db.execSQL("ALTER TABLE " + TABLE_BOOKMARK + " ADD COLUMN " + B_PHOTOPATH + " TEXT");
	}

}
