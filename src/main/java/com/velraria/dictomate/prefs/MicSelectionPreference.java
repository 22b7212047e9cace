/*
 * Lets the user pick a recording source from a fixed list of three labels in a spinner, and stores
 * the chosen label as the preference string. The dialog is rebuilt each time it opens. The stored
 * label picks the initial row, and closing with the positive button saves the selected row's text.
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

import com.velraria.media.audio.AudioMicTest;

import java.util.ArrayList;
import java.util.List;

public class MicSelectionPreference extends DialogPreference {

	private Context context;
	private Spinner micSelectionSpinner;
	
	public MicSelectionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
	    final LinearLayout ll = new LinearLayout(context);
	    ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    ll.setMinimumWidth(400);
	    ll.setPadding(20, 20, 20, 20);
	    
	    micSelectionSpinner = new Spinner(context);
	    micSelectionSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	    // Stays -1 if the stored string matches none of the three labels. The default 'Mic'
	    // matches row 0.
	    int micSelection = -1;
	    String persistedMic = getPersistedString(defaultMic()); 
	    
	    List<String> devices = new ArrayList<String>();
	    
	    // created only for its constructor's side effects; the instance is not used
	    new AudioMicTest(getContext());
	    
	    // fixed list of mic sources
	    devices.add("Mic");
	    devices.add("Camcorder Mic");
	    devices.add("Phone Call");
	    
	    // find out if there is a selected recording mic from storage
	    for (int i = 0; i < devices.size(); i++){
	    	if (devices.get(i).equals(persistedMic)){
	    		micSelection = i;
	    		break;
	    	}
	    } 
	    
	    // Rows follow the list order, so the index found above is the spinner position to select.
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, devices);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    micSelectionSpinner.setAdapter(dataAdapter);     
	    micSelectionSpinner.setSelection(micSelection);
	    
	    ll.addView(micSelectionSpinner);
		builder.setView(ll);
		super.onPrepareDialogBuilder(builder);
	}
	
	protected void onDialogClosed(boolean positiveResult) {
    	if (positiveResult) {
    		// The label is saved rather than an index, so other code reading this preference must
    		// compare against these exact strings.
    		persistString(micSelectionSpinner.getSelectedItem().toString());
		}
    }
	
	/**
	 * Used when nothing is stored yet.
	 */
	protected String defaultMic(){
		return "Mic";
	}
}
