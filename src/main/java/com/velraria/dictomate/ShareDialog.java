package com.velraria.dictomate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.velraria.dictomate.time.Timer;
import com.velraria.dictomate.util.FileUtil;
import com.velraria.media.audio.Mp3Frame;
import com.velraria.media.audio.Mp3FrameScanner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A Pop up dialog that is responsible for shareScreen bookmark functionality.
 * This will bring up a dialog with a seek bar that will allow the user to choose the length of the bookmark they want to shareScreen
 * theshare dialog will also have the ability to playback the chosen bookmark so that the user can ensure that they are sharing the correct part of the media they wish.
 *
 */
public class ShareDialog extends Dialog implements android.view.View.OnClickListener {
	
	private double bookMarkPosition;
	
	private String fileInputPath;
	
	private ArrayList<Mp3Frame> frames;
	
	private TextView secsToShare;
	
	private SeekBar seekBar;
	
	ProgressBar	bar;
	
	private Mp3FrameScanner scanner;
	
	private MediaPlayer mediaPlayer = null;
	
	private final Handler mediaTimerHandler = new Handler();

	private Activity activity = null;

	/**
	 * Constructor.
	 * 
	 * @param context
	 */

	public ShareDialog(Context context) {
		super(context);
	}

	/** 
	 * 
	 * @param context - an Activity that the dialog is called from
	 * @param bookMarkPosition - The position that the user wishes to shareScreen
	 * @param fileInputPath - The path to the file being read
	 */
	public ShareDialog(Context context, double bookMarkPosition, String fileInputPath) {
		super(context);
		// The context must be an Activity, since the constructor casts it; any other Context
		// throws ClassCastException.
		activity = (Activity)context;
		this.bookMarkPosition = bookMarkPosition;
		this.fileInputPath = fileInputPath;
		// The player is prepared synchronously here so preview can seek and start at once. A
		// failure is only logged, and the dialog still opens.
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(fileInputPath);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			Log.i("FileShare",  "Incorrect argument provided to the media player");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.i("FileShare", "Media player is beung used from an Illigal state");
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("FileShare", "There has been an IO exception trying to setup the media player");
			e.printStackTrace();
		}
		scanner = new Mp3FrameScanner();
	}

	/**
	 * onCreate method, sets up the title and the basic layout of the dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.shareBookmark);
		this.setContentView(R.layout.share_dialog);
		bar = (ProgressBar) findViewById(R.id.fileScanprogressBar);
		bar.setVisibility(View.VISIBLE);
		seekBar = (SeekBar) findViewById(R.id.shareTime);
		// Progress is in seconds (0 to 1200, up to 20 minutes). The default of 10 matches the
		// "0:10" label set below.
		seekBar.setMax(1200);
		seekBar.setProgress(10);
		// The seek bar and both buttons start hidden while the text reports that the file is being
		// scanned.
		seekBar.setVisibility(View.INVISIBLE);
		seekBar.setOnTouchListener(new SeekBar.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				seekChange(v);
				// Returning false lets the seek bar still handle the touch itself. The label is
				// refreshed on every touch event.
				return false;
			}
		});
		Button button = (Button) findViewById(R.id.bookmarkShareButton);
		button.setVisibility(View.INVISIBLE);
		Button previewButton = (Button) findViewById(R.id.previewShare);
		previewButton.setVisibility(View.INVISIBLE);
		TextView text = (TextView) findViewById(R.id.shareText);
		text.setText("Scanning File.....");
		secsToShare = (TextView) findViewById(R.id.secsToShare);
		secsToShare.setText("0:10 - (Mins:Secs)...");
		secsToShare.setVisibility(View.VISIBLE);
		
		button.setOnClickListener(this);
		previewButton.setOnClickListener(this);
	}
	
	/**
	 * Override onBackPressed so that we can tidy up the open dialog connections and close the dialog
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		releaseMediaPlayer();
		this.dismiss();
	}
	
	/**
	 * Dismiss the media player. The associated AudioTrack object will be end of life.
	 */
	private void releaseMediaPlayer(){
    	// Stop and reset only apply while playing; release always runs. Nulling the field makes
    	// startMediaTimeMonitor skip the player afterwards.
    	if(mediaPlayer != null) {
    		if(mediaPlayer.isPlaying()){
    			mediaPlayer.stop();
    			mediaPlayer.reset();
    		}
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
    }

	
	/**
	 * Override the onStop method, to ensure that the media player is closed and the dialog disconnected when the user clicks back
	 */
	@Override
	protected void onStop(){
		super.onStop();
		releaseMediaPlayer();
		this.dismiss();
	}
	
	
	/**
	 * Updates the share duration text from the seek bar position.
	 */
	private void seekChange(View v) {
		SeekBar time = (SeekBar)v;
		secsToShare.setText(Timer.formatTimeToMinSecs(time.getProgress()) + " - (Mins:Secs)...");		
	}

	/**
	 * Converts the bookmark seconds to a frame index using the first frame's timing. This returns
	 * 0 when there are no frames. setFrames must have been called first.
	 */
	private int getStartFrame() {
		int startFrame = 0;
		if(frames.size() > 0) {
			Mp3Frame first = frames.get(0);
			startFrame = first.secondsToFrames(bookMarkPosition);
		}
		return startFrame;

	}
	/**
	 * Method that actually invokes the copying of the temporary part file, and calls the share list of applications
	 * to allow the user to select the applications for sharing the part file with.
	 */
	private void shareBookMark() {
		if (frames.size() > 0) {
			Mp3Frame first = frames.get(0);
			int startFrame = this.getStartFrame();
			
			// Share length comes from the seek bar seconds. The start is the bookmark itself, with
			// no rewind applied, unlike the preview.
			int bookFrames = first.secondsToFrames(seekBar.getProgress());
			// The file name is fixed, so each share writes to the same cache path.
			String path = getContext().getCacheDir() + FileUtil.sanitizePath(getContext().getString(R.string.media_filename) + "_bookmarkPart.mp3");
			// Clamps the length to the frames left. With 1000 frames, start 900 and a 300-frame
			// request, 100 frames are written.
			bookFrames = startFrame + bookFrames > frames.size() ? frames.size() - startFrame : bookFrames; // If the end frame within the book range?
			scanner.writePartMp3File(path, fileInputPath, frames, startFrame, bookFrames); // write from the startFrame of the book to the endFrame of the book
			File partFile = new File(path);
			// This authority must match the FileProvider declared for the app, or getUriForFile
			// throws.
			Uri uri = FileProvider.getUriForFile(
					getContext(),
					"uk.co.velraria.fileprovider",
					partFile);

			Intent intent  = ShareCompat.IntentBuilder.from(getActivity())
					.setType("audio/*")
					.addStream(uri)
					.createChooserIntent();

			// The read grant lets the chosen app open the content URI. NEW_TASK allows starting
			// from the dialog's context.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			getContext().startActivity(intent);
		}
	}

	/**
	 * Builds a send intent for the given file with read permission granted.
	 *
	 * @param pathToMp3 - the uri of the file to share
	 * @param mimetype - the mime type of the file
	 * @return the share intent
	 */
	public static Intent createShareIntent(Uri pathToMp3, String mimetype) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType(mimetype);
		share.setData(pathToMp3);
		share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return share;
	}

	

	public ArrayList<Mp3Frame> getFrames() {
		return frames;
	}

	public void setFrames(ArrayList<Mp3Frame> frames) {
		this.frames = frames;
	}
	
	/**
	 * Override the onClick method so that we can deal with the share bookmark button press, and the preview button press.
	 */
	@Override
	public void onClick(View v) {
		// Any exception from either button is printed and swallowed, so the dialog stays open with
		// the share button enabled.
		try{
		switch(v.getId())
		{
		case R.id.bookmarkShareButton:
			Button button = (Button) findViewById(R.id.bookmarkShareButton);
			// The button is disabled before sharing so a second tap cannot start another share.
			button.setEnabled(false);
			shareBookMark();
			this.dismiss();
			break;
		case R.id.previewShare:
			int index = getStartTimeMillis();
			Button previewButton = (Button) findViewById(R.id.previewShare);
			if (mediaPlayer.isPlaying())
            {
                previewButton.setText(R.string.preview_share_button);
                // A stopped MediaPlayer must be prepared again before it can seek or start.
                mediaPlayer.stop();
                mediaPlayer.prepare();
            }
            else
            {
                previewButton.setText(R.string.preview_share_stop_button);
                mediaPlayer.seekTo(index);
                mediaPlayer.start();
            }
			// This runs on both branches. After a stop the monitor takes its not-playing path and
			// restores the button text.
			startMediaTimeMonitor();
			break;
		}
		}catch(Exception e){
			e.printStackTrace();
			// A share that failed can be tried again.
			((Button) findViewById(R.id.bookmarkShareButton)).setEnabled(true);
		}
	}

	/**
	 * Preview start in ms is the bookmark minus the rewind preference, floored at 0. For example,
	 * 12.5 s with a 5 s rewind gives 7500, and 3 s with a 5 s rewind gives 0.
	 */
	private int getStartTimeMillis() {
		double startTime;
		startTime = bookMarkPosition;
		int bookmarkRewind = Prefs.getBookmarkRewind(getContext()) * 1000;
		int index = (int)(startTime * 1000.0)-bookmarkRewind;
		if (index<0) index = 0;
		return index;
	}
	
	
	
	/**
	 * Method that monitors the playback progression of the bookmark part file and shuts down the music playback after the
	 * media player has played for the desired duration.
	 */
	public void startMediaTimeMonitor() {
		Log.i("FileShare", "In start Media Monitor Method");
		//Ensure that the play is still active
		if(mediaPlayer!=null){
			Log.i("FileShare","Media player not null");
			//Ensure that the player is still playing
			if(mediaPlayer.isPlaying()){
				int index = getStartTimeMillis();
				// Run time is measured from the rewound start, so the preview covers the seek
				// bar's seconds from that point.
				int desiredRunTime = seekBar.getProgress()*1000;
				int runTime = mediaPlayer.getCurrentPosition()-index;
				Log.i("FileShare","Running Time:"+runTime+" seekbar time:"+desiredRunTime);
				if(runTime > desiredRunTime){
					mediaPlayer.stop();
				}
				//Check again in half a second
				Runnable monitorRunnable = new Runnable(){
					@Override
					public void run() {
						startMediaTimeMonitor();
					}
				};
				// The monitor reschedules itself every 500 ms while playing, so playback can
				// overrun by up to about half a second. The chain ends once the player stops or is
				// released.
				mediaTimerHandler.postDelayed(monitorRunnable, 500);
			}else{
				//Turn medial player off and Reset the player
				Button previewButton = (Button) findViewById(R.id.previewShare);
				mediaPlayer.stop();
				previewButton.setText(R.string.preview_share_button);
				try {
					//Reset the Media Player
					mediaPlayer.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
