/*
 * Collects wave level integers for a recording, holding them in an in-memory array and spilling
 * them as serialized ints to a file, at the path built from the save-to preference and filename,
 * once the array reaches 50000 entries. openForWriting has to run before a spill or close can
 * write, since writeData writes through oos. getData returns the spilled values from the file
 * followed by those still in memory, and close writes the rest and closes the stream. Static
 * helpers save a wave bitmap as a PNG.
 */
package com.velraria.dictomate.wave;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.velraria.dictomate.Prefs;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WaveManager {
	/**
	 * Shared by every instance; addValue spills the array once it holds this many values.
	 */
	private static int threshold = 50000;
	private int[] values;
	private int timesWritten = 0;
	private String filename;
	private ObjectOutputStream oos = null;
	private Context context = null;
	private RecordingDAO recordingDAO = null;

	public WaveManager(final Context context, final RecordingDAO recordingDAO,
			final String filename) {
		this.context = context;
		this.recordingDAO = recordingDAO;
		this.filename = filename;
		values = new int[0];
	}

	/**
	 * Returns null when the file does not exist, otherwise the ints read from it; flushing an open
	 * writer first puts the values written so far into the file before it is read.
	 */
	public int[] loadWave() {
		final String path = Prefs.getSaveToPreference(context) + filename;

		final File f = new File(path);
		if (!f.exists()) {
			return null;
		}

		Log.d("WaveManager", "Loading data");
		List<Integer> valuesL = null;
		try {
			if (oos != null) {
				oos.flush();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}

		valuesL = new ArrayList<Integer>();

		try {
			final ObjectInputStream ois = new ObjectInputStream(
					new FileInputStream(path));
			while (ois.available() > 0) {
				final Integer number = ois.readInt();
				valuesL.add(number);
			}
			ois.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		Log.d("WaveManager", "Loaded points " + valuesL.size());
		return convertIntegers(valuesL);
	}

	/**
	 * Names the PNG after the latest recording, so rec1.mp3 becomes rec1.wave.png.
	 */
	public static void writeWaveBitmapToDisk(final RecordingDAO recordingDAO,
			final Bitmap bm) {
		final String waveFile = recordingDAO.getMaxRecordingFilename()
				.replaceAll("\\.mp3$", ".wave.png");

		writeWaveBitmapToDisk(bm, waveFile);

	}

	public static void writeWaveBitmapToDisk(final Bitmap bm,
			final String waveFile) {
		// Save WAVE png to disk
		Log.d("WaveManager", "Creating png");
		final File waveFileSaved = new File(waveFile);
		try {
			waveFileSaved.createNewFile();
			final FileOutputStream ostream = new FileOutputStream(waveFileSaved);
			bm.compress(Bitmap.CompressFormat.PNG, 100, ostream);
			ostream.flush();
			ostream.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public ObjectOutputStream openForWriting() {
		try {
			oos = new ObjectOutputStream(new FileOutputStream(
					Prefs.getSaveToPreference(context) + filename));

		} catch (final IOException e) {
			e.printStackTrace();
		}
		return oos;
	}

	public void deleteWaveTempFile() {
		deleteWaveTempFile(Prefs.getSaveToPreference(context) + filename);
	}

	public void deleteWaveTempFile(final String waveDataFilenameFinal) {
		final File file = new File(waveDataFilenameFinal);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Each add copies the whole array into one a slot larger, and a full array is written out and
	 * emptied first.
	 */
	public void addValue(final int value) {
		if (values.length >= threshold) {
			writeData();
		}

		if (values.length == 0) {
			values = new int[1];
			values[0] = value;
		} else {
			final int newSize = values.length + 1;
			final int tempArray[] = new int[newSize];

			// copy original array into new array
			System.arraycopy(values, 0, tempArray, 0, values.length);
			values = tempArray;
			values[newSize - 1] = value;
		}

		Log.d("WaveManager", "Values size=" + values.length);
	}

	/**
	 * Counting spills tells getData that the file holds earlier values; values is emptied only
	 * after every int was written.
	 */
	private void writeData() {
		if (values.length == 0) {
			return;
		}
		timesWritten++;

		Log.d("WaveManager", "Writing data " + timesWritten + " times and "
				+ values.length + " num of values");

		try {
			for (final int intValue : values) {
				oos.writeInt(intValue);
			}
			values = new int[0];
			oos.flush();
		} catch (final IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Setting oos to null after closing keeps loadWave from flushing a closed stream.
	 */
	public void close() {
		writeData();

		if (oos != null) {
			try {
				oos.flush();
				oos.close();
				oos = null;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void copyToFinalFilename() {
		// The final name swaps the .mp3 ending of the latest recording's filename for a dot plus
		// this file's name. For example, rec1.mp3 with wave.dat becomes rec1.wave.dat.
		final String waveDataFilenameFinal = recordingDAO
				.getMaxRecordingFilename().replaceAll("\\.mp3$",
						"." + filename);
		FileUtil.copyFile(Prefs.getSaveToPreference(context) + filename,
				waveDataFilenameFinal, false);

	}

	/**
	 * Loaded values replace the array, so later addValue calls append after them.
	 */
	public void resume() {
		// Load previously saved values
		final int[] prevValues = loadWave();
		// Before any spill there is no file, and the values in memory stay.
		if (prevValues != null) {
			values = prevValues;
		}
	}

	/**
	 * The file holds the oldest values, so they come first and the in-memory ones follow, keeping
	 * addValue order; 3 spilled and 2 in memory give 5.
	 */
	public int[] getData() {
		Log.d("WaveManager", "Getting data");
		if (timesWritten > 0) {
			final int prevValues[] = loadWave();
			final int newValues[] = values;
			final int size = prevValues.length + newValues.length;
			final int tempArray[] = new int[size];

			// copy original array into new array
			System.arraycopy(prevValues, 0, tempArray, 0, prevValues.length);

			// copy next array into new array
			System.arraycopy(newValues, 0, tempArray, prevValues.length,
					newValues.length);
			return tempArray;
		}
		return values;
	}

	public int[] getValues() {
		return values;
	}

	private static int[] convertIntegers(final List<Integer> integers) {
		final int[] ret = new int[integers.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = integers.get(i).intValue();
		}
		return ret;
	}
}
