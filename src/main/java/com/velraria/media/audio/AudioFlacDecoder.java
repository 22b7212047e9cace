package com.velraria.media.audio;

import com.velraria.jni.Flac;

import java.nio.ByteBuffer;

/**
 * Wraps a native FLAC decoder handle; finishDecode must be called to free it.
 */
public class AudioFlacDecoder {

	private long decoder = 0;
	ByteBuffer jformat = ByteBuffer.allocateDirect(16);

	private long file_samples; // samples in the file
	private int[] blockBuffer;
	private int sampleBlockCounter = 0;

	private long samplesRead = 0;

	public AudioFlacDecoder() {

	}
	
	public AudioFlacDecoder(String fname)
	{
		decoder = Flac.streamDecoderNew();
		// Collapses doubled slashes, such as one left by joining a folder ending in "/".
		Flac.streamDecoderInitFile(this, decoder, fname.replace("//", "/"));
		jformat.order(null);
		Flac.getMetaDecoderProcessFile(decoder, jformat);
        file_samples = Flac.getTotalSamples(decoder);

		
        // Sized only after the metadata pass, because the max block size is known only from the
        // stream.
        blockBuffer = new int[Flac.getMaxBlockSize()]; // allocate the block buffer based on the max block size in the file
	}

	public int[] readFileBlock() {
		// Reset before each frame so the callbacks fill blockBuffer from index 0.
		sampleBlockCounter = 0;
		Flac.streamDecoderProcessSingle(this, decoder);
		
		// Only size entries are copied; the rest of blockBuffer may hold samples from a larger earlier
		// block.
		int size = Flac.getCurrentBlockSize(); // this is the number of sample things to add to the file
		int[] block = new int[size];
		for (int index = 0; index < size; index++) {
			block[index] = blockBuffer[index];
		}
		
		return block;
	}

	/**
	 * Called once per sample. A block longer than the max block size would overrun blockBuffer.
	 */
	public void flacWriterCallback(int sample_val, long samplePos) 
	{
		blockBuffer[sampleBlockCounter++] = sample_val;
		// Counts across all blocks and is never reset.
		samplesRead = samplesRead+1;
	}
	
	public void finishDecode()
	{
		Flac.streamDecoderDelete(decoder);
	}
	
	public long getSamplesRead()
	{
		return samplesRead;
	}

	public long getFile_samples() {
		return file_samples;
	}

}
