/*
 * Holds process-wide state in one lazily created instance: the current wake lock, a Bluetooth
 * profile, and whether recording is running or paused. getInstance checks for null again inside
 * the class lock so that concurrent first calls create one instance. The getters and setters
 * themselves are unsynchronized.
 */
package com.velraria.dictomate.util;

import android.bluetooth.BluetoothProfile;
import android.os.PowerManager;

public class Singleton {
	
	private static Singleton instance = null;
	private PowerManager.WakeLock wl = null;
	private BluetoothProfile btProfile = null;
	private boolean isRecording;
	private boolean isPaused;

	private Singleton() {
		isRecording = false;
		isPaused = false;
	}
	
	public static Singleton getInstance(){
		if (instance == null) {
			synchronized (Singleton.class) {
				if (instance == null) {
					instance = new Singleton();
				}
			}
		}
		return instance;
	}

	public void setWl(PowerManager.WakeLock wl) {
		this.wl = wl;
	}

	public PowerManager.WakeLock getWl() {
		return wl;
	}

	public BluetoothProfile getBtProfile() {
		return btProfile;
	}

	public boolean getRecording() {
		return isRecording;
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	public void setBtProfile(BluetoothProfile btProfile) {
		this.btProfile = btProfile;
	}

	public boolean getPaused() {
		return isPaused;
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}
}
