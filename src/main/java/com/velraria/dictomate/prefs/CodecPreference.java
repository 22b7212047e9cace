/*
 * Lets the user choose MP3, OGG or FLAC from a spinner, and stores the chosen label itself as the
 * preference string. When the dialog is built, the stored string is looked up in the list to
 * preselect its row. Closing with the positive button saves the selected row's text.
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

public class CodecPreference extends DialogPreference {

	private Context context;
	private Spinner codecSelector;
	
	public CodecPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
	    final LinearLayout ll = new LinearLayout(context);
	    ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    ll.setMinimumWidth(400);
	    ll.setPadding(20, 20, 20, 20);
	    
	    codecSelector = new Spinner(context);
	    codecSelector.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	    // Stays -1 when the stored string matches none of the labels. Matching is exact and
	    // case-sensitive, so 'mp3' is not found.
	    int codecSelection = -1;
	    String persistedCodec = getPersistedString(defaultCodec()); 
	    
	    List<String> codecs = new ArrayList<String>();
	    
	    codecs.add("MP3");
	    codecs.add("OGG");
	    codecs.add("FLAC");
		
	    for (int i = 0; i < codecs.size(); i++){
	    	if (codecs.get(i).equals(persistedCodec)){
	    		codecSelection = i;
	    		break;
	    	}
	    } 
	    
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, codecs);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    codecSelector.setAdapter(dataAdapter);     
	    codecSelector.setSelection(codecSelection);
	    
	    ll.addView(codecSelector);
		builder.setView(ll);
		super.onPrepareDialogBuilder(builder);
	}
	
    protected void onDialogClosed(boolean positiveResult) {
	    	if (positiveResult) {
	    		// The saved value is the row's text, so other code reading this preference sees
	    		// 'MP3', 'OGG' or 'FLAC'.
	    		persistString(codecSelector.getSelectedItem().toString());
			}
	    }
	
	/**
	 * Returned when nothing has been stored, which selects MP3.
	 */
	protected String defaultCodec(){
		return "MP3";
	}
}
