/*
 * Replaces the preference's own dialog with a folder browser opened at the stored backup location.
 * The chosen folder is saved as the backup path if it can be written to. This class is the
 * browser's selection listener, so the browser calls onFolderSelection when Select is pressed.
 */
package com.velraria.dictomate.prefs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.velraria.dictomate.Prefs;
import com.velraria.dictomate.util.FileUtil;

import java.io.File;

public class BackupLocationSelectionPreference extends DialogPreference implements AbstractFolderSelector.OnFolderSelectionListener{

	private Context context;

	public BackupLocationSelectionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}

	@Override
	protected void showDialog(Bundle state) {
		new AbstractFolderSelector(context, this, currentBackupLocation());
	} 
	
	@Override
	public void onFolderSelection(String path) {
		// Unwritable choices are not saved. On API levels above JELLY_BEAN, a folder on removable
		// storage gets a hint naming the usable app folder; every other case gets a generic retry
		// message.
		if (!path.equals("..")){
			if (FileUtil.isPathWriteable(path)){
				persistString(path);
				setSummary(path);
			} else {
				if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.JELLY_BEAN){
					if (FileUtil.isOnRemovableStorage(new File(path))){
						String goodpath = FileUtil.checkIfOnRemovableStorage(new File(path));
						Toast.makeText(context, "On your removable SD card the only path that can be used is: " + goodpath + "/Android/data/com.velraria.dictomate/files/", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "Cannot write to that folder, please select another", Toast.LENGTH_LONG).show();
					}} else {
						Toast.makeText(context, "Cannot write to that folder, please select another", Toast.LENGTH_LONG).show();
					}
			}
		}
	}
	
	private String currentBackupLocation(){
		context.getExternalFilesDir(null);
		
		return Prefs.getBackupPreference(context);
	}
}
