package com.velraria.media.audio;

import com.velraria.jni.Flac;

import java.nio.ByteBuffer;

/**
 * Wraps a native FLAC decoder handle; finishDecode must be called to free it.
 */
public class AudioFlacDecoder {

	private long flh = 0;
	ByteBuffer jformat = ByteBuffer.allocateDirect(16);

	private long file_samples; // samples in the file
	private int[] bb; // block buffer
	private int sampleBlockCounter = 0;

	private long samplesRead = 0;

	public AudioFlacDecoder() {

	}
	
	public AudioFlacDecoder(String fname)
	{
		flh = Flac.streamDecoderNew();
		// Collapses doubled slashes, such as one left by joining a folder ending in "/".
		Flac.streamDecoderInitFile(this, flh, fname.replace("//", "/"));
		jformat.order(null);
		Flac.getMetaDecoderProcessFile(flh, jformat);
        file_samples = Flac.getTotalSamples(flh);

		
        // Sized only after the metadata pass, because the max block size is known only from the
        // stream.
        bb = new int[Flac.getMaxBlockSize()]; // allocate the block buffer based on the max block size in the file
	}

	public int[] readFileBlock() {
		// Reset before each frame so the callbacks fill bb from index 0.
		sampleBlockCounter = 0;
		Flac.streamDecoderProcessSingle(this, flh);
		
		// Only size entries are copied; the rest of bb may hold samples from a larger earlier
		// block.
		int size = Flac.getCurrentBlockSize(); // this is the number of sample things to add to the file
		int[] newBuff = new int[size];
		for (int index = 0; index < size; index++) {
			newBuff[index] = bb[index];
		}
		
		return newBuff;
	}

	/**
	 * Called once per sample. A block longer than the max block size would overrun bb.
	 */
	public void flacWriterCallback(int sample_val, long samplePos) 
	{
		bb[sampleBlockCounter++] = sample_val;
		// Counts across all blocks and is never reset.
		samplesRead = samplesRead+1;
	}
	
	public void finishDecode()
	{
		Flac.streamDecoderDelete(flh);
	}
	
	public long getSamplesRead()
	{
		return samplesRead;
	}

	public long getFile_samples() {
		return file_samples;
	}

}
