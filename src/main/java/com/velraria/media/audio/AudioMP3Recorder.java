package com.velraria.media.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.velraria.dictomate.Prefs;
import com.velraria.dictomate.time.AutoPauseTimer;
import com.velraria.jni.Lame;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class for Mp3 audio recording
 */
public class AudioMP3Recorder extends Audio implements IAudioRecorder {

    public static final boolean RECORDING_COMPRESSED = false;
    public static final boolean RECORDING_UNCOMPRESSED = true;

    private static final int TIMER_INTERVAL = 60;
    private static final float FUDGE = 0.6f; // data buffer time fudge factor

    public Boolean autoPaused = false;

    private short nChannels;
    private int sRate;
    private int aSource;
    private int aFormat;
    private short bSamples;
    private int bufferSize;
    private AudioRecord aRecorder = null;
    private MediaRecorder mRecorder = null;
    private String fPath = null;
    private State state;
    private RandomAccessFile fWriter; // Output file stream

    private int cAmplitude = 0;
    private int payloadSize;
    private boolean rUncompressed;
    /** Loading Counter, we need to make sure we don't stack to many visual updates **/
    private int loadCounter = 0;
    float iGain = 1.0f;
    private long gfp;
    private byte[] buffer;
    private int noOfFrames;
    private byte[] mp3buf;
    private int mp3buf_size;
    private long pFile;
    AutoPauseTimer autoPauseTimer = null;

    /**
     * Runs once per notification period of noOfFrames frames. It reads one buffer, applies gain,
     * encodes unless paused, then meters the level and drives auto-pause.
     */
    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        public void onPeriodicNotification(AudioRecord recorder) {
            loadCounter++;
            // Notifications only start after startRecording() in start(), which needs READY, and
            // prepare() allocates buffer before setting READY.
            aRecorder.read(buffer, 0, buffer.length);
			/* Logic to amplify volume of mic */
            int iVolume = Prefs.getGain(context);
            // The gain preference is re-read every period, so a change applies mid-recording, e.g.
            // 15 gives 1.5x and 10 leaves samples unchanged.
            iGain = iVolume / 10f;
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Treats the buffer as 16-bit little-endian samples, buffer.length / 2 of them,
            // whatever bSamples is.
            for (int i = 0; i < buffer.length / 2; i++) {
            /* convert byte pair to int */
                ((Buffer) bb).rewind();
                bb.put(buffer[i * 2]);
                bb.put(buffer[i * 2 + 1]);
                int buf1stereo = bb.getShort(0);
                buf1stereo *= iGain;

            /* make sure it does not go over 32767 */
                if (buf1stereo > Short.MAX_VALUE) buf1stereo = Short.MAX_VALUE;
                if (buf1stereo < Short.MIN_VALUE) buf1stereo = Short.MIN_VALUE;
                bb.putShort(0, (short) buf1stereo);
                buffer[i * 2] = bb.get(0);
                buffer[i * 2 + 1] = bb.get(1);
            }
			
			/* end amplify */
            if (state != State.RECPAUSED) {
                if (nChannels == 1) {
                    // Mono passes the same buffer for both channel arguments.
                    Lame.lameEncodeBuffer(gfp, buffer, buffer, noOfFrames, mp3buf, mp3buf_size, pFile);
                }
                if (nChannels == 2) {
                    Lame.lameEncodeBufferInterleaved(gfp, buffer, noOfFrames, mp3buf, mp3buf_size, pFile);
                }
            }
            try {
                // Level metering and auto-pause only run for 16-bit samples.
                if (bSamples == 16) {
                    /* 16 bit sample size, every 32nd sample is measured */
                    int cnt = buffer.length / 2;
                    double sum = 0;
                    double sqsum = 0;
                    int j = 0;
                    // Samples every 32nd value, e.g. 60 ms at 44100 Hz mono gives 2646 samples, of
                    // which 83 are measured.
                    for (int i = 0; i < cnt; i += 32) {
                        final long curSample = getShort(buffer[i * 2], buffer[i * 2 + 1]);
                        sum += curSample;
                        sqsum += (curSample * curSample);
                        j++;
                    }

                    double n = j;
                    // Population variance as E[x²] - E[x]², so a constant DC offset does not count
                    // as signal.
                    double var = (sqsum - sum * sum / n) / n;
                    // variance relative to 2^30
                    double realpower = var / 1.073741824E09;

                    // Scales variance for the wave display, e.g. var 1,000,000 gives 2,000,000 *
                    // 250 / 655360, about 762.
                    int iVol = (int) ((long) var * 2 * 250 / 655360f);
                    if (autoPaused) {
                        // -10·log10(realpower) is the dB below full scale. The test passes when
                        // the level is louder than the threshold. Pure silence gives +Infinity and
                        // never passes.
                        if ((-1 * 10 * (Math.log10(realpower))) < Prefs.getAutoPauseThreshold(context)) {
                            if (State.RECPAUSED == state) {
                                Intent intent = new Intent("resumeRecording");
                                context.sendBroadcast(intent);
                            }
                            // Reinstate timer
                            autoPauseTimer.stopTimer();
                            autoPauseTimer.resetTimer();
                            autoPauseTimer.startTimer();
                        }
                    } else {
                        // With auto-pause off, the timer is stopped on every period.
                        autoPauseTimer.stopTimer();
                    }

                    Intent intent2 = new Intent("wavePowerReading");
                    intent2.putExtra("waveLevel", iVol);
                    context.sendBroadcast(intent2);

                    intent2 = new Intent("updatePowerReading");
                    // This is -Infinity for a buffer of identical samples.
                    intent2.putExtra("powerLevel", 10 * (Math.log10(realpower)));
                    intent2.putExtra("loadCounter", loadCounter);
                    context.sendBroadcast(intent2);
                }
            } catch (Exception e) {
                // Any failure while metering ends the whole recording through stop(), which
                // finalizes the file.
                Log.e(AudioMP3Recorder.class.getName(), "Error occured in updateListener, recording is aborted");
                stop();
            }
            // loadCounter is raised only while this handler runs, so the broadcast value counts
            // handlers in progress.
            loadCounter--;
        }

        public void onMarkerReached(AudioRecord arg0) {
        }
    };

    /**
     * Returns the audio session id of the recorder.
     *
     * @return the audio session id, or -1 before API level 16.
     */
    public int getAudioSession() {
        // getAudioSessionId() exists only from API 16.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return aRecorder.getAudioSessionId();
        } else {
            return -1;
        }
    }

    private byte[] getByteFromShort(short x) {
        byte[] b = new byte[2];
        // Little-endian split, e.g. 0x1234 gives {0x34, 0x12}.
        b[0] = (byte) (x & 0xff);
        b[1] = (byte) ((x >> 8) & 0xff);
        return b;

    }

    /*
     * Sets up the LAME encoder and the AudioRecord when recording uncompressed
     */
    public AudioMP3Recorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat,
                            Context c) throws Exception {
        try {
            context = c;
            autoPauseTimer = new AutoPauseTimer(c);
            rUncompressed = uncompressed;
            {
                // instantiate the AudioRecorder
                if (RECORDING_UNCOMPRESSED == uncompressed) {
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
                    gfp = Lame.lameInit();
                    Lame.setSampleRate(gfp, sampleRate);
                    Lame.setNumChannels(gfp, nChannels);
                    Lame.setMode(gfp, 0);
                    Lame.setQuality(gfp, 7);
                    Lame.lameInitParams(gfp);
                    // Frames per 60 ms period, e.g. 44100 Hz gives 2646 frames, or 5292 bytes for
                    // 16-bit mono.
                    noOfFrames = TIMER_INTERVAL * sampleRate / 1000;
                    bufferSize = noOfFrames * bSamples * nChannels / 8;
                    if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
                        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                        // The divisor is twice the frame size, so each period covers half of the
                        // enlarged buffer. For example, 8192 bytes of 16-bit mono gives 2048
                        // frames.
                        noOfFrames = bufferSize / ((bSamples * 2 * nChannels) / 8);
                        Log.w(AudioMP3Recorder.class.getName(), "Increasing buffer size to " + Integer.toString(bufferSize));
                    }

                    // Output space for one period's encoded data plus 7200 bytes.
                    mp3buf_size = noOfFrames + 7200;

                    mp3buf = new byte[mp3buf_size];
                    aRecorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);

                    if (aRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        aRecorder.release();
                        throw new Exception("AudioRecord initialization failed");
                    }
                    aRecorder.setRecordPositionUpdateListener(updateListener);
                    // The period matches the frame count that prepare() sizes buffer to, so each
                    // read takes exactly one period.
                    aRecorder.setPositionNotificationPeriod(noOfFrames);
                }
            }
            cAmplitude = 0;
            fPath = null;
            state = State.INITIALIZING;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(AudioMP3Recorder.class.getName(), e.getMessage());
                throw new Exception(e.getMessage());
            } else {
                Log.e(AudioMP3Recorder.class.getName(), "Unknown error occured while initializing recording");
                state = State.ERROR;
            }
        }
    }

    /**
     * Returns the state of the recorder in a State typed
     * object. Useful, as no exceptions are thrown.
     *
     * @return recorder state
     */
    public State getState() {
        return state;
    }

    /*
     * Method used to start recording
     */
    public void start() {
        if (state == State.READY) {
            if (rUncompressed) {

                payloadSize = 0;
                aRecorder.startRecording();

                // This first read is neither amplified nor encoded.
                aRecorder.read(buffer, 0, buffer.length);
            }
            state = State.RECORDING;
        } else {
            Log.e(AudioMP3Recorder.class.getName(), "start() called on illegal state");
            state = State.ERROR;
        }
    }

    public void stop() {
        if (state == State.RECORDING || state == State.RECPAUSED) {
            if (rUncompressed) {
                aRecorder.stop();

                try {

                    // Each call takes gfp or pFile. The encoder is flushed and tagged before
                    // lameClose, and the file handle is closed last.
                    Lame.lameEncodeFlush(gfp, mp3buf, mp3buf_size);

                    Lame.lameMp3TagsFid(gfp, pFile);

                    Lame.lameClose(gfp);

                    Lame.closeFile(pFile);

                } catch (Exception e) {
                    Log.e(AudioMP3Recorder.class.getName(), "I/O exception occured while closing output file");
                    state = State.ERROR;
                }
            }
            state = State.STOPPED;
        } else {
            Log.e(AudioMP3Recorder.class.getName(), "stop() called on illegal state");
            state = State.ERROR;
        }
    }

    /*
     * Method used for pause recording.
     */
    public void pause() {
        if (state == State.RECORDING) {
            // Pausing only changes state. The AudioRecord keeps running so the listener still
            // meters.
            if (rUncompressed) {
                state = State.RECPAUSED;
            }
		}
	}

    /*
     * Method to toggle AutoPause
     */
    public void toggleAutopause() {
        if (autoPaused) {
            Toast.makeText(context, "Auto Pause Deactivated", Toast.LENGTH_LONG).show();
            autoPaused = false;
        } else {
            Toast.makeText(context, "Auto Pause Active", Toast.LENGTH_LONG).show();
            autoPaused = true;
            // Restarting makes the auto-pause countdown begin from activation.
            autoPauseTimer.stopTimer();
            autoPauseTimer.resetTimer();
            autoPauseTimer.startTimer();
        }
    }

    /*
     * Method to resume the audio recording.
     */
    public void resume() {
        if (state == State.RECPAUSED) {
            state = State.RECORDING;
		}

	}

    /**
     * Sets output file path; call directly after construction/reset.
     *
     * @param argPath file path
     */
    public void setOutputFile(String argPath) {
        try {
            // Outside INITIALIZING the path is ignored without changing state.
            if (state == State.INITIALIZING) {
                fPath = sanitizePath(argPath);
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(AudioMP3Recorder.class.getName(), e.getMessage());
            } else {
                Log.e(AudioMP3Recorder.class.getName(), "Unknown error occured while setting output path");
            }
            state = State.ERROR;
        }
    }

    public String getOutputFile() {
        return fPath;
    }

    /**
     * Returns the largest amplitude sampled since the last call to this method.
     *
     * @return returns the largest amplitude since the last call, or 0 when not
     * in recording state.
     */
    public int getMaxAmplitude() {
        if (state == State.RECORDING) {
            if (rUncompressed) {
                // Reading clears the stored value, so each call covers only the time since the
                // previous one.
                int result = cAmplitude;
                cAmplitude = 0;
                return result;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Prepares the recorder for recording, in case the recorder is not in the
     * INITIALIZING state and the file path was not set the recorder is set to
     * the ERROR state, which makes a reconstruction necessary. In case
     * uncompressed recording is toggled, the mp3 output file is opened.
     * In case of an exception, the state is changed to ERROR
     */
    public void prepare() {

        try {
            if (state == State.INITIALIZING) {
                if (rUncompressed) {
                    // Non-short-circuit &, so both operands are always evaluated.
                    if ((aRecorder.getState() == AudioRecord.STATE_INITIALIZED) & (fPath != null)) {


                        String storageState = Environment.getExternalStorageState();

                        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
                            throw new IOException("SD Card is not mounted.  It is " + storageState + ".");
                        }

                        // make sure the directory we plan to store the recording in exists
                        File directory = new File(fPath).getParentFile();
                        if (!directory.exists() && !directory.mkdirs()) {
                            throw new IOException("Path to file could not be created:" + fPath);
                        }
                        // This handle stays open until stop() closes it.
                        pFile = Lame.openMp3File(fPath);
                        // One period of frames, matching the notification period set in the
                        // constructor.
                        buffer = new byte[noOfFrames * bSamples / 8 * nChannels];

                        state = State.READY;
                    } else {
                        Log.e(AudioMP3Recorder.class.getName(), "prepare() method called on uninitialized recorder");
                        state = State.ERROR;
                    }
                } else {
                    mRecorder.prepare();
                    state = State.READY;
                }
            } else {
                // Misuse also frees the AudioRecord, so the instance must be rebuilt.
                Log.e(AudioMP3Recorder.class.getName(), "prepare() method called on illegal state");
                release();
                state = State.ERROR;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(AudioMP3Recorder.class.getName(), e.getMessage());
            } else {
                Log.e(AudioMP3Recorder.class.getName(), "Unknown error occured in prepare()");
            }
            state = State.ERROR;
        }
    }

    /**
     * Releases the resources associated with this class, and removes the
     * unnecessary files, when necessary
     */
    public void release() {
        // A running or paused recording is finalized rather than deleted.
        if (state == State.RECORDING || state == State.RECPAUSED) {
            stop();
        } else {
            // READY means the file was opened but nothing was recorded, so the encoder and file
            // are closed and the file removed.
            if ((state == State.READY) & (rUncompressed)) {
                Lame.lameClose(gfp);
                Lame.closeFile(pFile);
                // Remove prepared file
                (new File(fPath)).delete();
            }
        }
        // The AudioRecord is released in every state, which is why reset() builds a new one.
        if (rUncompressed) {
            if (aRecorder != null) {
                aRecorder.release();
            }
        }
    }

    /**
     * Resets the recorder to the INITIALIZING state, as if it was just created.
     * In case the class was in RECORDING state, the recording is stopped. In
     * case of exceptions the class is set to the ERROR state.
     */
    public void reset() {
        try {
            // Reset does nothing from ERROR, so only a new instance recovers.
            if (state != State.ERROR) {
                release();
                fPath = null; // Reset file path
                cAmplitude = 0; // Reset amplitude
                if (rUncompressed) {
                    // nChannels + 1 maps back to the channel config: 1 gives
                    // CHANNEL_CONFIGURATION_MONO (2), and 2 gives CHANNEL_CONFIGURATION_STEREO
                    // (3).
                    aRecorder = new AudioRecord(aSource, sRate, nChannels + 1, aFormat, bufferSize);
                    aRecorder.setRecordPositionUpdateListener(updateListener);
                    aRecorder.setPositionNotificationPeriod(noOfFrames);
                    // stop() or release() closed the encoder, so a new one is set up.
                    gfp = Lame.lameInit();
                    Lame.setSampleRate(gfp, sRate);
                    Lame.setNumChannels(gfp, nChannels);
                    Lame.setMode(gfp, 0);
                    Lame.setQuality(gfp, 7);
                    Lame.lameInitParams(gfp);
                }
                state = State.INITIALIZING;
            }
        } catch (Exception e) {
            Log.e(AudioMP3Recorder.class.getName(), e.getMessage());
            state = State.ERROR;
        }
    }
}
