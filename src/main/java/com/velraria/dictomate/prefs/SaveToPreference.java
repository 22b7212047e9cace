/*
 * An EditTextPreference whose builder preparation and close handling are overridden with empty
 * bodies, so closing the dialog persists nothing.
 */
package com.velraria.dictomate.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class SaveToPreference extends EditTextPreference {

	public SaveToPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
	}


}
