/*
 * Base for audio classes, holding the Context that sanitizePath uses to read the save-to
 * preference, plus helpers for 16-bit samples.
 */
package com.velraria.media.audio;

import android.content.Context;

import com.velraria.dictomate.Prefs;

public abstract class Audio {
	
	protected Context context;
	/**
	 * Equals 32768, so dividing a 16-bit sample by it gives a value in [-1, 1).
	 */
	protected static final float MAX_16_BIT = Short.MAX_VALUE + 1;

	protected String sanitizePath(String path) {
		
        String tempPath;
		if (!path.startsWith("/")) {
			tempPath = "/" + path;
		}
		else
		{
			tempPath = path;
		}
        // Both "rec.mp3" and "/rec.mp3" become the save-to directory followed by "/rec.mp3"; path
        // must not be null.
        return Prefs.getSaveToPreference(context) + tempPath;
    }
	
	/** 16 bit reads */
    protected short getShort(byte argB1, byte argB2) {
        // Little-endian: argB1 is the low byte, masked so its sign bit does not spread, and argB2
        // is the high byte, so 0x34 then 0x12 gives 0x1234.
        return (short) ((argB1 & 0xFF) | (argB2 << 8));
    }

}
