/*
 * Broadcasts the size of the file at filePath about once a second, using the Handler of the
 * constructing thread. startChecker records an uptime start and schedules the task after 100 ms.
 * Each run sends a "fileSizeIntent" broadcast and schedules itself for the next whole second after
 * the start, until stopChecker removes it. The path is read again on every run, so it can change
 * while the checker is running.
 */
package com.velraria.dictomate.time;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

public class FileSizeChecker {

    private Context context;
    private long mStartTime = 0;
    private String filePath = "";
    /**
     * Bound to the Looper of the thread that creates the checker, and the task runs on that
     * thread.
     */
    private Handler mHandler = new Handler();

    private Runnable mCheckerTask = new Runnable() {
        public void run() {

            long start = mStartTime;
            // Elapsed time since the start in whole seconds, e.g. 2,350 ms gives minutes 0 and
            // seconds 2.
            long millis = SystemClock.uptimeMillis() - start;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            File file = new File(filePath);

            long fileSize = 0;

            if(file.exists()){
                fileSize = file.length();

            }else{
                Log.e("FileSize","Error getting file size for file:"+filePath);
            }

            Intent fileSizeIntent = new Intent("fileSizeIntent");

            // Sizes of 1000 bytes or less send no "size" extra; e.g. 2,500 bytes is sent as 2, in
            // integer units of 1000 bytes.
            if(fileSize >1000) {
                fileSizeIntent.putExtra("size", fileSize/1000);  //in Kilobytes
            }

            context.sendBroadcast(fileSizeIntent);

            // For the example above this targets start + 3000 ms, so runs stay on whole seconds
            // after the start.
            mHandler.postAtTime(this,
                    start + (((minutes * 60) + seconds + 1) * 1000));

        }
    };

    public FileSizeChecker(Context context) {
        this.context = context;
    }

    public void startChecker() {

        // The start time is kept until resetChecker zeroes it, so repeated calls before a reset do
        // nothing.
        if (mStartTime == 0L) {
            mStartTime = SystemClock.uptimeMillis();
            mHandler.removeCallbacks(mCheckerTask);

            // Add Delay of 100 Milliseconds

            mHandler.postDelayed(mCheckerTask, 100);

        }
    }

    public void stopChecker() {
        mHandler.removeCallbacks(mCheckerTask);

    }

    public void resetChecker(){

        mStartTime =0;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
