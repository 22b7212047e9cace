package com.velraria.media.audio;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays audio files stored relative to a base path
 */
public class AudioPlayer extends Audio {
	public AudioPlayer(String basePath) {
		super();
		this.basePath = sanitizePath(basePath);
	}

	String basePath;
	private MediaPlayer mPlayer;

	public void play(String path) throws IllegalArgumentException, IllegalStateException, IOException {
		// The player of the previous call is released before a new one is made.
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		// The file played is basePath, an underscore, then path, e.g. "/x/rec" and "1.ogg" give
		// "/x/rec_1.ogg".
		mPlayer.setDataSource(basePath + "_" + path);
		mPlayer.prepare();
		mPlayer.start();
	}
}
