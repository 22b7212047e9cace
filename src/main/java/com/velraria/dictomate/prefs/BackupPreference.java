/*
 * Runs a database backup to the stored backup location as soon as the preference is tapped, and
 * reports success or failure with a toast.
 */
package com.velraria.dictomate.prefs;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.velraria.dictomate.Prefs;
import com.velraria.dictomate.metadata.db.BackupDatabase;

public class BackupPreference extends DialogPreference {

	Context context;
	public BackupPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Overriding showDialog means no dialog is shown; the backup is started directly from the tap.
	 */
	@Override
	protected void showDialog(Bundle state) {
		
		// do a dump of the database to the storage location
		BackupDatabase backupDatabase = new BackupDatabase(context, Prefs.getBackupPreference(context));
		
		if (backupDatabase.doBackup())
			Toast.makeText(context, "The backup completed successfully", Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, "Caution! the backup failed, please make sure destination is writable." + Prefs.getBackupPreference(context), Toast.LENGTH_LONG).show();
	}
}
