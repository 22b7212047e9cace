/*
 * Tracks recording time across pauses and broadcasts it once a second as an "updateInterval"
 * intent carrying the formatted time, the raw milliseconds and the status. Elapsed time is the
 * current segment since mStartTime plus totalRunningTime, which holds the earlier segments added
 * by pauseTimer and stopTimer. While the timer runs, mUpdateTimeTask posts itself again every
 * second. While it is paused, mPausePing does the same with the frozen total. resumeTimer clears
 * mStartTime so that startTimer opens a new segment.
 */
package com.velraria.dictomate.time;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class Timer {

    private Context context;

    private long mStartTime = 0;
    private long currentTime = 0;
    private long totalRunningTime = 0;

    /**
     * Values of status, also sent as the broadcast's "status" extra.
     */
    public static int STOPPED = 0;
    public static int RUNNING = 1;
    public static int PAUSED = 2;

    private int status = STOPPED;

    private Handler mHandler = new Handler();

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // E.g. 5 s into a segment after 60 s of earlier segments gives 65,000 ms, formatted as
            // "00:01:05".
            long millis = SystemClock.uptimeMillis() - mStartTime;

            millis += totalRunningTime;

            currentTime = millis;

            String formattedTime = formatTimeToMinSecs(millis);

            Intent intervalIntent = new Intent("updateInterval");
            intervalIntent.putExtra("message", formattedTime);
            intervalIntent.putExtra("millisTime", currentTime);
            intervalIntent.putExtra("status", getStatus());

            context.sendBroadcast(intervalIntent);


            // The next tick is one second after this run, measured from the current uptime rather
            // than from mStartTime.
            mHandler.postAtTime(this,
                    SystemClock.uptimeMillis() + 1000);


        }
    };

    private Runnable mPausePing = new Runnable() {
        @Override
        public void run() {

            // Shows the total saved at pause time, while millisTime carries currentTime from the
            // last running tick.
            String formattedTime = formatTimeToMinSecs(totalRunningTime);

            Intent intervalIntent = new Intent("updateInterval");
            intervalIntent.putExtra("message", formattedTime);
            intervalIntent.putExtra("millisTime", currentTime);
            intervalIntent.putExtra("status", getStatus());

            context.sendBroadcast(intervalIntent);

            mHandler.postAtTime(this,
                    SystemClock.uptimeMillis() + 1000);
        }
    };

    public Timer(Context context) {
        this.context = context;
    }

    public void startTimer() {

        status = RUNNING;
        // Only a zero start opens a new segment, so calling startTimer while running just sets the
        // status.
        if (mStartTime == 0L) {
            mStartTime = SystemClock.uptimeMillis();
            mHandler.removeCallbacks(mUpdateTimeTask);

            // Add Delay of 100 Milliseconds

            mHandler.postDelayed(mUpdateTimeTask, 100);

        }
    }

    public long stopTimer() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.removeCallbacks(mPausePing);
        // Folds the segment since mStartTime into the total before reporting; pauseTimer has
        // already folded it in when stopped while paused.
        if (status != PAUSED) totalRunningTime += getRunningTime();
        // Status becomes STOPPED only after the segment has been added, so the PAUSED check above
        // still sees the old state.
        status =STOPPED;
        return totalRunningTime;
    }


    public long pauseTimer(){
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Adds the finished segment, e.g. a 4 s segment on a 10 s total gives 14 s.
        totalRunningTime += getRunningTime();
        // Keeps broadcasts going while paused, so listeners still receive the PAUSED status and
        // the frozen time.
        mHandler.postDelayed(mPausePing, 100);
        status = PAUSED;
        return totalRunningTime;
    }

    public void resumeTimer(){

        // Reset start time
        mStartTime = 0;
        // The pause ping is removed before startTimer posts the running task, so the two loops
        // never overlap.
        mHandler.removeCallbacks(mPausePing);
        startTimer();
    }

    public void resetTimer(){

        // Clears both counters but leaves scheduled callbacks and status as they are.
        mStartTime =0;
        totalRunningTime = 0;
    }

    public long getRunningTime(){

        return SystemClock.uptimeMillis() - mStartTime;
    }

    public long getTotalRunningTime(){

        return totalRunningTime + getRunningTime() ;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static String formatTimeToMinSecs(int seconds){

        // Seconds are multiplied as an int and formatted as hours, minutes and seconds, e.g. 125
        // gives "00:02:05".
        return DurationFormatUtils.formatDuration(seconds*1000, "HH':'mm':'ss");
    }

    public static String formatTimeToMinSecs(long millis) {

         return DurationFormatUtils.formatDuration(millis, "HH':'mm':'ss");

    }
}
