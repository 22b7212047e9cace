/*
 * Runs a database restore from the backup location preference when the preference is tapped, and
 * reports the outcome in a long toast.
 */
package com.velraria.dictomate.prefs;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.velraria.dictomate.Prefs;
import com.velraria.dictomate.metadata.db.BackupDatabase;

/**
 * Restores the database from the backup location as soon as the preference is tapped.
 */
public class RestorePreference extends DialogPreference {

	Context context;
	public RestorePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Replaces the dialog: super.showDialog is never called, so no dialog opens and the restore
	 * runs at once on the calling thread.
	 */
	@Override
	protected void showDialog(Bundle state) {
		BackupDatabase backupDatabase = new BackupDatabase(context, Prefs.getBackupPreference(context));

		if (backupDatabase.doRestore())
			Toast.makeText(context, "The restore completed successfully", Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, "Caution! the restore failed, please make sure a backup exists in " + Prefs.getBackupPreference(context), Toast.LENGTH_LONG).show();
	}
}
