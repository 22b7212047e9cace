/*
 * Declares Java bindings to the native LAME MP3 encoder, loaded from mp3lame. An encoder is a long
 * handle from lameInit; the mode, quality, channel and rate setters take it before lameInitParams,
 * and lameClose ends it. Output files are separate long handles from openMp3File, passed to the
 * encode calls and closed with closeFile.
 */
package com.velraria.jni;

public class Lame {
	
	static {
		System.loadLibrary("mp3lame");		
	}
	
	
	public native static long lameInit();
	public native static void setMode(long lameInstance, int mode);
	public native static void setQuality(long lameInstance, int quality);
	public native static void setNumChannels(long lameInstance, int numChannels);
	public native static void setSampleRate(long lameInstance, int sampleRate);
	public native static int lameInitParams(long lameInstance);
	
	public native static void lameMp3TagsFid(long lameInstance, long mfout_mp3f);
	public native static void lameClose(long lameInstance);
	public native static void closeFile(long mfout_mp3f);

	public native static int lameEncodeBuffer(long lameInstance, byte[] lLeft,
			byte[] lRight, int nSamples, byte[] mp3buf,
			int mp3buf_size, long mfout_mp3f);
	public native static int lameEncodeBufferInterleaved(long lameInstance, byte[] pcm, int num_samples, 
    		byte[] mp3buf, int mp3buf_size, long mfout_mp3f);
	/**
	 * Unlike the two encode calls, this takes no file handle.
	 */
	public native static int lameEncodeFlush(long lameInstance, byte[] mp3buf, int mp3buf_size);

	public native static long openMp3File(String filename);
	
	public native static String getLameVersion();
	public native static int writeMp3Buffer(byte[] buffer, int datasize, long mfout_mp3f);
	
	public native static int bufferPass(byte[] buffer);	
}
