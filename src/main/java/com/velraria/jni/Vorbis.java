/*
 * Declares Java bindings to the native Ogg Vorbis code, loading ogg and vorbis before vorbis-jni.
 */
package com.velraria.jni;

import java.nio.ByteBuffer;

public class Vorbis {
	
	static {
		System.loadLibrary("ogg");		
		System.loadLibrary("vorbis");		
		System.loadLibrary("vorbis-jni");		
	}


	public native static long openOggFile(String filename);
	public native static void closeFile(long oggFile);

	/**
	 * The reading calls readPcm, getformat, getVorbisLength and vorbisfree take no handle, unlike
	 * the writing calls that pass the oggFile from openOggFile.
	 */
	public native static int openOggFileForReading(String fileName);
	
	public native static void vorbisEncodeBufferInterleaved(byte[] pcm,
			int bytes, byte[] outBuf, int outBufSize, long oggFile,
			int channels);
	
	public native static void cleanupVorbis();
	
	public native static int readPcm(long maxBytes, ByteBuffer pcm);

	public native static void getformat(ByteBuffer format);

	public native static void vorbisfree();
	public native static int getVorbisLength();
	
	/* encoder initialization
	 */
	public native static long initEncoding(long sampleRate, long numChannels, float quality, long oggFile, ByteBuffer config);

	public native static long testPointer(long whatever);
}
