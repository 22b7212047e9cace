/*
 * Asks whether to forget the stored Google Drive storage location. On Yes, it overwrites both the
 * Drive resource ID and the folder ID in the 'UserPrefs' shared preferences, then confirms with a
 * toast.
 */
package com.velraria.dictomate.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.velraria.dictomate.util.GoogleDriveUtil;

public class GoogleDrivePreference extends DialogPreference implements DialogInterface.OnClickListener {

	private Context context;

	public GoogleDrivePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		// Not persistent: the dialog holds no value of its own and only edits the 'UserPrefs'
		// entries below.
		setPersistent(false);
		setDialogMessage("Remove current Google Drive storage location?");
		setPositiveButtonText("Yes");
		setNegativeButtonText("Cancel");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			SharedPreferences.Editor editor = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit();
			editor.putString(GoogleDriveUtil.GOOGLE_DRIVE_RESOURCE_ID, "");
			editor.putString(GoogleDriveUtil.GOOGLE_DRIVE_FOLDER_ID, "");
			// commit writes synchronously, so both IDs are cleared before the toast appears.
			editor.commit();
			Toast.makeText(context, "Google Drive storage location cleared", Toast.LENGTH_LONG).show();
		}
	}
}
