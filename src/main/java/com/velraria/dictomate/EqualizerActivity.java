/*
 * Equalizer screen that reads a band count and a gain range from the launching intent and adds
 * five vertical seek bars to the layout. Each bar gets a touch listener that passes the bar and a
 * fixed band number, 1 to 5, to seekChange.
 */
package com.velraria.dictomate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.velraria.dictomate.views.VerticalSeekBar;

public class EqualizerActivity extends Activity  {
	private int noBands;
	private int minGainLevel;
	private int maxGainLevel;
	private VerticalSeekBar v1,v2,v3,v4,v5;
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	  
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.equalizer_dialog); 
		Intent intent = getIntent();
		// Each extra defaults to 0 when the intent lacks it.
		noBands = intent.getIntExtra("noBands", 0);
		minGainLevel =  intent.getIntExtra("minGainLevel", 0);
		maxGainLevel =  intent.getIntExtra("maxGainLevel", 0); 
		// The layout holds only the row of bars, so the five bars are made here and added to it.
		LinearLayout eqLayout = (LinearLayout) findViewById(R.id.eqLayout);
		// The assignments inside the array both set the fields v1 to v5 and add the bars to the
		// layout in that order.
		for (VerticalSeekBar bar : new VerticalSeekBar[]{v1 = new VerticalSeekBar(this), v2 = new VerticalSeekBar(this),
				v3 = new VerticalSeekBar(this), v4 = new VerticalSeekBar(this), v5 = new VerticalSeekBar(this)}) {
			eqLayout.addView(bar);
		}
    
    // Returning false leaves the event unconsumed, so the seek bar still handles the drag itself.
    v1.setOnTouchListener( new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
        	seekChange(arg0,1);
            return false;
        }
    });
    v2.setOnTouchListener( new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
        	seekChange(arg0,2);
            return false;
        }
    });
    v3.setOnTouchListener( new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
        	seekChange(arg0,3);
            return false;
        }
    });
    v4.setOnTouchListener( new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
        	seekChange(arg0,4);
            return false;
        }
    });
    v5.setOnTouchListener( new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
        	seekChange(arg0,5);
            return false;
        }
    });
  }

  /**
   * Called on every touch event of a bar, not only on value changes, with bandNo 1 for v1 through
   * 5 for v5.
   */
  public void seekChange(View v, int bandNo){
  }
}
