/*
 * Lets the user pick one of the bonded Bluetooth devices from a spinner, and stores the chosen
 * entry's text as a string. onPrepareDialogBuilder builds a new spinner each time the dialog opens
 * and preselects the stored entry. onDialogClosed saves the selection when the positive button
 * closed the dialog.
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

import com.velraria.dictomate.util.BluetoothUtil;

import java.util.List;

public class BluetoothRemotePreference extends DialogPreference {

	private Context context;
	private Spinner btSelectionSpinner;
	
	public BluetoothRemotePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
	    final LinearLayout ll = new LinearLayout(context);
	    ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    ll.setMinimumWidth(400);
	    ll.setPadding(20, 20, 20, 20);
	    
	    btSelectionSpinner = new Spinner(context);
	    btSelectionSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	    // Stays -1 when the stored text is not in the bonded list, such as the placeholder default
	    // before any choice has been made.
	    int selectedDevice = -1;
	    String persistedBT = getPersistedString(defaultBTDevice()); 
	    
	    List<String> devices = BluetoothUtil.getBondedDevices();

	    for (int i = 0; i < devices.size(); i++){
	    	if (devices.get(i).equals(persistedBT)){
	    		selectedDevice = i;
	    		break;
	    	}
	    } 
	    
	    // The spinner rows are the bonded-device strings in the order BluetoothUtil returns them,
	    // so the index matched above is the spinner position.
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, devices);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    btSelectionSpinner.setAdapter(dataAdapter);     
	    btSelectionSpinner.setSelection(selectedDevice);
	    
	    ll.addView(btSelectionSpinner);
		builder.setView(ll);
		super.onPrepareDialogBuilder(builder);
	}
	
	@Override
    protected void onDialogClosed(boolean positiveResult) {
    	// With no bonded device there is nothing selected, and nothing is stored.
    	if (positiveResult && btSelectionSpinner.getSelectedItem() != null) {
    		persistString(btSelectionSpinner.getSelectedItem().toString());
		}
    }
	
	/**
	 * Placeholder read back when nothing has been stored yet.
	 */
	protected String defaultBTDevice(){
		return "Select Bluetooth Device";
	}
}
