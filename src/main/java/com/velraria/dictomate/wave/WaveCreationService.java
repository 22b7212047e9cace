/*
 * Builds a waveform picture for an MP3, Ogg or FLAC recording in a background service. Each start
 * request names a file and a size, and startProcessingThread launches one low-priority WaveThread
 * per file path, which stays in the threads map until its finished callback removes it. The thread
 * decodes the audio, reduces each run of samples to one dB level, scales the levels to 0..250,
 * draws them with WaveGenerator and saves a padded PNG beside the recording. Progress goes out as
 * "ProcessingWave" broadcasts and completion as "waveGenerated". A watchdog on the service's
 * handler polls the map once a second and stops the service when it is empty.
 */
package com.velraria.dictomate.wave;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.velraria.dictomate.util.IAsyncResponse;
import com.velraria.dictomate.util.WaveGenerator;
import com.velraria.jni.Flac;
import com.velraria.jni.Mpg123;
import com.velraria.jni.Vorbis;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WaveCreationService extends Service {
	private int waveWidth = 0;
	private int waveHeight = 0;
	/**
	 * Running wave threads keyed by recording path; a present key blocks a second thread for the
	 * same file, and an empty map lets the watchdog stop the service.
	 */
	private Map<String, Thread> threads = new HashMap<String, Thread>();

	private Handler mHandler = new Handler();
	/**
	 * Reschedules itself one second ahead while any thread is registered; the first check runs 100
	 * ms after each start request.
	 */
	private Runnable checkThreads = new Runnable() {

		public void run() {
			if (!threads.isEmpty()) {
				mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
			} else {
				mHandler.removeCallbacks(this);
				stopSelf();// If all threads terminated no point in keeping
							// service alive
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart after the process died brings no intent and no file to draw.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		final Bundle bundle = intent.getExtras();
		final int width = bundle.getInt("waveWidth");
		final int height = bundle.getInt("waveHeight");

		startProcessingThread(width, height, bundle.getString("mp3FilePath"));

		// Dropping a pending check before posting keeps a single watchdog chain when several start
		// requests arrive close together.
		mHandler.removeCallbacks(checkThreads);

		// Start thread watchdog after 100ms
		mHandler.postDelayed(checkThreads, 100);

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Synchronized so two requests for one path cannot both pass the containsKey check and start
	 * two threads for the same file.
	 */
	public synchronized void startProcessingThread(final int width,
			final int height, final String recordingFilePath) {
		if (!threads.containsKey(recordingFilePath)) {
			final WaveThread waveThread = new WaveThread(width, height,
					recordingFilePath);
			threads.put(recordingFilePath, waveThread);
			waveThread.setPriority(Thread.MIN_PRIORITY);
			waveThread.start();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public IBinder onBind(Intent arg0) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	private class WaveThread extends Thread {
		int waveWidth = 1;
		int waveHeight = 1;

		ArrayList<Double> waveDataList = new ArrayList<Double>();

		/**
		 * smpCount is how many samples make one wave point, countSamplesinBlock counts samples in
		 * the current block and sampleCount those in finished blocks for progress; min and max
		 * track the extreme dB levels over all points for the final scaling.
		 */
		int smpCount = 0;
		int countSamplesinBlock = 0;
		long sampleCount = 0;
		double min = 100, max = 0, volume = 0;
		String recordingFile = null;

		long file_samples = 1;

		int minSamp = 999999;
		int maxsmp = 0;

		public WaveThread(final int width, final int height,
				final String recordingFilePath) {
			waveWidth = width;
			waveHeight = height;
			recordingFile = recordingFilePath;
		}

		private void sendWaveFinished() {

			// Data you need to pass to activity
			final Intent intent = new Intent("waveGenerated");
			final Bundle bundle = new Bundle();
			bundle.putString("recordingFilePath", recordingFile);
			intent.putExtras(bundle);
			sendBroadcast(intent);
		}

		@Override
		public void run() {

			String audioEncoding = "MP3";
			if (recordingFile.endsWith("mp3")) {
				audioEncoding = "MP3";
			} else if (recordingFile.endsWith("ogg")) {
				audioEncoding = "OGG";
			} else if (recordingFile.endsWith("flac")) {
				audioEncoding = "FLAC";
			}
			final long before = System.currentTimeMillis();

			long mh = 0;

			int channels = 0;
			int encoding = 0;
			long rate = 0;
			// Filled by the decoder with the stream format, read back below as the channel count
			// at byte 0, the encoding at byte 4 and the sample rate as a long at byte 8.
			final ByteBuffer constantsBF = ByteBuffer.allocateDirect(16);

			constantsBF.order(null);
			long buffersize = 4096;

			long decoder = 0;

			file_samples = 1;

			if ("MP3".equals(audioEncoding)) {
				mh = Mpg123.mpg123Init();
				buffersize = Mpg123.mpg123Outblock(mh);

				Mpg123.mpg123Open(recordingFile, mh);
				Mpg123.getformat(mh, constantsBF);
				file_samples = Mpg123.mpg123Length(mh);

			} else if ("OGG".equals(audioEncoding)) {
				final String filename = recordingFile.replace("//", "/");
				Vorbis.openOggFileForReading(filename);
				Vorbis.getformat(constantsBF);
				file_samples = Vorbis.getVorbisLength();

			} else if ("FLAC".equals(audioEncoding)) {
				decoder = Flac.streamDecoderNew();
				Flac.streamDecoderInitFile(this, decoder,
						recordingFile.replace("//", "/"));
				Flac.getMetaDecoderProcessFile(decoder, constantsBF);
				file_samples = Flac.getTotalSamples(decoder);

				minSamp = 999999;
				maxsmp = 0;
				countSamplesinBlock = 0;
			}
			sampleCount = 0;

			// Integer division gives whole samples per pixel: 441000 samples over 441 pixels give
			// 1000, and 1000 samples over 441 pixels give 2.
			double samplesPerPoint = file_samples / waveWidth;

			final int rawChannels = constantsBF.getInt(0);
			encoding = constantsBF.getInt(4);
			rate = constantsBF.getLong(8);

			// channels is used as the byte stride of one 16-bit frame, 4 for stereo and 2
			// otherwise; only the first two bytes of each frame are read, so stereo input is
			// measured from its first channel.
			if (rawChannels == 2) {
				channels = 4;
			} else {
				channels = 2;
			}

			smpCount = (int) samplesPerPoint;

			if ("MP3".equals(audioEncoding) || "OGG".equals(audioEncoding)) {
				final int buffersizeFinal = (int) buffersize;
				final ByteBuffer tmpBuffer = ByteBuffer
						.allocateDirect(buffersizeFinal);

				try {
					waveDataList.clear();
					int done = 0;
					int err = 0;
					int getbytes = 0;
					byte[] buffer = new byte[buffersizeFinal];
					countSamplesinBlock = 0;

					int i = 0;
					done = 1;
					while (done != 0) {
						if ("MP3".equals(audioEncoding)) {
							// A nonzero result ends the stream; otherwise the direct buffer is
							// copied into buffer, which is sized to the decoder's output block.
							err = Mpg123.mpg123Read(buffersize, tmpBuffer, mh);
							if (err != 0) {
								done = 0;
								getbytes = 0;
							} else {
								tmpBuffer.get(buffer);
								getbytes = 1;
							}
						} else {
							// Ogg reads return a byte count, 0 at the end; buffersize takes that
							// count so the scan below covers only the bytes just read.
							getbytes = Vorbis.readPcm(4096, tmpBuffer);
							if (getbytes != 0) {
								buffer = new byte[getbytes];
								tmpBuffer.get(buffer, 0, getbytes);
								buffersize = getbytes;
							} else {
								done = 0;
							}
						}

						minSamp = 999999;
						maxsmp = 0;
						volume = 0;
						// Nothing new arrived at the end of the stream, so the old buffer is not
						// scanned again.
						for (i = 0; done != 0 && i < buffersize / channels; i++) {

							countSamplesinBlock++;

							final byte b1 = buffer[i * channels];
							final byte b2 = buffer[i * channels + 1];
							final short sample = getShort(b1, b2);

							// The first smpCount - 1 samples of a block update its smallest and
							// largest absolute value, and the next one closes the block without
							// being measured; with smpCount 1000, samples 1 to 999 are measured
							// and sample 1000 emits the point.
							if (countSamplesinBlock < smpCount) {
								int absval = Math.abs(sample);
								if (absval > maxsmp) {
									maxsmp = absval;
								}
								if (absval < minSamp) {
									minSamp = absval;
								}
							} else {

								sampleCount += countSamplesinBlock;
								countSamplesinBlock = 0;
								// This is the level in dB of the spread between the largest and
								// smallest absolute sample in the block. A block that saw no
								// sample keeps maxsmp 0 and the minSamp sentinel. The difference
								// is then negative, log10 gives NaN and the point is dropped; a
								// block of equal levels gives negative infinity, dropped too.
								volume = 10 * Math.log10((maxsmp - minSamp));
								if ((volume < min) && !Double.isInfinite(volume)) {
									min = volume;
								}

								if (volume > max) {
									max = volume;
								}

								if (!Double.isNaN(volume) && !Double.isInfinite(volume)) {
									waveDataList.add(volume);
								}
								maxsmp = 0;
								minSamp = 99999;

								// Data you need to pass to activity
								final Intent intent = new Intent(
										"ProcessingWave");
								// Progress is in percent: TotalSample is file_samples * 100 /
								// file_samples, about 100, and CurrentSample is sampleCount * 100
								// / file_samples, so 250000 of 1000000 samples gives 25.
								final double percComplete = 100.0 / file_samples;
								intent.putExtra("TotalSample",
										(long) (file_samples * percComplete));
								intent.putExtra("CurrentSample",
										(long) (sampleCount * percComplete));
								sendBroadcast(intent);
							}
						}
						tmpBuffer.clear();
					}
					if ("MP3".equals(audioEncoding)) {
						Mpg123.mpg123free(mh);
					} else {
						Vorbis.vorbisfree();
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			} else if ("FLAC".equals(audioEncoding)) {
				// FLAC samples are not scanned in this method; flacWriterCallback holds the same
				// block reduction for one sample value at a time, using the state set up above.
				Flac.streamDecoderProcessFile(this, decoder);
			}
			final ArrayList<Integer> waveData = new ArrayList<Integer>();
			for (final Double value : waveDataList) {
				// Levels map onto 0..250, with max raised to at least 40: with min 10 and max 60,
				// a level of 35 becomes (35 - 10) * 250 / 50 = 125, and a quiet recording whose
				// max is below 40 draws lower than full height.
				if (max < 40) {
					max = 40;
				}
				final double range = max - min;
				final double invert = 250 / range;
				final double newValue = (value - min) * invert;
				waveData.add((int) newValue);
			}

			final Bitmap bm = Bitmap.createBitmap(waveWidth, waveHeight,
					Bitmap.Config.ARGB_8888);

			new WaveGenerator().generateCompleteWave(waveData, waveWidth,
					waveHeight, new IAsyncResponse() {
						@Override
						public void processFinish(final Bitmap bitmap) {

							// The padded bitmap is saved under the recording path with its .mp3,
							// .ogg or .flac ending swapped, so /rec/a.ogg becomes /rec/a.wave.png;
							// any other ending writes no file but still broadcasts and
							// unregisters.
							final Bitmap bmWithPadding = WaveGenerator
									.addPadding(bitmap, 50);
							if (recordingFile.endsWith(".mp3")) {
								final String waveFile = recordingFile.replaceAll(
										"\\.mp3$", ".wave.png");
								WaveManager.writeWaveBitmapToDisk(
										bmWithPadding, waveFile);
							} else if (recordingFile.endsWith(".ogg")) {
								final String waveFile = recordingFile.replaceAll(
										"\\.ogg$", ".wave.png");
								WaveManager.writeWaveBitmapToDisk(
										bmWithPadding, waveFile);
							} else if (recordingFile.endsWith(".flac")) {
								final String waveFile = recordingFile.replaceAll(
										"\\.flac$", ".wave.png");
								WaveManager.writeWaveBitmapToDisk(
										bmWithPadding, waveFile);
							}

							sendWaveFinished();

							// Removing the path last lets the watchdog stop the service and lets a
							// later request for the same file start a new thread.
							threads.remove(recordingFile);
						}
					}, bm);

			Log.d("Wave Creation", "Completed processing wave in:"
					+ (System.currentTimeMillis() - before) + " millisecs");

		}

		public void flacWriterCallback(final int sample_val,
				final long total_samples_read) {
			countSamplesinBlock++;

			if (countSamplesinBlock < smpCount) {
				int absval = Math.abs(sample_val);
				if (absval > maxsmp) {
					maxsmp = absval;
				}
				if (absval < minSamp) {
					minSamp = absval;
				}
			} else {
				sampleCount += countSamplesinBlock;
				countSamplesinBlock = 0;
				volume = 10 * Math.log10((maxsmp - minSamp));
				if ((volume < min) && !Double.isInfinite(volume)) {
					min = volume;
				}

				if (volume > max) {
					max = volume;
				}

				if (!Double.isNaN(volume) && !Double.isInfinite(volume)) {
					waveDataList.add(volume);
				}
				maxsmp = 0;
				minSamp = 99999;

				// Data you need to pass to activity
				final Intent intent = new Intent("ProcessingWave");
				final double percComplete = 100.0 / file_samples;
				intent.putExtra("TotalSample",
						(long) (file_samples * percComplete));
				intent.putExtra("CurrentSample",
						(long) (sampleCount * percComplete));
				sendBroadcast(intent);
			}
		}

		// Combines a little-endian byte pair into a 16-bit sample
		private short getShort(final byte argB1, final byte argB2) {
			// The low byte is masked to stay unsigned while the high byte keeps its sign, so bytes
			// 0x34 and 0xFF give 0xFF34, which is -204.
			return (short) ((argB1 & 0xff) | (argB2 << 8));
		}
	}
}
