/*
 * Offers Mono or Stereo in a spinner and stores the choice as an int: 2 for Mono and 3 for Stereo.
 * When the dialog is built, the stored int picks the initial spinner row. When the dialog closes
 * with the positive button, the selected row's label is mapped back to the int.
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

public class ChannelPreference extends DialogPreference {

	private Context context;
	private Spinner chennelSelection;
	
	public ChannelPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}
	
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
	    final LinearLayout ll = new LinearLayout(context);
	    ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    ll.setMinimumWidth(400);
	    ll.setPadding(20, 20, 20, 20);
	    
	    chennelSelection = new Spinner(context);
	    chennelSelection.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	    int persistedCodec = getPersistedInt(defaultChannel()); 
	    
	    List<String> codecs = new ArrayList<String>();
	    
	    codecs.add("Mono");
	    codecs.add("Stereo");
		
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, codecs);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    chennelSelection.setAdapter(dataAdapter);     
	    // The mapping is by position: a stored 2 selects row 0 (Mono) and a stored 3 selects row 1
	    // (Stereo). Any other value leaves the spinner on its own default row.
	    if (persistedCodec == 2){
	    	chennelSelection.setSelection(0);
	    } else if (persistedCodec == 3){
	    	chennelSelection.setSelection(1);
	    }
	    
	    ll.addView(chennelSelection);
		builder.setView(ll);
		super.onPrepareDialogBuilder(builder);
	}
	
    protected void onDialogClosed(boolean positiveResult) {
	    	if (positiveResult) {
	    		// save the new setting
	    		if (chennelSelection.getSelectedItem().toString().equals("Mono")){
	    			persistInt(2);
	    		}
	    		if (chennelSelection.getSelectedItem().toString().equals("Stereo")){
	    			persistInt(3);
	    		}
			}
	    }
	
	/**
	 * Used when nothing is stored yet, which opens the dialog on Mono.
	 */
	protected int defaultChannel(){
		return 2;
	}

}
