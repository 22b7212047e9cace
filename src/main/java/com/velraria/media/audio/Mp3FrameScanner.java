/*
 * Scans an MPEG audio file for frame headers and collects one Mp3Frame per valid header, with its
 * file offset and the 11 bytes after its header. tailScan estimates a start offset from the
 * average length of frames near the end of the file, so only the last frames are scanned.
 * getSoundWaveData turns those frames into smoothed, scaled integers, and writePartMp3File copies
 * a run of scanned frames into a new file. setInputMp3File must be called before any scan, and
 * scan records the offset of the last frame it accepts.
 */
package com.velraria.media.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * MPEG 1 Layer 3 Frame Scanner
 */
public class Mp3FrameScanner {

	private String inputMp3File = null;

	/**
	 * File offset of the last frame accepted by scan; each accepted frame overwrites it.
	 */
	private long lastReadFramePosition = 0;

	/**
	 * Returns smoothed per-frame gain values, offset and scaled according to
	 * the sampling rate.
	 */
	public int[] getSoundWaveData(int totalFrames, long min, int samplingRate) {

		ArrayList<Mp3Frame> frameData = null;
		// Passing -1 for totalFrames scans the whole file; any other value scans only about that
		// many frames from the end, starting no earlier than min.
		if (totalFrames == -1) {
			frameData = this.scan();
		} else {
			frameData = this.tailScan(totalFrames, min);
		}

		double gains[] = new double[frameData.size()];

		if (frameData.size() == 1) {
			gains[0] = frameData.get(0).getGain();
		} else if (frameData.size() == 2) {
			gains[0] = frameData.get(0).getGain();
			gains[1] = frameData.get(1).getGain();
		} else if (frameData.size() > 2) {
			// The two end entries average two gains, and middle entries take a five-point mean, so
			// three frames with gains 10, 20 and 30 give 15 at both ends.
			gains[0] += frameData.get(0).getGain() / 2.0;
			gains[0] += frameData.get(1).getGain() / 2.0;

			for (int k = 2; k < frameData.size() - 2; k++) {
				gains[k] += frameData.get(k - 2).getGain() / 5.0;
				gains[k] += frameData.get(k - 1).getGain() / 5.0;
				gains[k] += frameData.get(k).getGain() / 5.0;
				gains[k] += frameData.get(k + 1).getGain() / 5.0;
				gains[k] += frameData.get(k + 2).getGain() / 5.0;
			}

			gains[frameData.size() - 1] += frameData.get(frameData.size() - 2)
					.getGain() / 2.0;
			gains[frameData.size() - 1] += frameData.get(frameData.size() - 1)
					.getGain() / 2.0;
		}

		// Starting max at 1.0 keeps modifier at 1.0 unless some gain exceeds 255, and then the
		// largest gain is scaled to exactly 255.
		double max = 1.0;
		for (int k = 0; k < frameData.size(); k++) {
			if (gains[k] > max) {
				max = gains[k];
			}
		}

		double modifier = 1.0;
		if (max > 255.0) {
			modifier = 255.0 / max;
		}

		// Histogram

		int histogram[] = new int[256];
		double total = 0;
		for (int k = 0; k < frameData.size(); k++) {
			// Each scaled gain is clamped into 0 to 255 so it can index the 256 histogram bins.
			int item = (int) (gains[k] * modifier);

			if (item < 0)
				item = 0;
			if (item > 255)
				item = 255;

			if (item > total) {
				total = item;
			}

			histogram[item]++;

		}

		// Normalise Sampling Rate

		double thresh = 100.0;
		// Gains at or below floor map to 0 and a gain of thresh maps to 255; higher gains give values
		// above 255, as nothing clamps them.
		int floor = 25;

		// At 44100 Hz the mapping uses a floor of 80 and a threshold of 200 in place of 25 and
		// 100.
		if (samplingRate == 44100) {
			thresh = 200.0;
			floor = 80;
		}

		int[] data = new int[frameData.size()];

		double range = (thresh - floor);

		double r = 255.0 / range;

		for (int k = 0; k < frameData.size(); k++) {
			double gain = gains[k];

			double val = gain - floor;

			if (val < 0)
				val = 0;

			// At 44100 Hz a gain of 140 gives (140 - 80) * 255 / 120 = 127.5, which the cast
			// truncates to 127.
			val = (val) * r;

			data[k] = (int) val;

		}

		return data;
	}

	public int[] getSoundWaveData(int totalFrames, int samplingRate) {

		return this.getSoundWaveData(totalFrames, 0, samplingRate);

	}

	public ArrayList<Mp3Frame> tailScan(long frames) {
		return tailScan(frames, 0);
	}

	/**
	 * Any exception while estimating leaves pos at 0, so scanning falls back to min or the start
	 * of the file.
	 */
	public ArrayList<Mp3Frame> tailScan(long frames, long min) {

		long pos = 0;

		try {

			int avgFrameLength = getSampleFrameLength();

			File mp3File = new File(getInputMp3File());

			// For a 1,000,000-byte file, an average frame of 418 bytes and 100 frames, the scan
			// starts at 958,200; a negative result is always below min, because min is never
			// negative here.
			pos = mp3File.length() - (avgFrameLength * frames);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (min > pos)
			return scan(min);

		return scan(pos);
	}

	/**
	 * Returns the integer mean length of the frames found in the last 1000 bytes, for example (417
	 * + 418 + 418) / 3 = 417, or 0 when no frame is found.
	 */
	private int getSampleFrameLength() {

		ArrayList<Mp3Frame> frameData = null;

		File mp3File = new File(getInputMp3File());

		if (mp3File.length() > 1000)
			frameData = scan(mp3File.length() - 1000);
		else
			frameData = scan(0);

		int total = 0;

		for (Mp3Frame frame : frameData)
			total += frame.getFrameLength();

		if (frameData.size() > 0)
			return total / frameData.size();

		return 0;
	}

	public ArrayList<Mp3Frame> scan() {
		return scan(0);
	}

	public ArrayList<Mp3Frame> scan(long startPos) {

		ArrayList<Mp3Frame> frameData = new ArrayList<Mp3Frame>();

		try {

			byte[] buffer = new byte[4];

			int read = 0;

			// State 0 looks for a 0xff byte, state 1 checks the byte after it, and state 3
			// collects the third and fourth header bytes, while count tracks how many header bytes
			// are held.
			int state = 0;
			int count = 0;

			Mp3Frame mp3Frame = null;

			File file = new File(this.getInputMp3File());

			FileInputStream fis = new FileInputStream(file);
			BufferedInputStreamMp3 bis = new BufferedInputStreamMp3(fis);

			long position = 0;

			long lastFrame = 0;

			if (startPos > 0) {
				position = bis.skip(startPos);
			}

			while ((read = bis.read(buffer, 0, 4)) != -1) {

				position += read;

				int startIndex = 0;

				for (int k = 0; k < read; k++) {
					byte b = buffer[k];

					if (state == 1) {
						// header byte 2, check next 3 bits are set
						if ((byte) (b & (byte) 0xe0) == (byte) 0xe0) {
							mp3Frame.setHeaderByte2(b);
							count++;
							state = 3;

							continue;
						} else {
							// reset
							mp3Frame = null;
							state = 0;
							count = 0;
						}
					}

					if (state == 0 && b == (byte) 0xff) {
						// After a full 4-byte read, position is the offset just past the chunk, so
						// byte k lies at position - (4 - k).
						mp3Frame = new Mp3Frame(position - (4 - k), k);
						mp3Frame.setHeaderByte1(b);

						count++;
						state = 1;
						startIndex = k;

						continue;
					}

					if (state == 3) {
						if (count == 2) {
							mp3Frame.setHeaderByte3(b);
							count++;
						} else if (count == 3) {
							mp3Frame.setHeaderByte4(b);

							if (mp3Frame.isFrameValid()) {

								byte[] gainBytes = new byte[11];

								// The 11 bytes after the header are kept as the frame's gain data:
								// first those left in this chunk, then the rest from the stream.
								int held = read - k - 1;
								System.arraycopy(buffer, k + 1, gainBytes, 0, held);
								int gainRead = bis.read(gainBytes, held, 11 - held);

								position += gainRead;

								mp3Frame.setGainBuffer(gainBytes);

								// Header at offset 100 in one chunk: reading 11 gain bytes leaves
								// position at 115, so a 418-byte frame gives delta 403 and
								// position lands on 518.
								long delta = mp3Frame.getFrameLength()
										- (position - mp3Frame
												.getFramePosistion());

								position += delta;

								if (position < lastFrame) {
									System.out.println("WTF!!!");

								}

								// skip() stops at the end of the buffered bytes, so it is repeated
								// until the whole frame is passed.
								for (long left = delta, skipped; left > 0 && (skipped = bis.skip(left)) > 0; left -= skipped) {
								}

								frameData.add(mp3Frame);

								lastReadFramePosition = mp3Frame
										.getFramePosistion();

								lastFrame = position;

								// The rest of this chunk belongs to the frame just found.
								k = read;

							} else {
								// On an invalid header, the loop's k++ resumes the search at the
								// byte after startIndex in the current chunk.
								k = startIndex;
								mp3Frame = null;
							}

							count = 0;
							state = 0;
						}
					}
				}
			}

			bis.close();

			fis.close();

		} catch (Exception e) {
			// Read errors are printed and the frames found so far are still returned.
			e.printStackTrace();
		}

		return frameData;
	}

	public void writePartMp3File(String outputFile, String inputFile,
			ArrayList<Mp3Frame> frameData, int startFrame, int noFrames) {
		writePartMp3File(new File(outputFile), new File(inputFile), frameData,
				startFrame, noFrames);
	}

	/**
	 * frameData must come from a scan of inputFile, and startFrame plus noFrames must not exceed
	 * its size; an out-of-range index is caught and printed.
	 */
	private void writePartMp3File(File outputFile, File inputFile,
			ArrayList<Mp3Frame> frameData, int startFrame, int noFrames) {

		try {

			FileInputStream fis = new FileInputStream(inputFile);
			BufferedInputStreamMp3 bis = new BufferedInputStreamMp3(fis);

			FileOutputStream fos = new FileOutputStream(outputFile);

			// The buffer is sized to the longest frame in the run, so each frame fits in a single
			// read.
			int maxBufferSize = 0;

			/**
			 * derive buffer size
			 */
			for (int i = 0; i < noFrames; i++) {
				Mp3Frame mp3Frame = frameData.get(startFrame + i);

				int length = mp3Frame.getFrameLength();

				if (length > maxBufferSize)
					maxBufferSize = length;
			}

			long prevPos = 0;
			int read = 0;

			byte[] buffer = new byte[maxBufferSize];

			for (int i = 0; i < noFrames; i++) {
				Mp3Frame mp3Frame = frameData.get(startFrame + i);

				// For the first frame prevPos is 0, so the skip reaches the frame's absolute
				// offset; later skips cover only the gap after the previous frame.
				long delta = mp3Frame.getFramePosistion() - prevPos;

				bis.skip(delta);

				if (i == 0)
					prevPos = mp3Frame.getFramePosistion();

				read = bis.read(buffer, 0, mp3Frame.getFrameLength());

				prevPos += read;

				fos.write(buffer, 0, mp3Frame.getFrameLength());
			}

			// -- Tidy up!

			bis.close();

			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public long getLastReadFramePosition() {
		return lastReadFramePosition;
	}

	public void setLastReadFramePosition(long lastReadFramePosition) {
		this.lastReadFramePosition = lastReadFramePosition;
	}

	public String getInputMp3File() {
		return inputMp3File;
	}

	public void setInputMp3File(String inputMp3File) {
		this.inputMp3File = inputMp3File;
	}

}
