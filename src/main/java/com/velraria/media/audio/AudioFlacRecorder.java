package com.velraria.media.audio;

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
import com.velraria.jni.Flac;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Used to record audio and encode in FLAC codec.
 */

public class AudioFlacRecorder extends Audio implements IAudioRecorder {
    private static final int TIMER_INTERVAL = 120; // notification period in milliseconds
    private AudioRecord aRecorder = null; // android's audio recording object
    private short nChannels; // number of channels of the recording
    private short bSamples; // number of bits for each sample
    private int sRate; // sample rate of the recording
    private long pFile;
    private long gfp;
    // size of the chunk of audio to extract each time
    private int bufferSize;
    private short[] buffer;
    private int payloadSize;
    private boolean rUncompressed; // is this object set to record audio without
    // any compression

    private int aSource; // audio source parameters for android recorder
    private int aFormat; // audio format parameter for android recorder
    private int noOfFrames; // number of frames read at a time
    private IAudioRecorder.State state; // state variable of this object
    private int cAmplitude; // current amplitude
    private String fPath; // path to the destination audio file to be produced
    private byte[] encodeBuf;
    private int encodeBufSize;
    ByteBuffer vorbisConfig = null;
    private int overlapCounter = 0;

    // Detects silence before and during recording
    public Boolean autoPaused = false;
    AutoPauseTimer autoPauseTimer = null;
    float iGain = 1.0f;

    // android's handler for periodic update of chunks
    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        public void onPeriodicNotification(AudioRecord arg0) {
            // The counter is raised on entry and lowered on exit, so it counts callbacks running
            // at once. Above 3, the metering below is skipped.
            overlapCounter++;
            // Get number of samples from buffer
            int bytesRead = aRecorder.read(buffer, 0, buffer.length);

            //apply gain
            int prefsGain = Prefs.getGain(context);
            // The gain preference is in tenths: 10 gives 1.0 and 15 gives 1.5.
            iGain = ((float) prefsGain / 10);
            for (int i = 0; i < buffer.length; i++) {
                short curSample = buffer[i];
                int gainedSample = (int) (curSample * iGain);
                // Clamping before the cast keeps a loud sample from wrapping around to the
                // opposite sign.
                if (gainedSample > Short.MAX_VALUE) {
                    gainedSample = Short.MAX_VALUE;
                }
                if (gainedSample < Short.MIN_VALUE) {
                    gainedSample = Short.MIN_VALUE;
                }
                buffer[i] = (short) gainedSample;
            }

            //dont record in pause state
            if (state != IAudioRecorder.State.RECPAUSED && state != IAudioRecorder.State.STOPPED) {

                // read() into a short[] counts shorts, so dividing by nChannels gives samples per
                // channel. For example, 10584 shorts in stereo is 5292 frames.
                int flacState = Flac.encoderProcessInterleaved(pFile, buffer, bytesRead / nChannels, nChannels);
                if (flacState != 0) {
                    Log.d(AudioFlacRecorder.class.getName(), "Flac encoder failed to encode audio, flacState:" + flacState);
                }
            }

            try {
                // Metering only runs for 16-bit samples, and only while no more than three
                // callbacks overlap.
                if (bSamples == 16 && overlapCounter <= 3) {
                    int numAudioData = buffer.length / 2;
                    double variance = 0, sum = 0, sqsum = 0;
                    int count = 0;

                    // Only every 32nd value is sampled, to keep the statistics cheap. A 5292-value
                    // half buffer yields 166 points.
                    for (int i = 0; i < numAudioData; i += 32) {
                        sum += buffer[i];
                        sqsum += buffer[i] * buffer[i];
                        count++;
                    }

                    // variance of the sampled values, normalised by 32768^2
                    variance = (sqsum - sum * sum / count) / count;
                    // 1073741824 is 2^30, which is 32768^2, so normPower is the variance relative
                    // to full scale. A full-scale sine has a variance of about 2^29, giving
                    // normPower 0.5, or roughly -3 dB.
                    double normPower = variance / 1073741824.0;
                    variance = (int) variance;
                    variance *= 2;

                    // For example, a doubled variance of 655360 gives 250.
                    int waveLevel = (int) ((long) variance * 250 / 655360.0F);

                    //Check if autopause active and audio below threshold
                    if (autoPaused) {
                        double db_threshold = Prefs.getAutoPauseThreshold(context);

                        // normPower is at most about 1 for 16-bit audio, so this power is usually
                        // zero or negative. Silence makes normPower zero and log10 gives negative
                        // infinity.
                        double powerDb = Math.log10(normPower) * 10.0;
                        // A threshold of 40 treats anything louder than -40 dB as sound. That
                        // resumes a paused recording and restarts the pause timer.
                        if (powerDb * -1 < db_threshold) {
                            if (IAudioRecorder.State.RECPAUSED == state) {

                                // Resuming happens wherever the "resumeRecording" broadcast is
                                // received; this code only announces detected sound.
                                Intent intent = new Intent("resumeRecording");
                                context.sendBroadcast(intent);
                            }
                            //Reset timer
                            autoPauseTimer.stopTimer();
                            autoPauseTimer.resetTimer();
                            autoPauseTimer.startTimer();

                        }
                    } else {
                        // With auto pause off, the timer is stopped on every callback.
                        // toggleAutopause() relies on this instead of stopping it itself.
                        autoPauseTimer.stopTimer();
                    }

                    //Notify waveform chart of power reading
                    Intent intent = new Intent("wavePowerReading");
                    intent.putExtra("waveLevel", waveLevel);
                    context.sendBroadcast(intent);

                    //Notify VU meter of power reading
                    Intent intent2 = new Intent("updatePowerReading");
                    intent2.putExtra("powerLevel", Math.log10(normPower) * 10.0);
                    intent2.putExtra("loadCounter", overlapCounter);
                    context.sendBroadcast(intent2);

                } else {
                    Log.e(AudioFlacRecorder.class.getName(), "Can't encode fast enough, probably due to harware being too slow for codec");
                }
            } catch (Exception e) {
                Log.e(AudioFlacRecorder.class.getName(), "Error occured in updateListener, recording is aborted");
                // When the state is neither RECORDING nor RECPAUSED, stop() sets ERROR.
                stop();
            }

            overlapCounter--;
        }

        public void onMarkerReached(AudioRecord recorder) {
            // NOT USED
        }

    };


    /**
     * 
     * Returns the state of the recorder in a AudioFlacRecorder.State typed object.
     * Useful, as no exceptions are thrown.
     * 
     * @return recorder state
     */
    public IAudioRecorder.State getState() {
        return (state);
    }


    /**
     * 
     * Default constructor
     * 
     * Instantiates a new recorder, in case of compressed recording the
     * parameters can be left as 0. Errors with a message are rethrown;
     * otherwise the state is set to ERROR
     * 
     * 
     */
    public AudioFlacRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat, Context argContext) throws Exception {


        try {
            context = argContext;
            autoPauseTimer = new AutoPauseTimer(context);

            rUncompressed = uncompressed;
            // In compressed mode nothing audio-related is set up and the state still becomes
            // INITIALIZING.
            if (rUncompressed) { // record PCM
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

                // These are the frames in one notification period. At 44100 Hz that is 44100 * 120
                // / 1000 = 5292.
                noOfFrames = sampleRate * TIMER_INTERVAL / 1000;
                // size of frame * number of frames, in bytes
                bufferSize = noOfFrames * bSamples * nChannels / 8;
                if (bufferSize < AudioRecord.getMinBufferSize(sampleRate,channelConfig,audioFormat)) { 
                    // increase buffer size if needed
                    bufferSize = AudioRecord.getMinBufferSize(sampleRate,channelConfig,audioFormat);
                    // The divisor is 2 for 16-bit mono, 4 for 16-bit stereo and 1 for 8-bit mono.
                    noOfFrames = bufferSize / (bSamples * 2 * nChannels / 16); // re-calculate the
                    // number of frames
                    Log.w(AudioFlacRecorder.class.getName(), "Increasing buffer size to "+
                            Integer.toString(bufferSize));
                }


                //initialize output buffer here
                encodeBufSize = 7200 + noOfFrames;
                encodeBuf = new byte[encodeBufSize];

                aRecorder = new AudioRecord(audioSource,sampleRate,channelConfig,audioFormat,bufferSize);
                if (aRecorder.getState() != AudioRecord.STATE_INITIALIZED) { // check
                    // for
                    // recorder
                    // initialization
                    aRecorder.release();
                    throw new Exception("AudioRecord initialization failed");
                }
                aRecorder.setRecordPositionUpdateListener(updateListener);
                // The listener fires once per noOfFrames frames, which is about every
                // TIMER_INTERVAL milliseconds.
                aRecorder.setPositionNotificationPeriod(noOfFrames); // set number
                // of frames to
                // notify on
            }

            cAmplitude = 0;
            fPath = null;
            state = IAudioRecorder.State.INITIALIZING;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(AudioFlacRecorder.class.getName(), e.getMessage());
                // A message-bearing error is rethrown and leaves state unset. Only a message-less
                // one reaches the ERROR assignment.
                throw new Exception(e.getMessage());
            } else {
                Log.e(AudioFlacRecorder.class.getName(), "Unknown error occured while initializing recording");
            }
            state = IAudioRecorder.State.ERROR;
        }
    }

    /**
     * 
     * Sets output file path, call directly after construction/reset.
     * 
     * 
     * @param output file path
     * 
     */
    public void setOutputFile(String argPath) {
        try {
            if (state == IAudioRecorder.State.INITIALIZING) {
                fPath = sanitizePath(argPath);
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(AudioFlacRecorder.class.getName(), e.getMessage());
            } else {
                Log.e(AudioFlacRecorder.class.getName(), "Unknown error occured while setting output path");
            }
            state = IAudioRecorder.State.ERROR;
        }
    }


    /**
     * 
     * Amplitude is not tracked by this recorder.
     * 
     * 
     * @return always 0
     * 
     */
    public int getMaxAmplitude() {
        return 0;
    }

    public int getAudioSession(){
        // AudioRecord.getAudioSessionId() exists from Jelly Bean on; older systems get -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            return aRecorder.getAudioSessionId();
        }else{
            return -1;
        }
    }

    public String getOutputFile() {
        return fPath;
    }

    /**
     * 
     * Prepares the recorder for recording, in case the recorder is not in the
     * INITIALIZING state and the file path was not set the recorder is set to
     * the ERROR state, which makes a reconstruction necessary. In case
     * uncompressed recording is toggled, the FLAC encoder is created and
     * initialized on the output file. In case of an exception, the state is
     * changed to ERROR
     * 
     */

    public void prepare() {
        try {
            if (state == IAudioRecorder.State.INITIALIZING) {
                if (rUncompressed) {
                    // The single & evaluates both operands. Recording needs an initialized
                    // AudioRecord and an output path.
                    if ((aRecorder.getState() == AudioRecord.STATE_INITIALIZED) & (fPath != null)) {
                        String externalStatus = Environment.getExternalStorageState();
                        if (!externalStatus.equals(Environment.MEDIA_MOUNTED)){

                            throw new IOException("SD Card is not mounted.  It is "
                                    + externalStatus + ".");
                        }

                        //Take the file extension out of  the path and replace it with the correct one
                        if(fPath.endsWith(".mp3")){
                            // The encoder always writes FLAC, so an .mp3 name is switched to
                            // .flac; only the ending changes.
                            fPath = fPath.substring(0, fPath.length() - 4) + ".flac";
                        }
                        File f = new File(fPath);
                        File parentFolder = f.getParentFile();
                        if(!parentFolder.exists()){
                            if(!parentFolder.mkdirs()){
                                throw new IOException("Path to file could not be created:" + fPath);
                            }
                        }


                        //Create Flac stream encoder and configure parameters
                        pFile = Flac.streamEncoderNew();
                        // Options and metadata are applied before encoderInitFile opens the file;
                        // keep that order.
                        Flac.setEncoderOptions(pFile, sRate, nChannels, bSamples);
                        Flac.encoderSetMetadata(pFile);

                        //Initialize FLAC object
                        Flac.encoderInitFile(pFile, fPath);

                        // Multiplying before dividing by 16 keeps 8-bit sizes exact. 5292 frames
                        // of 16-bit stereo give 10584 shorts. The listener reads into this array,
                        // so callbacks may only run after prepare().
                        buffer = new short[noOfFrames*bSamples/16*nChannels]; // initialize the buffer
                        state = IAudioRecorder.State.READY;
                    } else {
                        Log.e(AudioFlacRecorder.class.getName(), "prepare() method called on uninitialized recorder");
                        state = IAudioRecorder.State.ERROR;
                    }
                }
            } else {
                Log.e(AudioFlacRecorder.class.getName(), "prepare() method called on illegal state");
                // Calling prepare() in a wrong state frees the AudioRecord, so the object must be
                // rebuilt.
                release();
                state = IAudioRecorder.State.ERROR;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(AudioFlacRecorder.class.getName(), e.getMessage());
            } else {
                Log.e(AudioFlacRecorder.class.getName(), "Unknown error occured in prepare()");
            }
            state = IAudioRecorder.State.ERROR;
        }

    }

    /** 
     * 
     * 
     *  Releases the resources associated with this class, and removes the
     * unnecessary files, when necessary
     * 
     */

    public void release() {
        // Releasing while recording or paused finalizes the file through stop(). A READY file was
        // opened by prepare() but holds no audio, so it is deleted.
        if (state == IAudioRecorder.State.RECORDING || state == IAudioRecorder.State.RECPAUSED) {
            stop();
        } else {
            if ((state == IAudioRecorder.State.READY) & (rUncompressed)) {
                (new File(fPath)).delete();
            }
        }

        if (rUncompressed) {
            if (aRecorder != null) {
                aRecorder.release();
            }
        }
    }


    /**
     * 
     * 
     * Resets the recorder to the INITIALIZING state, as if it was just created.
     * In case the class was in RECORDING state, the recording is stopped. In
     * case of exceptions the class is set to the ERROR state.
     * 
     */

    public void reset() {
        try {
            if (state != IAudioRecorder.State.ERROR) {
                release();
                fPath = null; // Reset file path
                cAmplitude = 0; // Reset amplitude
                if (rUncompressed) {
                    // nChannels + 1 maps back to the legacy channel constants: 1 becomes 2
                    // (CHANNEL_CONFIGURATION_MONO) and 2 becomes 3 (CHANNEL_CONFIGURATION_STEREO).
                    aRecorder = new AudioRecord(aSource,sRate,nChannels+1,aFormat,bufferSize);
                    aRecorder.setRecordPositionUpdateListener(updateListener);
                    aRecorder.setPositionNotificationPeriod(noOfFrames);
                }
                state = IAudioRecorder.State.INITIALIZING;
            }
        } catch (Exception e) {
            Log.e(AudioFlacRecorder.class.getName(), e.getMessage());
            state = IAudioRecorder.State.ERROR;
        }
    }

    /**
     * 
     * 
     * Starts the recording, and sets the state to RECORDING. Call after
     * prepare().
     * 
     */

    public void start() {
        if (state == IAudioRecorder.State.READY) {
            if (rUncompressed) {
                payloadSize = 0;
                aRecorder.startRecording();
                aRecorder.read(buffer, 0, buffer.length); //read the existing data in audio hardware, but don't do anything
            }
            state = IAudioRecorder.State.RECORDING;
        } else {
            Log.e(AudioFlacRecorder.class.getName(), "start() called on illegal state");
            state = IAudioRecorder.State.ERROR;
        }
    }

    /**
     * 
     * 
     * Stops the recording, and sets the state to STOPPED. In case of further
     * usage, a reset is needed. Also finalizes the FLAC file in case of
     * uncompressed recording.
     * 
     */
    public void stop() {
        if (state == IAudioRecorder.State.RECORDING || state == IAudioRecorder.State.RECPAUSED) {
            if (rUncompressed) {
                aRecorder.stop();
                // STOPPED is set before encoderFinish so that a callback arriving meanwhile no
                // longer feeds the encoder.
                state = IAudioRecorder.State.STOPPED;
                try {

                    Flac.encoderFinish(pFile);
                    vorbisConfig = null;
                } catch (Exception e) {
                    Log.e(AudioFlacRecorder.class.getName(), "I/O exception occured while closing output file");
                    state = IAudioRecorder.State.ERROR;
                }
            }
        } else {
            Log.e(AudioFlacRecorder.class.getName(), "stop() called on illegal state");
            state = IAudioRecorder.State.ERROR;
        }
    }


    /*
     * 
     * Pauses an uncompressed recording; paused audio is not encoded.
     */
    public void pause() {
        if (state == IAudioRecorder.State.RECORDING) {
            if (rUncompressed) {
                // Only the state changes. The AudioRecord keeps running, so meters and auto pause
                // still see input.
                state = IAudioRecorder.State.RECPAUSED;
            }
        }
    }

    @Override
    public void toggleAutopause() {
        if(autoPaused){
            //show toast and change state
            Toast.makeText(context, "Auto Pause Deactivated", Toast.LENGTH_LONG).show();
            autoPaused = false;
        } else {
            //start timer and show toast and change state
            Toast.makeText(context, "Auto Pause Active", Toast.LENGTH_LONG).show();
            // Enabling auto pause restarts the timer from zero so the silence countdown begins
            // now.
            autoPaused = true;
            autoPauseTimer.stopTimer();
            autoPauseTimer.resetTimer();
            autoPauseTimer.startTimer();
        }


    }



    public void resume() {
        if (state == IAudioRecorder.State.RECPAUSED) {
            state = IAudioRecorder.State.RECORDING;
        }
    }



}
