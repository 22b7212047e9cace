/*
 * Declares Java entry points into the native FLAC library, loaded when the class initialises.
 * Decoders and encoders are passed around as long handles from streamDecoderNew and
 * streamEncoderNew, and the decoder is released with streamDecoderDelete.
 */
package com.velraria.jni;

import java.nio.ByteBuffer;

public class Flac {
	
	static {
		System.loadLibrary("FLAC");		
	}
	
	
	/* class FLAC__StreamDecoder */
	
	public native static long streamDecoderNew();
	/**
	 * AudioFlacDecoder passes itself as the client object, together with the handle from
	 * streamDecoderNew and a file name.
	 */
	public native static void streamDecoderInitFile(Object stream_decoder_client, long stream_decoder, String fname);
	public native static void streamDecoderProcessFile(Object stream_decoder_client, long stream_decoder);
	public native static int streamDecoderProcessSingle(Object streamDecoderClient, long streamDecoder);
	public native static void streamDecoderDelete(long streamDecoder);
	

	/* class FLAC__StreamEncoder */
	
	public native static long streamEncoderNew();
	public native static void encoderInitFile(long stream_encoder, String fname);
		
	public native static int encoderProcessInterleaved(long stream_encoder, short[] data, int frames, int channels);
	public native static void encoderFinish(long stream_encoder);
	public native static void getMetaDecoderProcessFile(long stream_decoder, Object format);
	public native static void setDirectBuffer(ByteBuffer buf);

	public native static void encoderTest(long stream_encoder, String infile, String outfile);
	
	/**
	 * AudioFlacDecoder sizes its block buffer from getMaxBlockSize and, after each processed
	 * frame, copies getCurrentBlockSize samples out of it.
	 */
	public native static int getMaxBlockSize();
	public native static int getCurrentBlockSize();
	public native static long getTotalSamples(long stream_decoder);
	public native static void setEncoderOptions (long stream_encoder, int sampleRate, int channels, int bitsPerSample);

	public native static void encoderSetMetadata(long stream_encoder);

}
