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

	public void play(String path) throws IllegalArgumentException, IllegalStateException, IOException {
		MediaPlayer mPlayer = new MediaPlayer();
		// The file played is basePath, an underscore, then path, e.g. "/x/rec" and "1.ogg" give
		// "/x/rec_1.ogg".
		mPlayer.setDataSource(basePath + "_" + path);
		mPlayer.prepare();
		mPlayer.start();
	}
}
