/*
 * Checked exception whose constructor passes msg to Exception as the message.
 */
package com.velraria.media.audio.fx;

/**
 * Exeption. Nuff said.
 * 
 */
public class EqualizerException extends Exception {

    /**
     * SerialVersionUID
     */
	private static final long serialVersionUID = 8390070789588888924L;
	
	public EqualizerException(String msg, Exception e) {
		super(msg);
	}
	
}
