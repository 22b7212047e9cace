package com.velraria.media.audio;

/**
 * Lifecycle: construction gives INITIALIZING, setOutputFile then prepare give READY, start gives
 * RECORDING, pause and resume switch to and from RECPAUSED, and stop gives STOPPED. Calls in the
 * wrong state leave the recorder in ERROR instead of throwing.
 */
public interface IAudioRecorder {

	/**
	 * INITIALIZING : recorder is initializing;
	 * READY : recorder has been initialized, recorder not yet started
	 * RECORDING : recording
	 * ERROR : reconstruction needed
	 * STOPPED: reset needed
	 * RECPAUSED: recording is paused
	 */
	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED, RECPAUSED
	};

	/**
	 * Returns the audio session id of the recorder.
	 */
	public int getAudioSession();

	/**
	 * Returns the state of the recorder in an IAudioRecorder.State typed
	 * object. Useful, as no exceptions are thrown.
	 * 
	 * @return recorder state
	 */
	public State getState();

	/**
	 * 
	 * Starts recording.
	 */
	public void start();

	/**
	 * 
	 * Stops recording and completes the output file.
	 */
	public void stop();

	/**
	 * Pauses the current Recording
	 */
	public void pause();

	/**
	 * Switches auto pause on or off; turning it on restarts the silence timer.
	 */
	public void toggleAutopause();

	/**
	 * Resumes a paused recording
	 */
	public void resume();

	/**
	 * Sets output file path, call directly after construction/reset.
	 * 
	 * @param argPath
	 *            file path
	 * 
	 */
	public void setOutputFile(String argPath);

	/**
	 * Returns the path given to setOutputFile, or null after construction or reset.
	 */
	public String getOutputFile();

	/**
	 * 
	 * Prepares the recorder for recording, in case the recorder is not in the
	 * INITIALIZING state and the file path was not set the recorder is set to
	 * the ERROR state, which makes a reconstruction necessary. In case of an
	 * exception, the state is changed to ERROR
	 */
	public void prepare();

	/**
	 * 
	 * Releases the resources associated with this class, and removes the
	 * unnecessary files, when necessary
	 */
	public void release();

	/**
	 * Resets the recorder to the INITIALIZING state, as if it was just created.
	 * In case the class was in RECORDING state, the recording is stopped. In
	 * case of exceptions the class is set to the ERROR state.
	 */
	public void reset();

	/**
	 * 
	 * Returns the largest amplitude sampled since the last call to this method.
	 * 
	 * @return returns the largest amplitude since the last call, or 0 when not
	 *         in recording state.
	 * 
	 */
	public int getMaxAmplitude();
}
