/*
 * Shows a dialog with a spinner of three fixed sample rates in hertz, with the persisted value
 * preselected, and persists the spinner's selection as a string when the dialog is confirmed.
 * "22050" is the fallback when nothing has been stored yet.
 */
package com.velraria.dictomate.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SampleRatePreference extends DialogPreference {

	private Context context;
	private Spinner sampleRate;

	public SampleRatePreference(Context context, AttributeSet attrs) {

		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(lp);
		linearLayout.setMinimumWidth(400);
		linearLayout.setPadding(20, 20, 20, 20);

		sampleRate = new Spinner(context);
		sampleRate.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// The persisted value is compared as text against the list, so only an exact string match
		// preselects an entry.
		String sampleRateString = getPersistedString(defaultSampleRate());
		// Stays -1 when the stored value is not one of the three entries, and that -1 is what
		// reaches setSelection below.
		int defaultSelectedPosition = -1;
		List<String> list = new ArrayList<String>();

		list.add("16000");
		list.add("22050");
		list.add("44100");

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equals(sampleRateString)) {
				defaultSelectedPosition = i;
				break;
			}
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getContext(), android.R.layout.simple_spinner_item, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sampleRate.setAdapter(dataAdapter);
		sampleRate.setSelection(defaultSelectedPosition);

		linearLayout.addView(sampleRate);

		builder.setView(linearLayout);


		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancelling leaves the stored rate unchanged, and the spinner is read only on a positive
		// result, after onPrepareDialogBuilder has created it.
		if (positiveResult)
			persistString(sampleRate.getSelectedItem().toString());
	}


    /**
     * Protected so a subclass can supply another default; its only use is as the fallback for
     * getPersistedString.
     */
    protected String defaultSampleRate() {
        return "22050";
    }


}
