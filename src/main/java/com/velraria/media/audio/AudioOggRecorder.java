package com.velraria.media.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.velraria.dictomate.Prefs;
import com.velraria.dictomate.time.AutoPauseTimer;
import com.velraria.jni.Vorbis;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records PCM through AudioRecord, applies the gain preference and encodes to Ogg Vorbis inside
 * the periodic notification callback. Only a recorder built with uncompressed true owns an
 * AudioRecord; otherwise the methods only move the state.
 */
public class AudioOggRecorder extends Audio implements IAudioRecorder {

	private static final int TIMER_INTERVAL = 120;
	private AudioRecord aRecorder = null;
	ByteBuffer vorbisConfig = null;
	private int payloadSize;

	private int cAmplitude, aFormat, aSource, sRate;
	private short nChannels;
	private short bSamples;

	private int bufferSize;

	private byte[] buffer;
	private IAudioRecorder.State state;
	private int overlapCounter = 0;
	public Boolean autoPaused = false;

	AutoPauseTimer autoPauseTimer = null;

	private long gfp, pFile;

	private boolean rUncompressed;

	private int noOfFrames;
	float iGain = 1;
	private int encodeBufSize;
	private byte[] encodeBuf;

	private String fPath = null;
	private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {

		public void onPeriodicNotification(AudioRecord recorder) {

			// Incremented on entry and decremented on exit, so it counts callbacks running at
			// once.
			overlapCounter++;
			int read = aRecorder.read(buffer, 0, buffer.length);

			int gain = Prefs.getGain(context);
			// The gain preference is in tenths, e.g. 25 gives a factor of 2.5.
			iGain = ((float) gain) / 10;
			// Apply the gain to every 16 bit little endian sample, clipped to the short range
			ByteBuffer byteBuf = ByteBuffer.allocate(2);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < (buffer.length / 2); i++) {
				((Buffer) byteBuf).rewind();
				byteBuf.put(buffer[i * 2]);
				byteBuf.put(buffer[i * 2 + 1]);
				// Clipping example: 20000 * 2.5 = 50000 is stored as 32767.
				int sVal = (int) (byteBuf.getShort(0) * iGain);
				if (sVal > 0x7fff) {
					sVal = 0x7fff;
				}
				if (sVal < -0x8000) {
					sVal = -0x8000;
				}
				byteBuf.putShort(0, (short) sVal);
				buffer[i * 2] = byteBuf.get(0);
				buffer[i * 2 + 1] = byteBuf.get(1);
			}
			// Audio is read even while paused so the AudioRecord is drained; paused audio is
			// discarded rather than encoded later.
			if (state != State.RECPAUSED && state != State.STOPPED) {
				Vorbis.vorbisEncodeBufferInterleaved(buffer, read, encodeBuf,
						encodeBufSize, pFile, nChannels);
			}
			/**
			 * Calculate and show the signal too.
			 */
			try {
				// The level is only computed for 16 bit samples, and skipped once more than three
				// callbacks overlap.
				if (bSamples == 16 && overlapCounter <= 3) {
					int buffersizeShort = buffer.length / 2;
					double sum = 0;
					double sqsum = 0;
					int count = 0;
					// Every 32nd sample is used; 32 is even, so in interleaved stereo only the
					// first channel is sampled.
					int decim = 32;
					for (int i = 0; i < buffersizeShort; i += decim) {
						long v = getShort(buffer[i * 2], buffer[i * 2 + 1]);
						sum += v;
						sqsum += v * v;
						count++;
					}

					// The variance of the decimated samples
					double power = (sqsum - sum * sum / count) / count;
					// Power relative to full scale (2^30)
					double normPower = power / 1073741824.0;

					// Scales power to a display level, e.g. power 1310720 gives 1310720 * 2 * 250
					// / 655360 = 1000.
					long displayData = (long) power;
					displayData *= 2;

					displayData *= 250;
					displayData = (long) (displayData / (1024 * 640.0F));

					if (autoPaused) {
						// The value is the attenuation below full scale in dB, so a signal louder
						// than the threshold resumes a paused recording and restarts the silence
						// timer.
						if (10 * Math.log10(normPower) * -1 < Prefs.getAutoPauseThreshold(context)) {
							if (State.RECPAUSED == state) {
								Intent newIntent = new Intent("resumeRecording");
								context.sendBroadcast(newIntent);
							}
							// Kill previous Timer
							autoPauseTimer.stopTimer();
							autoPauseTimer.resetTimer();

							// Start new Auto Pause Check
							autoPauseTimer.startTimer();
						}
					} else {
						// With auto pause off, every level reading keeps the timer stopped, which
						// also ends a timer left running by toggleAutopause.
						autoPauseTimer.stopTimer();
					}
					Intent newIntent = new Intent("wavePowerReading");
					newIntent.putExtra("waveLevel", (int) displayData);
					context.sendBroadcast(newIntent);
					Intent newIntentPower = new Intent("updatePowerReading");
					newIntentPower.putExtra("powerLevel", 10 * Math.log10(normPower));
					newIntentPower.putExtra("loadCounter", overlapCounter);
					context.sendBroadcast(newIntentPower);
				}
			} catch (Exception e) {
				Log.e(AudioOggRecorder.class.getName(), "Error occured in updateListener, recording is aborted");
				// Any failure while measuring or broadcasting the level stops the whole recording.
				stop();
			}
			overlapCounter--;
		}

		public void onMarkerReached(AudioRecord recorder) {
			// NOT USED
		}
	};

	/**
	 * Creates a recorder that encodes the recorded PCM data to Ogg Vorbis.
	 *
	 * @throws Exception
	 *             if the AudioRecord could not be initialized
	 */
	public AudioOggRecorder(boolean uncompressed, int audioSource, int sampleRate,
			int channelConfig, int audioFormat, Context context) throws Exception {
		super();
		try {
			/**
			 * Used to get global preferences
			 */
			this.context = context;
			/**
			 * Timer for the auto pause check
			 */
			autoPauseTimer = new AutoPauseTimer(context);

			rUncompressed = uncompressed;
			if (rUncompressed) { // RECORDING_UNCOMPRESSED
				if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
					bSamples = 16;
				} else {
					bSamples = 8;
				}

				if (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
					nChannels = 1;
				} else {
					nChannels = 2;
				}

				aSource = audioSource;
				sRate = sampleRate;
				aFormat = audioFormat;

				// Frames per notification, e.g. 120 ms at 44100 Hz gives 5292 frames, which is
				// 21168 bytes at 16 bit stereo.
				noOfFrames = (TIMER_INTERVAL * sampleRate) / 1000;

				bufferSize = noOfFrames * bSamples * nChannels / 8;
				if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig,
						audioFormat)) { // Check to make sure buffer size is not
										// smaller than the smallest allowed one
					bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
					// Set frame period and timer interval accordingly
					noOfFrames = bufferSize / (2 * bSamples * nChannels / 8);
					Log.w(AudioOggRecorder.class.getName(), "Increasing buffer size to " + Integer.toString(bufferSize));
				}

				// Encoder output buffer in bytes, 7200 plus one per frame.
				encodeBufSize = 7200 + noOfFrames;
				encodeBuf = new byte[encodeBufSize];

				aRecorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat,
						bufferSize);
				if (aRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
					aRecorder.release();
					throw new Exception("AudioRecord initialization failed");
				}
				aRecorder.setRecordPositionUpdateListener(updateListener);
				aRecorder.setPositionNotificationPeriod(noOfFrames);
			}
			cAmplitude = 0;
			fPath = null;
			state = IAudioRecorder.State.INITIALIZING;
		} catch (Exception e) {
			// A failure with a message is rethrown; one without a message leaves the recorder
			// constructed in the ERROR state.
			if (e.getMessage() != null) {
				Log.e(AudioOggRecorder.class.getName(), e.getMessage());
				throw new Exception(e.getMessage());
			} else {
				Log.e(AudioOggRecorder.class.getName(), "Unknown error occured while initializing recording");
			}
			state = IAudioRecorder.State.ERROR;
		}
	}

	/**
	 * Returns the audio session id of the recorder, or -1 below API level 16.
	 */
	@SuppressLint("NewApi")
	public int getAudioSession() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return aRecorder.getAudioSessionId();
		} else {
			return -1;
		}
	}

	/**
	 * Returns the state of the recorder in an IAudioRecorder.State typed
	 * object. Useful, as no exceptions are thrown.
	 * 
	 * @return recorder state
	 */
	public IAudioRecorder.State getState() {
		return state;
	}

	/**
	 * 
	 * Starts recording from the AudioRecord instance. The data is encoded to
	 * Ogg Vorbis in the position update listener.
	 */
	public void start() {
		if (state == IAudioRecorder.State.READY) {
			if (rUncompressed) {
				payloadSize = 0;
				aRecorder.startRecording();
				// buffer is allocated in prepare, which the READY check guarantees has run.
				aRecorder.read(buffer, 0, buffer.length); // read the existing
															// data in audio
															// hardware, but
															// don't do anything
			}
			// Also reached without an AudioRecord, where only the state changes.
			state = IAudioRecorder.State.RECORDING;
		} else {
			Log.e(AudioOggRecorder.class.getName(), "start() called on illegal state");
			state = IAudioRecorder.State.ERROR;
		}
	}

	/**
	 * 
	 * Stops recording, finishes the Vorbis encoding and closes the output
	 * file.
	 */
	public void stop() {
		if (state == IAudioRecorder.State.RECORDING || state == State.RECPAUSED) {
			if (rUncompressed) {
				aRecorder.stop();
				// STOPPED is set before the encoder is cleaned up so that a callback arriving now
				// skips encoding into a closing file.
				state = IAudioRecorder.State.STOPPED;

				try {
					Vorbis.cleanupVorbis();
					Vorbis.closeFile(pFile);
					vorbisConfig = null;
				} catch (Exception e) {
					Log.e(AudioOggRecorder.class.getName(), "I/O exception occured while closing output file");
					state = IAudioRecorder.State.ERROR;
				}
			}
		} else {
			Log.e(AudioOggRecorder.class.getName(), "stop() called on illegal state");
			state = IAudioRecorder.State.ERROR;
		}
	}

	/**
	 * Pauses the current Recording
	 */
	public void pause() {
		// Only the callback looks at RECPAUSED; the AudioRecord keeps running.
		if (state == IAudioRecorder.State.RECORDING && rUncompressed) {
			this.state = IAudioRecorder.State.RECPAUSED;
		}
	}

	/**
	 * Toggles whether the AutoPause feature is active or not
	 */
	public void toggleAutopause() {
		// If autopause is activated, deactive it
		if (autoPaused) {
			Toast.makeText(context, "Auto Pause Deactivated", Toast.LENGTH_LONG).show();
			autoPaused = false;
		} else {
			// Activate autopause
			Toast.makeText(context, "Auto Pause Active", Toast.LENGTH_LONG).show();
			autoPaused = true;

			// Kill previous Timer
			autoPauseTimer.stopTimer();
			autoPauseTimer.resetTimer();

			// Start new timer
			autoPauseTimer.startTimer();
		}
	}

	/**
	 * Resumes a paused recording
	 */
	public void resume() {
		if (state == IAudioRecorder.State.RECPAUSED) {
			this.state = IAudioRecorder.State.RECORDING;
		}
	}

	/**
	 * Sets output file path, call directly after construction/reset.
	 * 
	 * @param argPath
	 *            file path
	 * 
	 */
	public void setOutputFile(String argPath) {
		try {
			// The path is ignored outside INITIALIZING.
			if (state == IAudioRecorder.State.INITIALIZING) {
				fPath = sanitizePath(argPath);
			}
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e(AudioOggRecorder.class.getName(), e.getMessage());
			else
				Log.e(AudioOggRecorder.class.getName(), "Unknown error occured while setting output path");
			state = IAudioRecorder.State.ERROR;
		}
	}

	/**
	 * Amplitude tracking is not supported by this recorder.
	 * 
	 * @return always 0
	 */
	public int getMaxAmplitude() {
		return 0;
	}

	/**
	 * Returns the path of the file where output gets stored.
	 */
	@Override
	public String getOutputFile() {
		return fPath;
	}

	/**
	 * 
	 * Prepares the recorder for recording, in case the recorder is not in the
	 * INITIALIZING state and the file path was not set the recorder is set to
	 * the ERROR state, which makes a reconstruction necessary. Otherwise the
	 * Ogg output file is opened and the Vorbis encoder is initialized.
	 */
	public void prepare() {
		try {
			if (state == IAudioRecorder.State.INITIALIZING) {
				if (rUncompressed) {
					if ((aRecorder.getState() == AudioRecord.STATE_INITIALIZED) & (fPath != null)) {

						String storageState = Environment.getExternalStorageState();

						if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
							throw new IOException("SD Card is not mounted.  It is " + storageState + ".");
						}

						if (fPath.endsWith(".mp3")) {
							// Force the Ogg extension; only the ending changes.
							fPath = fPath.substring(0, fPath.length() - 4) + ".ogg";
						}

						File parentFile = new File(fPath).getParentFile();
						if (!parentFile.exists() && !parentFile.mkdirs()) {
							throw new IOException("Path to file could not be created:" + fPath);
						}

						pFile = Vorbis.openOggFile(fPath);

						// A direct buffer for the Vorbis encoder configuration lets the native encoder
						// reach its memory.
						vorbisConfig = ByteBuffer.allocateDirect(1024);
						vorbisConfig.order(null);

						gfp = Vorbis.initEncoding(sRate, nChannels, 1.0f, pFile, vorbisConfig);

						// One notification period of audio, matching the size used for each read.
						buffer = new byte[noOfFrames * bSamples / 8 * nChannels];

						state = IAudioRecorder.State.READY;
					} else {
						Log.e(AudioOggRecorder.class.getName(), "prepare() method called on uninitialized recorder");
						state = IAudioRecorder.State.ERROR;
					}
				}
			} else {
				Log.e(AudioOggRecorder.class.getName(), "prepare() method called on illegal state");
				// The AudioRecord is released, so the recorder must be rebuilt.
				release();
				state = IAudioRecorder.State.ERROR;
			}
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e(AudioOggRecorder.class.getName(), e.getMessage());
			} else {
				Log.e(AudioOggRecorder.class.getName(), "Unknown error occured in prepare()");
			}
			state = IAudioRecorder.State.ERROR;
		}
	}

	/**
	 * 
	 * Releases the resources associated with this class, and removes the
	 * unnecessary files, when necessary.
	 */
	public void release() {
		if (state == IAudioRecorder.State.RECORDING || state == IAudioRecorder.State.RECPAUSED) {
			stop();
		} else {
			// A prepared but never started recording leaves an opened output file and encoder,
			// which are closed and the file deleted here.
			if ((state == IAudioRecorder.State.READY) & rUncompressed) {
				Vorbis.cleanupVorbis();
				Vorbis.closeFile(pFile);
				(new File(fPath)).delete();
			}
		}

		if (rUncompressed) {
			if (aRecorder != null)
				aRecorder.release();
		}
	}

	/**
	 * Resets the recorder to the INITIALIZING state, as if it was just created.
	 * In case the class was in RECORDING state, the recording is stopped. In
	 * case of exceptions the class is set to the ERROR state.
	 */
	public void reset() {
		try {
			// In ERROR nothing is reset; only a new instance recovers.
			if (state != IAudioRecorder.State.ERROR) {
				release();
				fPath = null; // Reset file path
				cAmplitude = 0; // Reset amplitude
				if (rUncompressed) {
					// nChannels + 1 maps 1 to CHANNEL_CONFIGURATION_MONO (2) and 2 to
					// CHANNEL_CONFIGURATION_STEREO (3).
					aRecorder = new AudioRecord(aSource, sRate, nChannels + 1, aFormat, bufferSize);
					aRecorder.setRecordPositionUpdateListener(updateListener);
					aRecorder.setPositionNotificationPeriod(noOfFrames);
				}
				state = IAudioRecorder.State.INITIALIZING;
			}
		} catch (Exception e) {
			Log.e(AudioOggRecorder.class.getName(), e.getMessage());
			state = IAudioRecorder.State.ERROR;
		}
	}

}
