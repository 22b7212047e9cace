/*
 * Edits the folder that recordings are saved to as free text, and saves it only when a test file
 * can be created there. When the positive button is pressed, onClick checks the path and stores
 * the result in validLocation before the base class handles the click. onDialogClosed then saves
 * the text and shows it as the summary only if the check passed.
 */
package com.velraria.dictomate.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velraria.dictomate.Prefs;

import java.io.File;
import java.io.IOException;

public class RecordingLocationPreference extends DialogPreference {

	private EditText recordingLocation;
	private Context context;
	private String origLocation;
	/**
	 * Set by onClick and read by onDialogClosed. It starts false and is reset on Cancel, so an
	 * earlier success cannot carry over.
	 */
	private boolean validLocation = false;
	
	public RecordingLocationPreference(Context context, AttributeSet attrs) {
		
		super(context, attrs);

		this.context = context;

	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		final LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setMinimumWidth(400);
		ll.setPadding(20, 20, 20, 20);

		recordingLocation = new EditText(context);
		recordingLocation.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// With nothing stored, the field starts with the save location from Prefs.
		String persistedRecLocation = getPersistedString(defaultRecordingLocation());
		recordingLocation.setText(persistedRecLocation);
		ll.addView(recordingLocation);
		builder.setView(ll);
		
		super.onPrepareDialogBuilder(builder);
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			validLocation = false;
		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			validLocation = testFileLocation();
			
			if (!validLocation)
				Toast.makeText(context, "Not a valid Path, please check", Toast.LENGTH_LONG).show();
		}

		// Called after the check, so validLocation is already set when the base class handles the
		// click. An invalid path still lets the dialog close, but nothing is saved.
		super.onClick(dialog, which);
	}

	
	private boolean testFileLocation(){
		// The test file goes inside the entered folder, with or without a trailing separator, e.g.
		// "/sdcard/rec" gives "/sdcard/rec/dictoMateTest.tst".
		File testFile = new File(recordingLocation.getText().toString(), "dictoMateTest.tst");
		// A leftover test file is removed first, because createNewFile returns false when the file
		// already exists, which would fail the check.
		if (testFile.exists())
			testFile.delete();
		
		try {
			boolean created = testFile.createNewFile();
			testFile.delete();
			return created;
		} catch (IOException e) {
			return false;
		}
	}
	
	private String defaultRecordingLocation(){
		return Prefs.getSaveToPreference(context);
	}
	
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	if (positiveResult) {
    		if (validLocation){
    			persistString(recordingLocation.getText().toString());
    			// used to show the current save location in the summary
    			setSummary(recordingLocation.getText().toString());
    		}
		}
    }
}
