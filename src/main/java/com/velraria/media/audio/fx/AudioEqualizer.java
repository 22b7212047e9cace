package com.velraria.media.audio.fx;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;

/**
 * The player's graphic equaliser: the platform Equalizer on the player's audio session, with band
 * levels given as 0 to 100 across the device's level range. Settings saved under "eqPrefs" are
 * applied when it is built.
 */
public class AudioEqualizer {

	private Equalizer equalizer;
	private short minLevel;
	private short maxLevel;

	public AudioEqualizer(MediaPlayer mediaPlayer, Context context) throws EqualizerException {
		try {
			equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
			short[] range = equalizer.getBandLevelRange();
			minLevel = range[0];
			maxLevel = range[1];
			String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("eqPrefs", null);
			if (saved != null) {
				equalizer.setProperties(new Equalizer.Settings(saved));
			}
			equalizer.setEnabled(true);
		} catch (Exception e) {
			throw new EqualizerException("Equalizer not available", e);
		}
	}

	public short getTotalBandSize() {
		return equalizer.getNumberOfBands();
	}

	public short getSeekBarBandLevel(short band) {
		return (short) ((equalizer.getBandLevel(band) - minLevel) * 100 / (maxLevel - minLevel));
	}

	/**
	 * The band's centre frequency in milliHertz.
	 */
	public int getCenterFrequency(short band) {
		return equalizer.getCenterFreq(band);
	}

	public void setGain0_100(short band, short gain) {
		equalizer.setBandLevel(band, (short) (minLevel + (maxLevel - minLevel) * gain / 100));
	}

	public Equalizer.Settings getProperties() {
		return equalizer.getProperties();
	}

	public void release() {
		equalizer.release();
	}
}
