package com.velraria.dictomate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velraria.dictomate.views.VerticalSeekBar;
import com.velraria.media.audio.fx.AudioEqualizer;

/**
 * Dialog fragment showing five vertical seek bars, one per equalizer band. All button and bar
 * events are forwarded to the host activity.
 */
public class EqualizerDialoge extends DialogFragment {
	private LinearLayout eqLayout;
	private AudioEqualizer ae;
	EqualizerDialogeListener eListener;
	
		 /* The activity that creates an instance of this dialog fragment must
    * implement this interface in order to receive event callbacks.
    * Each method passes the DialogFragment in case the host needs to query it. */
	public interface EqualizerDialogeListener {
		public void onSaveClicked(DialogFragment dialog);
		public void onCancelClicked(DialogFragment dialog);
		public void onVseekBarChanged(DialogFragment dialog, View eLayout);
	}
	
	 @Override
	    public void onAttach(Activity activity) 
	    {
	        super.onAttach(activity);
	        try {
	            // The host activity must implement EqualizerDialogeListener; otherwise attaching
	            // fails with a ClassCastException naming the activity.
	            eListener = (EqualizerDialogeListener) activity;
	        } catch (ClassCastException e) {
	            // The activity doesn't implement the interface, throw exception
	            throw new ClassCastException(activity.toString()
	                    + " must implement EqualizerDialogeListener");
	        }
	    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
     // Use the Builder class for convenient dialog construction
     AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
     LayoutInflater inflater = getActivity().getLayoutInflater();
     // Arguments must be set and hold "band0".."band4" as shorts and "bandFreq0".."bandFreq4" as
     // strings.
     Bundle arguments = getArguments();
     
     View eqView = inflater.inflate(R.layout.equalizer_dialog, null);
     
     builder.setView(eqView)
            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
            // The host is notified first; AlertDialog then dismisses the dialog on its own.
            public void onClick(DialogInterface dialog, int id) {
            	
                // Send the positive button event back to the host activity
            	eListener.onSaveClicked(EqualizerDialoge.this);
            }
        })
        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Send the negative button event back to the host activity
            	eListener.onCancelClicked(EqualizerDialoge.this);
            }
        });
     
      eqLayout = (LinearLayout)eqView.findViewById(R.id.eqLayout);
     
     // The band count is fixed at five here, whatever the arguments hold.
     for(short i = 0 ; i < 5; i++)
     {
    	 LinearLayout l = new LinearLayout(getActivity());
    	 // Weight 1 on each column makes the five columns share the width equally.
    	 l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    	 l.setOrientation(LinearLayout.VERTICAL);
    	 VerticalSeekBar vs = new VerticalSeekBar(getActivity());
    	 // Ids run from 256 to 260, so the host can recover the band as id - 256. For example, the
    	 // third bar (i = 2) gets id 258.
    	 vs.setId(i + 256);
    	 vs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    	 vs.setPadding(0, 10, 0, 10);
    	 vs.setMinimumWidth(10);
    	 // A missing "bandN" key yields progress 0.
    	 vs.setProgress(arguments.getShort("band" + i));
    	 vs.setOnTouchListener( new View.OnTouchListener() {
             @Override
             public boolean onTouch(View arg0, MotionEvent event) {
            	 // The listener runs before the bar's own touch handling, so progress read in the
            	 // callback may not yet reflect this event.
            	 eListener.onVseekBarChanged(EqualizerDialoge.this, arg0);
                 return false;
             }
         });
    	 l.addView(vs);
    	 TextView t = new TextView(getActivity());
    	 // A missing frequency label gives null, which shows as empty text.
    	 t.setText(arguments.getString("bandFreq" + i));
    	 t.setTextColor(getResources().getColor(R.color.orange));
    	 l.addView(t);
    	 
    	 eqLayout.addView(l);
     }
  
     
      // Create the AlertDialog object and return it
       return builder.create();
	}
}
