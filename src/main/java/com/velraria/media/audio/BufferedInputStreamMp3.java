package com.velraria.media.audio;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Subclass of BufferedInputStream:
 * Adds possibility to find current read position
 */
public class BufferedInputStreamMp3 extends BufferedInputStream {

	public BufferedInputStreamMp3(InputStream in) {
		super(in);
	}

	/**
	 * Returns the index into the internal buffer, not the offset in the stream.
	 */
	public int getCurrentPos() {
		return pos;
	}

}
