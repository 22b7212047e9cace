package com.velraria.dictomate.prefs;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The microphone gain, stored in tenths under "gain": 10 leaves the samples as they are.
 */
public class GainSeekBarPreference extends SeekBarPreference {

	public GainSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String formatValue(int value) {
		return "x" + (value / 10) + "." + (value % 10);
	}
}
