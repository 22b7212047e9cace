/*
 * Asks the user to confirm turning Google Drive off. On Yes, it writes 'false' for the Drive-use
 * flag in the 'UserPrefs' shared preferences, closes the preferences screen, and tells the user
 * how to turn Drive back on.
 */
package com.velraria.dictomate.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.velraria.dictomate.Prefs;
import com.velraria.dictomate.R;
import com.velraria.dictomate.util.GoogleDriveUtil;

public class GoogleDriveDisablePreference extends DialogPreference implements DialogInterface.OnClickListener {

	private Context context;

	public GoogleDriveDisablePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		// Not persistent, because the flag is written to 'UserPrefs' directly rather than under
		// this preference's key.
		setPersistent(false);
		setDialogMessage(R.string.google_drive_disable_confirmation);
		setPositiveButtonText(R.string.yes);
		setNegativeButtonText(R.string.cancel);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The context must be the Prefs activity, since it is cast to Prefs and finished after
			// the write.
			SharedPreferences.Editor editor = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit();
			editor.putString(GoogleDriveUtil.USE_GOOGLE_DRIVE, "false");
			editor.commit();
			((Prefs)context).finish();			
			Toast.makeText(context, "You can enable Google Drive again in the preferences", Toast.LENGTH_LONG).show();			
		}
	}
}
