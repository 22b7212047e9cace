package com.velraria.dictomate.time;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Countdown used by auto-pause: when it runs out without being restarted, the recording has been
 * silent for AUTO_PAUSE_DELAY milliseconds and "pauseRecording" is broadcast. The recorders
 * restart it whenever sound comes in.
 */
public class AutoPauseTimer {

    public static final long AUTO_PAUSE_DELAY = 3000;

    private Context context;

    private Handler mHandler = new Handler();

    private Runnable mPauseTask = new Runnable() {
        public void run() {
            context.sendBroadcast(new Intent("pauseRecording"));
        }
    };

    public AutoPauseTimer(Context context) {
        this.context = context;
    }

    public void startTimer() {
        mHandler.postDelayed(mPauseTask, AUTO_PAUSE_DELAY);
    }

    public void stopTimer() {
        mHandler.removeCallbacks(mPauseTask);
    }

    /**
     * Clears a countdown that is still pending, so the next start counts the whole delay again.
     */
    public void resetTimer() {
        mHandler.removeCallbacks(mPauseTask);
    }
}
