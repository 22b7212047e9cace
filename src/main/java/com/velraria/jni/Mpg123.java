/*
 * Declares Java bindings to the native mpg123 MP3 decoding library. A handle from mpg123Init goes
 * to mpg123Open with a file name, then to the read, length and format calls, and is released with
 * mpg123free.
 */
package com.velraria.jni;

import java.nio.ByteBuffer;

public class Mpg123 {
	
	static {
		System.loadLibrary("mpg123");		
	}
	
	public native static long mpg123Init();
	public native static void mpg123free(long audiof);
	public native static long mpg123Length(long audiof);
	
	public native static int mpg123Read(long size, ByteBuffer toread, long audiof);
	
	public native static long mpg123Open(String filename, long audiof);	
	public native static long mpg123Outblock(long audiof);
	
	public native static void mpg123Convert(String filename, String outfile, ByteBuffer format);	
	public native static void getformat(long audiof,ByteBuffer values);
	public native static long getformat2(long audiof, ByteBuffer values);

}
