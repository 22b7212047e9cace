/*
 * Decodes a four-byte MPEG audio frame header into its bit fields and derives the bit rate, sample
 * rate, frame length, samples per frame and a gain value from them. A caller creates the frame
 * with its file position and loop position, then sets the header bytes and the gain buffer through
 * the setters before calling any getter. Each field getter masks its bits out on first call and
 * caches the result in a boxed field. Along the way it raises a shared check flag that
 * isFrameValid later combines with the flags set by the bit rate and sample rate lookups.
 */
package com.velraria.media.audio;

import java.util.HashMap;

/**
 * MPEG 1&2 Layer 1-3 bitstream definition:
 * 
 * AAAA AAAA AAAB BCCD EEEE FFGH IIJJ KLMM
 * 
 * Header (first 4 bytes) A (31:21): Frame sync (all bits set) B (20,19):
 * MPEG-Audio version ID C (18,17): Layer description D (16): Protection bit E
 * (15,12) Bitrate index F (11,10) Sampling rate frequency index G (9): Padding
 * bit H (8): Private bit I (7,6): Channel Mode J (5,4): Mode extension (valid
 * only if Joint stereo) K (3) : Copy Right Bit L (2): Original M (1,0): Emphisis
 */
public class Mp3Frame {
	/* 1st 4 bytes of MP3 header */
	private byte headerByte1;
	private byte headerByte2;
	private byte headerByte3;
	private byte headerByte4;

	/* The Gain */
	private byte[] gainBuffer = new byte[11];

	/* Position of the frame in the file */
	private long framePosistion = 0;

	/* Bit fields */
	private Byte mpegAudioVerID; /* (B) Version */
	/**
	 * Like the other boxed fields here, null means not yet decoded; the matching getter fills it
	 * from the header bytes on its first call and never reads them again.
	 */
	private Byte layerDesc; /* (C) Layer */

	private Boolean protection; /* (D) */

	private Byte bitRateIndex; /* (EEEE) BitRate Index */

	private Byte sampleFrequency; /* (FF) */
	private Boolean framePaddingBit; /* (G) */
	private Boolean privateBit; /* (H) */
	private Byte channelMode; /* (II) */
	private Byte modeExtension; /* (JJ) */
	private Boolean copyRightBit; /* (K) */
	private Boolean original; /* (L) */
	private Byte emphasis; /* (MM) */
	
	/* Valid or Invalid Frame */
	private boolean checkmpegAudioVerID = false;
	private boolean checkLayerDesc = false;
	private int loopPos = 0;
	/**
	 * These check flags start false and are only ever set to true, by the getter or lookup that
	 * computes their value; nothing resets them, so one successful lookup keeps its flag true for
	 * the life of the object.
	 */
	private boolean checkBitRateIndex = false;
	private boolean checkBitRate = false;
	private boolean checkSampleFrequency = false;
	private boolean checkSampleFrequencyRate = false;
	private boolean checkChannelMode = false;
	private boolean checkmodeExtention = false;
	private boolean checkEmphisis = false;

	/* Bitrate lookup table (kb/s) */
	private static HashMap<Integer, HashMap<Integer, Integer>> bitRateTable = new HashMap<>();

	static {
		// Outer key is the bitrate index 1 to 14 and the inner key is a column 1 to 5 chosen in
		// getBitRate from version and layer; values are kb/s, and indexes 0 and 15 have no row, so
		// they yield a rate of 0.
		HashMap<Integer, Integer> row = new HashMap<>();
		row.put(1, 32);
		row.put(2, 32);
		row.put(3, 32);
		row.put(4, 32);
		row.put(5, 8);

		bitRateTable.put(1, row);

		row = new HashMap<>();
		row.put(1, 64);
		row.put(2, 48);
		row.put(3, 40);
		row.put(4, 48);
		row.put(5, 16);

		bitRateTable.put(2, row);

		row = new HashMap<>();
		row.put(1, 96);
		row.put(2, 56);
		row.put(3, 48);
		row.put(4, 56);
		row.put(5, 24);

		bitRateTable.put(3, row);

		row = new HashMap<>();
		row.put(1, 128);
		row.put(2, 64);
		row.put(3, 56);
		row.put(4, 64);
		row.put(5, 32);

		bitRateTable.put(4, row);

		row = new HashMap<>();
		row.put(1, 160);
		row.put(2, 80);
		row.put(3, 64);
		row.put(4, 80);
		row.put(5, 40);

		bitRateTable.put(5, row);

		row = new HashMap<>();
		row.put(1, 192);
		row.put(2, 96);
		row.put(3, 80);
		row.put(4, 96);
		row.put(5, 48);

		bitRateTable.put(6, row);

		row = new HashMap<>();
		row.put(1, 224);
		row.put(2, 112);
		row.put(3, 96);
		row.put(4, 112);
		row.put(5, 56);

		bitRateTable.put(7, row);

		row = new HashMap<>();
		row.put(1, 256);
		row.put(2, 128);
		row.put(3, 112);
		row.put(4, 128);
		row.put(5, 64);

		bitRateTable.put(8, row);

		row = new HashMap<>();
		row.put(1, 288);
		row.put(2, 160);
		row.put(3, 128);
		row.put(4, 144);
		row.put(5, 80);

		bitRateTable.put(9, row);

		row = new HashMap<>();
		row.put(1, 320);
		row.put(2, 192);
		row.put(3, 160);
		row.put(4, 160);
		row.put(5, 96);

		bitRateTable.put(10, row);

		row = new HashMap<>();
		row.put(1, 352);
		row.put(2, 224);
		row.put(3, 192);
		row.put(4, 176);
		row.put(5, 112);

		bitRateTable.put(11, row);

		row = new HashMap<>();
		row.put(1, 384);
		row.put(2, 256);
		row.put(3, 224);
		row.put(4, 192);
		row.put(5, 128);

		bitRateTable.put(12, row);

		row = new HashMap<>();
		row.put(1, 416);
		row.put(2, 320);
		row.put(3, 256);
		row.put(4, 224);
		row.put(5, 144);

		bitRateTable.put(13, row);

		row = new HashMap<>();
		row.put(1, 448);
		row.put(2, 384);
		row.put(3, 320);
		row.put(4, 256);
		row.put(5, 160);

		bitRateTable.put(14, row);
	}

	/* Sample Rate lookup table */
	private static HashMap<Integer, HashMap<Integer, Integer>> sampleRateMap = new HashMap<>();

	static {
		// Outer key is the frequency index 0 to 2 and the inner key 1 to 3 is picked in
		// getSampleRate from the version ID; index 3 has no row and gives a rate of 0.
		HashMap<Integer, Integer> row = new HashMap<>();
		row.put(1, 44100);
		row.put(2, 22050);
		row.put(3, 11025);

		sampleRateMap.put(0, row);

		row = new HashMap<>();
		row.put(1, 48000);
		row.put(2, 24000);
		row.put(3, 12000);

		sampleRateMap.put(1, row);

		row = new HashMap<>();
		row.put(1, 32000);
		row.put(2, 16000);
		row.put(3, 8000);

		sampleRateMap.put(2, row);
	}

	/**
	 * Header bytes stay zero until their setters run, so the setters must be called before the
	 * first getter, or zero bits get cached.
	 */
	public Mp3Frame(long posistion, int loopPosisition) {
		this.framePosistion = posistion;
		this.loopPos = loopPosisition;
	}

	/**
	 * Example: headerByte2 = (byte)0xFB gives 0xFB & 0x18 = 0x18, shifted right by 3 is 3, which
	 * the lookups below treat as MPEG-1; 2 and 0 go to the MPEG-2 columns.
	 */
	public byte getMpegAudioVerID() {
		if (this.mpegAudioVerID == null) {
			/* Mask out B bits */
			this.mpegAudioVerID = (byte) ((headerByte2 & 0x18) >> 3);
			byte vid = this.mpegAudioVerID;
			if (vid == 0 || vid == 1 || vid == 2 || vid == 3) {
				this.checkmpegAudioVerID = true;
			}
		}
		return this.mpegAudioVerID;
	}

	/**
	 * With the same 0xFB byte, 0xFB & 0x06 = 0x02 and a shift of 1 gives 1, which this class
	 * handles as Layer III; 2 is Layer II and 3 is Layer I.
	 */
	public byte getLayerDesc() {
		if (this.layerDesc == null) {
			/* Mask out C bits */
			this.layerDesc = (byte) ((headerByte2 & 0x06) >> 1);
			byte ld = this.layerDesc;
			if (ld == 0 || ld == 1 || ld == 2 || ld == 3) {
				this.checkLayerDesc = true;
			}
		}
		return this.layerDesc;
	}

	public boolean getProtection() {
		if (protection == null) {
			/* Mask out D bit */
			this.protection = (headerByte2 & 0x01) == 1;
		}

		return protection;
	}

	/**
	 * The 0xF0 mask drops the sign-extended high bits of the promoted byte, so the result is
	 * always 0 to 15; for example, (byte)0x90 gives 9.
	 */
	public byte getBitRateIndex() {
		if (bitRateIndex == null) {
			/* Mask out EEEE bits */
			this.bitRateIndex = (byte) ((headerByte3 & 0xF0) >> 4);
			byte br = this.bitRateIndex;
			if (br >= 0 & br <= 15) {
				this.checkBitRateIndex = true;
			}
		}

		return bitRateIndex;
	}

	public byte getSampleFrequencyIdx() {

		if (this.sampleFrequency == null) {

			/* Mask out FF bits */
			this.sampleFrequency = (byte) ((headerByte3 & 0x0C) >> 2);
			byte sf = this.sampleFrequency;
			if (sf == 0 || sf == 1 || sf == 2 || sf == 3) {
				this.checkSampleFrequency = true;
			}
		}

		return sampleFrequency;
	}

	/**
	 * getFrameLength adds this as one extra byte for Layers II and III, or as one extra four-byte
	 * slot for Layer I.
	 */
	public boolean getFramePaddingBit() {
		if (framePaddingBit == null) {
			/* Mask out G bit */
			this.framePaddingBit = (headerByte3 & 0x02) >> 1 == 1;
		}

		return framePaddingBit;
	}

	public boolean getPrivateBit() {
		if (privateBit == null) {
			/* Mask out H bit */
			this.privateBit = (headerByte3 & 0x01) == 1;
		}

		return privateBit;
	}

	public byte getChannelMode() {
		if (channelMode == null) {
			/* Mask out II bits */
			this.channelMode = (byte) ((headerByte4 & 0xC0) >> 6);
			byte cm = this.channelMode;
			if (cm == 0 || cm == 1 || cm == 2 || cm == 3) {
				this.checkChannelMode = true;
			}
		}

		return channelMode;
	}

	public byte getModeExtention() {
		if (modeExtension == null) {
			
			/* Mask out JJ bits */
			this.modeExtension = (byte) ((headerByte4 & 0x30) >> 4);
			byte me = this.modeExtension;
			if (me == 0 || me == 1 || me == 2 || me == 3) {
				this.checkmodeExtention = true;
			}
		}

		return modeExtension;
	}

	public boolean getCopyRightBit() {
		if (copyRightBit == null) {
			/* Mask out K bit */
			this.copyRightBit = (headerByte4 & 0x08) >> 3 == 1;
		}

		return copyRightBit;
	}

	public boolean getOriginal() {
		if (original == null) {
			/* Mask out L bit */

			this.original = (headerByte4 & 0x04) >> 2 == 1;
		}

		return original;
	}

	public byte getEmphasis() {
		if (emphasis == null) {
			/* Mask out MM bits */

			this.emphasis = (byte) (headerByte4 & 0x03);
			byte ep = this.emphasis;
			if (ep == 0 || ep == 1 || ep == 2 || ep == 3) {
				this.checkEmphisis = true;
			}
		}

		return emphasis;
	}

	/**
	 * Channel mode 3 is single channel, which takes the first branch; the gain is an 8-bit value
	 * that straddles two buffer bytes.
	 */
	public int getGain() {
		try {
			int gain = 0;
			if (getChannelMode() == 0x03) {
				if (getMpegAudioVerID() == 0x03) {
					// Example: gainBuffer[6] = 0x01 and gainBuffer[7] = 0x20 give 0x80 | 0x10 =
					// 144.
					gain = (gainBuffer[6] & 0x01) << 7
							| (gainBuffer[7] & 0xFE) >> 1;
				} else {
					gain = (gainBuffer[5] & 0x03) << 6
							| (gainBuffer[6] & 0xFC) >> 2;

				}
			} else {
				// Frames that are not single channel and not version 3 leave gain at 0.
				if (getMpegAudioVerID() == 0x03) {
					// These indexes need the 11 bytes that the scanner keeps after the header.
					gain = (gainBuffer[9] & 0x7F) << 1
							| (gainBuffer[10] & 0x80) >> 7;
				}
			}
			return gain;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * The individual getters run first so their check flags are set before the test. The result is
	 * true only when both lookups return a positive rate: a bitrate index of 1 to 14 with a
	 * version and layer that getBitRate maps, and a frequency index of 0 to 2 with version 0, 2 or
	 * 3.
	 */
	public boolean isFrameValid(){
		this.getMpegAudioVerID();
		this.getLayerDesc();
		this.getBitRateIndex();
		this.getSampleFrequencyIdx();
		this.getChannelMode();
		this.getModeExtention();
		this.getEmphasis();
		this.getSampleRate(this.getSampleFrequencyIdx(),this.getMpegAudioVerID());
		 this.getBitRate(this.getBitRateIndex(),this.getMpegAudioVerID(), this.getLayerDesc());
		 // The non-short-circuit & evaluates every flag, though the outcome matches &&.
		 if(this.checkmpegAudioVerID &
					this.checkLayerDesc &
					this.checkBitRateIndex &
					this.checkSampleFrequency &
					this.checkChannelMode &
					this.checkmodeExtention &
					this.checkEmphisis &
					this.checkSampleFrequencyRate &
					this.checkBitRate){

			 return true;
		 }
		return false;
	}

	/**
	 * Returns 0 when either rate is 0, which covers reserved indexes and version 1, and also when
	 * the layer is 0.
	 */
	public int getFrameLength() {
		byte layerdesc = this.getLayerDesc();
		int bitrate = this.getBitRate(this.getBitRateIndex(), this.getMpegAudioVerID(), layerdesc);
		int padding = this.getFramePaddingBit() ? 1 : 0;
		int sampleRate = this.getSampleRate(this.getSampleFrequencyIdx(),this.getMpegAudioVerID());
		int frameLength = 0;
		/* Frame length in bytes: coefficient * bitrate / sample rate, plus padding */
		if (sampleRate != 0 & bitrate != 0) {
			if (this.getMpegAudioVerID() == 0x03) {
				if(layerdesc == 0x01 || layerdesc == 0x02){
					// Example: 128000 bps at 44100 Hz gives 18432000 / 44100 = 417 by integer
					// division, or 418 with padding.
					frameLength = (144 * bitrate / sampleRate ) + padding;
				}
				else{
					if(layerdesc == 0x03){
						// Layer I counts 4-byte slots: 12 * bitrate / sample rate, plus padding.
						frameLength = ((12 * bitrate / sampleRate) + padding) * 4;
					}
				}
			}

			if (this.getMpegAudioVerID() == 0x02 || this.getMpegAudioVerID() == 0x00) {
				if(layerdesc == 0x01){
					// MPEG-2 and 2.5 Layer III use half the coefficient; 64000 bps at 22050 Hz
					// gives 4608000 / 22050 = 208.
					frameLength = ((72 * bitrate / sampleRate )) + padding;
				}
				else{
				if(layerdesc == 0x02){
					frameLength = ((144 * bitrate / sampleRate ) ) + padding;
				}
				else{
				if(layerdesc == 0x03){
					frameLength = ((12 * bitrate / sampleRate ) + padding) * 4;
				}
				}
				}
			}

		}

		return frameLength;
	}

	/**
	 * Example: index 9, version 3, layer 1 reads column 3, which is 128, and returns 128000 bps.
	 * Side effect: any positive result sets checkBitRate.
	 */
	private int getBitRate(byte bitRateIndex, byte mpegAudioVerID, byte layerDesc) {
		if (bitRateIndex == 15) {
			return 0;
		}

		int br = 0;
		HashMap<Integer, Integer> row = bitRateTable.get((int)bitRateIndex);

		if (row != null) {
			// Version 0 (MPEG 2.5) reads the version 2 columns.
			if (mpegAudioVerID == 0x03 && layerDesc == 0x03) {
				br = row.get(1);
			}else if (mpegAudioVerID == 0x03 && layerDesc == 0x02) {
				br = row.get(2);
			}else if (mpegAudioVerID == 0x03 && layerDesc == 0x01) {
				br = row.get(3);
			}else if ((mpegAudioVerID == 0x02 || mpegAudioVerID == 0x00) && layerDesc == 0x03) {
				br = row.get(4);
			}else if (((mpegAudioVerID == 0x02 || mpegAudioVerID == 0x00) && (layerDesc == 0x02 || layerDesc == 0x01))) {
				br = row.get(5);
			}

		}
		if(br >0){
			br = br * 1000;
			this.checkBitRate = true;
		}
		return br;

	}

	/**
	 * Example: index 0 gives 44100 for version 3, 22050 for version 2 and 11025 for version 0;
	 * version 1 finds no column and stays 0. A positive result sets checkSampleFrequencyRate as a
	 * side effect.
	 */
	public int getSampleRate(byte sampleRateIdx, byte mpegAudioVerID) {
		int sampleRate = 0;
		HashMap<Integer, Integer> smpRow = sampleRateMap.get((int)sampleRateIdx);
		
		if (smpRow != null) {
			if (mpegAudioVerID == 0x03) {
				sampleRate = smpRow.get(1);
			}
			if (mpegAudioVerID == 0x02) {
				sampleRate = smpRow.get(2);
			}
			if (mpegAudioVerID == 0x00) {
				sampleRate = smpRow.get(3);
			}

		}
		if(sampleRate > 0){
			this.checkSampleFrequencyRate = true;
		}
		return sampleRate;
	}

	/**
	 * Returns 0 for version 1 or layer 0, and both callers below divide by this value.
	 */
	private int getSamplesPerFrame() {
		if (getMpegAudioVerID() == 0x03) {
			if (getLayerDesc() == 0x01||getLayerDesc() == 0x02) {
				return 1152;
			} else if (getLayerDesc() == 0x03) {
				return 384;
			}
		}
		if (getMpegAudioVerID() == 0x02||getMpegAudioVerID() == 0x00) {
			if (getLayerDesc() == 0x01) {
				return 576;
			} else if (getLayerDesc() == 0x02) {
				return 1152;
			} else if (getLayerDesc() == 0x03) {
				return 384;
			}
		}
		return 0;
	}

	/**
	 * Rounds half up: 10 s at 44100 Hz with 1152 samples gives 441000 / 1152 + 0.5 = 383.31, which
	 * truncates to 383. Because the division is in double, a zero divisor gives Infinity or NaN,
	 * which casts to Integer.MAX_VALUE or 0, instead of throwing.
	 */
	public int secondsToFrames(double seconds) {
		  return (int) ((1.0 * seconds * getSampleRate(this.getSampleFrequencyIdx(),this.getMpegAudioVerID())) / getSamplesPerFrame() + 0.5);
		}

	/**
	 * Converts using this frame's own rate and frame size, so it matches a stream only where every
	 * frame has the same values.
	 */
	public int FrameToMillisecs(final int frame) {
		// Multiplied out before the one division, so 10 frames of 1152 samples at 44100 Hz give
		// 261 ms. A sample rate of 0 throws ArithmeticException.
		return (int) (1000L * frame * getSamplesPerFrame() / getSampleRate(this.getSampleFrequencyIdx(),this.getMpegAudioVerID()));
	}

	/**
	 * Decoding fields here also fills the caches and can set check flags, just as calling the
	 * getters directly would.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Mp3 Frame Header: \n").append("Frame Posistion:")
				.append(framePosistion).append("\n").append(
						Integer.toHexString(headerByte1)).append(" ").append(
						Integer.toHexString(headerByte2)).append(" ").append(
						Integer.toHexString(headerByte3)).append(" ").append(
						Integer.toHexString(headerByte4)).append("\n").append(
						"mpegAudioVerID:").append(this.getMpegAudioVerID())
				.append("\n").append("layerDesc:").append(this.getLayerDesc())
				.append("\n").append("protection:").append(this.getProtection())
				.append("\n").append("loopPos:").append(loopPos).append("\n")
				.append("bitRateIndex:").append(this.getBitRateIndex()).append(
						"\n").append("bitRate:").append(
						this.getBitRate(this.getBitRateIndex(),
								this.getMpegAudioVerID(), this.getLayerDesc())).append("\n").append(
						"sampleFrequencyIdx:").append(
						this.getSampleFrequencyIdx()).append("\n").append(
						"sampleFrequency:").append(
						this.getSampleRate(this.getSampleFrequencyIdx(),this.getMpegAudioVerID())).append("\n").append(
						"framePaddingBit:").append(this.getFramePaddingBit())
				.append("\n").append("privateBit:").append(this.getPrivateBit())
				.append("\n").append("channelMode:").append(
						this.getChannelMode()).append("\n").append(
						"modeExtension:").append(this.getModeExtention())
				.append("\n").append("copyRightBit:").append(
						this.getCopyRightBit()).append("\n").append("original:")
				.append(this.getOriginal()).append("\n").append("emphasis:")
				.append(this.getEmphasis()).append("\n").append(
						"Frame Length:").append(this.getFrameLength()).append("\n");
		return buffer.toString();
	}

	public byte getHeaderByte1() {
		return headerByte1;
	}

	public void setHeaderByte1(byte headerByte1) {
		this.headerByte1 = headerByte1;
	}

	public byte getHeaderByte2() {
		return headerByte2;
	}

	/**
	 * Changing a header byte after a getter has decoded its fields does not refresh the cached
	 * values.
	 */
	public void setHeaderByte2(byte headerByte2) {
		this.headerByte2 = headerByte2;
	}

	public byte getHeaderByte3() {
		return headerByte3;
	}

	public void setHeaderByte3(byte headerByte3) {
		this.headerByte3 = headerByte3;
	}

	public byte getHeaderByte4() {
		return headerByte4;
	}

	public void setHeaderByte4(byte headerByte4) {
		this.headerByte4 = headerByte4;
	}

	public long getFramePosistion() {
		return framePosistion;
	}

	/**
	 * The int argument is widened into the long field, so positions beyond the int range can only
	 * be given through the constructor.
	 */
	public void setFramePosistion(int framePosistion) {
		this.framePosistion = framePosistion;
	}
	
	public byte[] getGainBuffer() {
		return gainBuffer;
	}

	/**
	 * Keeps the given array itself rather than a copy, so later writes by the caller change what
	 * getGain reads. The non-mono MPEG-1 path needs at least 11 bytes.
	 */
	public void setGainBuffer(byte[] gainBuffer) {
		this.gainBuffer = gainBuffer;
	}
}
